// Stand-in for the vendor's VoIP engine SDK (not available here): media encryption state of a call.
package cz.dorvezo.libsoftphone.data;

public class SecurityStatus {
	public enum State { Unencrypted, KeyExchange, Encrypted }

	public enum KeyExchange { None, ZRTP }

	public final Stream audio = new Stream();

	public static class Stream {
		public State state = State.Unencrypted;
		public KeyExchange keyExchange = KeyExchange.None;
		public final Zrtp zrtp = new Zrtp();
		public final CipherSuite cipherSuite = new CipherSuite();
	}

	public static class Zrtp {
		public String sas = "";
		public boolean mitm;
		public boolean pbxEnrollment;
		public final Cache cache = new Cache();
	}

	/** ZRTP cache entry of the peer; flag 0x20: SAS verified. */
	public static class Cache {
		public int flags;
		public boolean mismatch;
	}

	public static class CipherSuite {
		public String description = "";
	}
}
