/*
 * Builds one tab caption by inflating tab_caption_view into itself: an icon view, a caption text
 * view and a count badge. The active and inactive backgrounds, icons and text colours are only
 * stored by the setters. They are applied when setTabSelected or setTabDeselected is called, so
 * the setters must run first for those calls to show them. The tab id given at construction is
 * only returned by getTabId.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.softphone.theme.Theme;
import cz.dorvezo.util.Util;

public class TabCaptionViewLayout extends LinearLayout
{

    private View mIconView;

    private TopTabTextView mTextView;

    private TextView mCountView;

    private Drawable mIconActive;

    private Drawable mIconInactive;

    private Drawable mBackgroundActive;

    private Drawable mBackgroundInactive;

    private String mTabId;

    private Theme.StatefulColor mColorTabText;

    public TabCaptionViewLayout(String id, Context context, String caption)
    {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        LayoutInflater inflater = LayoutInflater.from(context);
        // With a non-null root, inflate attaches the content to this layout and returns the root,
        // so layout is this view itself.
        View layout = inflater.inflate(R.layout.tab_caption_view, this);
        layout.setContentDescription(context.getString(R.string.theme_tab));
        mCountView = (TextView) layout.findViewById(R.id.count);
        Util.setBackgroundDrawable(mCountView, Assets.Images.badge.asDrawable());
        // The badge gets half its bitmap width as padding on each side; a 24-pixel-wide badge
        // gives 12 pixels left and right.
        int paddingLeftRight = Assets.Images.badge.asBitmap().getWidth() / 2;
        mCountView.setPadding(paddingLeftRight, 0, paddingLeftRight, 0);

        mIconView = layout.findViewById(R.id.icon);
        mTextView = (TopTabTextView) layout.findViewById(R.id.text);
        mTextView.setText(caption);

        mTabId = id;
    }

    public String getTabId()
    {
        return mTabId;
    }

    public void setIconActive(Drawable iconActive)
    {
        mIconActive = iconActive;
    }

    public void setIconInactive(Drawable iconInactive)
    {
        mIconInactive = iconInactive;
    }

    public void setBackgroundActive(Drawable backgroundActive)
    {
        mBackgroundActive = backgroundActive;
    }

    public void setBackgroundInactive(Drawable backgroundInactive)
    {
        mBackgroundInactive = backgroundInactive;
    }

    public void setTabSelected()
    {
        Util.setBackgroundDrawable(this, mBackgroundActive);
        Util.setBackgroundDrawable(mIconView, mIconActive);
        // The text colour changes only after setTextColor has provided one; otherwise the caption
        // keeps its current colour.
        if(mColorTabText != null)
        {
            mTextView.setTextColor(mColorTabText.active);
        }
        
    }

    public void setTabDeselected()
    {
        Util.setBackgroundDrawable(this, mBackgroundInactive);
        Util.setBackgroundDrawable(mIconView, mIconInactive);
        if(mColorTabText != null)
        {
            mTextView.setTextColor(mColorTabText.inactive);
        }
    }
    
    public void setTextColor(Theme.StatefulColor color)
    {
        mColorTabText = color;
    }
}
