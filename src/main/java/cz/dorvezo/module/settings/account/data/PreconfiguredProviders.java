/*
 * Holds a synchronized static map from keys to provider main icons. TextIcon pairs a text with
 * either a resource id or a Drawable.
 */
package cz.dorvezo.module.settings.account.data;

import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.Map;

public class PreconfiguredProviders {

	public static class TextIcon {
		public int mIcon;
		public String mText;
		public Drawable mDrawable;
		/**
		 * Built from a resource id; mDrawable stays null.
		 */
		public TextIcon(String text, int icon) {
			mText  = text;
			mIcon = icon;
			mDrawable = null;
		}
		/**
		 * Built from a Drawable; mIcon is 0 in this form.
		 */
		public TextIcon(String text, Drawable drawable) {
			mText  = text;
			mIcon = 0;
			mDrawable = drawable;
		}
	}
	

	
	private static Map<String, Drawable> preconfiguredProvidersMainIcons = new HashMap<String, Drawable>();
	
	public static synchronized Drawable getPreconfiguredMainIcon(String key) {
		return preconfiguredProvidersMainIcons.get(key);
	}
	
	public static synchronized void addPreconfiguredMainIcon(String key, Drawable drawable) {
		preconfiguredProvidersMainIcons.put(key,drawable);
	}

	/**
	 * Public static field shared process-wide; unlike the icon map, access to it is not
	 * synchronized.
	 */
	public static String clickedNumber = null;
}
