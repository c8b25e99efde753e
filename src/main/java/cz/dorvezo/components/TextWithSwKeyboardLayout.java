/*
 * Shows the number being dialled in an auto-sizing edit field, with a single-line matching contact
 * name shown below it when one is found. The number lives in mText. Keypad calls (addChar,
 * deleteChar, setText) change mText outside editing mode and then call refresh. refresh turns a
 * leading IDD prefix into '+', reports the number and its country code to an optional listener,
 * and shows either the raw or the formatted text. Touching the field can switch to editing mode,
 * where typing updates mText through the text watcher. mRefreshing stops refresh's own setText
 * from feeding back into that watcher, and mIsTouch suppresses contact lookup while a touch is in
 * progress.
 */
package cz.dorvezo.components;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.data.call.QuickdialCallEntry;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.Callee;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;

public class TextWithSwKeyboardLayout extends LinearLayout implements View.OnTouchListener
{
    /**
     * Shared by both auto-sizing views; MIN_TEXT_SIZE is also the threshold at which refresh
     * switches the field to multiple lines.
     */
    private static final float HEIGHT_COEFFICIENT = 0.9f;
    private static final float MIN_TEXT_SIZE = 14.0f;

    static public interface ChangeInterface
    {
        void changed(boolean showNickName, String text, String flag);
    }

    private String mText;
    private ChangeInterface mChangedInterface = null;
    private boolean mEditing = true;

    private boolean mIsTouch = false;

    private boolean mRefreshing = false;

    /**
     * Line cap used when the number no longer fits on one line at the minimum text size.
     */
    private final int MAX_LINES;

    /**
     * Number field, and the contact name matching the number shown below it
     */
    private AutoAdjustFontEditText mEditText;
    private AutoAdjustFontTextView mContactTextView;

    private String mContactName;

    public TextWithSwKeyboardLayout(Context context)
    {
        this(context, null);
    }

    public TextWithSwKeyboardLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(VERTICAL);
        int txtColor = context.getResources().getColor(R.color.dialing_text_color);
        mContactName = "";
        mText = "";

        final int maxCharPerLine = 28;
        // 16 percent of the screen height divided by 28; a 1920-pixel screen gives 307 / 28 = 10
        // lines.
        MAX_LINES = AndroidUtil.getScreenHeight() * 16 / 100 / maxCharPerLine;

        mContactTextView = new AutoAdjustFontTextView(context, null, 0);
        mContactTextView.setCopyPasteSpace(true);
        mContactTextView.setGravity(Gravity.CENTER);
        mContactTextView.setTextColor(txtColor);
        mContactTextView.setSingleLine();
        mContactTextView.setEllipsize(TextUtils.TruncateAt.END);
        mContactTextView.setTextHeightCoefficient(HEIGHT_COEFFICIENT);
        mContactTextView.setMinTextSize(10.5f);

        mEditText = new AutoAdjustFontEditText(context, null, 0);
        mEditText.setCopyPasteSpace(true);
        mEditText.setInputType(getEditInputType());
        // The field takes focus only when dialer edit mode is enabled in settings; setEditing also
        // refuses to enter editing without it.
        mEditText.setFocusable(Settings.enableDialerEditMode);
        mEditText.setFocusableInTouchMode(Settings.enableDialerEditMode);
        mEditText.setClickable(true);
        mEditText.setGravity(Gravity.CENTER);
        mEditText.setTextColor(txtColor);
        mEditText.setMinTextSize(MIN_TEXT_SIZE);
        mEditText.setTextHeightCoefficient(HEIGHT_COEFFICIENT);
        mEditText.setPadding(3, 0, 3, 0);

        if (Settings.dialingNumberOnly)
        {
            // When only numbers may be dialled, typing in the field is limited by the account's
            // dialer key listener, which matches the character filter in addChar.
            mEditText.setKeyListener(Settings.accountManagement.getDialerKeyListener());
        }

