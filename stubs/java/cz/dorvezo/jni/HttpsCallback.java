// Stand-in for the vendor's VoIP engine SDK (not available here): receives the answer to an HTTPS request.
package cz.dorvezo.jni;

public interface HttpsCallback {
	/** contents null: the request failed. */
	void onResponse(int httpCode, String contents);
}
