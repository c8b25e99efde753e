/*
 * A Button that imitates a spinner. It shows the selected title and, when clicked, opens a dialog
 * holding a single-choice ListView of titles. The selected index lives in mSelection, not in the
 * ListView; the nested adapter reads it to draw the radio buttons, and getValue maps it into the
 * parallel values array. Titles pass through PlistSettingsActivity and Translator before display.
 * setSelection, setAdapter and refreshAdapter all end in notifyDataSetChanged, which updates the
 * button text and puts the list back into the dialog.
 */
package cz.dorvezo.module.settings.ui.components;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.util.Translator;

import java.util.ArrayList;

public class FormSpinner extends Button implements FormElementGuiBase, View.OnClickListener, AdapterView.OnItemClickListener {

	private static final Log.Tag TAG = new Log.Tag(FormSpinner.class);

	private static final int SCREEN_WIDTH  = AndroidUtil.getScreenWidth();
	private static final int SCREEN_HEIGHT = AndroidUtil.getScreenHeight();

	private String mKey;
	
	/**
	 * Parallel arrays: the title at index i labels the value at index i. mTitles holds
	 * untranslated titles, and the adapter holds their translations.
	 */
	private String[] mTitles;
	private String[] mValues;
	/**
	 * The single source of the selected index; the ListView's own choice state is not used.
	 */
	private int mSelection = 0;
	private FormSpinnerArrayAdapter mAdapter;
	private FormSpinnerDialog mDialog;
	private ListView mListView;
    private ModificationProps mProps;
    
