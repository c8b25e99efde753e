/*
 * Pairs a ringtone's display title with its source, which may be a Uri or a String; toString
 * returns the title so list widgets show it.
 */
package cz.dorvezo.module.settings.preferences.data;

import android.net.Uri;

public class RingtoneItem {
	
	private String mTitle = "";
	private Object mResource = null;
	
	public RingtoneItem(String title, Object resource) {
		mTitle = title;
		mResource = resource;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public Object getResource() {
		return mResource;
	}
	
	public String getResourceAsString() {
		// A Uri is turned into text; any other value is cast to String, so null returns null.
		if (mResource instanceof Uri)
			return mResource.toString();
		return (String)mResource;
	}
	
	public String toString() {
		return mTitle;
	}
}
