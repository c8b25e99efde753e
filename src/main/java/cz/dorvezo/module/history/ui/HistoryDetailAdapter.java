/*
 * Shows the rows of a call history detail list, each with an icon, an optional label, an optional
 * number and a touch action. getView lets ArrayAdapter create or recycle the row view, then
 * bindView fills it from the item. A ViewHolder kept in the view's tag caches the child lookups
 * and the text sizes, so that work is done once per row view.
 */
package cz.dorvezo.module.history.ui;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.history.data.HistoryDetailItem;
import cz.dorvezo.softphone.ui.DialOnTouchListener;
import cz.dorvezo.softphone.ui.EmptyOnTouchListener;
import cz.dorvezo.util.TextUtil;

public class HistoryDetailAdapter extends ArrayAdapter<HistoryDetailItem> 
{			
	public HistoryDetailAdapter(Context context, int res, int textViewResourceId) 
	{
		super(context, res, textViewResourceId);
	}
	
	/**
	 * The holder is built only the first time a row view is seen; a recycled view already carries
	 * it in its tag, so the lookups and text sizing are skipped.
	 */
	private ViewHolder getViewHolder(View convertView)
	{
		ViewHolder holder = (ViewHolder)convertView.getTag();
		if(holder == null)
		{
			holder = new ViewHolder();
			holder.icon   = (ImageView)convertView.findViewById(R.id.icon);
			holder.label  = (TextView)convertView.findViewById(R.id.label);
			holder.number = (TextView)convertView.findViewById(R.id.number);
			
			int small = TextUtil.getSmallSize();
			holder.label .setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
			holder.number.setTextSize(TypedValue.COMPLEX_UNIT_PX, small);
			
			TextView action = (TextView)convertView.findViewById(R.id.action);
			// The action text is 20% larger than the small size, using integer math: a small size
			// of 20 px gives 20 * 120 / 100 = 24 px.
			action.setTextSize(TypedValue.COMPLEX_UNIT_PX, small * 120 / 100);
			
			convertView.setTag(holder);
		}
		
		return holder;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
        View view = super.getView(position, convertView, parent);
        HistoryDetailItem item = getItem(position);
 
        bindView(view, item);
 
        return view;
    }
	
	/**
	 * Every field is set on every bind, including hiding absent ones with GONE, because a recycled
	 * view still shows the previous item's values.
	 */
	private void bindView(View convertView, HistoryDetailItem item)
	{
		ViewHolder holder = getViewHolder(convertView);
		holder.icon.setImageResource(item.icon);
		
		if(item.label != null)
		{
			holder.label.setText(item.label);
			holder.label.setVisibility(View.VISIBLE);
		}
		else holder.label.setVisibility(View.GONE);
		
		if(item.callee != null)
		{
			holder.number.setText(item.callee.humanReadable());
			holder.number.setVisibility(View.VISIBLE);
		}
		else holder.number.setVisibility(View.GONE);
				
		if(item.record != null)
		{
			convertView.setOnTouchListener(new DialOnTouchListener(getContext(), item.record));
		}
		else convertView.setOnTouchListener(EmptyOnTouchListener.sInstance);
	}
	
	static final class ViewHolder 
    {
		public ImageView icon;
		public TextView label;
		public TextView number;
    }
}
