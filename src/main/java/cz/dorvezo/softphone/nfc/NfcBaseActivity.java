/*
 * Activity for NFC contact exchange that requires a default account. Without one, it shows a toast
 * and finishes. With one, it registers itself as the NDEF push callback, but only if the device
 * has an NFC adapter. The createNdefMessage here returns null, so this class itself supplies no
 * message to push.
 */
package cz.dorvezo.softphone.nfc;

import android.annotation.TargetApi;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.widget.Toast;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.util.SoftphoneActivity;

@TargetApi(14)
public class NfcBaseActivity extends SoftphoneActivity implements NfcAdapter.CreateNdefMessageCallback {

    /**
     * Stays null when there is no default account or no NFC hardware.
     */
    public NfcAdapter mNfcAdapter=null;

	@Override
	public String getName() {
		return "NFC";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_contact_exchange);

        if (Instance.Registration.getDefaultAccount() != null) {
            mNfcAdapter=NfcAdapter.getDefaultAdapter(this);
            // devices without NFC hardware have no adapter
            if (mNfcAdapter != null) {
                // The same activity serves as the message callback and as the activity the push is
                // bound to.
                mNfcAdapter.setNdefPushMessageCallback(this,this);
            }
        }
        else
        {
            Toast.makeText(this, R.string.nfc_no_active_account, Toast.LENGTH_SHORT).show();
            this.finish();
        }
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		return null;
	}
}
