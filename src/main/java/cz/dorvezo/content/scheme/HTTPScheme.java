/*
 * Downloads http URLs and returns the response body stream, or null after logging any exception.
 * The request uses the string from toSecureString, a 10 s read timeout and a 15 s connect timeout.
 * A 301, 302 or 303 response is followed by hand for one step: the Location header goes through
 * URL.toSecureString and a second connection is opened.
 */
package cz.dorvezo.content.scheme;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.URL;

import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * This scheme can handle the http: scheme
 */
public class HTTPScheme extends IStreamScheme
	{
	private static final Log.Tag TAG = new Log.Tag(HTTPScheme.class);


	@Override
	public InputStream open(URL url)
		{
		try
			{
			String toOpen = url.toSecureString();
			final HttpURLConnection conn = (HttpURLConnection) new java.net.URL(toOpen)
					.openConnection();
			conn.setInstanceFollowRedirects(true);
			conn.setReadTimeout(10000);
			conn.setConnectTimeout(15000);
			conn.connect();
			final boolean redirect;
			switch (conn.getResponseCode())
				{
				case HttpURLConnection.HTTP_MOVED_PERM:
				case HttpURLConnection.HTTP_MOVED_TEMP:
				case HttpURLConnection.HTTP_SEE_OTHER:
					redirect = true;
					break;
				default:
					redirect = false;
					break;
				}

			if (redirect)
				{
				// Get the new location.
				final String location = conn.getHeaderField("Location");
				// The first connection is closed before the second opens; only the new
				// connection's stream is returned.
				conn.disconnect();

				// Open the new connection again.
				toOpen = new URL(location).toSecureString();
				final HttpURLConnection newConn =
						(HttpURLConnection) new java.net.URL(toOpen).openConnection();
				// The second connection gets the same timeouts but no response-code check, so a
				// further redirect response is returned as is.
				newConn.setReadTimeout(10000);
				newConn.setConnectTimeout(15000);

				// Return the new data.
				return newConn.getInputStream();
				}

			// Return the data.
			return conn.getInputStream();
			}
				catch (Exception e)
				{
					Log.warning(TAG, "Downloading URL <%s> failed: %s", url, e);
				}
			return null;
		}
	}
