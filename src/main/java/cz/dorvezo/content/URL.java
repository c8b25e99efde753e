/*
 * Parses a "scheme:path?query" string and hands reading to a scheme object chosen anew on each
 * call. Each open and as-method returns null for an unknown scheme. toString rebuilds the text,
 * and toSecureString strips user info from it.
 */
package cz.dorvezo.content;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.scheme.AssetScheme;
import cz.dorvezo.content.scheme.DataScheme;
import cz.dorvezo.content.scheme.FileScheme;
import cz.dorvezo.content.scheme.FindFirstScheme;
import cz.dorvezo.content.scheme.HTTPScheme;
import cz.dorvezo.content.scheme.IScheme;
import cz.dorvezo.content.scheme.ResourceScheme;
import cz.dorvezo.content.scheme.ThemeScheme;

import java.io.InputStream;

/**
 * "scheme:path?query", read through the handler of its scheme. "file.NAME:" is a file in the app's directory NAME.
 */
public class URL {
	private final String mScheme;
	public String path;
	public String query = "";

	public URL(String url) {
		int colon = url.indexOf(':');
		// With no colon the scheme is empty and, as colon + 1 is 0, the whole string is the path;
		// e.g. "asset:a.png?x=1" gives scheme "asset", path "a.png" and query "x=1".
		mScheme = colon < 0 ? "" : url.substring(0, colon);
		path = url.substring(colon + 1);
		int question = path.indexOf('?');
		if (question >= 0) {
			query = path.substring(question + 1);
			path = path.substring(0, question);
		}
	}

	public static String decode(String s) {
		return Uri.decode(s);
	}

	private IScheme getScheme() {
		if (mScheme.startsWith("file.")) {
			// substring(5) drops "file.", so "file.cache:" reads from the app directory named
			// cache, which getDir creates if it is absent.
			return new FileScheme(AndroidUtil.getContext().getDir(mScheme.substring(5), 0).getPath());
		}
		switch (mScheme) {
		case "asset": return new AssetScheme();
		case "resource": return new ResourceScheme();
		case "theme": return new ThemeScheme();
		case "data": return new DataScheme();
		case "file": return new FileScheme();
		case "find-first": return new FindFirstScheme();
		case "http":
		case "https": return new HTTPScheme();
		// Unknown schemes, including the empty one, give null, which each open and as-method
		// passes on.
		default: return null;
		}
	}

	public InputStream open() {
		IScheme s = getScheme();
		return s == null ? null : s.open(this);
	}

	public Bitmap asBitmap() {
		IScheme s = getScheme();
		return s == null ? null : s.getBitmap(this);
	}

	public Integer asColor() {
		IScheme s = getScheme();
		return s == null ? null : s.getColor(this);
	}

	public Drawable asDrawable() {
		IScheme s = getScheme();
		return s == null ? null : s.getDrawable(this);
	}

	public String asString() {
		IScheme s = getScheme();
		return s == null ? null : s.getString(this);
	}

	public XML asXML() {
		IScheme s = getScheme();
		return s == null ? null : s.getXML(this);
	}

	@Override
	public String toString() {
		// The colon and question mark are left out when scheme or query are empty, so parsed text
		// round-trips, except that a trailing "?" is dropped.
		return (mScheme.length() == 0 ? "" : mScheme + ":") + path + (query.length() == 0 ? "" : "?" + query);
	}

	/**
	 * The URL without the user's credentials.
	 */
	public String toSecureString() {
		return toString().replaceFirst("^([^:/?#]+://)[^/?#@]*@", "$1");
	}
}
