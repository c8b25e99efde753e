/*
 * This detail screen offers its contact to a nearby NFC device as a vCard read from the contacts
 * provider. onCreate registers the activity as the push callback. createNdefMessage builds the
 * vCard Uri from the lookup key in the contact's lookup Uri, reads the whole stream into memory,
 * and wraps it in a single MIME record.
 */
package cz.dorvezo.module.contact.ui;

import android.annotation.TargetApi;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Bundle;
import android.provider.ContactsContract.Contacts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Contact detail that shares the contact as a vCard over NFC.
 */
@TargetApi(14)
public class NfcContactDetailActivity extends ContactDetailActivity implements NfcAdapter.CreateNdefMessageCallback {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		// devices without NFC hardware have no adapter
		if (nfcAdapter != null)
			nfcAdapter.setNdefPushMessageCallback(this, this);
	}

	@Override
	public NdefMessage createNdefMessage(NfcEvent event) {
		// Without a lookup Uri there is nothing to share; returning null sends no message.
		if (mLookupUri == null)
			return null;
		// lookup Uri: content://com.android.contacts/contacts/lookup/<key>/<id>
		Uri vcardUri = Uri.withAppendedPath(Contacts.CONTENT_VCARD_URI, mLookupUri.getPathSegments().get(2));
		try {
			InputStream in = getContentResolver().openInputStream(vcardUri);
			ByteArrayOutputStream vcard = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				// Copies in 4 KB chunks until read returns 0 or less.
				for (int n; (n = in.read(buffer)) > 0; )
					vcard.write(buffer, 0, n);
			} finally {
				in.close();
			}
			return new NdefMessage(new NdefRecord[] {
					new NdefRecord(NdefRecord.TNF_MIME_MEDIA, "text/x-vcard".getBytes(), new byte[0], vcard.toByteArray()) });
		} catch (IOException e) {
			// A read failure sends no message instead of throwing out of the NFC callback.
			return null;
		}
	}
}
