/*
 * Turns one open implementation into every typed getter by feeding a fresh stream from open into
 * ConversionUtil. A null stream becomes null from each getter.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;

/**
 * Base class for all schemes that return a stream.
 */
public abstract class IStreamScheme implements IScheme
	{

	@Override
	public Bitmap getBitmap(URL url)
		{
		return ConversionUtil.toBitmap(open(url));
		}

	@Override
	public Integer getColor(URL url)
		{
		return ConversionUtil.toColor(open(url));
		}

	@Override
	public Drawable getDrawable(URL url)
		{
		return ConversionUtil.toDrawable(open(url));
		}

	@Override
	public String getString(URL url)
		{
		return ConversionUtil.toString(open(url));
		}

	@Override
	public XML getXML(URL url)
		{
		return ConversionUtil.toXML(open(url));
		}

	}
