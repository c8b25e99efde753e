/*
 * Turns the phone rows from ContactDetailActivity into one PhoneItem per distinct number string,
 * merging duplicates, and binds each item to a row showing the number, a primary marker, a call
 * rate and an optional custom icon. changeCursor rebuilds the items and also fills the activity's
 * mNumbers and mCategory lists. getView attaches a DialOnTouchListener so touching a row dials,
 * and asks the activity's RateCache for the rate, updating the row later if the rate arrives
 * asynchronously. The adapter reads the activity's mLookupUri, mNameView and mRate directly, so
 * those must be set before the list draws.
 */
package cz.dorvezo.module.contact.ui;

import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.data.provider.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.rate.RateCache;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.util.SoftphoneListActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

/**
 * List adapter used to display phone numbers assigned to one contact.
 */
public final class ContactDetailAdapter extends ArrayAdapter<PhoneItem> {

  ContactDetailActivity mActivity;

  /**
   * Stored in the view's tag, so lookups and icon resizing happen once per row view, however often
   * it is reused.
   */
  private static final class ViewHolder {
    public TextView number;
    public TextView rate;
    public ImageView contactIcon;
    public ImageView primary;
  }
  
  private ViewHolder getViewHolder(View view) {
	    ViewHolder holder = (ViewHolder)view.getTag();
	    if(holder == null) {
	      holder = new ViewHolder();
	      holder.number = (TextView)view.findViewById(R.id.number);
	      holder.rate = (TextView)view.findViewById(R.id.rate);
          holder.contactIcon = (ImageView) view.findViewById(R.id.icon);

	      holder.primary = (ImageView)view.findViewById(R.id.primary);
	      TextUtil.applyTextSize(view, SoftphoneListActivity.TEXT_SMALL_SIZE);
	      
			//resize icon
			View viewg = view.findViewById(R.id.call_photo);
            // Makes the call_photo container a square of Util.getRowImageSize on each side.
            ViewGroup.LayoutParams viewgLP = viewg.getLayoutParams();   
			int PHOTO_SIZE = Util.getRowImageSize();
			viewgLP.width=PHOTO_SIZE;
			viewgLP.height=PHOTO_SIZE;
	      
	      
	      
	      view.setTag(holder);
	    }
	    return holder;
	  }

  public ContactDetailAdapter(ContactDetailActivity activity, int resource, int textViewResourceId) {
    super(activity, resource, textViewResourceId);
    mActivity = activity;
  }

  /**
   * The cursor must already be on a valid row, because the loop reads before it calls moveToNext;
   * createCursor never passes an empty one. Change notifications are off while rebuilding, so the
   * list refreshes once at the end.
   */
  public void changeCursor(Cursor cursor) {
    setNotifyOnChange(false);
    clear();
    // Iterate thru returned entries.
    while(true) {
      long id = cursor.getLong(ContactDetailActivity.ID_COLUMN_INDEX);
      int type = cursor.getInt(ContactDetailActivity.TYPE_COLUMN_INDEX);
      String label = cursor.getString(ContactDetailActivity.LABEL_COLUMN_INDEX);
      String number = cursor.getString(ContactDetailActivity.NUMBER_COLUMN_INDEX);
      boolean primary = cursor.getInt(ContactDetailActivity.PRIMARY_COLUMN_INDEX) != 0;

      /* Add number right away to the activity's lists if it does not
       * exist there yet so that they contain the same numbers as the adapter
       * even if there's a duplicate later in the cursor.
       */
      if (!mActivity.mNumbers.contains(number)) {
        mActivity.mNumbers.add(number);
        mActivity.mCategory.add(type);
      }

      int pos;
      for(pos = 0; pos < getCount(); ++pos) {
    	PhoneItem item = getItem(pos);

	    // Check to ensure that every number in the adapter is also present
	    // in the activity's lists
        if (!mActivity.mNumbers.contains(item.number)) {
          mActivity.mNumbers.add(item.number);
          mActivity.mCategory.add(item.type);
        }

        // Matching uses exact string equality, so differently formatted copies stay separate.
        // Primary is OR-ed, and the type and label are replaced when the new row's type has the
        // lower precedence value. Example: "123" as type A with primary 0, then "123" as type B
        // with primary 1, gives one item with primary true, and type B if its precedence value is
        // lower.
        if(number.equals(item.number)) {
          item.primary |= primary;
          if(Contact.Phone.getTypePrecedence(item.type) > Contact.Phone.getTypePrecedence(type)) {
            item.type = type;
            item.label = label;
          }
          break;
        }
      }

      // The search ran to the end without a match, so a new item keeps this row's id.
      if(pos == getCount()) {
        add(new PhoneItem(id, type, label, number, primary));
      }

      if(!cursor.moveToNext()) {
        break;
      }
    }
    notifyDataSetChanged();
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    bindView(view, getItem(position));
    return view;
  }

