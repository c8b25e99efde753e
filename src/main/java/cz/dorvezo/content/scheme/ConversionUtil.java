package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ConversionUtil
	{

	/**
	 * Converts a raw stream to a bitmap.
	 */
	public static Bitmap toBitmap(InputStream stream)
		{
		if (stream == null) return null;
		try
			{
			return BitmapFactory.decodeStream(stream);
			}
		finally
			{
			try
				{
				stream.close();
				}
			catch (IOException e)
				{
				}
			}
		}

	/**
	 * Converts a raw stream to a color.
	 */
	public static Integer toColor(InputStream stream)
		{
		Integer result = null;

		String color = toString(stream);
		if (!TextUtils.isEmpty(color)) 
			{
			try
				{
				result = Color.parseColor(color);
				}
			catch (IllegalArgumentException e) {/*Parse color will cause IllegalArgumentException!*/}
			}
		return result;
		}

	/**
	 * Converts a raw stream to a drawable.
	 */
	public static Drawable toDrawable(InputStream stream)
		{
		return toDrawable(toBitmap(stream));
		}

	/**
	 * Converts a bitmap to a drawable, a nine-patch one if the bitmap has a nine-patch chunk.
	 */
	public static Drawable toDrawable(Bitmap bitmap)
		{
		Drawable out = null;
		
		if (null != bitmap)
			{
			byte[] chunk = bitmap.getNinePatchChunk();
			out = (null != chunk)?
					new NinePatchDrawable(AndroidUtil.getResources(), bitmap, chunk, new Rect(), null):
						new BitmapDrawable(AndroidUtil.getResources(), bitmap);
			}
		return out;
		}

	/**
	 * Default method for converting InputStreams to String.
	 */
	public static String toString(InputStream stream) 
		{
		String result = null;
		
		if (null != stream)
			{
			StringBuffer buf = new StringBuffer();
			try
				{
				BufferedReader buffer = new BufferedReader(new InputStreamReader(stream));
				String line;
				line = buffer.readLine();
				if (line == null) return null;
				buf.append(line);
				while ((line = buffer.readLine()) != null)
					{
					buf.append('\n');
					buf.append(line);
					}
				buffer.close();
				}
			catch (IOException err) {}
				
			result = buf.toString();
			}
		return result;
		}


	/**
	 * Convert an XML stream to XML root.
	 */
	public static XML toXML(InputStream stream)
		{
		return toXML(toString(stream));
		}


	/**
	 * Convert an XML string to XML root.
	 */

	public static XML toXML(String string)
		{
		XML result = null;
		if (null != string)
			{
			result = XML.parse(string);
			}
		return result;
		}
	}
