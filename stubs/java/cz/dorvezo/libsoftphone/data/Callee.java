// Stand-in for the vendor's VoIP engine SDK (not available here): a phone number or SIP address to call.
package cz.dorvezo.libsoftphone.data;

import android.text.TextUtils;

import java.io.Serializable;

public class Callee implements Serializable {
	private final String mNumber;

	public Callee() {
		this(null);
	}

	public Callee(String number) {
		mNumber = number;
	}

	/** The dial string: a SIP address as given, a number without its visual separators. */
	public String canonical() {
		if (mNumber == null)
			return null;
		String s = mNumber.trim();
		return s.indexOf('@') >= 0 ? s : s.replaceAll("[\\s()./-]", "");
	}

	public String humanReadable() {
		return mNumber == null ? "" : mNumber.trim();
	}

	public boolean isEmpty() {
		return TextUtils.isEmpty(canonical());
	}

	/** The stand-in has no numbering plan, so no number has a known area. */
	public Area getArea() {
		return null;
	}

	public static class Area implements Serializable {
		public String alpha3;
		public String title;
	}
}
