/*
 * Builds a call-control button as a FrameLayout of three stacked children: an LED image at the
 * top-left, a centered icon, and a single-line label along the bottom. It implements Checkable
 * with two drawable sets, active and inactive, registered through addState. setChecked and toggle
 * switch between the sets through setStateDrawable when the checked value changes. onMeasure fixes
 * the button's size from screen dimensions rather than the offered spec and derives paddings and
 * label height from it, and onLayout reuses that size.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.util.Util;

public class InCallButton extends FrameLayout implements Checkable
{
    /**
     * The keys accepted by addState; any other value is ignored.
     */
    public static final int STATE_INACTIVE = 0;
    public static final int STATE_ACTIVE = 1;
    //---------------------------------------------------------------------------------------------
    public static final int BACKGROUND_DRAWABLE_INDEX = 0;
    public static final int LED_DRAWABLE_INDEX = 1;
    public static final int ICON_DRAWABLE_INDEX = 2;
    //---------------------------------------------------------------------------------------------
    protected Drawable[] mActiveDrawables, mInactiveDrawables;
    protected boolean mChecked;
    protected boolean mCheckable;
    protected ImageView mViewLED;
    protected ImageView mImageViewIcon;
    protected TextView mTextViewText;
    /**
     * The size chosen in onMeasure and reused by onLayout, so onLayout relies on a measure pass
     * having run first.
     */
    protected int width;
    protected int height;

    //---------------------------------------------------------------------------------------------
    public InCallButton(Context context)
    {
        super(context);
        initView();
    }

    //---------------------------------------------------------------------------------------------
    public InCallButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initView();
    }

    //---------------------------------------------------------------------------------------------
    public InCallButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initView();
    }
    //---------------------------------------------------------------------------------------------

    protected void addTextView()
    {
        // Protected so a subclass can supply another label view. An override must still assign
        // mTextViewText, because onMeasure, setText and setStateDrawable use it without a check.
        AutoAdjustFontTextView textView = new AutoAdjustFontTextView(getContext());
        textView.setTextHeightCoefficient(0.9f);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        mTextViewText = textView;
        addView(mTextViewText);

    }
    //---------------------------------------------------------------------------------------------
    private void initView()
    {
        Context c = getContext();
        mViewLED = new ImageView(c);
        mImageViewIcon = new ImageView(c);

        FrameLayout.LayoutParams ledLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Added first so it is drawn beneath the icon and label. Wrap-content with the default
        // gravity keeps it at the top-left, offset by the padding set in onMeasure.
        addView(mViewLED, ledLP);

        FrameLayout.LayoutParams iconLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(mImageViewIcon, iconLP);

        addTextView();

        mChecked = false;
        mCheckable = true;
        // The sets stay null until addState is called; until then setStateDrawable only changes
        // the label colour.
        mActiveDrawables = null;
        mInactiveDrawables = null;

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch(event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        mImageViewIcon.setPressed(true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mImageViewIcon.setPressed(false);
                        break;
                    default:
                        break;
                }

                // Returns false so the event still reaches this view's normal click and press
                // handling.
                return false;
            }
        });

    }

    /**
     * Runs FrameLayout's own measure with the given specs, skipping the fixed sizing done in
     * onMeasure.
     */
    protected void frameLayoutOnLayout (int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        Context c = getContext();
        // If the content description equals the theme_incall_top_button string, the button becomes
        // a strip: the full offered width, 8 percent of the application height, and no label.
        // Every other button is a square a quarter of the screen width wide. Once hidden, the
        // label is never made visible again here.
        if(c.getResources().getString(R.string.theme_incall_top_button).equals(getContentDescription()))
        {
            width = MeasureSpec.getSize(widthMeasureSpec);
            height = Util.getApplicationHeight()*8/100;

            mTextViewText.setVisibility(GONE);
        }
        else
        {
            width = Util.getCurrentScreenWidth() / 4;
            height = width;
        }

        // Worked example for a 200 px square: the LED padding is 7 percent of the larger side,
        // which is 14. The icon gets a bottom padding of 20, and the label is 36 px high with a
        // bottom margin of 14.
        int padding = 7 * this.height/100;
        if ( this.width > this.height  )
        {
            padding =  7 * this.width/100;
        }
        mViewLED.setPadding(padding,padding,0,0);

        int paddingBottom = 10 * height / 100 ;
        mImageViewIcon.setPadding(0,0,0,paddingBottom);

        int textViewSize = 18 * height / 100 ;
        FrameLayout.LayoutParams textLP = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,textViewSize, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

        int textPadding = 7 * height/100;
        textLP.bottomMargin = textPadding;

        // The label's params are replaced on every pass before FrameLayout measures its children,
        // so the children use this pass's sizes.
        mTextViewText.setLayoutParams(textLP);
        
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Overrides the size FrameLayout just computed, so the button keeps its fixed size even
        // when the spec is smaller.
        setMeasuredDimension(width,height);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        // Lays the children out inside a width×height box at the given top-left, not within the
        // bounds passed in.
        super.onLayout(changed, left, top, (left+width), (top+height));
    }



    //---------------------------------------------------------------------------------------------
    public void addState(int state, Drawable[] stateDrawables)
    {
        switch(state)
        {
            case STATE_INACTIVE:
                mInactiveDrawables = stateDrawables;
                break;
            case STATE_ACTIVE:
                mActiveDrawables = stateDrawables;
                break;
            default: {}
        }
    }

    //---------------------------------------------------------------------------------------------
    public void setText(String text)
    {
        mTextViewText.setText(text);
    }
    //---------------------------------------------------------------------------------------------
    public void setText(int resource)
    {
        mTextViewText.setText(resource);
    }
    //---------------------------------------------------------------------------------------------
    public String getText()
    {
        // Returns null only when no label view exists.
        return (mTextViewText!=null)?(mTextViewText.getText().toString()):(null);
    }
    //---------------------------------------------------------------------------------------------
    public void setStateDrawable(boolean isActive)
    {
        // The label colour always changes; each drawable is replaced only when the chosen set and
        // that entry exist.
        if(isActive)
        {
            mTextViewText.setTextColor(getContext().getResources().getColor(R.color.call_text_active));
            if(mActiveDrawables!=null)
            {
                if(mActiveDrawables[BACKGROUND_DRAWABLE_INDEX]!=null)
                    Util.setBackgroundDrawable(this,mActiveDrawables[BACKGROUND_DRAWABLE_INDEX]);
                if(mActiveDrawables[LED_DRAWABLE_INDEX]!=null)
                    mViewLED.setImageDrawable(mActiveDrawables[LED_DRAWABLE_INDEX]);
                if(mActiveDrawables[ICON_DRAWABLE_INDEX]!=null)
                    mImageViewIcon.setImageDrawable(mActiveDrawables[ICON_DRAWABLE_INDEX]);
            }
        }
        else
        {
            mTextViewText.setTextColor(getContext().getResources().getColor(R.color.call_text_inactive));
            if(mInactiveDrawables!=null)
            {
                if(mInactiveDrawables[BACKGROUND_DRAWABLE_INDEX]!=null)
                    Util.setBackgroundDrawable(this, mInactiveDrawables[BACKGROUND_DRAWABLE_INDEX]);
                if(mInactiveDrawables[LED_DRAWABLE_INDEX]!=null)
                    mViewLED.setImageDrawable(mInactiveDrawables[LED_DRAWABLE_INDEX]);
                if(mInactiveDrawables[ICON_DRAWABLE_INDEX]!=null)
                    mImageViewIcon.setImageDrawable(mInactiveDrawables[ICON_DRAWABLE_INDEX]);
            }
        }
        
    }
    //---------------------------------------------------------------------------------------------
    public boolean isChecked()
    {
        // A button that is not checkable reports unchecked, even when mChecked is true.
        return (isCheckable()&&(mChecked));
    }
    //---------------------------------------------------------------------------------------------
    public void setChecked(boolean checked)
    {
        if(!isCheckable())
            return;
        // Drawables update only on a real change. A new button starts unchecked, so
        // setChecked(false) does nothing, and the inactive set appears only through
        // setStateDrawable(false) or after toggling back.
        if(mChecked!=checked)
        {
            mChecked=checked;
            setStateDrawable(mChecked);
        }
    }
    //---------------------------------------------------------------------------------------------
    public void toggle()
    {
        if(!isCheckable())
            return;
        setChecked(!mChecked);
    }
    //---------------------------------------------------------------------------------------------
    public boolean isCheckable()
    {
        return mCheckable;
    }
    //---------------------------------------------------------------------------------------------
    public void setCheckable(boolean checkable)
    {
        // Leaves mChecked and the current drawables as they are; it only blocks later changes.
        mCheckable=checkable;
    }

    //---------------------------------------------------------------------------------------------
    // Gives callers direct access to the icon view
    public ImageView getImageViewIcon()
    {
        return mImageViewIcon;
    }
}
