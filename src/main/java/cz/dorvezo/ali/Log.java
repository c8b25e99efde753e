/*
 * Thin wrappers over android.util.Log that format messages with String.format under Locale.US, so
 * numbers print the same on every device locale; Tag carries the tag name, taken from a string or
 * from a class's simple name.
 */
package cz.dorvezo.ali;

import java.util.Locale;

/**
 * Application log with printf-style messages.
 */
public final class Log {

	public static class Tag {
		private final String mName;

		public Tag(String name) {
			mName = name;
		}

		public Tag(Class<?> cls) {
			this(cls.getSimpleName());
		}

		@Override
		public String toString() {
			return mName;
		}
	}

	public static void debug(Tag tag, String format, Object... args) {
		// The message is formatted before the call, even when this level is filtered out.
		android.util.Log.d(tag.mName, String.format(Locale.US, format, args));
	}

	public static void info(Tag tag, String format, Object... args) {
		android.util.Log.i(tag.mName, String.format(Locale.US, format, args));
	}

	public static void warning(Tag tag, String format, Object... args) {
		android.util.Log.w(tag.mName, String.format(Locale.US, format, args));
	}

	public static void error(Tag tag, String format, Object... args) {
		android.util.Log.e(tag.mName, String.format(Locale.US, format, args));
	}
}
