// Stand-in for the vendor's VoIP engine SDK (not available here): registration state of an account.
package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.cloudsoftphone.library.R;

public enum RegistrationState {
	None(R.string.no_accounts),
	NotRegistered(R.string.registration_state_not_registered),
	Registering(R.string.registration_state_registering),
	Registered(R.string.registration_state_registered),
	Unregistering(R.string.registration_state_unregistering),
	Discovering(R.string.registration_state_discovering),
	PushHandshake(R.string.registration_state_push_handshake),
	Unauthorized(R.string.registration_state_unauthorized),
	Forwarding(R.string.registration_state_forwarding),
	Error(R.string.registration_state_error);

	private final int mLabel;

	RegistrationState(int label) {
		mLabel = label;
	}

	public static int getLabelRes(RegistrationState state) {
		return state.mLabel;
	}
}
