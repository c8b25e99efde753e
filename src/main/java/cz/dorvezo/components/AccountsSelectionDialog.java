/*
 * Builds and shows a dialog that lists the enabled accounts so the user can pick the default one.
 * The constructor sizes the dialog and its borders from the screen width. fillEnabledAccounts then
 * builds one row per account from Util.getEnabledAccounts, reading each account's registration
 * state, voicemail and balance from Instance.Registration. Tapping a row makes that account the
 * default and dismisses the dialog, and touching outside the dialog also dismisses it. Either way,
 * MyDialog.dismiss clears the owning MainTabActivity's mAccountsSelectionDialog reference before
 * closing. The static sIndexOfScreen picked in the constructor selects entries from the three
 * border size tables.
 */
package cz.dorvezo.components;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.module.dial.ui.DialerActivity;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.softphone.Softphone;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.softphone.ui.MainTabActivity;
import cz.dorvezo.util.Util;

import java.util.Iterator;
import java.util.List;

public class AccountsSelectionDialog
{
    // Screen width, height.
    private static final int SCREEN_WIDTH = AndroidUtil.getScreenWidth();

    // Row height in account list.
    private static final int ROW_HEIGHT = Util.getRowHeight();

    // Height of font for account part : title, voicemail, etc.
    private static final int TEXT_FONT_SIZE_TITLE_ACCOUNT = (int) (ROW_HEIGHT * 0.48 / Util.getScreenDensity());
    // Height of font for balance part : registration state and balance amount.
    private static final int TEXT_FONT_SIZE = (int)(TEXT_FONT_SIZE_TITLE_ACCOUNT * 0.55f);

    // Max number of account to show, in the rest, needs scrolling.
    private static final int MAX_ACCOUNTS_SHOW = 4;

    // Dialog width.
    private static final int DIALOG_WIDTH = (int)(SCREEN_WIDTH * (100 - 2 * AccountsSelectionDialog.MARGIN_H_PERCENT) / 100);

    // Dialog margin horizontal.
    private static final float MARGIN_H_PERCENT = 4.0f;

    // Color for account title row.
    private static final int COLOR_TEXT_ACCOUNT_TITLE = 0xff000000;
    /**
     * Title color for the default account's row; the other rows use black.
     */
    private static final int COLOR_TEXT_ACCOUNT_TITLE_HL = Color.parseColor("#365387");

    // Color for balance status.
    private static final int COLOR_TEXT_BALANCE_STATUS = Color.parseColor("#808080");

    // Color for balance amount.
    private static final int COLOR_TEXT_BALANCE_AMOUNT = COLOR_TEXT_BALANCE_STATUS;

    // Color for voicemail.
    private static final int COLOR_TEXT_ACCOUNT_VOICE_MAIL = 0xffff0000;

    // Height of the separator line between accounts.
    private static final int LINE_HEIGHT = 2;

    // Resource for all images of status icon.
    private static final int[]STATUS_ICON_LIST = {R.drawable.ico_err, R.drawable.ico_forward, R.drawable.ico_inout, R.drawable.ico_out, R.drawable.ico_changing0,};
    /**
     * These are indexes into STATUS_ICON_LIST, and each must match the position of its drawable in
     * that array.
     */
    private static final int STATUS_ICON_INDEX_ERROR = 0; // Icon index for error status.
    private static final int STATUS_ICON_INDEX_FORWARD = 1; // Icon index for forward status.
    private static final int STATUS_ICON_INDEX_INOUT = 2; // Icon index for registered status.
    private static final int STATUS_ICON_INDEX_OUT = 3; // Icon index for not-registered status.
    private static final int STATUS_ICON_INDEX_CHANGING_INOUT = 4; // Icon index for the changing status of registered.

    // Heights of background border top, corresponding to screen width.
    private static final int[] BG_BORDER_TOP_HEIGHT = new int[] {26, 41, 56, 75};

    // Widths of background borders left, corresponding to screen width.
    private static final int[] BG_BORDER_LEFT_WIDTH = new int[] {11, 17, 25, 32};

    // Heights of border gradient width, corresponding to screen width.
    private static final int[] BG_BORDER_GRADIENT_HEIGHT= new int[] {5, 7, 9, 11};

    // Index, correspond to screen width.
    private static int sIndexOfScreen = 3;

