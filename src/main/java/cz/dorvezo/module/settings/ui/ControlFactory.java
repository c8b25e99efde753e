/*
 * Builds the settings screens' views in code: page headers, group titles, separators, row titles
 * and footers, sized from the screen dimensions and TextUtil sizes. Each method creates fresh
 * views on the Context passed to the constructor and returns them for the caller to place. The
 * constructor copies the theme's settings title color into the static TEXT_TITLE_COLOR, which the
 * title views and the gradient title separator read. A factory must therefore be constructed
 * before those views are made.
 */
package cz.dorvezo.module.settings.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import cz.dorvezo.components.AutoAdjustFontTextView;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.Color;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;

public class ControlFactory {
    /**
     * Opaque gray used for the one-pixel separators between groups.
     */
    public static final int SEPARATOR_COLOR = 0xffa0a0a0;

    public static final int BG_COLOR        = android.graphics.Color.WHITE;

    public static final int TEXT_COLOR        = android.graphics.Color.BLACK;

    public static final int TEXT_FOOTER_COLOR = 0xff606060;

    /**
     * Not final: each constructor overwrites it from the theme, and all instances share the same
     * value.
     */
    public static int TEXT_TITLE_COLOR        = android.graphics.Color.BLUE;

    /**
     * Static finals like this are computed once, when the class is first loaded, from whatever
     * SCREEN_HEIGHT and TextUtil report at that moment; e.g. a screen height of 800 gives a 40 px
     * page title.
     */
    public static final int TEXT_TITLE_SIZE     = SoftphoneActivity.SCREEN_HEIGHT/20;

    public static final int TEXT_SUBTITLE_SIZE  = TextUtil.getLargeSize();

    public static final int TEXT_SMALL_SIZE     = TextUtil.getSmallSize();

    public static final int TEXT_MEDIUM_SIZE    = TextUtil.getMediumSize();

    public static final int TEXT_LARGE_SIZE     = TextUtil.getLargeSize();

    protected Context mContext;

    public ControlFactory(Context context) {
        mContext = context;
        TEXT_TITLE_COLOR = ThemeManager.theme.colors.settingsTitleTextColor;
    }

    public View createSeparatorView() {
        View view = new View(mContext);
        view.setBackgroundColor(SEPARATOR_COLOR);
        // One pixel tall across the full width, with vertical margins of SCREEN_HEIGHT/50, which
        // is 16 px at a height of 800.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
        lp.setMargins(0,SoftphoneActivity.SCREEN_HEIGHT/50,0,SoftphoneActivity.SCREEN_HEIGHT/50);
        view.setLayoutParams(lp);

        return view;
    }

    /**
     * With a title, returns a vertical block of the title text (twice the subtitle size tall) over
     * a thin gradient line. Without one, returns a plain separator, or an empty layout for the
     * first group so the page does not open with a line.
     */
    public View createGroupTitle(String title, boolean firstGroupOnPage) {
        final int margin = SoftphoneActivity.SCREEN_HEIGHT/50;
        LinearLayout formRow = new LinearLayout(mContext);

        if(!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(mContext);
            titleView.setText(title);
            titleView.setTextColor(TEXT_TITLE_COLOR);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_MEDIUM_SIZE);
            // setAllCaps exists only from API 14, so older devices show the title as given.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                titleView.setAllCaps(true);

            formRow.setOrientation(LinearLayout.VERTICAL);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, TEXT_SUBTITLE_SIZE * 2); // height
            lp.setMargins(margin, margin, 0, 0);

            formRow.addView(titleView, lp);

            // SCREEN_HEIGHT/240 sets the title line thickness, 3 px at a height of 800.
            lp = new LayoutParams(LayoutParams.MATCH_PARENT, SoftphoneActivity.SCREEN_HEIGHT / 240);
            lp.setMargins(0, 0, 0, margin);

