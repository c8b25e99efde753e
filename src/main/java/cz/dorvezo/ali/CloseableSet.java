package cz.dorvezo.ali;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A structure for tracking a set of objects that need to be closed at the same time.
 */
public final class CloseableSet implements Closeable {
	private HashSet<Closeable> mSet = new HashSet<Closeable>();

	/**
	 * Add a new object into the set
	 */
	public <T extends Closeable> T add(T closeable) {
		if (closeable != null) {
			mSet.add(closeable);
		}
		return closeable;
	};

	@Override
	public void close() throws CloseException {
		Map<Closeable, IOException> exceptions = new HashMap<Closeable, IOException>();
		for (Closeable closeable : mSet) {
			try {
				closeable.close();
			} catch (IOException e) {
				exceptions.put(closeable, e);
			}
		}

		mSet.clear();

		if (!exceptions.isEmpty()) {
			throw new CloseException(exceptions);
		}
	}

	/**
	 * Remove closeable from this set.
	 * @param closeable
	 * @return true if it was in the set
	 */
	public boolean remove(Closeable closeable) {
		return mSet.remove(closeable);
	}

	/**
	 * Thrown by {@link #close()} after all closeables have been closed.
	 */
	public static final class CloseException extends IOException {
		private static final long serialVersionUID = 1L;
		public final Map<Closeable, IOException> exceptions;

		public CloseException(Map<Closeable, IOException> exceptions) {
			this.exceptions = exceptions;
		}

		@Override
		public String getMessage() {
			StringBuilder builder = new StringBuilder("Exception when closing");
			for (Map.Entry<Closeable, IOException> e: exceptions.entrySet()) {
				builder.append("\n.. ").append(e.getKey().toString().replace("\n", "\n   "))
					.append(": ").append(e.getValue().toString().replace("\n", "\n   "));
			}
			return builder.toString();
		}
	}
}
