/*
 * Shows a three-tab diagnostic screen and lets the user clear or share its contents. The tabs hold
 * device details, the library's SIP log and the tail of logcat. refresh() builds the three texts
 * into mTexts on a background thread, then copies them into mTabs by matching index while a
 * progress dialog is shown. The refresh started from initControls relies on setupTabs filling
 * mTabs first, which holds because both run inside onCreate before onPostExecute can be delivered.
 * Sharing writes the joined text to a cache file, exposes it through a FileProvider URI and opens
 * a chooser with extra in-app entries.
 */
package cz.dorvezo.module.settings.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.SDK;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.SoftphoneActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SipLogActivity extends SoftphoneActivity {
	private static final Log.Tag TAG = new Log.Tag(SipLogActivity.class);

	// STATE ID
	public static final int SEND_LOG_TO_DORVEZO = 2;
	/**
	 * State ids sent as the ACTION_STATE extra to ShareSaveSipLogActivity from the chooser's extra
	 * entries.
	 */
	public static final int SAVE_SIP_LOG = 4;

	// ACTIONS
	public static final String ACTION_STATE = "action_state";

	/**
	 * Support address used as the share recipient; reloaded on each onCreate through initControls.
	 */
	private static String EMAIL;

	/**
	 * Placed between the three parts by getFullText, so the shared file keeps them apart.
	 */
	public static final String SEPARATOR = "\n------------------------------------------------------------\n";

	// Files parts
	private String[] mTexts = new String[3];

	// Dialog
	private ProgressDialog mLoadingDialog;

	private TabHost mTabHost;

	/**
	 * Index order matches mTexts: 0 device info, 1 SIP log, 2 logcat.
	 */
	private TextView[] mTabs = new TextView[3];

	/**
	 * Dialog ids passed to showDialog: the first when no cache directory exists, the second when
	 * writing the file fails.
	 */
	private static final int SHARE_CACHE_DIALOG = 1,
			SHARE_ERROR_DIALOG = 2;

	public static final String SUBJECT = "SIP Log";
	public static final String MIME_TYPE = "text/plain";

	/**
	 * Resolves cache/log/sip.log, creating the log directory if needed; returns null when the
	 * context has no cache directory. mkdir's result is ignored, so an existing directory is fine.
	 */
	public static File getFile() {
		File dir = AndroidUtil.getContext().getCacheDir();
		if (dir == null) {
			return null;
		}

		File logs = new File(dir, "log");
		logs.mkdir();
		return new File(logs, "sip.log");
	}

	/**
	 * The authority is the application id plus ".files"; getUriForFile throws
	 * IllegalArgumentException if no FileProvider is declared for it.
	 */
	public static Uri getContentUri(File file) {
		return FileProvider.getUriForFile(AndroidUtil.getContext(),
				AndroidUtil.getApplicationId() + ".files", file);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sip_log);
		initControls();

		setupTabs();
		// Long log lines scroll sideways instead of wrapping.
		for (TextView tab : mTabs) {
			tab.setHorizontallyScrolling(true);
			tab.setMovementMethod(new ScrollingMovementMethod()); // enable
																	// scrolling
		}
	}

	private void initControls() {
		EMAIL = SoftphoneApplication.sAppContext.supportEmail.get();

		mLoadingDialog = new ProgressDialog(this);
		mLoadingDialog.setTitle(getString(R.string.sip_log_loading_title));
		mLoadingDialog.setMessage(getString(R.string.sip_log_loading));
		mLoadingDialog.setIndeterminate(true);
		// Cancelling the loading dialog closes the whole screen; the background task is not
		// stopped.
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				finish();
			}
		});

		Button clearSipLog = (Button) findViewById(R.id.clear_sip_log);
		clearSipLog.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// Empties the logcat buffer, then the library's log, so the following refresh
					// shows both nearly empty.
					Runtime.getRuntime().exec("/system/bin/logcat -c");
				} catch (IOException e) {
					e.printStackTrace();
				}
				Instance.Log.clear();
				refresh();
			}
		});

		Button sipLogShare = (Button) findViewById(R.id.sip_log_share);
		sipLogShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				File file = getFile();
				if (file == null) {
					showDialog(SHARE_CACHE_DIALOG);
					return;
				}

				try {
					// createNewFile does nothing if the file exists; FileOutputStream truncates
					// it, so old content is replaced.
					file.createNewFile();
					file.deleteOnExit();

					OutputStream os = new FileOutputStream(file);
					try {
						// Write all the parts of the log
						byte[] bytes = getFullText().getBytes("UTF-8");
						os.write(bytes);
					} finally {
						os.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
					showDialog(SHARE_ERROR_DIALOG);
					return;
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType(MIME_TYPE);

				intent.putExtra(Intent.EXTRA_EMAIL,
						new String[] {EMAIL});
				intent.putExtra(Intent.EXTRA_SUBJECT,
						SUBJECT);

				Uri uri = getContentUri(file);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// setFlags replaces all flags with the single read grant for the stream URI.
				intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// Grant read access to every app that can handle the share intent
				List<ResolveInfo> resInfoList = getPackageManager()
						.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

				// Grants read access to each resolved package explicitly, so targets reached
				// through the chooser can open the URI.
				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}

				Intent dorvezoIntent = null;
				// The send-to-support entry is offered only when this setting is on.
				if (SoftphoneApplication.sAppContext.showDorvezo.get()) {
					Intent iSendDorvezo = new Intent(SipLogActivity.this,
							ShareSaveSipLogActivity.class);
					iSendDorvezo.putExtra(ACTION_STATE, SEND_LOG_TO_DORVEZO);

					dorvezoIntent = new LabeledIntent(iSendDorvezo, getPackageName(),
							getString(R.string.send_to_dorvezo), R.drawable.icon);
				}

				Intent iSave = new Intent(SipLogActivity.this, ShareSaveSipLogActivity.class);
				iSave.putExtra(ACTION_STATE, SAVE_SIP_LOG);

				LabeledIntent saveIntent = new LabeledIntent(iSave, getPackageName(),
						getString(R.string.save_dot), R.drawable.icon);

				Intent chooser = new Intent(Intent.ACTION_CHOOSER);
				chooser.putExtra(Intent.EXTRA_INTENT, intent);
				chooser.putExtra(Intent.EXTRA_TITLE,
						getString(R.string.sip_log_share));

				// Initial intents are listed alongside the normal share targets; the array has one
				// or two entries.
				chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, dorvezoIntent != null ?
						new Intent[]{dorvezoIntent, saveIntent} : new Intent[]{saveIntent});

				startActivity(chooser);
			}
		});

		refresh();
	}

	/**
	 * Joins the parts in index order; any part not yet filled by refresh is written as "null".
	 */
	public String getFullText() {
		return TextUtils.join(SEPARATOR, mTexts);
	}

	public void refresh() {
		// execute's arguments are read on the main thread when refresh is called: params[0]
		// version, params[1] unique id, params[2] SIP log text.
		new AsyncTask<String, Void, Void>() {

			@Override
			protected void onPreExecute() {
				mLoadingDialog.show();
				super.onPreExecute();
			}

			@Override
			protected Void doInBackground(String... params) {

				PackageInfo info = null;
				try {
					info = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					Log.warning(TAG, "Cannot find my own package: %s", e);
				}

				// mTexts[0] = Device info
				// mTexts[1] = SIP info
				// mTexts[2] = Logcat info
				StringBuilder sb = new StringBuilder();
				sb.append("Package:   ").append(getPackageName()).append("\n");
				sb.append("Version:   ").append(params[0]).append(" ");
				// Falls back to version code 0 when the package lookup failed.
				sb.append((info == null) ? 0 : info.versionCode).append("\n");
				sb.append("Library:   ").append(Instance.library).append(" ");
				sb.append(SDK.build).append((SDK.debug) ? " (debug)" : "").append("\n");
				sb.append("Device:    ").append(Build.MODEL).append(" (");
				sb.append(Build.BRAND).append(" ").append(Build.DEVICE).append(")\n");
				sb.append("UID:       ").append(params[1]).append("\n");
				sb.append("Firmware:  ").append(Build.FINGERPRINT).append("\n");
				sb.append("Android:   ").append(Build.VERSION.RELEASE);
				sb.append(" (API ").append(String.valueOf(Build.VERSION.SDK_INT)).append(")\n");
				mTexts[0] = sb.toString();

				mTexts[1] = params[2];

				Process process = null;
				BufferedReader bufferedReader = null;
				try {
					// -d dumps the current buffer and exits, so readLine reaches end of stream;
					// threadtime adds date, time and thread ids to each line.
					process = Runtime.getRuntime().exec(LOGCAT_COMMAND);
					bufferedReader = new BufferedReader(
							new InputStreamReader(process.getInputStream()));

					String line;
					final String SEP = "\n";
					// Simply iterate over the output
					List<String> all = new ArrayList<String>();
					while ((line = bufferedReader.readLine()) != null) {
						all.add(line);
					}

					// Limit number of lines so the UI will not freeze
					if (all.size() > LOGCAT_MAX_LINES) {
						all = all.subList(all.size() - LOGCAT_MAX_LINES, all.size());
					}

					// Join everything into one string
					StringBuilder builder = new StringBuilder();
					// Newline goes between lines only, with none trailing.
					for (Iterator<String> i = all.iterator(); i.hasNext();) {
						builder.append(i.next());
						if (i.hasNext()) {
							builder.append(SEP);
						}
					}
					mTexts[2] = builder.toString();
					if (TextUtils.isEmpty(mTexts[2])) {
						mTexts[2] = "There are no rows in logcat";
					}
				} catch (Exception e) {
					e.printStackTrace();
					// On any failure the logcat tab shows the exception message instead.
					mTexts[2] = "Error: " + e.getMessage();
				} finally {
					if (bufferedReader != null) {
						try {
							bufferedReader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (process != null) {
						// Kills the logcat process even if reading stopped early.
						process.destroy();
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// Runs on the main thread, so the views can be updated here.
				for (int i = 0; i < mTabs.length; i++) {
					mTabs[i].setText(mTexts[i]);
				}
				mLoadingDialog.dismiss();
				super.onPostExecute(result);
			}
		}.execute(
				AndroidUtil.getApplicationVersion(),
				Instance.System.getUniqueId(),
				Instance.Log.get());
	}

	private Button createTabIndicator(int resid) {
		Button btn = new Button(this);
		btn.setText(getString(resid));
		btn.setGravity(Gravity.CENTER);
		return btn;
	}

	private void setupTabs() {
		mTabHost = (TabHost) findViewById(R.id.TabHost01);
		mTabHost.setup();

		TabHost.TabSpec spec;

		mTabs[0] = (TextView) findViewById(R.id.device);
		spec = mTabHost.newTabSpec("Device").setContent(R.id.device /* tabviewid */)
				.setIndicator(createTabIndicator(R.string.log_device_title));
		mTabHost.addTab(spec);

		mTabs[1] = (TextView) findViewById(R.id.siplog);
		spec = mTabHost.newTabSpec("SipLog").setContent(R.id.siplog /* tabviewid */)
				.setIndicator(createTabIndicator(R.string.log_sip_title));
		mTabHost.addTab(spec);

		mTabs[2] = (TextView) findViewById(R.id.logcat);
		spec = mTabHost.newTabSpec("LogCat").setContent(R.id.logcat /* tabviewid */)
				.setIndicator(createTabIndicator(R.string.log_logcat_title));
		mTabHost.addTab(spec);

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				TabWidget w = mTabHost.getTabWidget();
				int currentindex = mTabHost.getCurrentTab();
				for (int i = 0; i < w.getChildCount(); i++) {
					// The cast relies on each indicator being a Button from createTabIndicator.
					Button b = (Button) w.getChildAt(i);
					b.setTypeface(null, (i == currentindex) ? Typeface.BOLD
							: Typeface.NORMAL);
				}
			}
		});
		// Moving from tab 0 fires the change listener, so the SIP tab opens with its indicator
		// bold.
		mTabHost.setCurrentTab(1);
	}

	@Override
	public String getName() {
		return "SipLog";
	}

	private static final String LOGCAT_COMMAND = "/system/bin/logcat -d -v threadtime";
	private static final int LOGCAT_MAX_LINES = 4096;
}
