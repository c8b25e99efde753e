package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.dragdrop.DragItemList;
import cz.dorvezo.dragdrop.DragListView;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.account.FormValidatorException;
import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.module.settings.account.data.KeyValue;
import cz.dorvezo.module.settings.ui.PlistSettingsActivity;
import cz.dorvezo.module.settings.ui.PriorityListFormActivity;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.TextUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Class is for plist element, that is priority list, which is display and store
 * data in array KeyValue<String>
 */
public class PriorityListFormView extends DragListView<KeyValue<String>> implements FormElementGuiBase{

	/** The element SignSeparate value in getValue. */
	public static final String SIGN_SEPARATE_VALUE = ",";

	/** The inform, wheter object has prioritime or not. */
	private ModificationProps mProps;
    /** The element key. */
    private String mKey;
    /** The element has min count */
    private boolean mHasMinCount;
    /** The element possible key value */
    private KeyValue<String>[] mPossibleListKeyValues;


	/**
	 * Constructor
	 * @param context
	 * @param attrs
	 */
	public PriorityListFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Constructor
	 * @param context
	 * @param key
	 * @param possibleListKeyValues
	 * @param hasMinCount
	 * @param formElement
	 */
	public PriorityListFormView(Context context, String key, KeyValue<String>[] possibleListKeyValues, boolean hasMinCount, FormElement formElement) {
		super(context,new ArrayList<KeyValue<String>>());
        mProps = PlistSettingsActivity.getFormPriority(formElement);
        mHasMinCount = hasMinCount;
        mKey = key;
        mPossibleListKeyValues = possibleListKeyValues;
	}

	/**
	 * Gets the value.
	 *
	 * @return string value
	 */
	public String getValue() {
		StringBuffer value = new StringBuffer();
		Iterator<KeyValue<String>> it = mListData.iterator();
		while(it.hasNext()){
			value.append(it.next().getKey());
			if(it.hasNext())value.append(SIGN_SEPARATE_VALUE);
		}
	    return value.toString();
	}

	/**
	 * Gets the element key.
	 *
	 * @return the element key
	 */
	public String getKey() {
	    return mKey;
	}

	/**
	 * Sets the data and display value. Input value is separate with sign
	 *
	 * @param allValue
	 *            the value
	 */
	public void setValue(String allValue) {
		String[] values;
		if(allValue == null){
			 values = new String[0];
		}else values = allValue.split(SIGN_SEPARATE_VALUE);

		for(int i = 0; i<values.length; i++ ){
			values[i] = values[i].trim();

			for(int j=0; j<mPossibleListKeyValues.length; j++){
				if(values[i].equals(mPossibleListKeyValues[j].getKey())){
					mListData.add(new KeyValue<String>(values[i], mPossibleListKeyValues[j].getValue()));
					break;
				}
			}
		}
	}

	public boolean hasMinCount(){
		return mHasMinCount;
	}

	public void validatorError() throws FormValidatorException {
	}

	/**
	 * Gets the this view.
	 *
	 * @return view
	 */
	public View getView() {
		return this;
	}

	@Override
	public void addRowView(DragItemList rowView, KeyValue<String> rowData) {
		String displayString = rowData.getValue();
		boolean isLocked = ((PriorityListFormActivity)this.getContext()).isItemLocked(displayString);

		FormTextView tv =  new FormTextView(getContext());
		tv.setText(displayString);
		tv.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		tv.setSingleLine();
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getMediumSize());
		tv.setEllipsize(TextUtils.TruncateAt.END);

		if(isLocked){
			this.addImageView(rowView, Assets.Images.locked.asDrawable());
			tv.setTextColor(Color.GRAY);
		}

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		params.rightMargin = 5;
		params.leftMargin = 5;
		rowView.addView(tv, params);

		mRightImageView = addImageView(rowView, Assets.Images.dragdropIcon.asDrawable());
		if((mListData.size() == 1 && hasMinCount()) || isLocked ){
			mRightImageView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public ModificationProps getPriority() {
		return mProps;
	}

}
