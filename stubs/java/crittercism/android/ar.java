// Stand-in for Crittercism's internal agent (obfuscated "ar" of the Crittercism Android jar): the reporter's source; no server.
package crittercism.android;

public class ar {
	private static final ar sAgent = new ar();

	public static ar A() {
		return sAgent;
	}
}
