/*
 * Plain mutable holder for one list entry: id, incoming-call mode, title, default flag and type
 * string.
 */
package cz.dorvezo.module.settings.account.data;

public class ListData {
	public String mId;
	public IncomingCallMode mIncomingCallMode;
	public String mTitle;
	public boolean mDef;
	public String mType;

	public static enum IncomingCallMode {
		Off, Foreground, Push, Background;
	}

	public ListData(String id, IncomingCallMode icm, String title, boolean def, String type) {
		mId = id;
		mIncomingCallMode = icm;
		mTitle = title;
		mDef = def;
		mType = type;
	}
}
