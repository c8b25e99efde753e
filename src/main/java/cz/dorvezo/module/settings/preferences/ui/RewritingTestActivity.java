/*
 * Lets the user try the rewriting rules on a typed number. Every edit runs the number through the
 * global rules, then through each enabled account until one of them changes it. Each of the three
 * sections is a ViewTestLayout: the editable input, the read-only result, and a read-only account
 * field that appears only when the rule that matched overrides the dial-out account.
 * updateDialNumber is the single path from input to the views and resets the account field on
 * every call.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.Util;

import java.util.List;

public class RewritingTestActivity extends SettingsBaseActivity {

    /**
     * A vertical section made of a title row, a centred phone-number input with its own hint, and
     * a centred explanatory line below it.
     */
    class ViewTestLayout extends LinearLayout {

        private EditText mEditText;

        /**
         * hintEditTextResource is the placeholder shown inside the input, while hintResource is
         * the fixed text placed under it.
         */
        ViewTestLayout(Context context, int titleResource, int hintResource, int hintEditTextResource) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);

            addView(createChildRow(getString(titleResource), false));

            mEditText = new EditText(context);
            mEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
            mEditText.setHint(hintEditTextResource);
            mEditText.setGravity(Gravity.CENTER);
            mEditText.setBackgroundResource(R.drawable.rounded_bg_default);
            mEditText.setInputType(InputType.TYPE_CLASS_PHONE);
            addView(mEditText);

            TextView textHint = new TextView(context);
            textHint.setText(hintResource);
            textHint.setTextSize(TypedValue.COMPLEX_UNIT_PX, SoftphoneActivity.TEXT_SMALL_SIZE);
            textHint.setGravity(Gravity.CENTER);

            addView(textHint, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

            setPadding(0, 10, 0, 20);
        }

        void setEditEnable(boolean isEnabled) {
            mEditText.setEnabled(isEnabled);
        }

        String getText() {
            return mEditText.getText().toString();
        }

        void setText(String text) {
            // A null text clears the field, which updateDialNumber relies on when it resets the
            // account section.
            mEditText.setText(text == null ? "" : text);
        }

        void setTextWatcher(TextWatcher textWatcher) {
            // Listeners are added, not replaced, so each call adds one more callback.
            mEditText.addTextChangedListener(textWatcher);
        }
    }

    /**
     * Both fields are set in createMainView and used by updateDialNumber, so they must exist
     * before the first text change.
     */
    ViewTestLayout viewOverrideAccount;
    ViewTestLayout viewResult;

    @Override
    protected View createMainView() {

        LinearLayout mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);

        ViewTestLayout viewTest = new ViewTestLayout(this, R.string.number_rewriting_test_number, R.string.number_rewriting_test_number_hint, R.string.number_rewriting_test_hint);
        viewTest.setEditEnable(true);
        viewTest.setTextWatcher(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recomputes the result after every edit, including deletions that empty the
                // field.
                updateDialNumber(s.toString());
            }
        });
        mainView.addView(viewTest);

        viewResult = new ViewTestLayout(this, R.string.number_rewriting_test_dial, R.string.number_rewriting_test_dial_hint, R.string.number_rewriting_test_result_hint);
        viewResult.setEditEnable(false);
        mainView.addView(viewResult);

        // Hidden at first; updateDialNumber shows it only when an account rule overrides the
        // dial-out account.
        viewOverrideAccount = new ViewTestLayout(this, R.string.number_rewriting_using_account, R.string.number_rewriting_overriding_your_selected_dial_out_account, R.string.number_rewriting_test_dial_hint);
        viewOverrideAccount.setEditEnable(false);
        viewOverrideAccount.setVisibility(View.GONE);
        mainView.addView(viewOverrideAccount);

        return mainView;
    }

    /**
     * An empty input skips all rewriting and shows an empty result. Otherwise the global rules run
     * first with a null account, and each enabled account then rewrites that global result. Only
     * the first account whose output differs is used; for example, if the global rules leave 123
     * as is, the first account leaves it too and the second gives 00123, then 00123 is shown and
     * no later account is tried.
     */
    private void updateDialNumber(String text) {

        List<ListData> accounts = Util.getEnabledAccounts();

        String enterText = text;
        String numberResultText = "";
        viewOverrideAccount.setVisibility(View.GONE);
        viewOverrideAccount.setText(null);

        if (!TextUtils.isEmpty(enterText)) {
            // -------------------------------------------
            // calculate Re-Writer without account
            // -------------------------------------------
            numberResultText = Instance.NumberRewriting.rewrite(null, enterText).number;

            // -------------------------------------------
            // try find the number with each account
            // -------------------------------------------
            Instance.NumberRewriting.Result result;
            for (ListData account : accounts) {
                result = Instance.NumberRewriting.rewrite(account.mId, numberResultText);

                // An account whose rules leave the number unchanged is skipped, so its override
                // flag is never checked or shown.
                if (!result.number.equals(numberResultText)) {
                    numberResultText = result.number;

                    // Check result.overrideDialOutAccount
                    if (result.overrideDialOutAccount) {
                        viewOverrideAccount.setVisibility(View.VISIBLE);
                        // The account's title, not its id, is shown as the one that would place
                        // the call.
                        viewOverrideAccount.setText(account.mTitle);
                    }

                    break;
                }
            }
        }

        // -------------------------------------------
        // view number result
        // -------------------------------------------
        viewResult.setText(numberResultText);
        viewResult.setVisibility(View.VISIBLE);
    }

    @Override
    public String getName() {
        return "RewritingTest";
    }
}
