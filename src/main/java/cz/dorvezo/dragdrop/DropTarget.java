package cz.dorvezo.dragdrop;

/**
 * Interface to be implemented by the views a dragged item can be dropped on.
 */
public interface DropTarget {

	/**
	 * Called when the dragged item of the source is dropped on this target.
	 */
	public void onDrop(DragSource source);
}