            formRow.addView(createTitleSeparatorView(), lp);
        } else {
            if(!firstGroupOnPage) {
                formRow.addView(createSeparatorView());
            }
        }

        return formRow;
    }

    public View createTitleSeparatorView() {
        // BOTTOM_TOP draws the first color at the bottom, so the line shades upward from a lighter
        // to a darker variant of the title color.
        GradientDrawable separator = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                                                          new int[]{ Color.makeColorLighter(TEXT_TITLE_COLOR, 10),
                                                                     Color.makeColorDarker(TEXT_TITLE_COLOR, 10) });
        View view = new View(mContext);
        Util.setBackgroundDrawable(view, separator);
        return view;
    }

    /**
     * Returns null for an empty or null title, so callers must handle a missing header.
     */
    public View createPageTitleView(String title, View titleIcon) {
        LinearLayout headerView;

        if(TextUtils.isEmpty(title)) {
            headerView = null;
        } else {
            AutoAdjustFontTextView titleView = new AutoAdjustFontTextView(mContext);
            titleView.setText(title);
            titleView.setGravity(Gravity.CENTER_VERTICAL);
            titleView.setTextColor(TEXT_TITLE_COLOR);
            titleView.setSingleLine();
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_TITLE_SIZE);

            headerView = new LinearLayout(mContext);
            headerView.setOrientation(LinearLayout.VERTICAL);
            // The header is two and a half times the subtitle size tall, with side margins of
            // SCREEN_WIDTH/20.
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, TEXT_SUBTITLE_SIZE * 5 / 2);
            lp.setMargins(SoftphoneActivity.SCREEN_WIDTH / 20, 0, SoftphoneActivity.SCREEN_WIDTH / 20, 0);
            lp.gravity = Gravity.CENTER_VERTICAL;

            if(titleIcon != null) {
                LinearLayout containView = new LinearLayout(mContext);
                containView.setGravity(Gravity.CENTER_VERTICAL);
                // Zero width with weight 1 lets the title take all the space the icon leaves.
                containView.addView(titleView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1.0f));
                containView.addView(titleIcon);
                containView.setPadding(0, 5, 0, 5);

                headerView.addView(containView, lp);
            } else {
                headerView.addView(titleView, lp);
            }

            lp = new LayoutParams(LayoutParams.MATCH_PARENT, SoftphoneActivity.SCREEN_HEIGHT/200);
            lp.setMargins(0, 0, 0, SoftphoneActivity.SCREEN_HEIGHT/50);
            headerView.addView(createTitleSeparatorView(), lp);
        }

        return headerView;
    }

    /**
     * The font auto-adjusts but never grows past TEXT_MEDIUM_SIZE, keeping long titles on one
     * line.
     */
    public TextView createRowTitleView(String title, LinearLayout.LayoutParams layoutParams) {
        AutoAdjustFontTextView titleView = new AutoAdjustFontTextView(mContext);
        titleView.setLayoutParams(layoutParams);
        titleView.setTextColor(TEXT_COLOR);
        titleView.setMaxTextSize(TEXT_MEDIUM_SIZE);
        titleView.setText(title);
        titleView.setSingleLine();
        titleView.setGravity(Gravity.CENTER_VERTICAL);

        return titleView;
    }

    public TextView createRowTitleView(String title) {
        // Defaults to full width and a height of twice the subtitle size, the same height as group
        // titles.
        return createRowTitleView(title, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, TEXT_SUBTITLE_SIZE * 2));
    }

    public TextView createTextViewFooter(String footer) {
        TextView tv = new FormTextView(mContext);
        tv.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        tv.setTextColor(TEXT_FOOTER_COLOR);
        // A null or empty footer becomes an empty string.
        tv.setText(TextUtils.isEmpty(footer) ? "" : footer);

        return tv;
    }

    /**
     * Returns an empty layout rather than null when there is no footer, so the result can always
     * be added. The footer text is indented by SCREEN_WIDTH/32, which is 15 px at a width of 480.
     */
    public LinearLayout createTextFooter(String footer) {
        LinearLayout row = new LinearLayout(mContext);
        if(!TextUtils.isEmpty(footer)) {
            row.setOrientation(LinearLayout.VERTICAL);
            LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.setMargins(SoftphoneActivity.SCREEN_WIDTH/32, 0, 0, 0);
            row.addView(createTextViewFooter(footer), lp);
        }

        return row;
    }
}
