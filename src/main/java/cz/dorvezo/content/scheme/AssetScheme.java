package cz.dorvezo.content.scheme;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;

import java.io.IOException;
import java.io.InputStream;

/**
 * Supports asset:
 * 
 * Locates resources under assets/ directory and its subdirectories according
 * to the screen width.
 */
public class AssetScheme extends IStreamScheme
	{
	
	public static String getPath()
		{
		if (AndroidUtil.getContext() == null) return null;
		
		int width = AndroidUtil.getScreenWidth();
		return
				(width >= 640)? "sw640/" :
				(width >= 480)? "sw480/" :
				(width >= 320)? "sw320/" :
								"default/";
		}
	
	protected InputStream doOpen(String path) throws IOException
		{
		// remove double slashes
		path = path.replaceAll("//+", "/");
		
		// remove start slash, some AssetManager implementations expect the path NOT to start with slash
		if (path.startsWith("/"))
			{
			path = path.substring(1);
			}
		return AndroidUtil.getContext().getAssets().open(path);	
		}
	
	@Override
	public InputStream open(URL url)
		{
		// subfolder by screen width
		String path = getPath();
		
		if (path != null)
			{
			try {
				return doOpen(path + url.path);
				}
				catch (IOException e)
				{
					// try other locations
				}
			}

		// try to use the string as is
		try {
			return doOpen(url.path);
			}
			catch (IOException e)
			{
				// try other locations
			}

		// try the default
		if (path != null) {
			try {
				return doOpen("defaults/" + path + url.path);
				}
				catch (IOException e)
				{
					// try other locations
				}
		}
		try {
			return doOpen("defaults/" + url.path);
			}
			catch (IOException e)
			{
				// try other locations
			}
		
		// try the default
		if (path != null) {
			try {
				return doOpen("defaults/defaults/" + path + url.path);
				}
				catch (IOException e)
				{
					// try other locations
				}
		}
		try {
			return doOpen("defaults/defaults/" + url.path);
			}
			catch (IOException e)
			{
				// nothing left to try
			}
		
		// nothing found
		return null;
		}
	}
