// Stand-in for the vendor's VoIP engine SDK (not available here): a codec the engine offers.
package cz.dorvezo.libsoftphone.data;

public class CodecInfo {
	public final String payloadNumber;
	public final String displayName;

	public CodecInfo(String payloadNumber, String displayName) {
		this.payloadNumber = payloadNumber;
		this.displayName = displayName;
	}
}
