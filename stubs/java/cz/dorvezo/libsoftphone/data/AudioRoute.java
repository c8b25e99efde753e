// Stand-in for the vendor's VoIP engine SDK (not available here): where a call's audio goes.
package cz.dorvezo.libsoftphone.data;

public enum AudioRoute {
	Receiver, Speaker, Headset, BluetoothSCO
}
