/*
 * Holds an ordered list of Calls and sets each member's group field to this list on add, clearing
 * it on remove, so a Call can find its group through isChild and group().
 */
package cz.dorvezo.data.call;

import java.util.ArrayList;

public final class Group extends ArrayList<Call> implements CallItem {
	private static final long serialVersionUID = 4154838907340508097L;

	public Group() {
		super();
	}

	@Override
	public boolean add(Call object) {
		object.group = this;
		return super.add(object);
	}
	
	
	@Override
	public boolean remove(Object object) {
		((Call)object).group = null;
		return super.remove(object);
	}
	
	@Override
	public Call remove(int idx) {
		this.get(idx).group = null;
		return super.remove(idx);
	}
	@Override
	public boolean isGroup() {
		return true;
	}

	@Override
	public Group group() {
		return this;
	}

	@Override
	public Call call() {
		// Returns the first member as the group's representative; an empty group throws
		// IndexOutOfBoundsException.
		return get(0);
	}
}
