/*
 * Downloads one URL over HTTP GET into a file on an AsyncTask worker thread and reports percent
 * progress, completion and errors through optional listeners. The listeners and user agent are set
 * through chained setters before the task is executed. doInBackground first compares the reported
 * length with an estimate of free space, then copies the body in 4 KB chunks until end of stream
 * or cancellation. Progress reaches onProgressUpdate on the UI thread through publishProgress.
 * onPostExecute reports completion unless an IOException set mFailed.
 */
package cz.dorvezo.softphone.downloader;

import android.os.AsyncTask;
import android.os.StatFs;

import cz.dorvezo.softphone.SoftphoneApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class AsyncHttpDownloader extends AsyncTask<Void, Integer, Void>
{
	private String mUrl;
	private File mOutputFile;

	private String mUserAgent;

	private OnDownloadCompleteListener mCompleteListener;
	private OnDownloadProgressUpdateListener mProgressListener;
	private OnErrorListener mErrorListener;

	/**
	 * Set only when an IOException escapes the download; onPostExecute then skips the completion
	 * listener.
	 */
	private boolean mFailed;

	public AsyncHttpDownloader(String url, File destination_file)
	{
		mUrl = url;
		mOutputFile = destination_file;
	}

	public AsyncHttpDownloader setUserAgent(String user_agent)
	{
		mUserAgent = user_agent;
		return this;
	}

	public AsyncHttpDownloader setOnDownloadCompleteListener(OnDownloadCompleteListener listener)
	{
		mCompleteListener = listener;
		return this;
	}

	public AsyncHttpDownloader setOnDownloadProgressListener(
			OnDownloadProgressUpdateListener listener)
	{
		mProgressListener = listener;
		return this;
	}

	/**
	 * The listener set here receives both the no-space report and the onErrorCorrupt report for
	 * any IOException.
	 */
	public AsyncHttpDownloader setOnErrorNoSpaceListener(OnErrorListener listener)
	{
		mErrorListener = listener;
		return this;
	}

	@Override
	protected Void doInBackground(Void... nothing)
	{
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream os = null;

		try
		{
			try
			{
				conn = initConnection(mUrl);
				conn.connect();

				// getContentLength gives -1 when the server sends no length, which skips the
				// no-space check below when the estimate is zero and suppresses all progress
				// updates.
				int file_length = conn.getContentLength();

				// If the free space lookup throws, the estimate stays zero, so any known length of
				// zero or more is reported as missing space.
				long estimated_free_space = 0;
				try
				{
					// Measures the grandparent directory of the output file and keeps a 10%
					// margin: 1,000,000 free bytes give an estimate of 900,000, so a 950,000-byte
					// file is reported 50,000 bytes short.
					estimated_free_space = (long) (0.9 * getPathFreeSpace(mOutputFile.getParentFile()
							.getParent()));
				}
				catch (Exception e)
				{
					// free space could not be determined, keep zero
				}
				if (file_length >= estimated_free_space)
				{
					if (mErrorListener != null)
						mErrorListener.onErrorNoSpace((int) (file_length - estimated_free_space));
					// After cancelling, the copy loop exits before its first read, and AsyncTask
					// runs onCancelled instead of onPostExecute, so the completion listener is not
					// called.
					cancel(true);
				}

				is = conn.getInputStream();

				os = new FileOutputStream(mOutputFile);

				byte data[] = new byte[4096];
				int progress = 0;
				int count;

				// isCancelled is checked before every read, so a cancel from the space check or
				// from another thread stops the copy between chunks.
				while (!isCancelled() && (count = is.read(data)) != -1)
				{
					os.write(data, 0, count);

					progress += count;

					if (file_length > 0)
						publishProgress((int) (((long) progress * 100) / file_length));
				}
			}
			finally
			{
				// An IOException thrown while closing reaches the catch below and is reported as
				// corrupt, as are read and write failures.
				if (conn != null) conn.disconnect();

				if (is != null) is.close();

				if (os != null)
				{
					os.flush();
					os.close();
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			mFailed = true;
			if (mErrorListener != null) mErrorListener.onErrorCorrupt();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		super.onProgressUpdate(progress);
		// Only the first value of each batch of published values is forwarded.
		if (mProgressListener != null) mProgressListener.onProgressUpdate(progress[0]);
	}

	@Override
	protected void onPostExecute(Void nothing)
	{
		super.onPostExecute(nothing);

		if (mCompleteListener != null && !mFailed) mCompleteListener.onCompleted();
	}

	private long getPathFreeSpace(String sdcard_path)
	{
		StatFs stat = new StatFs(sdcard_path);
		// Both factors are widened before multiplying so large volumes do not overflow int.
		return (long) stat.getBlockSize() * (long) stat.getFreeBlocks();
	}

	private HttpURLConnection initConnection(String url) throws MalformedURLException,
			ProtocolException, IOException
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// A user agent given through setUserAgent takes precedence over the application-wide one,
		// and neither header is set if both are absent.
		if (mUserAgent != null)
		{
			conn.setRequestProperty("User-Agent", mUserAgent);
		}
		else if (SoftphoneApplication.sAppContext != null)
		{
			conn.setRequestProperty("User-Agent", SoftphoneApplication.sAppContext.userAgent.get());
		}
		conn.setReadTimeout(10 * 1000);
		conn.setConnectTimeout(15 * 1000);

		conn.setRequestMethod("GET");
		conn.setDoInput(true);

		return conn;
	}

	public interface OnDownloadCompleteListener
	{
		public void onCompleted();
	}

	public interface OnDownloadProgressUpdateListener
	{
		public void onProgressUpdate(int progress);
	}

	public interface OnErrorListener
	{
		/**
		 * missing_space is the known length minus 90% of free space, narrowed to int.
		 */
		public void onErrorNoSpace(int missing_space);

		public void onErrorCorrupt();
	}
}
