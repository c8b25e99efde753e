// Stand-in for the vendor's VoIP engine SDK (not available here): NAT traversal method of a call.
package cz.dorvezo.libsoftphone.data;

public class NatTraversalStatus {
	public String friendlyName;
}
