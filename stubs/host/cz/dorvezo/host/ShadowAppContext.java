// Stand-in for the vendor's native library (host: Robolectric shadow): AppContext's account helpers (defaults, templates, URL parameters), tracking and background state.
package cz.dorvezo.host;

import android.net.Uri;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.content.Tracking;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.internal.AccountTemplate;
import cz.dorvezo.libsoftphone.Instance;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(value = AppContext.class, callNativeMethodsByDefault = true)
public class ShadowAppContext {
	private static final Pattern PARAMETER = Pattern.compile("%(\\w+)%");

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0; )
			out.write(b, 0, n);
		in.close();
		return out.toString("UTF-8");
	}

	static String raw(int id) {
		try {
			return read(RuntimeEnvironment.getApplication().getResources().openRawResource(id));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	public void sanitizeAccount(XML account) {
		// an account saved by an older version gets the keys added since
		for (XML d : XML.parse(raw(R.raw.account_defaults)).getChildren())
			if (account.getChild(d.getName()) == null)
				account.setChildValue(d.getName(), d.getValue());
	}

	@Implementation
	public AccountTemplate getAccountSpecificTemplate(XML account) {
		String source = account.getChildValue("template");
		return TextUtils.isEmpty(source) ? null : templateFromString(new String(Base64.getDecoder().decode(source), StandardCharsets.UTF_8));
	}

	@Implementation
	public AccountTemplate getDefaultAccountTemplate() {
		return templateFromString(raw(R.raw.account_template));
	}

	@Implementation
	public boolean initializeAddon(String addon) {
		return Instance.Settings.isAddonEnabled(addon);
	}

	@Implementation
	public boolean applicationIsInBackground() {
		return Instance.System.isApplicationInBackground();
	}

	@Implementation
	public XML newAccountDefault() {
		return XML.parse(raw(R.raw.account_defaults));
	}

	@Implementation
	public AccountTemplate templateFromString(String template) {
		return ShadowAccountTemplate.create(template);
	}

	// accounts are kept unencrypted here: the edited account is the stored one
	@Implementation
	public XML transformAccountBeforeEdit(XML unencryptedAccount) {
		return unencryptedAccount;
	}

	@Implementation
	public XML transformAccountAfterEdit(XML decryptedAccount) {
		return decryptedAccount;
	}

	// %locale%, %version% and %<account key>% (e.g. %username%) are filled in, URL-encoded
	@Implementation
	public static String replaceUrlParameters(String url, XML account) {
		if (url == null)
			return null;
		StringBuffer out = new StringBuffer();
		Matcher m = PARAMETER.matcher(url);
		while (m.find()) {
			String name = m.group(1), value = name.equals("locale") ? Locale.getDefault().toString()
				: name.equals("version") ? AndroidUtil.getApplicationVersion()
				: account == null ? null : account.getChildValue(name);
			m.appendReplacement(out, Matcher.quoteReplacement(value == null ? m.group() : Uri.encode(value)));
		}
		return m.appendTail(out).toString();
	}

	@Implementation
	protected Tracking createTracking() {
		return ReflectionHelpers.callConstructor(Tracking.class);
	}
}
