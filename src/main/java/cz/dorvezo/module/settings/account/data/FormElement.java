package cz.dorvezo.module.settings.account.data;

import java.security.InvalidParameterException;

public class FormElement {
	public KeyValue<?>[] mAttrs;

	public FormElement(KeyValue<?>[] attrs) {
		mAttrs = attrs;
	}


	public <T> void set(int position, String key, T value) {
		if (key.equals("Key") && !(value instanceof String))
			throw new InvalidParameterException("A key must be a string");
		mAttrs[position] = new KeyValue<T>(key, value);
	}

	public String[] getStringArray(String key) {
		Object v = get(key);
		if (v == null)
			v = null;
		else if (v instanceof String[])
			v = (String[]) v;
		else
			v = null;
		return (String[]) v;
	}

	public String getString(String key) {
		Object v = get(key);
		if (v == null)
			v = null;
		else if (v instanceof String)
			v = (String) v;
		else
			v = null;
		return (String) v;
	}

    /**
     * Retrieves the string value from the form element.
     * In case the key does not exist, the value is null or it is not a string type, it returns the default value.
     *
     * @param key The key to retrieve a value.
     * @param def The value to fallback if the key does not exist, the value is null or its type is not string.
     * @return If the value for the key was retrieved then it returns it. Otherwise the default value.
     */
    public String getString(String key, String def) {
        String value = getString(key);
        return (value != null) ? value : def;
    }

	public Integer getInteger(String key) {
		Object v = get(key);
		if (v == null)
			v = null;
		else if (v instanceof Integer)
			v = (Integer) v;
		else
			v = null;
		return (Integer) v;
	}

    /**
     * Retrieves the integer value from the form element.
     * In case the key does not exist, the value is null or it is not an integer type, it returns the default value.
     *
     * @param key The key to retrieve a value.
     * @param def The value to fallback if the key does not exist, the value is null or its type is not an integer.
     * @return If the value for the key was retrieved then it returns it. Otherwise the default value.
     */
    public int getInteger(String key, int def) {
        Integer value = getInteger(key);
        return (value != null) ? value : def;
    }

	public Boolean getBoolean(String key) {
		Object v = get(key);
		if (v == null)
			v = null;
		else if (v instanceof Boolean)
			v = (Boolean) v;
		else
			v = null;
		return (Boolean) v;
	}

    /**
     * Retrieves the boolean value from the form element.
     * In case the key does not exist, the value is null or it is not a boolean type, it returns the default value.
     *
     * @param key The key to retrieve a value.
     * @param def The value to fallback if the key does not exist, the value is null or its type is not a boolean.
     * @return If the value for the key was retrieved then it returns it. Otherwise the default value.
     */
    public boolean getBoolean(String key, boolean def) {
        Boolean value = getBoolean(key);
        return (value != null) ? value : def;
    }

	public String getKey() {
		Object v = get("Key");
		if (v == null)
			v = null;
		else
			v = (String) v;
		return (String) v;
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key) {
		for (int i = 0; i < mAttrs.length; i++) {
			KeyValue<T> kv = (KeyValue<T>) mAttrs[i];
			if (kv.getKey().equals(key)) {
				return kv.getValue();
			}
		}
		return null;
	}
}
