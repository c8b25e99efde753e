package cz.dorvezo.dragdrop;

import android.view.View;

/**
 * Interface to be implemented by the source item of the Drag event.
 */

public interface DragSource {

	/**
	 * Set the DragController to allow calls back
	 * to the drag controller for the drop operation.
	 * @param dragcontroller
     */
	public void setDragController(DragController dragcontroller);

	/**
	 * This method will be called when the drop operation has terminated,
	 * either successfully or with an error.
	 * 
	 * @param v
	 *            View this DragSource has been dropped into
	 * @param result
	 *            boolean indicated that dropped into target view, else just
	 *            cancelled in source view
	 */
	public void onDropCompleted(View v, boolean result);
	
	public boolean allowDrag();
}
