package cz.dorvezo.internal;

import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.XML;

public class AccountTemplate extends Pointer {

	/**
	 * Validates whole template for correct format
	 */
	public native String validate(XML template);

	/**
	 * Returns the template source, base64 encoded
	 */
	public native String base64EncodedTemplateSource();

	/**
	 * Applies template to XML account definition
	 */
	public native void applyTemplate(XML account);

	/**
	 * Canonize the values (changed them to lower case or to a known word from
	 * enum)
	 */
	public native void canonizeValues(XML account);

	/**
	 * Gets a XML node by name
	 */
	public native XML getNode(String node_name);

	/**
	 * Gets a XML tag with name:tag attributes For example name = "key", tag =
	 * "censored"
	 */
	public native XML getNodeWithTag(String node_name, String tag_name);

	public static final String PLIST = "plist";

	public XML getPlistWithTag(String tag) {
		return getNodeWithTag(PLIST, tag);
	}

}
