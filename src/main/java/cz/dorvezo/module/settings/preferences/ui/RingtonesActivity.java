/*
 * Builds a ringtone chooser row for the settings form and writes the choice back to the softphone
 * library's ringtone store. When the form asks for the custom element keyed "ringtones",
 * createRingtones gathers device, application and silent entries according to the Settings flags,
 * sorts them and preselects the stored ringtone. The dialog spinner then reports clicks to this
 * activity, which previews the clicked tone; only the OK button persists it. mAccountId, taken
 * from the intent, decides whether the global default or that account's ringtone is read and
 * written.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance.Ringtones;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.preferences.data.RingtoneComparator;
import cz.dorvezo.module.settings.preferences.data.RingtoneItem;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.components.FormDialogSpinner;
import cz.dorvezo.softphone.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RingtonesActivity extends PreferencesFormActivity implements FormDialogSpinner.Observer {

    /**
     * Account whose ringtone is edited; null means the global default handle is used for both
     * reading and saving.
     */
    private String mAccountId;
    /**
     * Index into mRingtoneItems of the entry last clicked in the dialog; it is stored only when OK
     * is pressed.
     */
    private int mCurrentIndexRingtone;
    private List<RingtoneItem> mRingtoneItems = new ArrayList<RingtoneItem>();
    private FormDialogSpinner<RingtoneItem> mRingtoneDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Read before super.onCreate so it is already set for anything the superclass does
            // while creating the form; a missing extras bundle lands in the catch and leaves null.
            mAccountId = getIntent().getExtras().getString("INTENT_EXTRA_ID");
        } catch (Exception e) {
            mAccountId = null;
        }

        super.onCreate(savedInstanceState);
    }

    protected PlistSettingsActivity.ElementRecord createRingtones() {
        if (Settings.useDeviceRingtones) {
            loadDeviceRingtones(mRingtoneItems);
        }
        if (Settings.useApplicationRingtones) {
            loadApplicationRingtones(mRingtoneItems);
        }
        if (Settings.useSilentRingtones) {
            // The resource string "-1" marks the silent entry, and the preview path skips any
            // entry carrying it.
            mRingtoneItems.add(new RingtoneItem(getString(R.string.silent), "-1"));
        }
        Collections.sort(mRingtoneItems, new RingtoneComparator());

        mCurrentIndexRingtone = getDefaultRingtoneIndex(mRingtoneItems);
        // No stored handle matched any entry, so the first entry after sorting is preselected.
        if (mCurrentIndexRingtone == -1) mCurrentIndexRingtone = 0;

        LinearLayout view = new LinearLayout(this);
        TextView textView = mControlFactory.createRowTitleView(getString(R.string.ringtone));
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
        textLayoutParams.rightMargin = 10;
        view.addView(textView, textLayoutParams);

        mRingtoneDialog = new FormDialogSpinner<RingtoneItem>(this);
        // The adapter wraps the same list the callbacks index into, so positions reported by the
        // dialog map straight to mRingtoneItems.
        mRingtoneDialog.setAdapter(new ArrayAdapter<>(this, R.layout.spinner, mRingtoneItems));
        mRingtoneDialog.setSelection(mCurrentIndexRingtone);
        mRingtoneDialog.setObserver(this);
        view.addView(mRingtoneDialog, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return new PlistSettingsActivity.ElementRecord(null, view);
    }

	private int getDefaultRingtoneIndex(List<RingtoneItem> ringtones) {
        String defaultAppResId;
        if (mAccountId == null) {
            defaultAppResId = Ringtones.getDefaultCallHandle();
        } else {
            defaultAppResId = Ringtones.getAccountCallHandle(mAccountId);
        }
        // With nothing stored, the device's default ringtone URI string is matched instead.
        if(TextUtils.isEmpty(defaultAppResId)) {
            defaultAppResId = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE).toString();
        }
        int defaultRingtoneIndex = -1;
        int index = 0;
        // Linear search by string equality on each entry's resource string; the first match wins
        // and -1 means no match.
        for (RingtoneItem ringtone : ringtones) {
            if (defaultAppResId.equals(ringtone.getResourceAsString())) {
                defaultRingtoneIndex = index;
                break;
            }
            index++;
        }
        return defaultRingtoneIndex;
	}

    private void loadDeviceRingtones(List<RingtoneItem> mRingtoneItems) {
        RingtoneManager ringtoneManager = new RingtoneManager(this);
        ringtoneManager.setType(RingtoneManager.TYPE_RINGTONE);
        Cursor ringtoneCursor = ringtoneManager.getCursor();
        // Each cursor row becomes an entry with its title and the URI RingtoneManager gives for
        // that row position.
        while (!ringtoneCursor.isAfterLast() && ringtoneCursor.moveToNext()) {
            mRingtoneItems.add(new RingtoneItem(ringtoneCursor.getString(RingtoneManager.TITLE_COLUMN_INDEX), ringtoneManager.getRingtoneUri(ringtoneCursor.getPosition())));
        }
    }

	private void loadApplicationRingtones(List<RingtoneItem> ringtones) {
		String[] resIds = Ringtones.getRingtones();
		for (String id : resIds) {
			ringtones.add(new RingtoneItem(Ringtones.getTitle(id), id));
		}
	}

    @Override
    protected PlistSettingsActivity.ElementRecord createPSCustomSpecifierElement(FormElement data) {
        String key = data.getKey();
        if (key == null) {
            return super.createPSCustomSpecifierElement(data);
        }

        if (key.equals("ringtones")) {
            return createRingtones();
        }

        return super.createPSCustomSpecifierElement(data);
    }

	@Override
	public void onDialogSpinnerDismissed(FormDialogSpinner<?> spinner) {
		stopRingtonePreview();
	}

	@Override
	public void onDialogSpinnerItemClicked(FormDialogSpinner<?> spinner, int which) {
		stopRingtonePreview();
		// Only the pending choice changes here; nothing is stored until onDialogOkButtonPressed.
		mCurrentIndexRingtone = which;
		RingtoneItem chosenRingtone = mRingtoneItems.get(which);
		if (!chosenRingtone.getResourceAsString().equals("-1")) {
			Ringtones.startRingtonePreview(chosenRingtone.getResourceAsString());
		}
	}

	@Override
	public void onDialogOkButtonPressed() {
		// Commits the pending index: the spinner shows it, and the entry's resource string goes to
		// the account or default handle before Ringtones.save is called.
		mRingtoneDialog.setSelection(mCurrentIndexRingtone);
		RingtoneItem chosenRingtone = mRingtoneItems.get(mCurrentIndexRingtone);
		if (mAccountId == null) {
			Ringtones.setDefaultCallHandle(chosenRingtone.getResourceAsString());
		}
		else {
			Ringtones.setAccountCallHandle(mAccountId, chosenRingtone.getResourceAsString());
		}
		Ringtones.save();
	}

	private void stopRingtonePreview() {
		Ringtones.stopRingtonePreview();
	}
}
