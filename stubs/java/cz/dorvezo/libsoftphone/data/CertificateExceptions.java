// Stand-in for the vendor's VoIP engine SDK (not available here): a host whose certificate the user trusts.
package cz.dorvezo.libsoftphone.data;

public class CertificateExceptions {
	public final String hostname;

	public CertificateExceptions(String hostname) {
		this.hostname = hostname;
	}
}
