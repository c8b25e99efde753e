/*
 * A LinearLayout row that serves as a drag source which always allows dragging and ignores both
 * the controller it is given and the outcome of the drop.
 */
package cz.dorvezo.dragdrop;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Row of a {@link DragListView}.
 */
public class DragItemList extends LinearLayout implements DragSource {

	public DragItemList(Context context) {
		super(context);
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
