// Stand-in for the vendor's native library (host: Robolectric shadow): an account template, an <account> whose values preset new accounts, <validate> names required keys and <plist tag="..."> holds the forms.
package cz.dorvezo.host;

import android.text.TextUtils;

import cz.dorvezo.ali.XML;
import cz.dorvezo.internal.AccountTemplate;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.Tree2FormElement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

@Implements(value = AccountTemplate.class, callNativeMethodsByDefault = true)
public class ShadowAccountTemplate {
	private String mSource;
	private XML mTemplate;

	static AccountTemplate create(String source) {
		XML xml = source == null ? null : XML.parse(source);
		if (xml == null)
			return null;
		AccountTemplate template = new AccountTemplate();
		ShadowAccountTemplate shadow = Shadow.extract(template);
		shadow.mSource = source;
		shadow.mTemplate = xml;
		return template;
	}

	// returns the error text of the first required key left empty
	@Implementation
	public String validate(XML template) {
		XML required = mTemplate.getChild("validate");
		if (required != null)
			for (XML key : required.getChildren())
				if (TextUtils.isEmpty(template.getChildValue(key.getName())))
					return key.getValue();
		return null;
	}

	@Implementation
	public String base64EncodedTemplateSource() {
		return Base64.getEncoder().encodeToString(mSource.getBytes(StandardCharsets.UTF_8));
	}

	// the values of an <account> (all but the template's own nodes) go into the account
	static void copyValues(XML from, XML account) {
		String type = from.getAttribute("type");
		if (type != null)
			account.setAttribute("type", type);
		for (XML value : from.getChildren()) {
			String name = value.getName();
			if (name.equals("plist") || name.equals("validate") || name.equals("icon"))
				continue;
			if (value.getChildren().length > 0)
				account.replaceChild(value.clone());
			else
				account.replaceChild(name, value.getValue());
		}
	}

	@Implementation
	public void applyTemplate(XML account) {
		copyValues(mTemplate, account);
	}

	// trims the values the forms edit and gives choices the spelling of the form's list
	@Implementation
	public void canonizeValues(XML account) {
		for (XML plist : mTemplate.getChildren()) {
			FormElement form = plist.getName().equals("plist") ? Tree2FormElement.convertPlist(plist) : null;
			FormElement[] items = form == null ? null : (FormElement[]) form.get("PreferenceSpecifiers");
			if (items == null)
				continue;
			for (FormElement item : items) {
				String key = item.getKey(), value = key == null ? null : account.getChildValue(key);
				if (value == null)
					continue;
				value = value.trim();
				String[] values = item.getStringArray("Values");
				if (values != null)
					for (String v : values)
						if (v.equalsIgnoreCase(value))
							value = v;
				account.setChildValue(key, value);
			}
		}
	}

	@Implementation
	public XML getNode(String node_name) {
		return mTemplate.getChild(node_name);
	}

	@Implementation
	public XML getNodeWithTag(String node_name, String tag_name) {
		return mTemplate.getChildWithAttribute(node_name, "tag", tag_name);
	}
}
