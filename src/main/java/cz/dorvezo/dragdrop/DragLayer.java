package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layer holding the draggable views: it passes the touch events to its
 * {@link DragController} and draws the dragged view above its children.
 */
public class DragLayer extends FrameLayout {

	private DragController mDragController = null;

	// view holding the drop targets (this layer if none)
	View mDragView = this;

	public DragLayer(Context context) {
		super(context);
	}

	public DragLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDragController(DragController dragController) {
		mDragController = dragController;
		dragController.mDragLayer = this;
	}

	public void applyDragView(View view) {
		mDragView = view;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return mDragController != null && mDragController.onTouchEvent(ev);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragController != null)
			mDragController.draw(canvas);
	}
}
