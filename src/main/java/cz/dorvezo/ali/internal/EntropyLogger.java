package cz.dorvezo.ali.internal;

/**
 * Entropy logging
 *
 * @hidden
 */
public class EntropyLogger {

	public static final int system_secure_prng = 0;
	public static final int network_generic = 1;
	public static final int network_dns = 2;
	public static final int mouse_pointer = 3;
	public static final int window_event = 4;
	public static final int sensors = 5;

	/**
	 * Seed the JNI PRNG using events gathered during UI interaction.
	 *
	 * @param client Client
	 * @param data Data
	 */
	native public void logIntArray(int client, int[] data, int datalen);
	native public void logString(int client, String data);

	int mRandomEventPoolIndex = 0;
}
