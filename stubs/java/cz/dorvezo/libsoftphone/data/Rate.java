// Stand-in for the vendor's VoIP engine SDK (not available here): call rate of a number.
package cz.dorvezo.libsoftphone.data;

public class Rate {
	public static class Record {
		public Price call;
	}

	public static class Price {
		public String formatted;
	}
}
