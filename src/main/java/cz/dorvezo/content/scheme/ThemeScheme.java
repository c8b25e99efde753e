/*
 * Resolves theme URLs by mapping each path into the assets "theme/" directory and delegating to
 * the asset scheme through URL. "theme:x.png" becomes "asset:theme/x.png". Each getter walks the
 * candidate list in order and returns the first non-null result.
 */
package cz.dorvezo.content.scheme;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;

import java.io.InputStream;
import java.util.ArrayList;

public class ThemeScheme implements IScheme
	{
	protected String[] allCombinations(URL url)
		{
		ArrayList<String> combinations = new ArrayList<String>();

		// This is the only candidate, so each getter's result is exactly what the asset URL
		// returns.
		combinations.add("asset:theme/" + url.path);
		
		return combinations.toArray(new String[combinations.size()]);
		}

	@Override
	public InputStream open(URL url)
		{
		for (String s: allCombinations(url))
			{
			InputStream result = new URL(s).open();
			if (result != null) return result;
			}
		return null;
		}

	@Override
	public Bitmap getBitmap(URL url)
		{
		for (String s: allCombinations(url))
			{
			Bitmap result = new URL(s).asBitmap();
			if (result != null) return result;
			}
		return null;
		}

	@Override
	public Integer getColor(URL url)
		{
		
		for (String s: allCombinations(url))
			{
			Integer result = new URL(s).asColor();
			if (result != null) return result;
			}
		return null;
		}

	@Override
	public Drawable getDrawable(URL url)
		{
		for (String s: allCombinations(url))
			{
			Drawable result = new URL(s).asDrawable();
			if (result != null) return result;
			}
		return null;
		}

	@Override
	public String getString(URL url)
		{
		for (String s: allCombinations(url))
			{
			String result = new URL(s).asString();
			if (result != null) return result;
			}
		return null;
		}

	@Override
	public XML getXML(URL url)
		{
		for (String s: allCombinations(url))
			{
			XML result = new URL(s).asXML();
			if (result != null) return result;
			}
		return null;
		}
	}
