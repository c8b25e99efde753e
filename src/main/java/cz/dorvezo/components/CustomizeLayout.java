/*
 * Flows its non-gone children left to right in rows, like wrapped text, and starts a new row
 * whenever the next child would run past the content width. One EditText is given the rest of the
 * last row. onMeasure and onLayout both walk the children in the same way, using the shared cursor
 * fields child_x and child_y. onMeasure measures the children and totals the height. onLayout
 * reuses those measured sizes, writes each child's position and size into its AbsoluteLayout
 * params, and then lets AbsoluteLayout's own onLayout place them.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;

public class CustomizeLayout extends AbsoluteLayout
{
    /**
     * Cursor for the next child's left and top edge. It is reset to the top-left padding at the
     * start of both onMeasure and onLayout, so it carries nothing from one pass to the next.
     */
    private int child_x;
    private int child_y;
    /**
     * Gap in pixels after each child and between rows; MIN_EDITTEXT_WIDTH is the least room the
     * EditText must find in the current row before it is given a full row instead.
     */
    private final int HORIZONTAL_SPACING    =3;
    private final int VERTICAL_SPACING      =3;
    private final int MIN_EDITTEXT_WIDTH    =50;
    //---------------------------------------------------------------------------------------------
    public CustomizeLayout(Context context)
    {
        super(context);
    }
    //---------------------------------------------------------------------------------------------
    public CustomizeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // The row-wrapping test compares against the width, so a bounded width is expected; the
        // height may come in any mode.
        assert(MeasureSpec.getMode(widthMeasureSpec)!=MeasureSpec.UNSPECIFIED);
        int paddingHorizontal=getPaddingLeft()+getPaddingRight();
        int paddingVertical=getPaddingTop()+getPaddingBottom();
        int width=MeasureSpec.getSize(widthMeasureSpec)-paddingHorizontal;
        int height=MeasureSpec.getSize(heightMeasureSpec)-paddingVertical;

        int child_count = getChildCount();
        int child_max_height=0;
        // If several EditTexts are visible, only the last one's index is kept, and the others are
        // neither measured here nor placed in onLayout.
        int child_edittext_id=-1;
        int widthChild;
        child_x=getPaddingLeft();
        child_y=getPaddingTop();
        for(int i = 0; i < child_count; i++)
        {
            View child = getChildAt(i);
            if(child.getVisibility() != GONE)
            {
                // the edit text is placed last, filling the rest of the row
                if(child instanceof EditText)
                    child_edittext_id=i;
                else
                {
                    child.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
                    // Clamps the child so it always fits in a row with its trailing gap.
                    widthChild = Math.min(width-HORIZONTAL_SPACING,child.getMeasuredWidth());
                    // This is the tallest child seen in any row so far, because it is not reset
                    // when a row wraps.
                    child_max_height=Math.max(child_max_height,child.getMeasuredHeight());
                    // Worked example: with no padding, a 200 px content width and children 80, 80
                    // and 50 px wide, the cursor goes 0 → 83 → 166. The third child needs
                    // 166+50+3=219 > 200, so it wraps to x=0, the rows drop by the tallest height
                    // so far plus 3, and the cursor ends at 53.
                    if(child_x+widthChild+HORIZONTAL_SPACING>width)
                    {
                        child_x=getPaddingLeft();
                        child_y+=child_max_height+VERTICAL_SPACING;
                    }
                    child_x+=widthChild+HORIZONTAL_SPACING;
                }
            }
        }
        if(child_edittext_id!=-1)
        {
            EditText child_edittext=(EditText)getChildAt(child_edittext_id);
            // The minimum width is set before measuring so the EditText stretches to fill the row.
            // Continuing the example at x=53: 53+50+3=106 ≤ 200, so its minimum becomes
            // 200-53-3=144. Had less room remained, its minimum would be a full row of 197, and
            // the check below would wrap it.
            if(child_x+MIN_EDITTEXT_WIDTH+HORIZONTAL_SPACING>width)
                child_edittext.setMinWidth(width-HORIZONTAL_SPACING);
            else
                child_edittext.setMinWidth(width-child_x-HORIZONTAL_SPACING);
            child_edittext.measure(MeasureSpec.makeMeasureSpec(width,MeasureSpec.AT_MOST),MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            widthChild =Math.min(width-HORIZONTAL_SPACING,child_edittext.getMeasuredWidth());

            if(child_x+widthChild+HORIZONTAL_SPACING>width)
            {
                child_x=getPaddingLeft();
                child_y+=child_max_height+VERTICAL_SPACING;
            }
            child_max_height=Math.max(child_max_height,child_edittext.getMeasuredHeight());
        }

        // UNSPECIFIED takes the content height (last row top plus tallest child plus bottom
        // padding). AT_MOST takes the smaller of that and the limit. EXACTLY keeps the given size.
        if(MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.UNSPECIFIED)
            height=child_y+child_max_height+getPaddingBottom();
        else if(MeasureSpec.getMode(heightMeasureSpec)==MeasureSpec.AT_MOST)
            height=Math.min(child_y+child_max_height+getPaddingBottom(),height+paddingVertical);
        else
            height+=paddingVertical;
        setMeasuredDimension(width+paddingHorizontal, height);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        int child_edittext_id=-1;
        // The width comes from the actual bounds, and the walk repeats onMeasure's steps using the
        // sizes measured there, so a measure pass must come first.
        int width=r-l-getPaddingLeft()-getPaddingRight();
        int child_max_height=0;
        int widthChild;
        int child_count = getChildCount();
        child_x=getPaddingLeft();
        child_y=getPaddingTop();

        for(int i = 0; i < child_count; i++)
        {
            View child = getChildAt(i);
            if(child.getVisibility() != GONE)
            {
                android.widget.AbsoluteLayout.LayoutParams lp = (android.widget.AbsoluteLayout.LayoutParams) child.getLayoutParams();
                if(child instanceof EditText)
                    child_edittext_id=i;
                else
                {
                    widthChild = Math.min(width-HORIZONTAL_SPACING,child.getMeasuredWidth());
                    child_max_height=Math.max(child_max_height,child.getMeasuredHeight());
                    if(child_x+widthChild+HORIZONTAL_SPACING>width)
                    {
                        child_x=getPaddingLeft();
                        child_y+=child_max_height+VERTICAL_SPACING;
                    }
                    // Stores the computed geometry in the child's params; the super.onLayout call
                    // at the end reads x and y from them to place the child.
                    lp.width=widthChild;
                    lp.height=child.getMeasuredHeight();
                    lp.x=child_x;
                    lp.y=child_y;
                    // Caps a button at its clamped width so a button wider than a row still fits
                    // within one.
                    if(child instanceof Button)
                        ((Button)child).setMaxWidth(widthChild);
                    child_x+=widthChild+HORIZONTAL_SPACING;
                }
            }
        }
        if(child_edittext_id!=-1)
        {
            EditText child_edittext=(EditText)getChildAt(child_edittext_id);
            android.widget.AbsoluteLayout.LayoutParams lp = (android.widget.AbsoluteLayout.LayoutParams) child_edittext.getLayoutParams();
            // Same minimum-width rule as onMeasure, but the width used below is the one measured
            // in the earlier pass.
            if(child_x+MIN_EDITTEXT_WIDTH+HORIZONTAL_SPACING>width)
                child_edittext.setMinWidth(width-HORIZONTAL_SPACING);
            else
                child_edittext.setMinWidth(width-child_x-HORIZONTAL_SPACING);
            widthChild =Math.min(width-HORIZONTAL_SPACING,child_edittext.getMeasuredWidth());

            if(child_x+widthChild+HORIZONTAL_SPACING>width)
            {
                child_x=getPaddingLeft();
                child_y+=child_max_height+VERTICAL_SPACING;
            }
            lp.width= widthChild;
            lp.height=child_edittext.getMeasuredHeight();
            lp.x=child_x;
            lp.y=child_y;
        }

        // Must come last, once every child's params hold this pass's positions.
        super.onLayout(changed, l, t, r, b);
    }
}
