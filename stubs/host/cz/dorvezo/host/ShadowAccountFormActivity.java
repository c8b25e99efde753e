// Stand-in for the vendor's native library (host: Robolectric shadow): external provisioning of an account, fetched from its extProvUrl.
package cz.dorvezo.host;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cz.dorvezo.ali.XML;
import cz.dorvezo.appcontext.AppContext;
import cz.dorvezo.module.settings.account.ui.AccountFormActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@Implements(value = AccountFormActivity.class, callNativeMethodsByDefault = true)
public class ShadowAccountFormActivity extends ShadowActivity {

	@Implementation
	protected boolean needsExternalProvisioning(XML account) {
		return !TextUtils.isEmpty(account.getChildValue("extProvUrl"));
	}

	/**
	 * Fetches the URL (its %parameters% filled from the account) in the background; the reply is an <account> whose
	 * values go into a copy of the account, handed to extProvRequestCallback on the main looper, or an error text.
	 */
	@Implementation
	protected boolean extProvRequest(final XML account) {
		final URL url;
		try {
			url = new URL(AppContext.replaceUrlParameters(account.getChildValue("extProvUrl"), account));
		} catch (MalformedURLException e) {
			return false;
		}
		final AccountFormActivity activity = (AccountFormActivity) realActivity;
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				String error = null;
				XML result = null;
				try {
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					connection.setConnectTimeout(15000);
					connection.setReadTimeout(15000);
					XML reply = connection.getResponseCode() == HttpURLConnection.HTTP_OK
						? XML.parse(ShadowAppContext.read(connection.getInputStream())) : null;
					if (reply == null || !reply.getName().equals("account"))
						error = "Provisioning server replied " + connection.getResponseCode();
					else {
						result = account.clone();
						ShadowAccountTemplate.copyValues(reply, result);
					}
				} catch (IOException e) {
					error = String.valueOf(e.getMessage());
				}
				final String e = error;
				final XML a = result;
				handler.post(new Runnable() {
					@Override
					public void run() {
						ReflectionHelpers.callInstanceMethod(AccountFormActivity.class, activity, "extProvRequestCallback",
							ClassParameter.from(String.class, e), ClassParameter.from(XML.class, a));
					}
				});
			}
		}.start();
		return true;
	}
}
