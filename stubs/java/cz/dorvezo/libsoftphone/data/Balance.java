// Stand-in for the vendor's VoIP engine SDK (not available here): prepaid balance of an account.
package cz.dorvezo.libsoftphone.data;

public class Balance {
	public static class Record {
		public String balanceString;
	}
}
