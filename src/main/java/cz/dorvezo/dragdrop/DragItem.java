package cz.dorvezo.dragdrop;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Item that can be dragged and that other items can be dropped on
 * (the root of an inflated item layout).
 */
public class DragItem extends LinearLayout implements DragSource, DropTarget {

	public interface OnDropItemListener {
		void onApplyDrag(DragSource dragSource, DropTarget dropTarget);
	}

	private OnDropItemListener mOnDropItemListener = null;

	public DragItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnDropItemListener(OnDropItemListener listener) {
		mOnDropItemListener = listener;
	}

	@Override
	public void onDrop(DragSource source) {
		if (mOnDropItemListener != null)
			mOnDropItemListener.onApplyDrag(source, this);
	}

	@Override
	public void setDragController(DragController dragcontroller) {
	}

	@Override
	public void onDropCompleted(View v, boolean result) {
	}

	@Override
	public boolean allowDrag() {
		return true;
	}
}
