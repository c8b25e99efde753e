/*
 * Converts an XML property-list tree into FormElement objects. Each dict becomes a FormElement of
 * key/value pairs, and each array becomes a String[] or a FormElement[]. string, integer, true and
 * false elements become String, Integer and Boolean values. convertAccount picks the plist child
 * whose tag attribute matches and converts it. Conversion problems are logged and produce null
 * instead of an exception.
 */
package cz.dorvezo.module.settings.account.data;

import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.XML;

import java.util.Vector;

public class Tree2FormElement {

	private static final Log.Tag LOG	= new Log.Tag(Tree2FormElement.class);
	public static final String PLIST	= "plist";
	public static final String DICT		= "dict";
	public static final String ARRAY	= "array";
	public static final String STRING	= "string";
	public static final String INTEGER	= "integer";
	public static final String FALSE	= "false";
	public static final String TRUE		= "true";
	public static final String TAG		= "tag";
	public final static String KEY		= "key";

	public static FormElement convertPlist(XML element) {
		FormElement form = null;
		try {
			// A root that converts to something other than a FormElement fails this cast; the
			// failure is logged and null is returned.
			form = (FormElement) convertRecursive(element);
		} catch (ClassCastException e) {
			Log.warning(LOG, "%s", e);
		}
		return form;
	}

	public static FormElement convertAccount(XML element, String tag) {
		FormElement form = null;
		if (element != null) {
			// Selects the plist child whose "tag" attribute equals the requested tag; if there is
			// none, the result stays null.
			XML plist = element.getChildWithAttribute(Tree2FormElement.PLIST, Tree2FormElement.TAG, tag);
			if (plist != null)
				form = convertPlist(plist);
		}
		return form;
	}

	/**
	 * Element names not listed here convert to null.
	 */
	private static Object convertRecursive(XML element) {
		Object v = null;
		String n = element.getName();
		if (n.equals(PLIST))
			v = convertRecursivePlist(element);
		else if (n.equals(ARRAY))
			v = convertRecursiveArray(element);
		else if (n.equals(DICT))
			v = convertRecursiveDict(element);
		else if (n.equals(STRING))
			v = element.getValue();
		else if (n.equals(TRUE))
			v = true;
		else if (n.equals(FALSE))
			v = false;
		else if (n.equals(INTEGER)) {
			try {
				// Non-numeric integer text is logged and leaves the value null.
				v = Integer.valueOf(element.getValue());
			} catch (NumberFormatException e) {
				Log.warning(LOG, "%s", e);
			}
		}
		return v;
	}

	private static FormElement convertRecursiveDict(XML element) {
		Vector<KeyValue<?>> kv = new Vector<KeyValue<?>>();
		String key = null;
		// Children are read as pairs: a key element sets the pending key, and the next child
		// becomes its value. Non-key children seen while no key is pending are skipped. For
		// example, <key>a</key><string>x</string><key>b</key><true/> gives a="x", b=true.
		for (XML child : element.getChildren()) {
			if (key == null) {
				if (child.getName().equals(KEY))
					key = child.getValue();
			} else {
				kv.add(new KeyValue(key, convertRecursive(child)));
				key = null;
			}
		}
		return new FormElement(kv.toArray(new KeyValue[kv.size()]));
	}

	private static Object convertRecursiveArray(XML element) {
		Object v;
		XML[] children = element.getChildren();
		// The array's type is decided by its first child alone: if that is a string, every child's
		// text is taken as a string. An empty array becomes an empty FormElement[].
		if (children.length > 0 && children[0].getName().equals(STRING)) {
			String[] ss = new String[children.length];
			v = ss;
			for (int i = 0; i < children.length; i++)
				ss[i] = children[i].getValue();
		} else {
			FormElement[] ss = new FormElement[children.length];
			for (int i = 0; i < children.length; i++) {
				XML child = children[i];
				try {
					FormElement fe = (FormElement) convertRecursive(child);
					// Children that do not convert to a FormElement are logged and leave a null
					// slot at their index.
					ss[i] = fe;
				} catch (ClassCastException e) {
					Log.warning(LOG, "%s", e);
				}
			}
			v = ss;
		}
		return v;
	}

	private static FormElement convertRecursivePlist(XML element) {
		// A plist's content is the dict child it wraps, which is converted as the root form.
		return convertRecursiveDict(element.getChild(DICT));
	}

}
