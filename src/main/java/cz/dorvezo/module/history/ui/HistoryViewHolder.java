/*
 * Holds the views of one history row so they are looked up once per inflated row. `init` finds
 * each view, applies text sizes and bold faces, and stores itself in the row's tag, which is how
 * the adapter finds it again.
 */
package cz.dorvezo.module.history.ui;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.TextUtil;

public class HistoryViewHolder {
	public TextView date;
	public TextView name;
	public TextView label;

    public ImageView call;
    public ImageView groupIcon;
	public ImageView recording;
	public ImageView typeArrowIcon;

	public TextView count;
	public TextView number;
	public TextView result;

	public void init(View row) {
        date = (TextView)row.findViewById(R.id.date);
        name = (TextView)row.findViewById(R.id.name);
        count = (TextView)row.findViewById(R.id.count);
        label = (TextView)row.findViewById(R.id.label);

        number = (TextView)row.findViewById(R.id.number);
        result = (TextView)row.findViewById(R.id.result);
        recording = (ImageView)row.findViewById(R.id.recording);

        groupIcon = (ImageView)row.findViewById(R.id.icon);
		// The view id comes from a setting. When that id equals the group icon's id, this field
		// and `groupIcon` are the same view.
		typeArrowIcon = (ImageView)row.findViewById(Settings.historyListCallTypeImageResource);
        
        call = (ImageView)row.findViewById(R.id.call);

		int smallTextSize = TextUtil.getSmallSize();
		// The large size is 120% of the small one with integer division. For example, 20 px gives
		// 24 px.
		int largeTextSize = smallTextSize * 120 / 100;

		name.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);
		count.setTextSize(TypedValue.COMPLEX_UNIT_PX, largeTextSize);

        date.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        number.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
        result.setTextSize(TypedValue.COMPLEX_UNIT_PX, smallTextSize);
		
		// Assure names and counters are bold
		name.setTypeface(null, Typeface.BOLD);
		count.setTypeface(null, Typeface.BOLD);

		// Lets later lookups reuse this holder instead of searching the row again.
		row.setTag(this);
	}
}
