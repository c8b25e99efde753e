package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckedTextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.TextUtil;

/**
 * An "enhanced" CheckedTextView that upsizes if there's more space available.
 * 
 */
public class AutoAdjustFontCheckedTextView extends CheckedTextView
{
	/** Part of view's height that is consumed by text. */
	protected float mTextHeightCoefficient = 0.6f;
	
	/** Smallest allowed font size in pixels. */
	protected float mMinTextSize = 2;
	
	/** Biggest allowed font size in pixels (if adjusting up to huge very tall displays). */
	protected float mMaxTextSize = 200;
	
	/** Leave space for copy/paste controls, so that when they pop up they don't overlap the text. */
	protected boolean mCopyPasteSpace = false;

    public AutoAdjustFontCheckedTextView(Context context)
    {
        super(context);
    }

    public AutoAdjustFontCheckedTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoAdjustFont, defStyle, 0);        

        mTextHeightCoefficient = typedArray.getFloat(R.styleable.AutoAdjustFont_heightCoefficient, mTextHeightCoefficient);
        mMinTextSize = typedArray.getDimension(R.styleable.AutoAdjustFont_minTextSize, mMinTextSize);
        mCopyPasteSpace = typedArray.getBoolean(R.styleable.AutoAdjustFont_leaveExtraSpaceForCopyPaseControls, false);
        
        typedArray.recycle();
    }

    public AutoAdjustFontCheckedTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }
    
    public void  setCopyPasteSpace(boolean copyPasteSpace) { mCopyPasteSpace = copyPasteSpace; }

    public void  setTextHeightCoefficient(float textHeightCoefficient) { mTextHeightCoefficient = textHeightCoefficient; }
    public float getTextHeightCoefficient() { return mTextHeightCoefficient; }

    public void  setMinTextSize(float minTextSize) { mMinTextSize = minTextSize; }
    public float getMinTextSize() { return mMinTextSize; }

    public void  setMaxTextSize(float maxTextSize) { mMaxTextSize = maxTextSize; }
    public float getMaxTextSize() { return mMaxTextSize; }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {        
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        
        TextUtil.adjustTextViewFontSize(this, width - height, (int)(height * mTextHeightCoefficient), mMinTextSize, mMaxTextSize, mCopyPasteSpace);  
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }    
}
