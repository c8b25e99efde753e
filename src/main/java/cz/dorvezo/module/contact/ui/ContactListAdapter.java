/*
 * Binds contact rows from the contact query cursor: the name, a photo, and a touch listener on the
 * photo that dials the contact. Section headers are handled by the base adapter. In Japanese mode
 * the row id is a raw contact id, so getId maps it through Util.rawId2Id before it reaches the
 * dial listener. Content changes re-run the activity's search at once, or are remembered while
 * paused and replayed in onResume, which also honours ContactListActivity.sRefreshNeeded. For that
 * to work, the activity must forward its onPause and onResume.
 */
package cz.dorvezo.module.contact.ui;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.components.SectionCursorAdapter;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.LazyDialOnTouchListener;
import cz.dorvezo.util.Util;

/**
 * Contact list adapter: name and photo of each contact, tapping the photo dials the contact.
 */
public class ContactListAdapter extends SectionCursorAdapter {

	private class ContactViewHolder extends ViewHolder {
		TextView name;
		ImageView call;
		LazyDialOnTouchListener dial;
	}

	private final ContactListActivity mActivity;
	private final boolean mJapanese;
	private boolean mPaused = false;
	private boolean mChanged = false;
	private CharSequence mEmptyText = null;	// text of the empty view while loading

	public ContactListAdapter(ContactListActivity activity, int layoutRes, boolean japanese) {
		// Japanese mode sorts by a primary key column and also has a secondary column. The other
		// mode passes -1 as the secondary column index.
		super(activity, layoutRes,
				japanese ? ContactListActivity.ORDER_KEY_COLUMN_INDEX_JAPANESE : ContactListActivity.ORDER_KEY_COLUMN_INDEX,
				japanese ? ContactListActivity.ORDER_KEY_COLUMN_INDEX_JAPANESE_SECONDARY : -1);
		mActivity = activity;
		mJapanese = japanese;
	}

	public static Call.History.Record createFromAddressBook(long contactId) {
		return Call.History.Record.createFromAddressBook(contactId);
	}

	/**
	 * @return contact id of the item at the position
	 */
	public long getId(int position) {
		long id = getItemId(position);
		// In the Japanese cursor the row id is a raw contact id, so it is mapped to a contact id;
		// otherwise the row id already is the contact id.
		return mJapanese ? Util.rawId2Id(id, mActivity) : id;
	}

	@Override
	protected ViewHolder getViewHolder(View view, ViewHolder holder) {
		ContactViewHolder contactHolder = new ContactViewHolder();
		// The base class fills its own fields on the subclass instance, so one holder carries both
		// sets of views.
		super.getViewHolder(view, contactHolder);
		contactHolder.header = (TextView) view.findViewById(R.id.header);
		contactHolder.name = (TextView) view.findViewById(R.id.name);
		contactHolder.call = (ImageView) view.findViewById(R.id.call);
		return contactHolder;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		ContactViewHolder holder = (ContactViewHolder) getViewHolder(view);
		holder.name.setText(cursor.getString(ContactListActivity.NAME_COLUMN_INDEX));

		// column 3: Contacts.PHOTO_URI (a raw contact id in the Japanese query)
		String photo = mJapanese ? null : cursor.getString(3);
		// Every Japanese row, and any contact without a photo URI, gets the theme's silhouette.
		if (photo == null)
			holder.call.setImageDrawable(ThemeManager.getSilhouettePhoto());
		else
			holder.call.setImageURI(Uri.parse(photo));

		long id = getId(cursor.getPosition());
		// Rows are recycled, so a holder's listener is created and attached once; later binds only
		// point it at the new contact id.
		if (holder.dial == null) {
			holder.dial = new LazyDialOnTouchListener(mActivity, id);
			holder.call.setOnTouchListener(holder.dial);
		} else
			holder.dial.resetContact(id);
	}

	/**
	 * Queries the contacts again (now, or on resume when paused).
	 */
	@Override
	public void onContentChanged() {
		if (mPaused)
			mChanged = true;
		else
			mActivity.startSearch();
	}

	public void onResume() {
		mPaused = false;
		if (mChanged || ContactListActivity.sRefreshNeeded) {
			// Both flags are cleared before searching, so a refresh that was requested while
			// paused runs once.
			mChanged = ContactListActivity.sRefreshNeeded = false;
			mActivity.startSearch();
		}
	}

	public void onPause() {
		mPaused = true;
	}

	/**
	 * Shows the loading text in the empty list view while contacts are queried.
	 */
	public void setLoading(ContactListActivity activity, boolean loading) {
		TextView empty = (TextView) activity.findViewById(android.R.id.empty);
		// A non-null mEmptyText also marks the loading text as shown. Saving only when it is null
		// keeps a repeated loading call from saving "loading" as the original text.
		if (loading && mEmptyText == null) {
			mEmptyText = empty.getText();
			empty.setText(R.string.loading);
		} else if (!loading && mEmptyText != null) {
			empty.setText(mEmptyText);
			mEmptyText = null;
		}
	}
}
