/*
 * A tab caption text view whose font size is fitted before each measure pass, within a minimum and
 * maximum that default to 2 and 200. The fit is based on the widest caption of the most recent
 * main tab activity, not on this view's own text. If no such activity is running, the view
 * measures with whatever text size it already has. Changing the size limits takes effect at the
 * next measure.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.TextUtil;

public class TopTabTextView extends TextView
{
    private float mMinTextSize = 2f;

    private float mMaxTextSize = 200f;

    public TopTabTextView(Context context)
    {
        super(context);
    }

    public TopTabTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public TopTabTextView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public void setMinTextSize(float minTextSize)
    {
        mMinTextSize = minTextSize;
    }

    public float getMinTextSize()
    {
        return mMinTextSize;
    }

    public void setMaxTextSize(float maxTextSize)
    {
        mMaxTextSize = maxTextSize;
    }

    public float getMaxTextSize()
    {
        return mMaxTextSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Looks up the latest running instance of the activity class named in settings and casts
        // it to MainTabActivity.
        MainTabActivity mainTabActivityInstance = (MainTabActivity) SoftphoneApplication.sInstance.mRunningActivities.getLast(Settings.getMainTabActivity());
        if (mainTabActivityInstance != null)
        {
            final int measuredWidth = View.MeasureSpec.getSize(widthMeasureSpec);
            final int measuredHeight = View.MeasureSpec.getSize(heightMeasureSpec);

            // The size is computed from the widest tab caption and the spec sizes, ignoring the
            // spec modes.
            TextUtil.adjustTextViewFontSize(this, mainTabActivityInstance.getWidestTabsText(), measuredWidth, measuredHeight, mMinTextSize, mMaxTextSize, false);
        }

        // super runs after the font adjustment so the measurement uses the new text size.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