	public FormSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		// This path leaves the key and priority null and starts with empty titles and values.
		initData(null, null);
	}

	public FormSpinner(Context context, String key, String[] titles, String[] values, FormElement data) {
		super(context);
        mProps = PlistSettingsActivity.getFormPriority(data);
		mKey = key;
		initView(context);
		initData(titles, values);
	}

	private void initView(Context context) {
		setBackgroundResource(android.R.drawable.btn_dropdown);
		setOnClickListener(this);
		setGravity(Gravity.LEFT);
		setTextColor(Color.BLACK);
		setSingleLine();
		mListView = new ListView(context);
		mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		mListView.setOnItemClickListener(this);
		// One dialog is created per spinner and reused for every open.
		mDialog = new FormSpinnerDialog(context);
	}
	
	private void initData(String[] titles, String[] values) {
		mTitles = titles;
		mValues = values;
		// If both arrays are null, both become empty. If only the titles are null, the titles
		// become a copy of the values, and a warning is logged.
		if (mTitles == null) {
			if (mValues == null) {
				mValues = new String[0];
				mTitles = new String[0];
			} else {
				Log.warning(TAG, "'%s' without titles", mKey);
				// A clone, so that later renameTitle calls change the titles without touching the
				// values.
				mTitles = mValues.clone();
			}
		}
		refreshAdapter();
	}

	private void refreshAdapter() {
		String[] arrayTitles = new String[mTitles.length];
		
		for(int i = 0; i < mTitles.length; i++) {
			// Each title is resolved through PlistSettingsActivity and then translated, so the
			// adapter shows display text while mTitles keeps the raw strings.
			arrayTitles[i] = Translator.translate(PlistSettingsActivity.getTranslatedString(mTitles[i]));
		}
		
		// Every refresh builds a new adapter, so enabled flags set earlier through
		// setSelection(int, boolean) are lost.
		mAdapter = new FormSpinnerArrayAdapter(getContext(), arrayTitles);
		setAdapter(mAdapter);
	}
	
	/**
	 * id must be a valid index into mTitles; the new title is also run through translation on
	 * refresh.
	 */
	public void renameTitle(int id, String title) {
	    mTitles[id] = title;
	    refreshAdapter();
	}
	
	public FormSpinnerArrayAdapter getFormAdapter() {
	    return mAdapter;
    }

	@Override
	public void validatorError() throws FormValidatorException {}

	@Override
	public String getValue() {
		// Returns "" when the selection is outside mValues, for example index 0 on an empty list.
		String value = "";
		try {
			value = mValues[getSelectedItemPosition()];
		} catch (IndexOutOfBoundsException e) {}
		return value;
	}

	@Override
	public void setValue(String value) {
		// Selects the first matching value. If nothing matches, the selection is left unchanged. A
		// null value throws NullPointerException.
		int i = 0;
		for (String s : mValues) {
			if (value.equals(s)) {
				setSelection(i);
				break;
			}
			i++;
		}		
	}

	@Override
	public String getKey() {
		return mKey;
	}

	@Override
	public View getView() {
		return this;
	}

    @Override
    public ModificationProps getPriority() {
        return mProps;
    }

    public void notifyDataSetChanged() {
		// Shows the translated adapter text for the selection, or an empty string when the index
		// is beyond the titles. The list is then put into the dialog again.
		setText(mTitles.length > mSelection ? mAdapter.getItem(mSelection) : "");
		mDialog.setContentView(mListView);
	}
	
	public int getSelectedItemPosition() {
		return mSelection;
	}
	
	public void setSelection(int position) {
		mSelection = position;
		notifyDataSetChanged();
	}
	
	public void setSelection(int position, boolean enabled) {
		mSelection = position;
		// The enabled flag goes onto the current adapter only; the next refreshAdapter call drops
		// it.
		mAdapter.setEnabled(position,enabled);
		notifyDataSetChanged();
	}

	public void setOnItemSelectedListener(android.widget.AdapterView.OnItemSelectedListener l) {
		// The listener is stored on the ListView only so it can be retrieved; onItemClick calls it
		// by hand, because touch taps do not produce item selections.
		mListView.setOnItemSelectedListener(l);
	}
	
	public void setAdapter(ArrayAdapter<String> adapter) {
		// An adapter of any other type has its items copied into the nested adapter, so that every
		// row gets its radio button and enabled handling.
		if (adapter instanceof FormSpinnerArrayAdapter) {
			mAdapter = (FormSpinnerArrayAdapter) adapter;
		} else {
			ArrayList<String> items  = new ArrayList<String>();
			if (adapter.getCount() > 0) {
				for (int i=0; i<adapter.getCount(); i++) {
					items.add(adapter.getItem(i));
				}
			}
			mAdapter = new FormSpinnerArrayAdapter(getContext(), items.toArray(new String[0]));
		}
		mListView.setAdapter(mAdapter);
		notifyDataSetChanged();
	}
	
	/**
	 * An inner (non-static) class, so getView can read the outer mSelection to decide which radio
	 * button is checked.
	 */
	public class FormSpinnerArrayAdapter extends cz.dorvezo.module.settings.ui.components.FormSpinnerArrayAdapter {
		
		public FormSpinnerArrayAdapter(Context context, String[] titles) {
			super(context, titles);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.form_spinner_item, null);
			} 
			
			TextView text = (TextView) convertView.findViewById(R.id.spinner_text);
			text.setText(getItem(position));
			// Disabled positions are drawn greyed, and the base class's isEnabled also makes them
			// unclickable.
			text.setEnabled(isEnabled(position));
			((RadioButton) convertView.findViewById(R.id.spinner_check)).setChecked(mSelection == position);
			return convertView;
		}
		
	}
	
	public void onClick(View v) {
		mDialog.show();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The selection and the button text are updated first, then the forwarded listener runs,
		// and only then does the dialog close.
		setSelection(position);
		if (mListView.getOnItemSelectedListener() != null) {
			mListView.getOnItemSelectedListener().onItemSelected(parent, view, position, id);
		}
		mDialog.dismiss();
	}
	
	
	private class FormSpinnerDialog extends Dialog {

		public FormSpinnerDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		// Dismisses the dialog when touched outside of its centered bounds
		@Override
		public boolean onTouchEvent(MotionEvent event) {
            
            View dialogView = getWindow().getDecorView();
            final int wDialog = dialogView.getWidth();
            final int hDialog = dialogView.getHeight();
            
            // Assumes the dialog is centred on the screen. For example, a 1080-pixel-wide screen
            // with an 800-pixel dialog gives 280 >> 1 = 140, so the dialog spans x 140 to 940.
            final int xDialog = (AndroidUtil.getScreenWidth() - wDialog) >> 1;
            final int yDialog = (AndroidUtil.getScreenHeight() - hDialog) >> 1;
            
            final float xTouch = event.getRawX();
            final float yTouch = event.getRawY();
            
            if (xTouch < xDialog || xTouch > xDialog + wDialog ||
                yTouch < yDialog || yTouch > yDialog + hDialog) {
                dismiss();
            }
            
            // Every touch is consumed, whether or not it closed the dialog.
            return true;
        }
	}
}
