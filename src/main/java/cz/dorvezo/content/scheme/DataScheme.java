/*
 * Serves the URL path itself, encoded with the platform default charset, as stream content.
 */
package cz.dorvezo.content.scheme;

import cz.dorvezo.content.URL;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class DataScheme extends IStreamScheme
	{

	@Override
	public InputStream open(URL url)
		{
		return new ByteArrayInputStream(url.path.getBytes());
		}
	}