    /**
     * Order matters here: the no-title feature must be requested before setContentView, and views
     * can be looked up only after it. The list is filled before show() so the dialog appears
     * complete. For a 480 px wide screen, 480 is not below 480 but is below 640, so sIndexOfScreen
     * becomes 2. That gives side and bottom margins of 25, a title top margin of 9 and a title
     * height of 56.
     */
    public AccountsSelectionDialog(Activity activity)
    {
        mActivity = activity;
        mDialog = new MyDialog(activity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background (color 0) lets the rounded row backgrounds set in
        // fillEnabledAccounts show without a default frame around them.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        mDialog.setContentView(R.layout.dialog_accounts);
        ThemeManager.applyTheme(mDialog, activity);

        // Initialize layout dialog size.
        LinearLayout layoutDialog = (LinearLayout)mDialog.findViewById(R.id.layout_account_dialog);
        ViewGroup.LayoutParams layoutDialogParams = layoutDialog.getLayoutParams();
        // The dialog takes the screen width minus 4 percent on each side, e.g. 480 px gives 480 *
        // 92 / 100 = 441 px.
        layoutDialogParams.width = DIALOG_WIDTH;

        // Initialize account list, for available accounts.
        mScrollView = (ScrollView) mDialog.findViewById(R.id.dialog_scroll_view);
        // With zero padding, the getPaddingBottom() term in the scroll height cap in
        // fillEnabledAccounts adds nothing when the list is filled from this constructor.
        mScrollView.setPadding(0, 0, 0, 0);
        LinearLayout.LayoutParams scrollLayoutParams = (LinearLayout.LayoutParams)mScrollView.getLayoutParams();

        // Get background index to decide border's width/height.
        if (SCREEN_WIDTH < 320)
        {
            // Widths below 320 use the smallest border sizes. Widths of 640 or more keep the
            // default index 3, which is the largest.
            sIndexOfScreen = 0;
        }
        else if (SCREEN_WIDTH < 480)
        {
            sIndexOfScreen = 1;
        }
        else if (SCREEN_WIDTH < 640)
        {
            sIndexOfScreen = 2;
        }
        // Set border size.
        scrollLayoutParams.bottomMargin = scrollLayoutParams.rightMargin =
            scrollLayoutParams.leftMargin = BG_BORDER_LEFT_WIDTH[sIndexOfScreen];
        // End background border.

        TextView textViewTitle = mDialog.findViewById(R.id.dialog_account_title);
        // Adjust title size.
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)textViewTitle.getLayoutParams();
        // The title's top margin and height come from the same screen-size index as the scroll
        // view's margins.
        titleParams.topMargin = BG_BORDER_GRADIENT_HEIGHT[sIndexOfScreen];
        titleParams.height = BG_BORDER_TOP_HEIGHT[sIndexOfScreen];

        mAccountsListView = (LinearLayout) mDialog.findViewById(R.id.list_accounts);
        // Needs mDialog and mAccountsListView to be set first, since addTextToRow creates its
        // views from mDialog's context.
        fillEnabledAccounts(activity);

        mDialog.show();
    }

    // Get index of status icon regarding the account status.
    private int getStatusIconIndex(String accountId)
    {
        int iconIndex = 0;
        RegistrationState state = Instance.Registration.getRegistrationState(accountId);
        // Maps the registration state to a STATUS_ICON_LIST index. A registered account shows the
        // forward icon when Util.ifForwardOn reports forwarding. The three transitional states
        // share the changing icon, and any state not listed falls to the error icon.
        switch (state)
        {
            case NotRegistered:
                iconIndex = STATUS_ICON_INDEX_OUT;
                break;
            case Registered:
                boolean isForward = Util.ifForwardOn(Instance.Registration.findAccount(accountId));
                iconIndex = isForward? STATUS_ICON_INDEX_FORWARD : STATUS_ICON_INDEX_INOUT;
                break;
            case Discovering:
            case Registering:
            case Unregistering:
                iconIndex = STATUS_ICON_INDEX_CHANGING_INOUT;
                break;
            default:
                iconIndex = STATUS_ICON_INDEX_ERROR;
                break;
        }

        return iconIndex;
    }

