/*
 * Extends EditText so that each measure pass first hands the content width, a fraction of the
 * offered height and the minimum and maximum text size to TextUtil.adjustTextViewFontSize, and
 * only then runs the standard measurement. The height fraction, minimum size and copy-paste flag
 * come from the AutoAdjustFont styleable attributes or from the setters. A long press sets a flag
 * that stops these adjustment calls until setLongPressed(false) clears it.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.TextUtil;

public class AutoAdjustFontEditText extends EditText {
	/**
	 * Fraction of the height spec size passed on as the text height; with 0.7 and a 100 px spec,
	 * 70 px is passed.
	 */
	protected float    mTextHeightCoefficient = 0.7f;
	protected float    mMinTextSize = 2.0f;
	protected float    mMaxTextSize = 200.0f;
	protected boolean  mCopyPasteSpace = false;
	/**
	 * Set by the long-click listener; while true, onMeasure skips the adjustment call and only
	 * measures.
	 */
	protected boolean  mLongPressed;

	public AutoAdjustFontEditText(Context context) {
		super(context);
	}

	public AutoAdjustFontEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AutoAdjustFontEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustFont, defStyle, 0);
		mTextHeightCoefficient = a.getFloat(R.styleable.AutoAdjustFont_heightCoefficient, mTextHeightCoefficient);
		// getDimension converts the attribute to pixels; without the attribute the field's default
		// is kept.
		mMinTextSize = a.getDimension(R.styleable.AutoAdjustFont_minTextSize, mMinTextSize);
		mCopyPasteSpace = a.getBoolean(R.styleable.AutoAdjustFont_leaveExtraSpaceForCopyPaseControls, false);

		setOnLongClickListener(new OnLongClickListener() {
			public boolean onLongClick(View view) {
				mLongPressed = true;
				// Returning false leaves the long click unconsumed, so the EditText's own
				// long-press handling still runs.
				return false;
			}
		});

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

	public float getMaxTextSize() {
		return mMaxTextSize;
	}

	public void setLongPressed(boolean value) {
		mLongPressed = value;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width   = widthMeasureSpec;
		int height  = heightMeasureSpec;
		// Horizontal padding is taken off the width: a 300 px spec with 10 px padding each side
		// passes 280 px.
		int minpx = getPaddingLeft()+getPaddingRight();
		if (!mLongPressed) {
			TextUtil.adjustTextViewFontSize(this, MeasureSpec.getSize(width)-minpx, (int)((float)MeasureSpec.getSize(height)*mTextHeightCoefficient), mMinTextSize, mMaxTextSize, mCopyPasteSpace);
		}
		// Standard measurement runs after the adjustment call, so it measures with whatever text
		// size that call leaves.
		super.onMeasure(width, height);
	}	
}
