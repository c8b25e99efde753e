/*
 * Shows the About screen, whose content is built by Settings.accountManagement.createAboutScreen,
 * and may show an about dialog right after creation. The options menu opens a legal-information
 * dialog whose HTML page depends on the showDorvezo flag. setupEgg wires up a hidden page: five
 * taps on the logo reveal a web view and load a raw HTML page. Once loading finishes, mEggTask
 * scrolls the page on a 15 ms timer until it reaches the bottom and hides itself. onBackPressed
 * and mEggTask both work from mEggView's visibility, so while the page is shown, Back jumps to its
 * end instead of leaving.
 */
package cz.dorvezo.module.settings.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.components.ScrollableWebView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;

public class AboutActivity extends SoftphoneActivity
{
	private Runnable mEggTask;
	private ScrollableWebView mEggView;
	private ScrollableWebView mLegalInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Settings.accountManagement.createAboutScreen(this);

		// setupEgg calls View.setAlpha, which needs API level 11, and this check admits only level
		// 12 and up.
		if(SoftphoneApplication.sAppContext.showAboutEgg.get() && Build.VERSION.SDK_INT > 11)
			setupEgg();

		if(Settings.showAboutDialog)
			showAboutDialog();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.about_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Every menu item opens the legal dialog, whatever its id.
		showLegalDialog();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// Scrolling to the full scroll size lets mEggTask find the end on its next run and hide
		// the view, so Back closes the page rather than the activity.
		if(mEggView != null && mEggView.getVisibility() != View.GONE)
		{
			mEggView.scrollTo(0, mEggView.getVScrollSize());
		}
		else
			super.onBackPressed();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupEgg()
	{
		// If the about_egg id field is missing at runtime, the error is swallowed and mEggView
		// stays null, so the whole feature is skipped.
		try
		{
			mEggView = (ScrollableWebView) findViewById(R.id.about_egg);
		}
		catch(NoSuchFieldError ex)
		{
			// Ignore
		}
		if(mEggView != null)
		{
			// Consuming every touch stops the user from scrolling the page by hand, so only
			// mEggTask moves it.
			mEggView.setOnTouchListener(new View.OnTouchListener()
			{
				public boolean onTouch(View v, MotionEvent event)
				{
					return true;
				}
			});

			mEggView.setAlpha(0.8f);

			View logo = findViewById(R.id.about_logo);
			if(logo != null)
			{
				// Tapping the logo five times shows the self-scrolling easter egg page
				logo.setOnClickListener(new View.OnClickListener()
				{
					private int mClicks = 0;

					public void onClick(View v)
					{
						// The counter lives in the listener and resets at five, so every fifth tap
						// restarts the page from the top.
						mClicks++;
						if(mClicks >= 5)
						{
							mClicks = 0;
							mEggView.setVisibility(View.VISIBLE);
							mEggView.scrollTo(0, 0);

							mEggView.loadUrl("file:///android_res/raw/egg.html");
							mEggView.setWebChromeClient(new WebChromeClient()
							{
								public void onProgressChanged(WebView view, int progress)
								{
									if(progress >= 100)
									{
										// Scrolling begins half a second after the page reports
										// full progress.
										AndroidUtil.handler.postDelayed(mEggTask, 500);
									}
								}
							});
						}
					}
				});

				mEggTask = new Runnable()
				{
					private long mStartTime;

					public void run()
					{
						if(mEggView.getVisibility() == View.GONE)
							mStartTime = 0;
						else
						{
							// The task reschedules itself before it checks for the end. After it
							// hides the view, one more run takes the GONE branch, resets
							// mStartTime and stops, so the next showing starts timing afresh.
							AndroidUtil.handler.postDelayed(this, 15);
							if(mStartTime == 0)
								mStartTime = System.currentTimeMillis();
							// The scroll position is elapsed milliseconds divided by 15, for
							// example y = 200 at 3000 ms after the first run. Once the offset
							// reaches the scroll size minus the visible height, the page is at its
							// bottom and is hidden.
							if(mEggView.getVScrollOffset() >= mEggView.getVScrollSize() - mEggView.getHeight())
								mEggView.setVisibility(View.GONE);
							else
								mEggView.scrollTo(0, (int) ((System.currentTimeMillis() - mStartTime) / 15));
						}
					}
				};
			}
		}
	}

	protected void showLegalDialog()
	{
		// Each call builds a new web view, and mLegalInfo keeps only the latest one.
		mLegalInfo = new ScrollableWebView(this);

		if(SoftphoneApplication.sAppContext.showDorvezo.get())
			mLegalInfo.loadUrl("file:///android_asset/defaults/legal_acro.html");
		else
			mLegalInfo.loadUrl("file:///android_asset/defaults/legal.html");

		mLegalInfo.getSettings().setDefaultFontSize(TEXT_SMALL_SIZE);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.legal_information);
		builder.setView(mLegalInfo);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = builder.create();

		dialog.show();

		TextUtil.updateTextSizeButton(dialog);
	}

	protected void showAboutDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.about);
		builder.setMessage(R.string.about_info);
		builder.setPositiveButton(R.string.ok, null);
		AlertDialog dialog = builder.create();

		dialog.show();
	}

	@Override
	public String getName()
	{
		return "About";
	}
}
