/*
 * Lays out a vertical column of buttons whose sizes are fixed percentages of the application
 * height, which is read once in each constructor. onMeasure lets LinearLayout measure everything
 * first. It then re-measures each visible non-RadioGroup child to the screen width minus side
 * padding and to the button height, and derives its own height from how many such children it
 * found. onLayout stacks those same children downward from the top padding in child order. A
 * visible RadioGroup is placed so that it ends at the current stacking position, and hidden
 * children are laid out as empty rectangles. Size changes are passed on to at most one listener.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import cz.dorvezo.util.Util;

/**
 * Set layout for incoming call screen
 *
 */
public class SizeChangerLayout extends LinearLayout
{

    /**
     * Receives exactly the arguments that this layout's onSizeChanged gets, after the superclass
     * has handled them.
     */
    public interface OnSizeChangedListener
    {
        public void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    /**
     * These percentages apply to the application height, including the left/right padding.
     */
    public static final int PERCENT_PADDING_TOP = 5;

    //Calculate percent of incoming call screen
    public static final int PERCENT_PADDING_BOTTOM = 2;

    public static final int PERCENT_BUTTON_HEIGHT = 10;

    public static final int PERCENT_VERTICAL_SPACING = 1;

    public static final int PERCENT_PADDING_LEFT_RIGHT = 5;

    /**
     * Pixel sizes derived from the percentages; they are final, so a later change in application
     * height does not affect an existing instance.
     */
    private final int PADDING_TOP;

    private final int PADDING_BOTTOM;

    private final int BUTTON_HEIGHT;

    private final int VERTICAL_SPACING;

    private final int PADDING_LEFT_RIGHT;

    private OnSizeChangedListener mListener;

    public SizeChangerLayout(Context context)
    {
        super(context);
        int appHeight = Util.getApplicationHeight();
        // Integer arithmetic truncates; with an application height of 800 this gives top 40,
        // bottom 16, button 80, spacing 8 and side padding 40, while 790 gives a top padding of
        // 39.
        PADDING_TOP = appHeight * PERCENT_PADDING_TOP / 100;
        PADDING_BOTTOM = appHeight * PERCENT_PADDING_BOTTOM / 100;
        BUTTON_HEIGHT = appHeight * PERCENT_BUTTON_HEIGHT / 100;
        VERTICAL_SPACING = appHeight * PERCENT_VERTICAL_SPACING / 100;
        PADDING_LEFT_RIGHT = appHeight * PERCENT_PADDING_LEFT_RIGHT / 100;
    }

    public SizeChangerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        int appHeight = Util.getApplicationHeight();
        PADDING_TOP = appHeight * PERCENT_PADDING_TOP / 100;
        PADDING_BOTTOM = appHeight * PERCENT_PADDING_BOTTOM / 100;
        BUTTON_HEIGHT = appHeight * PERCENT_BUTTON_HEIGHT / 100;
        VERTICAL_SPACING = appHeight * PERCENT_VERTICAL_SPACING / 100;
        PADDING_LEFT_RIGHT = appHeight * PERCENT_PADDING_LEFT_RIGHT / 100;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener l)
    {
        this.mListener = l;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mListener != null)
        {
            // Called after super so the view's own size bookkeeping is done before the listener
            // runs.
            mListener.onSizeChanged(w, h, oldw, oldh);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // next_y is the top edge for the next button; it starts below the top padding and only
        // grows for non-RadioGroup children.
        int next_y = PADDING_TOP;
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);

            if (isVisibility(child))
            {
                // Centres the child horizontally in this layout's measured width; a child wider
                // than the layout gets a negative left edge.
                int left = (getMeasuredWidth() - child.getMeasuredWidth()) / 2;
                int right = left + child.getMeasuredWidth();

                if (child instanceof RadioGroup)
                {
                    //RadioGroup is always on the top of the screen !!
                    int top = (next_y - child.getMeasuredHeight()) / 2;
                    // The bottom is pinned to next_y, so the laid-out height is next_y minus top
                    // rather than the measured height; with next_y 40 and a measured height of 30,
                    // top is 5 and the group gets 35 pixels. next_y is not advanced, so a
                    // following button starts at the same y.
                    child.layout(left, top, right, next_y);
                }
                else
                {
                    // The button height is forced here, matching the exact spec given in
                    // onMeasure.
                    child.layout(left, next_y, right, next_y + BUTTON_HEIGHT);
                    next_y += BUTTON_HEIGHT + VERTICAL_SPACING;
                }
            }
            else
            {
                // Hidden children still get a layout pass, with a zero-size rectangle at the
                // origin.
                child.layout(0, 0, 0, 0);
            }// end else
        }// end for
    }//end layout

    /**
     * Returns true iff the view or one of the view's descendants are visible.
     * 
     * @param v
     *            The view to inspect.
     * @return True iff the view or one of its descendants are visible, false
     *         otherwise.
     */
    private boolean isVisibility(View v)
    {
        // Only direct children of a group are checked, not deeper descendants; a visible group
        // with no children, or with only hidden ones, counts as not visible and is neither
        // measured as a button nor stacked.
        if (v.getVisibility() == View.VISIBLE)
        {
            if (v instanceof ViewGroup)
            {
                final ViewGroup vg = (ViewGroup) v;
                final int count = vg.getChildCount();
                for (int i = 0; i < count; ++i)
                {
                    final View child = vg.getChildAt(i);
                    if (child.getVisibility() == View.VISIBLE)
                    {
                        return true;
                    }
                }

                return false;
            }

            return true;
        }

        return false;
    }// end void

    @Override
    protected void onMeasure(int widthMesureSpec, int heightMesureSpec)
    {
        // super measures every child first, so a RadioGroup keeps LinearLayout's measurement
        // because the loop below does not re-measure it.
        super.onMeasure(widthMesureSpec, heightMesureSpec);

        int count = getChildCount();
        int buttonCount = 0;
        //count all button
        for (int i = 0; i < count; i++)
        {
            final View child = getChildAt(i);
            if (isVisibility(child))
            {
                if (! (child instanceof RadioGroup))
                {
                    // The width comes from the current screen width, not from the width spec
                    // passed in; 480 pixels of screen with 40 side padding gives 400.
                    int buttonWidth = Util.getCurrentScreenWidth() - (PADDING_LEFT_RIGHT * 2);
                    child.measure(MeasureSpec.makeMeasureSpec(buttonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(BUTTON_HEIGHT, MeasureSpec.EXACTLY));
                    buttonCount++;
                }
            }
            else
            {
                // A spec value of 0 is UNSPECIFIED mode with size 0.
                child.measure(0, 0);
            }// end else

        } // end for

        // Only non-RadioGroup buttons add height; with the 800 example and 3 buttons this is 40 +
        // 16 + 240 + 16 = 312. With no buttons the spacing term is -8, giving 48.
        int height = PADDING_TOP + PADDING_BOTTOM + BUTTON_HEIGHT * buttonCount + (buttonCount - 1) * VERTICAL_SPACING;
        // The width is the spec size whatever the spec mode.
        final int width = MeasureSpec.getSize(widthMesureSpec);
        setMeasuredDimension(width, height);
    }// onMesure

}// end class
