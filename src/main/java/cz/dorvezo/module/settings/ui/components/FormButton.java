/*
 * A Button configured from a FormElement: it reads optional "backgroundColor" and "textColor"
 * strings from the element, sets a small pixel text size, and reports the element's key as its
 * tag.
 */
package cz.dorvezo.module.settings.ui.components;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.Button;

import cz.dorvezo.module.settings.account.data.FormElement;
import cz.dorvezo.util.TextUtil;

public class FormButton extends Button {
    
    private FormElement mData = null;
	private String backgroundColor;
	private String textColor;

    public FormButton(Context context) {
        super(context);
        init();
    }

    /**
     * data must not be null here; the colours are read before init so that init can apply them.
     */
    public FormButton(Context context, FormElement data) {
        super(context);
        mData = data;
        backgroundColor = mData.getString("backgroundColor");
        textColor = mData.getString("textColor");
        init();
    }
    
    /**
     * Overrides the view tag so that it returns the form element's key, or null when there is no
     * element.
     */
    @Override
    public String getTag() {
        return mData == null ? null : mData.getKey();
    }

    public FormElement getData() {
        return mData;
    }
    
    private void init() {
        setTextSize(TypedValue.COMPLEX_UNIT_PX, TextUtil.getSmallSize());
        if(!TextUtils.isEmpty(textColor)) {
        	// Color.parseColor accepts forms such as #RRGGBB, #AARRGGBB or a colour name, and
        	// throws IllegalArgumentException on anything else.
        	setTextColor(Color.parseColor(textColor));
        } else {
        	setTextColor(Color.BLACK);
        }
        // With no backgroundColor, the default button background is left in place.
        if(!TextUtils.isEmpty(backgroundColor)) {
        	setBackgroundColor(Color.parseColor(backgroundColor));
        }
    }
}
