/*
 * A string key paired with a value of any type. There are no setters, so both are fixed by the
 * constructor.
 */
package cz.dorvezo.module.settings.account.data;

public class KeyValue<T> {
	private String mKey;
	private T mValue;

	public KeyValue(String key, T value) {
		mKey = key;
		mValue = value;
	}

	public String getKey() {
		return mKey;
	}

	public T getValue() {
		return mValue;
	}
}
