/*
 * Places each child by fractions of the content area instead of pixels, reading position and size
 * from the x, y, width and height layout attributes into FixedLayout.LayoutParams. onMeasure gives
 * each child an exact size of fraction times content size. onLayout puts each child at padding
 * plus fraction times content size. Every child needs this params type, and both passes cast to
 * it.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import cz.dorvezo.gui.softphone.R;

public class FixedLayout extends ViewGroup
{
    //---------------------------------------------------------------------------------------------
    public FixedLayout(Context context)
    {
        super(context);
    }
    //---------------------------------------------------------------------------------------------
    public FixedLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    //---------------------------------------------------------------------------------------------
    public FixedLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams()
    {
        // A child added without params gets all-zero fractions, which means zero size at the
        // top-left corner.
        return new LayoutParams();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count = getChildCount();
        // The content size is the spec size minus padding, whatever the spec mode.
        int w = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int h = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for(int i = 0; i < count; i++)
        {
            View child = getChildAt(i);
            if(child.getVisibility() != GONE)
            {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // The float products are truncated: a width of 0.5 of 301 gives 150.
                child.measure(MeasureSpec.makeMeasureSpec((int) (w * lp.width), MeasureSpec.EXACTLY), MeasureSpec
                    .makeMeasureSpec((int) (h * lp.height),
                        MeasureSpec.EXACTLY));
            }
        }
        // Reports the spec sizes as its own size in every mode, so it fills the space offered and
        // does not depend on its children.
        setMeasuredDimension(w + getPaddingLeft() + getPaddingRight(), h + getPaddingTop() + getPaddingBottom());
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int count = this.getChildCount();
        int width = right - left - getPaddingLeft() - getPaddingRight();
        int height = bottom - top - getPaddingTop() - getPaddingBottom();

        for(int i = 0; i < count; i++)
        {
            View child = this.getChildAt(i);
            if(child.getVisibility() != GONE)
            {
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                // Worked example: with a 400×300 content area, no padding, and fractions x 0.25, y
                // 0.5, width 0.5, height 0.2, the child lands at (100,150) with size 200×60.
                int newLeft = (int) (getPaddingLeft() + lp.x * width);
                int newTop = (int) (getPaddingTop() + lp.y * height);
                child.layout(newLeft, newTop, (int) (newLeft + lp.width * width),
                    (int) (newTop + lp.height * height));
            }
        }
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public android.view.ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs)
    {
        return new LayoutParams(getContext(), attrs);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p)
    {
        // Only FixedLayout.LayoutParams pass, which the casts in onMeasure and onLayout depend on.
        return p instanceof LayoutParams;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean shouldDelayChildPressedState()
    {
        // Returning false shows children's pressed state at once, instead of after the delay used
        // inside scrolling containers.
        return false;
    }
    //---------------------------------------------------------------------------------------------
    // Position and size are fractions of the parent's content area
    public static class LayoutParams extends ViewGroup.LayoutParams
    {
        /**
         * Fractions of the content width and height; values from 0 to 1 keep the child inside,
         * though nothing clamps them.
         */
        public float x;
        public float y;
        public float width;
        public float height;

        public LayoutParams()
        {
            // The base pixel width and height are set to 0, because sizes come only from the
            // fractions.
            super(0, 0);
        }

        public LayoutParams(Context c, AttributeSet attrs)
        {
            super(0, 0);
            // Each attribute missing from XML defaults to 0; recycle must come after all the
            // reads.
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FixedLayout);
            this.x = a.getFloat(R.styleable.FixedLayout_x, 0);
            this.y = a.getFloat(R.styleable.FixedLayout_y, 0);
            this.width = a.getFloat(R.styleable.FixedLayout_width, 0);
            this.height = a.getFloat(R.styleable.FixedLayout_height, 0);
            a.recycle();
        }
        //-----------------------------------------------------------------------------------------
    }
}
//-------------------------------------------------------------------------------------------------
