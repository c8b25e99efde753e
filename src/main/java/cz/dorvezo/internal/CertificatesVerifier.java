/*
 * Checks TLS server certificate chains against a list of X509 trust managers. The first manager
 * uses the platform default trust store, and a second is built from CA certificates stored under
 * the ca-certificates assets folder. The managers and the hostname verifier are static, so each
 * new instance's load replaces them for every instance. A chain passes if the browser-compatible
 * hostname check on its first certificate succeeds and at least one manager accepts it. parseChain
 * turns raw certificate bytes into the array that verify takes.
 */
package cz.dorvezo.internal;

import android.content.res.AssetManager;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;

public class CertificatesVerifier
{
	private final static Log.Tag TAG = new Log.Tag(CertificatesVerifier.class);

	public final static String RSA = "RSA";
	public final static String X509 = "X509";

	public final static String ASSETS_PATH = "ca-certificates";

	/**
	 * Null until the first instance is constructed.
	 */
	protected static X509TrustManager mManagers[];
	protected static X509HostnameVerifier mHostnameVerifier;

	/**
	 * Any failure, including one bad asset file, is rethrown as IllegalStateException, so
	 * construction fails.
	 */
	private void load()
	{
		try
		{
			Log.info(TAG, "Initializing...");
			ArrayList<X509TrustManager> mgrs = new ArrayList<X509TrustManager>();

			TrustManagerFactory factory = TrustManagerFactory.getInstance(X509);

			// A null key store makes the factory fall back to the platform's default trusted CAs.
			mgrs.add(createManager(factory, null));
			AssetManager assets = AndroidUtil.getApplicationContext().getAssets();
			String []files = assets.list(ASSETS_PATH);
			// With a null listing only the default manager is kept; an empty listing still adds a
			// manager over an empty key store.
			if (files != null)
			{
				Log.debug(TAG, "Loading custom CAs:");
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				ks.load(null, null);

				CertificateFactory cf = CertificateFactory.getInstance(X509);

				for (String file : files)
				{
					// The alias drops the last four characters, for example "root.pem" becomes
					// "root". Names shorter than four characters throw, which makes load fail.
					String entryId = file.substring(0, file.length() - 4);
					Log.debug(TAG, ".. %s", entryId);
					InputStream in = assets.open(ASSETS_PATH + "/" + file);
					try
					{
						X509Certificate cert = (X509Certificate)cf.generateCertificate(in);
						ks.setCertificateEntry(entryId, cert);
					}
					finally
					{
						// Closing in finally releases the asset stream even when parsing throws.
						in.close();
					}
				}

				mgrs.add(createManager(factory, ks));
			}

			mManagers = mgrs.toArray(new X509TrustManager[mgrs.size()]);
			mHostnameVerifier = new BrowserCompatHostnameVerifier();
		}
		catch (Throwable t)
		{
			throw new IllegalStateException(t);
		}
	}

	/**
	 * Re-initializes the given factory with ks and returns its first X509TrustManager, or null if
	 * it has none.
	 */
	public static X509TrustManager createManager(TrustManagerFactory factory, KeyStore ks)
	{
		try
		{
			factory.init(ks);
			for (TrustManager tm : factory.getTrustManagers())
			{
				if (tm instanceof X509TrustManager)
					return (X509TrustManager)tm;
			}
			return null;

		}
		catch (Throwable t)
		{
			throw new IllegalStateException(t);
		}
	}

	/**
	 * Returns a CertificateException instead of throwing it, so the caller can try the next
	 * manager. Any other failure, such as a null manager, is wrapped in IllegalStateException.
	 */
	public static Throwable verify(X509Certificate[] chain, X509TrustManager mgr)
	{
		try {
			mgr.checkServerTrusted(chain, RSA);
			return null;
		}
		catch (CertificateException t)
		{
			return t;
		}
		catch (Throwable t)
		{
			throw new IllegalStateException(t);
		}
	}

	public CertificatesVerifier()
	{
		load();

	}

	/**
	 * If any entry fails to parse, the whole result is null rather than a partial array.
	 */
	public X509Certificate[] parseChain(byte chain[][])
	{
		X509Certificate []result = new X509Certificate[chain.length];

		try
		{
			CertificateFactory cf = CertificateFactory.getInstance(X509);
			for (int i = 0; i < result.length; i++)
				result[i] = (X509Certificate)cf.generateCertificate(new ByteArrayInputStream(chain[i]));
		}
		catch (Throwable t)
		{
			t.printStackTrace();
			result = null;
		}

		return result;
	}

	public boolean verify(String hostname, X509Certificate[] chain)
	{
		if (mManagers == null || mManagers.length == 0)
		{
			Log.warning(TAG, "No trust manager, cannot verify");
			return false;
		}

		try
		{
			// Only the leaf certificate chain[0] is matched against the hostname. A mismatch
			// returns false before any trust check runs.
			mHostnameVerifier.verify(hostname, chain[0]);
		}
		catch (SSLException ex)
		{
			Log.warning(TAG, "Hostname verification failed for %s", hostname);
			Log.debug(TAG, ".. %s", ex.getMessage());
			return false;
		}

		// Each manager's error is kept so that all of them can be logged if no manager accepts the
		// chain.
		Throwable[] errors = new Throwable[mManagers.length];

		for (int i = 0; i < mManagers.length; i++)
		{
			errors[i] = verify(chain, mManagers[i]);
			if (errors[i] == null)
			{
				Log.info(TAG, "Certificate verified for %s", hostname);
				return true;
			}
		}
		Log.warning(TAG, "Certificate verification failed for %s", hostname);
		for (Throwable t : errors)
			Log.debug(TAG, ".. %s", t.getMessage());
		return false;
	}
}