        mEditText.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Changes made by refresh itself are ignored here; otherwise typed text becomes
                // mText and is normalised by refresh.
                if (!mRefreshing)
                {
                    mText = s.toString();
                    refresh();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                // Runs before every change, so each edit hides the cursor and clears the
                // long-press state; onTouch shows the cursor again on the next press.
                mEditText.setCursorVisible(false);
                mEditText.setLongPressed(false);
            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Contact lookup is skipped while a touch gesture is still in progress.
                if (!mIsTouch)
                    displayContactName(s.toString());
            }

        });

        mEditText.setOnTouchListener(this);
        addView(mEditText);
        addView(mContactTextView);
        // mEditing starts true, so this really leaves editing mode: it copies the empty field into
        // mText, hides the cursor and sets mEditing to false.
        setEditing(false);
        // The contact row starts hidden, and the field fills the whole layout.
        updateLayout(false);
    }

    protected int getEditInputType()
    {
        return InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // The dial field option changes touch handling: "copypaste" makes the text selectable and
        // keeps the keyboard hidden, "textview" consumes touches so nothing happens, and any other
        // value or null falls through to editing.
        String option = SoftphoneApplication.sAppContext.dialField.get();
        if (option != null)
        {
            if (event.getAction() == MotionEvent.ACTION_DOWN)
                mEditText.setCursorVisible(true);
            if (option.equals("copypaste"))
            {
                v.onTouchEvent(event);
                hideKeyboard();
                // Android 3.0 or higher can use the native copy and paste
                if (Build.VERSION.SDK_INT >= 11)
                {
                    mEditText.setTextIsSelectable(true);
                    mEditText.setRawInputType(1);
                }
                else
                {
                    mEditText.setRawInputType(0);
                    mEditText.setFocusable(true);
                }
                // The touch is consumed after being passed to the view by hand, so editing mode is
                // never entered in this branch.
                return true;
            }
            else if (option.equals("textview"))
            {
                return true;
            }
        }
        if (!mIsTouch)
        {
            mIsTouch = true;
            // Only the first event of a gesture switches modes; setEditing itself refuses when
            // edit mode is disabled.
            setEditing(true);
        }

        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP)
        {
            mIsTouch = false;
            if (mEditText.getSelectionStart() == mEditText.getSelectionEnd())
            {
                // If nothing is selected when the touch ends, the cursor moves to the end of the
                // number.
                mEditText.setSelection(mEditText.length());
            }
        }
        // Returning false lets EditText handle the touch normally for cursor placement and focus.
        return false;
    }

    public String getText()
    {
        // While editing, the field is the source of the text; otherwise mText is, because the
        // field may show the formatted number.
        if (mEditing)
        {
            mText = mEditText.getText().toString();
        }
        return mText;
    }

    public void setText(String S)
    {
        mText = S;
        refresh();
        displayContactName(mText);
    }

    private void setEditing(boolean editing)
    {
        // Entering editing while edit mode is disabled, or asking for the current mode, changes
        // nothing except hiding the keyboard.
        if ((editing && !Settings.enableDialerEditMode) || editing == mEditing)
        {
            hideKeyboard();
            return;
        }

        if (!editing)
        {
            // Leaving editing copies the typed text back into mText before the keypad starts
            // changing it.
            mText = mEditText.getText().toString();
            mEditText.setCursorVisible(false);
            hideKeyboard();
        }
        else
        {
            // Entering editing replaces any formatted text with the raw mText so the user edits
            // the real number.
            if (!mEditText.getText().toString().equals(mText))
            {
                mEditText.setText(mText);
            }

            mEditText.setCursorVisible(true);
            String option = SoftphoneApplication.sAppContext.dialField.get();
            if (option != null)
            {
                if (option.equals("copypaste"))
                {
                    hideKeyboard();
                }
            }
        }
        mEditing = editing;
    }

    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    public void displayContactName(String number)
    {
        boolean isDisplay = false;
        // An empty number, or one with no non-empty title, hides the contact row; mContactName
        // keeps the last match even after it is hidden.
        if (!TextUtils.isEmpty(number))
        {
            Call.History.Record entry = QuickdialCallEntry.createFromNumber(number);
            if (!TextUtils.isEmpty(entry.title))
            {
                mContactName = entry.title;
                mContactTextView.setText(mContactName);
                isDisplay = true;
            }
        }
        updateLayout(isDisplay);
    }

    public void addChar(char c)
    {
        setEditing(false);
        // With dialingNumberOnly, only digits and + , # * are appended; other characters are
        // dropped, but refresh and the contact lookup still run.
        if (!Settings.dialingNumberOnly || c == '+' || c == ',' || c == '#' || c == '*' || (c >= '0' && c <= '9'))
            mText = mText + c;
        refresh();
        displayContactName(mText);
    }

    public void deleteChar()
    {
        setEditing(false);
        int Len = mText.length();
        // An empty number is left as it is, with no refresh or contact update.
        if (Len == 0)
            return;
        mText = mText.substring(0, Len - 1);
        refresh();
        displayContactName(mText);
    }

    private void updateLayout(boolean isDisplay)
    {
        LayoutParams editTextLayoutParams = null;
        LayoutParams contactViewLayoutParam = null;
        if (isDisplay)
        {
            // Uses the last measured height, so the split is only meaningful after a measure pass;
            // a height of 150 gives 100 for the number and 50 for the name.
            int height = getMeasuredHeight();
            editTextLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, 2 * height / 3);
            contactViewLayoutParam = new LayoutParams(LayoutParams.FILL_PARENT, height / 3);

        }
        else
        {
            editTextLayoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        }
        editTextLayoutParams.rightMargin = 3;
        editTextLayoutParams.leftMargin = 3;
        mEditText.setLayoutParams(editTextLayoutParams);
        if (contactViewLayoutParam != null)
        {
            mContactTextView.setLayoutParams(contactViewLayoutParam);
            mContactTextView.setVisibility(VISIBLE);
        }
        else
        {
            mContactTextView.setVisibility(GONE);
        }
    }

    // Converts the IDD prefix to '+' so that the country, provider etc. are
    // recognized
    public void refresh()
    {
        // mRefreshing is cleared in finally, so an exception here does not leave the text watcher
        // permanently disabled.
        try
        {
            mRefreshing = true;
            String idd = SoftphoneApplication.sAppContext.iddPrefix.get();
            int iddLength = idd.length();

            // An empty IDD prefix is never matched; with prefix "00", "00420123" becomes
            // "+420123".
            if (iddLength > 0 && mText.startsWith(idd))
            {
                mText = "+" + mText.substring(iddLength);
            }

            final Callee callee = new Callee(mText);
            Callee.Area area = callee.getArea();
            // The flag is the area's alpha3 code, or null when the number maps to no area.
            String flag = area == null ? null : area.alpha3;

            if (mChangedInterface != null)
                mChangedInterface.changed(mEditing, mText, flag);

            final String mUpdatedNumber = callee.humanReadable();

            // While editing the field shows the raw text; otherwise it shows the formatted number.
            String textToSet = mEditing ? mText : mUpdatedNumber;
            // The field is written only when its text differs, which avoids needless watcher
            // callbacks and cursor resets.
            if (!mEditText.getText().toString().equals(textToSet))
            {
                mEditText.setText(textToSet);
            }

            // Once auto-sizing has reached the minimum size, the field wraps onto at most
            // MAX_LINES lines; otherwise it stays on one line.
            if (mEditText.getTextSize() <= mEditText.getMinTextSize())
            {
                mEditText.setSingleLine(false);
                mEditText.setMaxLines(MAX_LINES);
            }
            else
                mEditText.setSingleLine(true);
        }
        finally
        {
            mRefreshing = false;
        }
    }

    public void setChangeListener(ChangeInterface changedInterface)
    {
        mChangedInterface = changedInterface;
    }

    public EditText getEditText()
    {
        return mEditText;
    }

    public void setTextColor(int color)
    {
        if (mEditText != null)
        {
            mEditText.setTextColor(color);
        }
        if (mContactTextView != null)
        {
            mContactTextView.setTextColor(color);
        }
    }

    public boolean isEditing()
    {
        return mEditing;
    }

}
