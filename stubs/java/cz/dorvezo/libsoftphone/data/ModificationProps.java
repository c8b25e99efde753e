// Stand-in for the vendor's VoIP engine SDK (not available here): who changed a setting and with what priority; a change needs at least the priority of the last one.
package cz.dorvezo.libsoftphone.data;

public class ModificationProps {
	public enum SourceTag { Gui }

	public int priority;

	public ModificationProps() {
	}

	public ModificationProps(SourceTag tag) {
	}

	public ModificationProps(SourceTag tag, int priority) {
		this.priority = priority;
	}

	public boolean ge(ModificationProps other) {
		return priority >= other.priority;
	}
}
