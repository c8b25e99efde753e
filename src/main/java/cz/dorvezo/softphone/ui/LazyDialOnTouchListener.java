package cz.dorvezo.softphone.ui;

import android.content.Context;
import android.view.View;

import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.module.contact.ui.ContactListAdapter;

/**
 * Extended {@link DialOnTouchListener} in order to defer fetching {@link Call.History.Record} I.e. {@link ContactListAdapter#createFromAddressBook}
 */
public class LazyDialOnTouchListener extends DialOnTouchListener {
	/*
	 * Contact id
	 */
	protected long mId = -1;

	public LazyDialOnTouchListener(Context context, long id) {
		super(context);

		mId = id;
	}

	/**
	 * @return Call Record - but it's fetched only when first time requested
	 */
	@Override
	protected Call.History.Record getHistoryRecord(View touchedView) {
		if (mRecord == null) {
			// fetch record object only on demand - first time when somebody requests it
			mRecord = ContactListAdapter.createFromAddressBook(mId);
		}

		return super.getHistoryRecord(touchedView);
	}

	public void resetContact(long id) {
		mId = id;
		mRecord = null;
	}
}
