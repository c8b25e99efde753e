// Stand-in for the vendor's VoIP engine SDK (not available here): purchasable engine features.
package cz.dorvezo.libsoftphone.data;

public enum Addon {
	G729, ZRTP
}
