// Stand-in for the vendor's VoIP engine SDK (not available here): the kind of network the device uses.
package cz.dorvezo.libsoftphone.data;

public enum Network {
	NoneAvailable, WiFi, ThreeG
}
