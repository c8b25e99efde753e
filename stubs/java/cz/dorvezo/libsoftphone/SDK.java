// Stand-in for the vendor's VoIP engine SDK (not available here): build facts of the engine.
package cz.dorvezo.libsoftphone;

public class SDK {
	/** 0: a development build. */
	public static int build = 0;
	public static boolean debug = false;
}
