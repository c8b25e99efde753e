/*
 * Shows a dialog that lets the user place a detected outgoing call either through the softphone's
 * SIP path or as a native GSM call. The number is the scheme-specific part of the launching
 * intent's data, so "tel:123" yields "123". Choosing SIP finishes the activity and hands the
 * number to NewOutgoingCallReceiver.sipCall at once. Choosing native only sets a flag and
 * finishes; onDestroy then registers for call state and dials.
 */
package cz.dorvezo.content.receiver.ui;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.content.receiver.NewOutgoingCallReceiver;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

public class NewOutgoingCallDialog extends Activity {

	private boolean mIsNativeCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_outgoing_call_dialog);
		Resources resources = this.getResources();
		TextView description = (TextView) findViewById(R.id.text_long);
		// Every occurrence of the "sip" string resource in the long description is replaced with
		// the app name.
		description
				.setText(resources
						.getString(R.string.outgoing_call_detected_long)
						.replace(resources.getString(R.string.sip),
								resources.getString(R.string.app_name))
						);
		
		View sip = findViewById(R.id.sip_layout);
	    View nativeCall = findViewById(R.id.native_call_layout);
		
		sip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				NewOutgoingCallReceiver.sipCall(SoftphoneApplication.sInstance,
						getIntent().getData().getSchemeSpecificPart(),
						Settings.getMainTabActivity());
			}
		});

		nativeCall.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only this flag lets onDestroy dial, so leaving the dialog any other way places
				// no native call.
				mIsNativeCall = true;
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mIsNativeCall) {
			((SoftphoneApplication) getApplication()).registerForCallState();
			Softphone.gsmDirectCall(getIntent().getData()
					.getSchemeSpecificPart());
		}
	}
}
