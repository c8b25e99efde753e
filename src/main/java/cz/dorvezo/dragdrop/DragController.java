package cz.dorvezo.dragdrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Moves a view of a {@link DragSource} with the finger over its {@link DragLayer}
 * and drops it on a {@link DropTarget} or in the recycle bin.
 * Coordinates passed to the listeners are screen coordinates.
 */
public class DragController {

	public interface OnDragListener {
		void onDragStart(DragSource source, Object info, int dragAction);

		void onDragging(int x, int y);

		void onDragEnd(Object info);

		void setScrollableRootView(boolean scrollable);
	}

	public interface OnDragRecycleListener {
		void onEnterRecycle(DragSource source, Object dragInfo);

		void onDropToRecycle(DragSource source, Object dragInfo);

		void onExitRecycle(DragSource source, Object dragInfo);
	}

	DragLayer mDragLayer = null;
	private OnDragListener mDragListener = null;
	private OnDragRecycleListener mRecycleListener = null;
	private Rect mRectRecycle = null;
	private final Paint mPaint = new Paint();
	private boolean mDrawBg = true;

	// current drag
	private boolean mDragging = false;
	private DragSource mSource;
	private Object mInfo;
	private Bitmap mDragBitmap;
	private boolean mInRecycle;
	private int mX, mY;				// last touch point (screen)
	private int mOffsetX, mOffsetY;	// touch point within the dragged view

	public DragController(Context context) {
	}

	/**
	 * @param alpha alpha (0-255) of the dragged view image
	 */
	public void setAlphaBg(int alpha) {
		mPaint.setAlpha(alpha);
	}

	/**
	 * @param drawBg whether the layer is dimmed behind the dragged view
	 */
	public void setDrawBg(boolean drawBg) {
		mDrawBg = drawBg;
	}

	public void setDragListener(OnDragListener listener) {
		mDragListener = listener;
	}

	public void setDragRecycleListener(OnDragRecycleListener listener) {
		mRecycleListener = listener;
	}

	/**
	 * @param rect area (screen coordinates) where a drop deletes the item
	 */
	public void setRectRecycle(Rect rect) {
		mRectRecycle = rect;
	}

	public void startDrag(View v, DragSource source, Object dragInfo, int dragAction) {
		if (mDragging || !source.allowDrag())
			return;
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		mOffsetX = mX - location[0];
		mOffsetY = mY - location[1];
		mDragBitmap = null;
		if (v.getWidth() > 0 && v.getHeight() > 0) {
			mDragBitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
			v.draw(new Canvas(mDragBitmap));
		}
		mDragging = true;
		mSource = source;
		mInfo = dragInfo;
		mInRecycle = false;
		if (mDragListener != null)
			mDragListener.onDragStart(source, dragInfo, dragAction);
		invalidate();
	}

	boolean onInterceptTouchEvent(MotionEvent ev) {
		// once dragging, the layer takes over the gesture (this event included)
		return onTouchEvent(ev);
	}

	boolean onTouchEvent(MotionEvent ev) {
		mX = (int) ev.getRawX();
		mY = (int) ev.getRawY();
		if (!mDragging)
			return false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mDragListener != null)
				mDragListener.onDragging(mX, mY);
			boolean inRecycle = mRecycleListener != null && mRectRecycle != null && mRectRecycle.contains(mX, mY);
			if (inRecycle != mInRecycle) {
				mInRecycle = inRecycle;
				if (inRecycle)
					mRecycleListener.onEnterRecycle(mSource, mInfo);
				else
					mRecycleListener.onExitRecycle(mSource, mInfo);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endDrag(ev.getAction() == MotionEvent.ACTION_UP);
			break;
		}
		return true;
	}

	private void endDrag(boolean drop) {
		mDragging = false;
		DropTarget target = null;
		if (drop && mInRecycle)
			mRecycleListener.onDropToRecycle(mSource, mInfo);
		else if (drop && mDragLayer != null) {
			target = findDropTarget(mDragLayer.mDragView);
			if (target != null)
				target.onDrop(mSource);
		}
		mSource.onDropCompleted((View) target, target != null);
		if (mDragListener != null)
			mDragListener.onDragEnd(mInfo);
		mSource = null;
		mInfo = null;
		mDragBitmap = null;
		invalidate();
	}

	// the drop target under the touch point in the view tree
	private DropTarget findDropTarget(View v) {
		int[] location = new int[2];
		v.getLocationOnScreen(location);
		if (v.getVisibility() != View.VISIBLE
				|| !new Rect(location[0], location[1], location[0] + v.getWidth(), location[1] + v.getHeight()).contains(mX, mY))
			return null;
		if (v instanceof DropTarget)
			return (DropTarget) v;
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				DropTarget target = findDropTarget(group.getChildAt(i));
				if (target != null)
					return target;
			}
		}
		return null;
	}

	private void invalidate() {
		if (mDragLayer != null)
			mDragLayer.invalidate();
	}

	void draw(Canvas canvas) {
		if (!mDragging)
			return;
		if (mDrawBg)
			canvas.drawColor(0x80000000);
		if (mDragBitmap != null) {
			int[] location = new int[2];
			mDragLayer.getLocationOnScreen(location);
			canvas.drawBitmap(mDragBitmap, mX - mOffsetX - location[0], mY - mOffsetY - location[1], mPaint);
		}
	}
}
