package cz.dorvezo.ali;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An XML element: name, attributes, text value and child elements in document order.
 */
public class XML extends Pointer implements Cloneable {
	private final String mName;
	private String mValue = "";
	private final LinkedHashMap<String, String> mAttributes = new LinkedHashMap<String, String>();
	private final ArrayList<XML> mChildren = new ArrayList<XML>();

	public XML(String rootName) {
		mName = rootName;
	}

	/**
	 * Parse a document, null if there is none or it is not well-formed.
	 */
	public static XML parse(String xml) {
		return xml == null ? null : parse(new StringReader(xml));
	}

	/**
	 * Load a document from a file, null if it is missing or not well-formed.
	 */
	public static XML load(String path) {
		try {
			Reader reader = new FileReader(path);
			try {
				return parse(reader);
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	private static XML parse(Reader reader) {
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(reader);
			ArrayList<XML> stack = new ArrayList<XML>();
			XML root = null;
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG) {
					XML element = new XML(parser.getName());
					for (int i = 0; i < parser.getAttributeCount(); i++) {
						element.mAttributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
					}
					if (stack.isEmpty()) {
						root = element;
					} else {
						stack.get(stack.size() - 1).mChildren.add(element);
					}
					stack.add(element);
				} else if (event == XmlPullParser.END_TAG) {
					stack.remove(stack.size() - 1);
				} else if (event == XmlPullParser.TEXT && !parser.isWhitespace()) {
					stack.get(stack.size() - 1).mValue += parser.getText();
				}
			}
			return root;
		} catch (Exception e) {
			return null;
		}
	}

	public void save(String path) throws IOException {
		FileWriter writer = new FileWriter(path);
		try {
			writer.write(toString());
		} finally {
			writer.close();
		}
	}

	/**
	 * Deep copy.
	 */
	@Override
	public XML clone() {
		XML copy = new XML(mName);
		copy.mValue = mValue;
		copy.mAttributes.putAll(mAttributes);
		for (XML child : mChildren) {
			copy.mChildren.add(child.clone());
		}
		return copy;
	}

	public String getName() {
		return mName;
	}

	/**
	 * Text of the element, "" if it has none.
	 */
	public String getValue() {
		return mValue;
	}

	/**
	 * First child with the name, or null.
	 */
	public XML getChild(String name) {
		for (XML child : mChildren) {
			if (child.mName.equals(name)) return child;
		}
		return null;
	}

	/**
	 * Text of the first child with the name, or null if there is no such child.
	 */
	public String getChildValue(String name) {
		XML child = getChild(name);
		return child == null ? null : child.mValue;
	}

	public XML[] getChildren() {
		return mChildren.toArray(new XML[mChildren.size()]);
	}

	public XML getChildWithAttribute(String childName, String attrName, String attrValue) {
		for (XML child : mChildren) {
			if (child.mName.equals(childName) && child.hasAttributeWithValue(attrName, attrValue)) return child;
		}
		return null;
	}

	/**
	 * Append a new empty child element.
	 */
	public XML createChild(String name) {
		XML child = new XML(name);
		mChildren.add(child);
		return child;
	}

	/**
	 * Append the child unless it already is one.
	 */
	public void setChild(XML child) {
		if (!mChildren.contains(child)) mChildren.add(child);
	}

	/**
	 * Set the text of the first child with the name, creating the child if needed.
	 */
	public void setChildValue(String name, String value) {
		XML child = getChild(name);
		if (child == null) child = createChild(name);
		child.mValue = value == null ? "" : value;
	}

	public void replaceChild(String name, String value) {
		setChildValue(name, value);
	}

	/**
	 * Put the child in place of the first child with its name, or append it.
	 */
	public void replaceChild(XML child) {
		XML old = getChild(child.mName);
		if (old == null) {
			mChildren.add(child);
		} else {
			mChildren.set(mChildren.indexOf(old), child);
		}
	}

	/**
	 * Attribute value, or null.
	 */
	public String getAttribute(String name) {
		return mAttributes.get(name);
	}

	public void setAttribute(String name, String value) {
		mAttributes.put(name, value);
	}

	public void removeAttribute(String name) {
		mAttributes.remove(name);
	}

	public boolean hasAttributeWithValue(String name, String value) {
		return value.equals(mAttributes.get(name));
	}

	/**
	 * The element as XML text: attributes in the start tag, then the text, then the children.
	 */
	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		write(out);
		return out.toString();
	}

	private void write(StringBuilder out) {
		out.append('<').append(mName);
		for (Map.Entry<String, String> a : mAttributes.entrySet()) {
			out.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue())).append('"');
		}
		if (mValue.length() == 0 && mChildren.isEmpty()) {
			out.append("/>");
			return;
		}
		out.append('>').append(escape(mValue));
		for (XML child : mChildren) {
			child.write(out);
		}
		out.append("</").append(mName).append('>');
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
