/*
 * Binds each conversation's top message to an sms_item row: an unread marker, recipient names
 * resolved through the activity's getAddresses, the message text and a relative date label. Rows
 * are recycled with a ViewHolder kept in the view tag, so lookups and text sizes are set only when
 * a row is first inflated.
 */
package cz.dorvezo.module.sms.ui;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.SMS;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.SoftphoneActivity;

import java.util.List;

class SMSListAdapter extends ArrayAdapter<SMS.Message>
{
    private final SMSListActivity mActivity;

    public SMSListAdapter(SMSListActivity activity, List<SMS.Message> items) {
        super(activity, R.layout.sms_item, items);
        mActivity = activity;
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Inflates and caches child views only when no recycled row is passed in; otherwise it
        // reuses the holder from the tag.
        if (rowView == null) {
            rowView = mActivity.getLayoutInflater().inflate(R.layout.sms_item, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.status = rowView.findViewById(R.id.status);
            viewHolder.name = (TextView)rowView.findViewById(R.id.name);
            viewHolder.text = (TextView)rowView.findViewById(R.id.text_message);
            viewHolder.date = (TextView)rowView.findViewById(R.id.time);
            viewHolder.arrowRight = (ImageView)rowView.findViewById(R.id.arrow_right);
            viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
            viewHolder.text.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
            viewHolder.date.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
            rowView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)rowView.getTag();
        }

        SMS.Message message = getItem(position);

        if (message != null) {
            // INVISIBLE rather than GONE keeps the marker's space, so read and unread rows stay
            // aligned.
            viewHolder.status.setVisibility(message.getUnreadCount() == 0 ? View.INVISIBLE : View.VISIBLE);
            viewHolder.name.setText(mActivity.getAddresses(message.getRecipientTitles()));
            // A null or empty text is shown as an empty string.
            viewHolder.text.setText(TextUtils.isEmpty(message.getText()) ? "" : message.getText());
            viewHolder.date.setText(getDateLabel(mActivity, message.getSentDate()));
            viewHolder.arrowRight.setImageDrawable(Assets.Images.plistSectionArrow.asDrawable());
        }

        return rowView;
    }

    /**
     * Compares the date against thresholds starting at today's midnight. Today shows the time
     * only, one day earlier shows "yesterday", up to six more days back shows the weekday, and
     * anything older shows the date. Example: now is Wednesday 15:00 and the message is Monday
     * 10:00. That is before Tuesday 00:00 but after the previous Wednesday 00:00, so it shows the
     * weekday. monthDay can drop to zero or below, and toMillis normalizes that into the previous
     * month.
     */
    private String getDateLabel(Context context, long date) {
        Time treshold = new Time();
        treshold.setToNow();
        treshold.hour = 0;
        treshold.minute = 0;
        treshold.second = 0;

        String s;
        if (date >= treshold.toMillis(false)) {
            s = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
                    | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT);
        } else {
            --treshold.monthDay;
            if (date >= treshold.toMillis(true)) {
                s = context.getString(R.string.yesterday);
            } else {
                treshold.monthDay -= 6;
                if (date >= treshold.toMillis(true)) {
                    s = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_WEEKDAY);
                } else {
                    s = DateUtils.formatDateTime(context, date, DateUtils.FORMAT_SHOW_DATE);
                }
            }
        }
        return s;
    }

    /**
     * Caches a row's child views so that rebinding a recycled row needs no findViewById calls.
     */
    private static class ViewHolder
    {
        public View status;
        public TextView name;
        public TextView text;
        public TextView date;
        public ImageView arrowRight;
    }
}
