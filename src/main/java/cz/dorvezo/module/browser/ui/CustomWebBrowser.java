/*
 * Drives navigation for BrowserActivity's WebView: web links load in place, other schemes go to
 * whatever app handles them, and a bundled error page replaces the content when no network is
 * available or an SSL error occurs. A progress dialog is shown while a page loads and removed when
 * it finishes.
 */
package cz.dorvezo.module.browser.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Network;

public class CustomWebBrowser extends WebViewClient
{
	public final static String sErrorLocalUrl = "file:///android_asset/defaults/errorPage.html";
	public final static String sSslErrorLocalUrl = "file:///android_asset/defaults/sslErrorPage.html";
	protected ProgressDialog mLoading;
	protected BrowserActivity mActivity;

	public CustomWebBrowser(BrowserActivity activity)
	{
		super();
		mActivity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		// With no network the error page is shown, and the flag lets a long press in
		// BrowserActivity retry the start URL.
		if (Instance.System.getCurrentNetworkType() == Network.NoneAvailable)
		{
			view.loadUrl(sErrorLocalUrl);
			mActivity.mNoInternetConnection = true;
		}
		else
		{
			// start only HTTP link to the browser, the rest of them we could handle by the OS
			if (url.startsWith("http") || url.startsWith("https"))
			{
				view.loadUrl(url);
				mActivity.mNoInternetConnection = false;
			}
			else
			{
				// Non-http schemes open in another app; if none can handle the link, it is
				// ignored.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try
				{
					mActivity.startActivity(intent);
				}
				catch (ActivityNotFoundException exception)
				{
					exception.printStackTrace();
				}
			}
		}
		// Every branch above loads or dispatches the URL itself, so the WebView is always told not
		// to load it.
		return true;
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
	{
		// The base implementation cancels the request; the bundled SSL error page is then loaded.
		super.onReceivedSslError(view, handler, error);
		view.loadUrl(sSslErrorLocalUrl);
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// A dialog is made only if none is showing and the activity is not finishing; the final
		// true makes it cancelable with back.
		if ((mLoading == null || !mLoading.isShowing()) && !mActivity.isFinishing())
			mLoading = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.loading), true, true);
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		// Any exception from dismissing is logged instead of escaping the callback.
		try
		{
			if (mLoading != null && mLoading.isShowing())
			{
				mLoading.dismiss();
				mLoading = null;
			}
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
