/*
 * TextView counterpart of the auto-adjusting edit field: every measure pass hands the full width
 * spec size, a fraction of the height spec size and the size bounds to
 * TextUtil.adjustTextViewFontSize before the standard measurement, with no long-press gating. Font
 * padding is turned off at construction, and text is always stored as a spannable buffer whatever
 * type the caller asks for.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.TextUtil;

public class AutoAdjustFontTextView extends TextView {
	/**
	 * Default 1.0 passes the whole height spec size as the text height.
	 */
	protected float   mTextHeightCoefficient = 1.00f;
	protected float   mMinTextSize = 2.0f;
	protected float   mMaxTextSize = 200.0f;
	protected boolean mCopyPasteSpace = false;

	public AutoAdjustFontTextView(Context context) {
		super(context);
		// Font padding is switched off here too, since this constructor does not chain to the
		// styled one.
		setIncludeFontPadding(false);
	}

	public AutoAdjustFontTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoAdjustFontTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setIncludeFontPadding(false);
		// The styled array is recycled at the end of this constructor once the three values are
		// read.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustFont, defStyle, 0);
		mTextHeightCoefficient = a.getFloat(R.styleable.AutoAdjustFont_heightCoefficient, mTextHeightCoefficient);
		mMinTextSize = a.getDimension(R.styleable.AutoAdjustFont_minTextSize, mMinTextSize);
		mCopyPasteSpace = a.getBoolean(R.styleable.AutoAdjustFont_leaveExtraSpaceForCopyPaseControls, false);
		a.recycle();
	}

	public void setCopyPasteSpace(boolean value) {
		mCopyPasteSpace = value;
	}

	public void setTextHeightCoefficient(float value) {
		mTextHeightCoefficient = value;
	}

	public float getTextHeightCoefficient() {
		return mTextHeightCoefficient;
	}

	public void setMinTextSize(float value) {
		mMinTextSize = value;
	}

	public float getMinTextSize() {
		return mMinTextSize;
	}

	public void setMaxTextSize(float value) {
		mMaxTextSize = value;
	}

	public float getMaTextSize() {
		return mMaxTextSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width   = widthMeasureSpec;
		int height  = heightMeasureSpec;
		// Unlike the edit field, padding is not subtracted from the width; a 100 px height with
		// coefficient 0.5 passes 50 px.
		TextUtil.adjustTextViewFontSize(this, MeasureSpec.getSize(width), (int)((float)MeasureSpec.getSize(height)*mTextHeightCoefficient), mMinTextSize, mMaxTextSize, mCopyPasteSpace);
		super.onMeasure(width, height);
	}	

	@Override
	public void setText(CharSequence text, BufferType type) {
		// The requested buffer type is ignored; every text set here is stored as SPANNABLE.
		super.setText(text, TextView.BufferType.SPANNABLE);
	}
}
