// Stand-in for the vendor's native library (host: Robolectric shadow): UI events seed the library's random generator.
package cz.dorvezo.host;

import cz.dorvezo.ali.internal.EntropyLogger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

@Implements(value = EntropyLogger.class, callNativeMethodsByDefault = true)
public class ShadowEntropyLogger {
	private static final SecureRandom POOL = new SecureRandom();

	@Implementation
	public void logIntArray(int client, int[] data, int datalen) {
		ByteBuffer b = ByteBuffer.allocate(4 + 4 * datalen).putInt(client);
		b.asIntBuffer().put(data, 0, datalen);
		POOL.setSeed(b.array());
	}

	@Implementation
	public void logString(int client, String data) {
		POOL.setSeed((client + data).getBytes(StandardCharsets.UTF_8));
	}
}
