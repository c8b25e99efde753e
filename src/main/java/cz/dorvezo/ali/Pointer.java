package cz.dorvezo.ali;

import java.io.Closeable;

/**
 * Base of the objects that have a peer in the native library.
 */
public abstract class Pointer implements Closeable {

	/**
	 * Release the peer; the base holds none.
	 */
	@Override
	public void close() {
	}
}
