package cz.dorvezo.module.settings.preferences.data;

public class LanguageItem {
	
	private String mTitle;
	private String mCode;
	
	public LanguageItem(String title, String code) {
		mTitle = title;
		mCode = code;
	}
	
	/** The default entry ("auto") differs only by its code. */
	public LanguageItem(String title, String code, boolean isDefault) {
		this(title, code);
	}
	
	public String getCode() {
		return mCode;
	}
	
	public String toString() {
		return mTitle;
	}
}
