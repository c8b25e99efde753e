/*
 * A string ArrayAdapter with per-position enabled flags. Positions with no flag count as enabled.
 * Disabled rows are greyed in the dropdown and refuse clicks, because areAllItemsEnabled makes the
 * list ask isEnabled for each position.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;

import java.util.HashMap;
import java.util.Map;

public class FormSpinnerArrayAdapter extends ArrayAdapter<String> {

    /**
     * Holds only positions given an explicit flag; a missing key means enabled.
     */
    private Map<Integer,Boolean> mEnabled = new HashMap<Integer,Boolean>();

	public FormSpinnerArrayAdapter(Context context, String[] titles) {
		super(context, R.layout.spinner, titles);
	}

	public void setAllEnabled() {
	    // Removing every flag makes all positions enabled again.
	    mEnabled.clear();
	}
	
	public void setEnabled(int position,boolean enabled) {
	    mEnabled.put(position, enabled);
	}
	
	@Override
	public boolean isEnabled(int position) {
	    Boolean enabled = mEnabled.get(position);
	    
		return enabled == null ? true : enabled;
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Always false, which makes list views check isEnabled for each position instead of
		// assuming every row can be clicked.
		return false;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.spinner_item, null);
		}
		
		// The spinner_item layout's root must itself be a TextView, or this cast fails.
		TextView text = (TextView) convertView;
        text.setText(getItem(position));
		text.setEnabled(isEnabled(position));
		return convertView;
	}
}