    /**
     * Rebuilds the list from scratch, so calling it again replaces the old rows instead of adding
     * duplicates. Each row holds, from left to right: a check mark (or an empty image), a title
     * and voicemail column, a registration and balance column, and the mirrored status icon. A
     * separator goes before every row except the first, so the list's first and last children are
     * always rows.
     */
    public void fillEnabledAccounts(Context context)
    {
        mAccountsListView.removeAllViews();

        List<ListData> listData = Util.getEnabledAccounts();
        Iterator<ListData> iteratorData = listData.iterator();

        while (iteratorData.hasNext())
        {
            final ListData account = iteratorData.next();
            LinearLayout rowView = new LinearLayout(context);
            // Middle rows keep this square-cornered background; the first and last rows get
            // rounded ones after the loop.
            rowView.setBackgroundResource(R.drawable.no_rounded_bg);

            LinearLayout.LayoutParams layoutRowParams = new LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.FILL_PARENT, ROW_HEIGHT);
            rowView.setGravity(Gravity.CENTER);

            LinearLayout layoutMain = new LinearLayout(context);
            LinearLayout layoutBalance = new LinearLayout(context);

            // The drawable is cast to BitmapDrawable because its bitmap is needed both to size the
            // icons and to build the mirrored copy.
            BitmapDrawable bitmapDraw = (BitmapDrawable)context
                    .getResources()
                    .getDrawable(STATUS_ICON_LIST[getStatusIconIndex(account.mId)]);

            Bitmap bmpAccMark = bitmapDraw.getBitmap();
            // One params object is reused for the left and right images, so both get the same
            // size.
            LinearLayout.LayoutParams imageParams = createImageLayoutParams(bmpAccMark);

            // To add separated line between accounts
            if (mAccountsListView.getChildCount() > 0)
            {
                LinearLayout viewLine = new LinearLayout(context);
                viewLine.setBackgroundResource(R.drawable.account_line);
                mAccountsListView.addView(viewLine, new LinearLayout.LayoutParams(
                                        LinearLayout.LayoutParams.FILL_PARENT, LINE_HEIGHT));
            }
            /* Add checked icon based on the default account */
            ImageView leftImage = new ImageView(context);

            // Only the default account shows the check mark. The others get an empty image in a
            // slot of the same size.
            if (!account.mDef)
                leftImage.setImageResource(R.drawable.empty);
            else
            {
                Drawable checkImage = new URL("asset:status_icon/ico-choose.png").asDrawable();
                leftImage.setImageDrawable(checkImage);
            }

            rowView.addView(leftImage, imageParams);

            // Add main part of row, including title, voicemail
            LinearLayout.LayoutParams layoutMainParams = new LinearLayout.LayoutParams(0, ROW_HEIGHT, 2.0f);
            // With width 0, weights 2 and 1 split the row width left after the two images: two
            // thirds go to this column and one third to the balance column.
            layoutMain.setGravity(Gravity.CENTER);
            layoutMain.setOrientation(LinearLayout.VERTICAL);

            // TITLE
            LinearLayout.LayoutParams titleTextViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, 0, 1);
            // The title view has height 0 and weight 1, so it takes whatever height the voicemail
            // line (40 percent of the row) leaves. With no voicemail text it fills the whole
            // column. The default account's title uses the highlight color.
            addTextToRow(layoutMain, account.mTitle, account.mDef?COLOR_TEXT_ACCOUNT_TITLE_HL : COLOR_TEXT_ACCOUNT_TITLE,
                    Gravity.LEFT, TEXT_FONT_SIZE_TITLE_ACCOUNT, Typeface.BOLD,
                            titleTextViewParams, true);

