/*
 * Shows a confirmation dialog, on a white background and with the app name filled into its title
 * and message, that asks whether to reset the application, and on confirmation removes its
 * accounts and stored data. The static reset clears four notifications, then deletes every
 * registered account and passes a callback to Util.terminate, but only when the app is not exiting
 * and the library instance exists. That callback finishes the current activity and all tracked
 * running activities, then calls clearData to reset app context, quick dial state, the private
 * "data" directory and the outgoing-call receiver defaults. Cancel and the back key only close the
 * screen.
 */
package cz.dorvezo.softphone.settings.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.appcontext.CloudphoneAppContext;
import cz.dorvezo.cloudsoftphone.library.R;
import cz.dorvezo.content.receiver.NewOutgoingCallReceiver;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.QuickDialUtil;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class ResetActivity extends SoftphoneActivity
{
	private AlertDialog dialog;
	
	/**
	 * Called only from the terminate callback, after the activities have been finished.
	 */
	private static void clearData(final Context context)
	{
		CloudphoneAppContext.onReset();
		QuickDialUtil.reset();
		//noinspection ResultOfMethodCallIgnored
		Util.deleteRecursive(context.getDir("data", Context.MODE_PRIVATE));
		NewOutgoingCallReceiver.resetDefaults();
	}

	public static void reset()
	{
		SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_SMS_ID);
		SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_NEW_UPDATE_ID);
		SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.NOTIFICATION_VOICEMAIL_ID);
		SoftphoneApplication.sInstance.clearNotification(SoftphoneApplication.MISSED_CALL_NOTIFICATION_ID);
		// If the app is already exiting or no library instance exists, reset only clears the
		// notifications and touches no account or file.
		if (!Util.isAppExit() && Instance.library != null)
		{
			int accountCount = Instance.Registration.getAccountCount();
			for (int index = 0; index < accountCount; index++)
			{
				Instance.Registration.deleteAccount(Instance.Registration.getAccountId(index));
			}
			Util.terminate(new Runnable()
			{
				@Override
				public void run()
				{
					Context context = AndroidUtil.getContext();
					
					// The context may not be an Activity, so it is finished only when it is one;
					// clearData receives it either way.
					if (context instanceof Activity)
					{
						((Activity)context).finish();
					}
					
					if (SoftphoneApplication.sInstance != null)
					{
						SoftphoneApplication.sInstance.mRunningActivities.finishAll();
					}
					
					clearData(context);
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getWindow().getDecorView().setBackgroundColor(Color.WHITE);

		String appName = getString(R.string.app_name);
		String title = String.format(getString(R.string.reset_application_title), appName);
		String message = String.format(getString(R.string.reset_application), appName);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		TextView alertTitle = Util.createDialogTitle(this,title);
		builder.setCustomTitle(alertTitle);
		
		TextView textView = new TextView(this);
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SettingsBaseActivity.TEXT_SMALL_SIZE);
		textView.setText(message);
		textView.setPadding(10, 10, 10, 10);
		builder.setView(textView);

		// Touching outside the dialog does not dismiss it; the key listener below handles the back
		// key.
		builder.setCancelable(false);
		
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				reset();
				dialog.dismiss();

				// Closes this screen only when the app is marked as exiting; otherwise the
				// activity stays after the dialog is dismissed.
				if (Util.isAppExit())
				{
					finish();
				}
			}
		});
		
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		
		dialog = builder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				// Consumes the back key, finishing the activity and dismissing the dialog through
				// the outer field because the parameter has the same name; any other key returns
				// false.
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					finish();
					ResetActivity.this.dialog.dismiss();
					
					return true;
				}
				
				return false;
			}
		});

		dialog.show();
		TextUtil.updateTextSizeButton(dialog);
	}

	@Override
	public String getName()
	{
		return "reset";
	}
}
