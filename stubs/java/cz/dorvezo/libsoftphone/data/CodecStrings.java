// Stand-in for the vendor's VoIP engine SDK (not available here): codecs a call uses.
package cz.dorvezo.libsoftphone.data;

public class CodecStrings {
	public String audioCodec;
	public String videoCodec;
}