  public void bindView(View view, final PhoneItem item) {
    final ViewHolder holder = getViewHolder(view);

    // The contact id used for tap-to-dial comes from the lookup Uri's trailing id, converted by
    // Util.id2RawId, and not from the PhoneItem.
    long id = ContentUris.parseId(mActivity.mLookupUri);
    id = Util.id2RawId(id, SoftphoneApplication.sInstance);

    // Creates the call record that is used to start a call whenever a row is tapped.
    Call.History.Record call = new Call.History.Record();
    call.callee = new Callee(item.number);
    call.title = mActivity.mNameView.getText().toString();
    call.label = Contact.Utils.getPhoneTypeLabel(getContext(), item.type);
    call.contactId = id;

    View.OnTouchListener listener = new DialOnTouchListener(getContext(), call);
    view.setOnTouchListener(listener);

    /* Asynchronously query the rate for each number in the list.
     * 
     * The rate will be set either here when processing a cached rate
     * or asynchronously from the rate query callback when a rate is
     * downloaded.
     *   
     * There may be several listeners registered with rate cache for
     * the same number so we store the current PhoneItem in the holder
     * to avoid multiple listeners from updating the same item.
     */
    holder.rate.setTag(item);
    // The item is stored on the rate view before the query. The callback compares it by identity,
    // so a reused view now showing another item ignores late results. queryNumber returns a cached
    // rate at once, or null or LOADING.
    String rate = mActivity.mRate.queryNumber(item.number, new RateCache.RateQueryCallcack() {
      public void onRateQuerySuccess(String number, String rate) {
        if(holder.rate.getTag() == item) {
          holder.rate.setText(rate);
          holder.rate.setVisibility(View.VISIBLE);
        }
      }
    });

    // Populate the views with the data from the PhoneItem
    holder.number.setText(item.number);
    // LOADING is compared by identity as a marker value.
    if(rate == null || rate == RateCache.LOADING) {
      holder.rate.setVisibility(View.GONE);
    }
    else {
      holder.rate.setText(rate);
      holder.rate.setVisibility(View.VISIBLE);
    }

    holder.primary.setVisibility(item.primary ? View.VISIBLE : View.GONE);

    // Set contact icon if enabled

    Drawable icon = null;
      // An icon is shown only when the setting is on, the country code is non-empty, the number
      // starts with it, and the callee area's alpha3 starts with "FREE". A missing drawable
      // resource leaves no icon.
      if (!TextUtils.isEmpty(item.number) && Settings.useCustomizedIconInNativeContacts
                            && !TextUtils.isEmpty(Settings.customInNativeContacts_countryCode)) {
        if (item.number.startsWith(Settings.customInNativeContacts_countryCode)) {
          try {
            Callee.Area area = call.callee.getArea();
            if (area != null) {
                if (area.alpha3 != null && area.alpha3.startsWith("FREE")) {
                  icon = mActivity.getResources().getDrawable(Settings.customInNativeContacts_icon);
                }
            }
          } catch (Resources.NotFoundException e) {
          }
        }
      }

      // Visibility is set in both branches because row views are reused.
      if (icon != null) {
        holder.contactIcon.setImageDrawable(icon);
        holder.contactIcon.setVisibility(View.VISIBLE);
      } else {
        holder.contactIcon.setVisibility(View.GONE);
      }

  }
}
