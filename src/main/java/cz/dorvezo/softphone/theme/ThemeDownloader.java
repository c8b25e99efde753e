/*
 * A background task that downloads the URL over HTTP into theme.zip in the app's files directory.
 * It reports to the listener on the UI thread: the file path on success, and onError for any
 * non-200 response or I/O failure, both of which yield a null result.
 */
package cz.dorvezo.softphone.theme;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a theme archive into the application's files.
 */
public class ThemeDownloader extends AsyncTask<Void, Void, String>
{
	public interface OnThemeDownloadListener
	{
		void onCompleted(String filePath);
		void onError();
	}

	private final String mUrl;
	private final File mFile;
	private final OnThemeDownloadListener mListener;

	public ThemeDownloader(String url, Context context, OnThemeDownloadListener listener)
	{
		mUrl = url;
		// Every download writes to this same file, replacing any earlier one.
		mFile = new File(context.getFilesDir(), "theme.zip");
		mListener = listener;
	}

	@Override
	protected String doInBackground(Void... nothing)
	{
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			try
			{
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					return null;
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(mFile);
				try
				{
					byte[] data = new byte[4096];
					int count;
					// isCancelled is checked between chunks so a cancelled task stops copying. A
					// cancelled AsyncTask calls onCancelled instead of onPostExecute, so the
					// listener is not told.
					while (!isCancelled() && (count = is.read(data)) != -1)
						os.write(data, 0, count);
				}
				finally
				{
					os.close();
					is.close();
				}
			}
			finally
			{
				conn.disconnect();
			}
			return mFile.getPath();
		}
		catch (IOException e)
		{
			return null;
		}
	}

	@Override
	protected void onPostExecute(String filePath)
	{
		if (filePath == null)
			mListener.onError();
		else
			mListener.onCompleted(filePath);
	}
}