            // VOICEMAIL
            LinearLayout.LayoutParams vmTextViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.FILL_PARENT, ROW_HEIGHT * 40 / 100);
            vmTextViewParams.leftMargin = 3;

            // Empty text adds no view here, so accounts without new voicemail show only their
            // title.
            addTextToRow(layoutMain, getVoicemailString(account.mId), COLOR_TEXT_ACCOUNT_VOICE_MAIL,
                    Gravity.LEFT, TEXT_FONT_SIZE, Typeface.NORMAL,
                            vmTextViewParams, true);
            rowView.addView(layoutMain, layoutMainParams);

            // Balance part: registration state, amount balance.
            LinearLayout.LayoutParams layoutBalanceParams = new LinearLayout.LayoutParams(0, ROW_HEIGHT, 1.0f);
            layoutBalance.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            layoutBalance.setOrientation(LinearLayout.VERTICAL);

            // Both balance-column views share this params object. Each has weight 1, so they split
            // the column height evenly, and if one string is empty the other gets the full height.
            LinearLayout.LayoutParams balanceTextViewParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, 0, 1);
            addTextToRow(layoutBalance, getRegistrationString(account.mId), COLOR_TEXT_BALANCE_STATUS,
                    Gravity.RIGHT, TEXT_FONT_SIZE, Typeface.NORMAL, balanceTextViewParams, false);
            addTextToRow(layoutBalance, getBalanceString(account.mId), COLOR_TEXT_BALANCE_AMOUNT,
                    Gravity.RIGHT, TEXT_FONT_SIZE, Typeface.NORMAL, balanceTextViewParams, false);

            rowView.addView(layoutBalance, layoutBalanceParams);

            // Flip image, the same as the first one.
            ImageView rightImage = new ImageView(context);
            // The right icon is the status bitmap mirrored, sized with the same params as the left
            // image.
            rightImage.setImageBitmap(flipImage(bmpAccMark));
            rowView.addView(rightImage, imageParams);
            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // Selecting a row makes that account the default and closes through
                    // dismiss(true), the path that reaches MainTabActivity through the
                    // DialerActivity parent.
                    Instance.Registration.setDefaultAccount(account.mId);
                    mDialog.dismiss(true);
                }
            });

            mAccountsListView.addView(rowView, layoutRowParams);
        }

        // Resize background for the first and last child
        int numberOfAccount = listData.size();
        // The children include separators, so child 0 and the last child are the first and last
        // rows. A single account gets the fully rounded background; with no accounts, no
        // background is changed.
        if (numberOfAccount > 1)
        {
            mAccountsListView.getChildAt(0).setBackgroundResource(R.drawable.top_rounded_bg);
            // With more than four accounts, the scroll view is capped at four rows plus their
            // separators and the rest scrolls. For example, ROW_HEIGHT 60 gives 4 * (60 + 2) = 248
            // px plus twice the bottom padding.
            mAccountsListView.getChildAt(mAccountsListView.getChildCount() - 1).setBackgroundResource(R.drawable.bottom_rounded_bg);

            // Calculate size of the scroll view to limit the number register.
            if (numberOfAccount > MAX_ACCOUNTS_SHOW)
            {
                ((LinearLayout.LayoutParams)(mScrollView.getLayoutParams())).height =
                        MAX_ACCOUNTS_SHOW * (ROW_HEIGHT + LINE_HEIGHT) +
                        mScrollView.getPaddingBottom() * 2;
            }
        }
        else if (numberOfAccount == 1)
        {
            mAccountsListView.getChildAt(0).setBackgroundResource(R.drawable.rounded_bg);
        }
    }

    // Flip image.
    private Bitmap flipImage(Bitmap src)
    {
        // Nothing to flip.
        if (src == null)
            return null;

        Bitmap flippedBitmap = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                src.getConfig());
        Matrix matrix = new Matrix();
        // The result bitmap has the source's size and config. Scaling x by -1 mirrors the pixels
        // into negative x, and translating by the width moves them back. In a 32 px icon, the
        // column spanning 0 to 1 ends up spanning 31 to 32.
        matrix.setScale(-1, 1);
        matrix.postTranslate(src.getWidth(), 0);

        Canvas canvas = new Canvas(flippedBitmap);
        canvas.drawBitmap(src, matrix, new Paint());

        return flippedBitmap;
    }

    // Create image-layout-params.
    private LinearLayout.LayoutParams createImageLayoutParams(Bitmap bitmap)
    {
            // Icons are square at 80 percent of the row height, unless that exceeds the bitmap's
            // height, in which case the bitmap's own size is used. For example, ROW_HEIGHT 60
            // gives 48, but a 32 x 32 icon stays 32 x 32.
            int widthImage = ROW_HEIGHT * 80 / 100;
            int heightImage = widthImage;

            // Don't make the image larger than the bitmap itself.
            if (heightImage > bitmap.getHeight())
            {
                heightImage = bitmap.getHeight();
                widthImage = bitmap.getWidth();
            }

            LinearLayout.LayoutParams imageParams =
                    new LinearLayout.LayoutParams(widthImage, heightImage);

            imageParams.rightMargin = imageParams.leftMargin = 2;

            return imageParams;
    }

    // Add a single-line text view into the row, if the text is not empty.
    private void addTextToRow(LinearLayout parentsView, String sText, int textColor,
            int textGravity, int textSize, int typeFace, LinearLayout.LayoutParams params,
                    boolean autoAdjustFont)
    {
        // Empty or null text adds no view, which lets the weighted neighbor in the same column
        // take the freed height.
        if (!TextUtils.isEmpty(sText))
        {
            TextView textView = null;
            if (autoAdjustFont)
            {
                // Title and voicemail lines use AutoAdjustFontTextView; the balance column uses a
                // plain TextView at the fixed size.
                textView = new AutoAdjustFontTextView(mDialog.getContext());
            }
            else
            {
                textView = new TextView(mDialog.getContext());
            }
            textView.setGravity(Gravity.CENTER_VERTICAL | textGravity);
            textView.setSingleLine();
            textView.setEllipsize(TextUtils.TruncateAt.END);

            textView.setText(sText);
            textView.setPadding(0, 0, 0, 0);
            // setTextSize with a plain number takes scaled pixels, which is why the font size
            // constants divide a pixel row height by the screen density. For example, ROW_HEIGHT
            // 72 at density 1.5 gives a title size of 72 * 0.48 / 1.5 = 23 and other text (int)(23
            // * 0.55) = 12.
            textView.setTextSize(textSize);
            textView.setTextColor(textColor);
            textView.setTypeface(Typeface.SANS_SERIF, typeFace);

            parentsView.addView(textView, params);
        }
    }

    // Get balance string.
    private String getBalanceString(String id)
    {
        Balance.Record balance = Instance.Registration.getBalance(id);
        // A null balance record yields empty text, so no balance line is added.
        return balance != null ? balance.balanceString: "";
    }

    // Get Voicemail String taken.
    private String getVoicemailString(String id)
    {
        String voiceMailString = "";
        Voicemail.Record voicemail = Instance.Registration.getVoicemail(id);
        // The counts are shown only when there are new messages, as new/old: 2 new and 5 old give
        // "VoiceMail: 2/5". Otherwise the string stays empty and no voicemail line is added.
        if (voicemail != null && voicemail.newMessages != 0)
        {
            // TODO: Different delimiter instead of Slash (/):
            voiceMailString = "VoiceMail: " + voicemail.newMessages + "/" + voicemail.oldMessages;
        }

        return voiceMailString;
    }

    // Get registration string.
    private String getRegistrationString(String id)
    {
        String registrationString = "";
        RegistrationState state = Instance.Registration.getRegistrationState(id);
        XML acc = Instance.Registration.findAccount(id);
        // The label needs both the state and the account XML. Without either, the string stays
        // empty and the line is omitted.
        if (state != null && acc != null)
        {
            registrationString += Softphone.getRegistrationStateLabel(acc, state).toString();
        }

        return registrationString;
    }

    // Dialog implementation.
    private class MyDialog extends Dialog
    {
        public MyDialog(Context context)
        {
            super(context);
        }

        /**
         * Clears the owning MainTabActivity's mAccountsSelectionDialog reference before closing.
         * fromSoftKey true, used after a row tap, expects mActivity to be a DialerActivity whose
         * parent is the MainTabActivity. fromSoftKey false, used for outside touches, expects
         * mActivity to be the MainTabActivity itself. If the expected cast throws, the other form
         * is tried. A null mActivity skips this and just closes.
         */
        public void dismiss(boolean fromSoftKey)
        {
            if (mActivity != null)
            {
                // Try to cast to DialerActivity first, incase of it can not be cast,
                // will throw expception to cast to TabActivity.
                try
                {
                    if (fromSoftKey)
                    {
                        // This is reference parent activity for DialerActivity.
                        ((MainTabActivity)((DialerActivity)mActivity).getParent()).mAccountsSelectionDialog = null;
                    }
                    else
                    {
                        ((MainTabActivity) mActivity).mAccountsSelectionDialog = null;
                    }
                }
                catch (Exception ex)
                {
                    // Try to cast to TabActivity.
                    try
                    {
                        ((MainTabActivity) mActivity).mAccountsSelectionDialog = null;
                    }
                    catch(ClassCastException castException)
                    {
                        // This is reference parent activity for DialerActivity.
                        ((MainTabActivity)((DialerActivity)mActivity).getParent()).mAccountsSelectionDialog = null;
                    }
                }
            }

            super.dismiss();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event)
        {
            // Touching outside the dialog region dismisses the dialog.
            View dialogView = this.getWindow().getDecorView();

            float xTouch = event.getRawX();
            float yTouch = event.getRawY();

            int wDialog = dialogView.getWidth();
            int hDialog = dialogView.getHeight();

            // The dialog is treated as centered on screen, so its left and top edges are half the
            // leftover space. For example, a 480 x 800 screen with a 441 x 300 decor view gives an
            // origin of (19, 250). Raw touch coordinates outside that rectangle dismiss the
            // dialog.
            int xDialog = (AndroidUtil.getScreenWidth() - wDialog) >> 1;
            int yDialog = (AndroidUtil.getScreenHeight() - hDialog) >> 1;

            if( xTouch < xDialog || xTouch > xDialog + wDialog ||
                yTouch < yDialog || yTouch > yDialog + hDialog
              )
            {
                dismiss(false);
            }
            // Every touch is consumed by returning true, whether or not it dismissed the dialog.
            return true;
        }
    }

    /**
     * Activity that opened the dialog; dismiss uses it to reach MainTabActivity.
     */
    private Activity mActivity;
    private MyDialog mDialog = null;
    private ScrollView mScrollView;
    /**
     * Holds the rows and separators inside mScrollView; fillEnabledAccounts rebuilds its contents.
     */
    private LinearLayout mAccountsListView;
}
