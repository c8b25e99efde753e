// Stand-in for the vendor's VoIP engine SDK (not available here): voicemail box state of an account.
package cz.dorvezo.libsoftphone.data;

public class Voicemail {
	public static class Record {
		public String account;
		public boolean messagesWaiting;
		public int newMessages;
		public int oldMessages;
	}
}
