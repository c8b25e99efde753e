/*
 * Reads URLs from the local file system by joining an optional directory prefix with the URL path.
 * All typed getters go through open and ConversionUtil, so a missing file gives null.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Handles file:
 * 
 * Transparently provide a file stream to data on a Linux file system
 */
public class FileScheme implements IScheme
	{
	protected String _prefix;
	
	/**
	 * The prefix must be non-null, and a trailing slash is added: "/sdcard" and path "a.png" open
	 * "/sdcard/a.png".
	 */
	public FileScheme(String prefix)
		{
		_prefix = prefix;
		if (!_prefix.endsWith("/")) _prefix += "/";
		}

	public FileScheme()
		{
		// An empty prefix uses the URL path exactly as given, relative or absolute.
		_prefix = "";
		}
	
	@Override
	public InputStream open(URL url)
		{
		try
			{
			return new FileInputStream(_prefix + url.path);
			}
		catch (FileNotFoundException e)
			{
			}
		return null;
		}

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
		// The drawable is built from getBitmap, so a bitmap with a nine-patch chunk becomes a
		// NinePatchDrawable.
		return ConversionUtil.toDrawable(getBitmap(url));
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
