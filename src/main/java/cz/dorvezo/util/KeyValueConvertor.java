/*
 * Converts between the string values a settings screen shows and the typed values stored in a
 * Preferences key. The value type comes from a given default or from the key's current value.
 * convert parses a string into that type through a static valueOf method, found by reflection and
 * cached per class. load and loadDefault render values back, writing booleans as "1" and "0" so
 * they match what convert reads.
 */
package cz.dorvezo.util;

import cz.dorvezo.libsoftphone.Preferences;

import java.lang.reflect.Method;
import java.util.HashMap;

/**
 * Trivial GUI<->Key adapter
 */
public class KeyValueConvertor
{
    private Preferences.Key<Object> mKey;
    private Class<?> mClass;
    /**
     * Shared by all instances. Only successful lookups are stored, so a class without a matching
     * valueOf is looked up again on every call.
     */
    private static HashMap<Class<?>, Method> mCache = new HashMap<Class<?>, Method>();

    public KeyValueConvertor(Preferences.Key<Object> key, Object defValue)
    {
        mKey = key;
        mClass = defValue.getClass();
    }

    public KeyValueConvertor(Preferences.Key<Object> key) {
        mKey = key;
        if (mKey != null)
            mClass = key.get().getClass();
    }

    public Object convert(String guiValue)
    {
        if (mClass == null)
            return String.valueOf(guiValue);
        if (mClass == Boolean.class) {
            // Any string other than "0" gives true, so "1", "" and "true" all become true.
            return !guiValue.equals("0");
        }
        Method valueOf = mCache.get(mClass);
        if (valueOf == null) {
            try {
                valueOf = mClass.getMethod("valueOf", String.class);
                mCache.put(mClass, valueOf);
            } catch (NoSuchMethodException e) {
                try {
                    valueOf = mClass.getMethod("valueOf", Object.class);
                    mCache.put(mClass, valueOf);
                } catch (NoSuchMethodException e1) {
                    e1.printStackTrace();
                }
            }
        }
        if (valueOf != null) {
            try {
                // Static call: for Integer, "42" gives 42. A parse failure such as "abc" is caught
                // below, and the raw string is returned instead.
                return valueOf.invoke(null, guiValue);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return String.valueOf(guiValue);
    }

    public void save(String guiValue) {
        mKey.set(convert(guiValue));
    }

    public String loadDefault() {
        Object value = mKey.getDefault();
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue() ? "1" : "0";
        else
            return String.valueOf(value);
    }
    public String load() {
        Object value = mKey.get();
        if (value instanceof Boolean)
            return ((Boolean)value).booleanValue() ? "1" : "0";
        else
            return String.valueOf(value);
    }

    public Preferences.Key<Object> getKey() {
        return mKey;
    }

    @Override
    public String toString() {
        return mKey.name;
    }
}
