/*
 * Shows one text view of small, HTML-formatted help, choosing between number-rewriting help and
 * address-book matching help from the number-rewriting flag in the intent.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;

public class RewritingHelpActivity extends SettingsBaseActivity {

    @Override
    protected View createMainView() {

        TextView textContent = new TextView(this);
        textContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SMALL_SIZE);

        // Without the extra this defaults to false and shows the address-book help, unlike
        // RewritingActivity, which defaults the same extra to true.
        boolean isNumberRewriting = getIntent().getBooleanExtra(RewritingActivity.INTENT_EXTRA_IS_NUMBER_REWRITING, false);
        if (isNumberRewriting) {
            textContent.setText(Html.fromHtml(getString(R.string.number_rewriting_help_content)));
        } else {
            textContent.setText(Html.fromHtml(getString(R.string.address_book_help_content)));
        }

        return textContent;
    }

    @Override
    public String getName() {
        return "RewritingHelp";
    }
}
