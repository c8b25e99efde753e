/*
 * Edits a list of rewriting rules held as XML, in one of three modes chosen from the launching
 * intent: global number rewriting, global address-book matching, or per-account number rewriting
 * passed in as an XML string. onCreate picks the mode and the rule source and wraps the XML in an
 * NRewriting model. onResume draws one reusable row per rule through refreshListRules and
 * presentRule. Adding and editing go to RewritingAddRuleActivity with the whole XML and come back
 * through onActivityResult, while deleting goes through the context menu; mRewritingXml and
 * mNRewriting are replaced together after each change. Global modes store every change at once
 * through saveGlobalRules, while per-account mode only hands the XML back to its caller in
 * saveAndClose.
 */
package cz.dorvezo.module.settings.preferences.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import cz.dorvezo.ali.XML;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.data.nrewrite.Rule;
import cz.dorvezo.data.nrewrite.RuleAction;
import cz.dorvezo.data.nrewrite.RuleCondition;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.SettingsBaseActivity;
import cz.dorvezo.module.settings.ui.components.FormTextView;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Util;

import java.util.List;

/**
 * Implements OnClickListener so the help row, the test row and the add button all share one
 * onClick dispatcher.
 */
public class RewritingActivity extends SettingsBaseActivity implements View.OnClickListener {

    /**
     * Carries the rules as an XML string in every direction: from the caller into this screen,
     * from here to RewritingAddRuleActivity, and back in both activity results.
     */
    public static final String INTENT_EXTRA_REWRITING_DATA = "INTENT_EXTRA_REWRITING_DATA";
    /**
     * RewritingHelpActivity reads this extra too, but defaults it to false, while onCreate here
     * defaults it to true.
     */
    public static final String INTENT_EXTRA_IS_NUMBER_REWRITING = "INTENT_EXTRA_IS_NUMBER_REWRITING";
    public static final String INTENT_EXTRA_GLOBAL_SETTING = "INTENT_EXTRA_GLOBAL_SETTING";

    /**
     * Holds one row per rule; rows are reused across refreshes and only ever hidden, never
     * removed.
     */
    private LinearLayout mListViewRules = null;
    private View mTextViewNoRules = null;
    private CheckBox mConfirmAccountOverrideCheckBox = null;
    private LinearLayout mViewOverrideAlert = null;
    private LinearLayout mViewHelp = null;
    /**
     * The clickable content row; its parent wrapper, which also holds the separator, is what
     * onCreate shows or hides.
     */
    private LinearLayout mViewTest = null;
    private Button mButtonAddRule;

    /**
     * Source for every outgoing intent and result, so it must be replaced whenever mNRewriting
     * changes.
     */
    private XML mRewritingXml;
    /**
     * When true, every add, edit or delete is stored immediately instead of only being returned to
     * the caller.
     */
    private boolean mIsGlobalSetting;
    private boolean mIsNumberRewriting;
    private NRewriting mNRewriting = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-empty rules string forces per-account number rewriting whatever the flag extras
        // say; otherwise both flags come from extras and default to true, so an intent with no
        // extras opens the global number rules.
        String rewritingString = getIntent().getStringExtra(INTENT_EXTRA_REWRITING_DATA);
        if (TextUtils.isEmpty(rewritingString)) {
            mIsNumberRewriting = getIntent().getBooleanExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, true);
            mIsGlobalSetting = getIntent().getBooleanExtra(INTENT_EXTRA_GLOBAL_SETTING, true);
        } else {
            // rules passed in by the caller: per-account number rewriting
            mIsNumberRewriting = true;
            mIsGlobalSetting = false;
            mRewritingXml = XML.parse(rewritingString);
        }

        // -----------------------------------------
        // otherwise load the saved global rules
        ((View) mViewTest.getParent()).setVisibility(View.GONE);
        // mViewTest and mViewOverrideAlert are assigned in createMainView and must exist by this
        // point. The test row starts hidden, and onResume later decides whether the alert is
        // shown.
        mViewOverrideAlert.setVisibility(View.GONE);

        // This branch is reached only when no rules string was passed, because the other branch
        // forces number rewriting. Per-account rules keep their parsed XML, since neither branch
        // below runs for them.
        if (!mIsNumberRewriting) {
            mRewritingXml = Instance.NumberRewriting.getABMatchingRules();

        } else if (mIsGlobalSetting) {
            // -----------------------------------------
            // only in global setting : show test number
            // -----------------------------------------
            ((View) mViewTest.getParent()).setVisibility(View.VISIBLE);
            // The null account selects the global rule set, the same key that saveGlobalRules
            // writes to.
            mRewritingXml = Instance.NumberRewriting.getRewriterRules(null);
        }

        // The model used for counting, reading and removing rules; refreshListRules reads from it,
        // not from the XML.
        mNRewriting = new NRewriting(mRewritingXml);

        // -----------------------------------------
        // init override checkbox value
        // -----------------------------------------
        mConfirmAccountOverrideCheckBox.setChecked(SoftphoneApplication.sAppContext.confirmRewriterOverride.get());

        /**
         * Add override listener
         */
        mConfirmAccountOverrideCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Writes straight through to the app-wide setting with no separate save step, so
                // the value persists even if the screen is left without saving.
                SoftphoneApplication.sAppContext.confirmRewriterOverride.set(isChecked);
            }
        });
    }

    @Override
    protected View createMainView() {

        // Order from top to bottom: rules section, help row, test row, override-alert group. The
        // fields assigned here are needed by onCreate and onClick.
        LinearLayout mainView = new LinearLayout(this);
        mainView.setOrientation(LinearLayout.VERTICAL);

        mainView.addView(createRulesView());

        // -----------------------------------------
        mViewHelp = addRowTitleView(mainView, R.string.number_rewriting_help);
        mViewTest = addRowTitleView(mainView, R.string.number_rewriting_test);

        // -----------------------------------------
        mConfirmAccountOverrideCheckBox = new CheckBox(this);
        LinearLayout checkBoxRow = createToggleSwitchRow(getString(R.string.number_rewriting_override_alert), mConfirmAccountOverrideCheckBox);

        View footer = mControlFactory.createTextFooter(getString(R.string.number_rewriting_override_alert_descr));

        // Grouping the separator, checkbox row and footer lets one visibility call hide or show
        // all three.
        mViewOverrideAlert = new LinearLayout(this);
        mViewOverrideAlert.setOrientation(LinearLayout.VERTICAL);
        mViewOverrideAlert.addView(mControlFactory.createSeparatorView());
        mViewOverrideAlert.addView(checkBoxRow);
        mViewOverrideAlert.addView(footer);

        mainView.addView(mViewOverrideAlert);

        return mainView;
    }

    /**
     * Returns the inner content row rather than the wrapper, so onClick can match the clicked view
     * by identity; the wrapper is reached later through getParent.
     */
    private LinearLayout addRowTitleView(LinearLayout mainView, int resourceString) {

        LinearLayout childView = new LinearLayout(this);
        childView.setOrientation(LinearLayout.VERTICAL);
        LinearLayout content = createChildRow(getString(resourceString), true);
        content.setOnClickListener(this);
        childView.addView(mControlFactory.createSeparatorView());
        childView.addView(content);
        mainView.addView(childView);

        return content;
    }

    private View createRulesView() {

        LinearLayout rulesView = new LinearLayout(this);
        rulesView.setOrientation(LinearLayout.VERTICAL);
        rulesView.setGravity(Gravity.CENTER);

        LinearLayout rulesHeaderView = new LinearLayout(this);
        // A weight of 1 with zero width lets the title take all the space the add button leaves.
        rulesHeaderView.addView(createChildRow(getString(R.string.number_rewriting_rules), false), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        mButtonAddRule = new Button(this);
        Util.processAddButton(mButtonAddRule);
        mButtonAddRule.setOnClickListener(this);
        rulesHeaderView.addView(mButtonAddRule);

        rulesView.addView(rulesHeaderView);

        mTextViewNoRules = mControlFactory.createTextFooter(getString(R.string.number_rewriting_rules_nothing));
        rulesView.addView(mTextViewNoRules);

        mListViewRules = new LinearLayout(this);
        mListViewRules.setOrientation(LinearLayout.VERTICAL);
        // Vertical padding scales with screen height; for example, a SCREEN_HEIGHT of 800 gives 20
        // px above and below the list.
        mListViewRules.setPadding(0, (SCREEN_HEIGHT / 40), 0, (SCREEN_HEIGHT / 40));
        rulesView.addView(mListViewRules);

        return rulesView;
    }

    /**
     * Cached on each row under R.key.row_view_holder, so refreshListRules can refill a reused row
     * without searching its children.
     */
    private static class ViewHolder {
        FormTextView mTextCondition = null;
        FormTextView mTextAction = null;
    }

    private static final int MENU_DELETE = 0;

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {

        menu.clear();
        // The row's rule index travels inside the menu item's intent, because the selection
        // callback gets only the MenuItem. The cast throws if the view has no R.key.row_data tag;
        // only rows tagged in refreshListRules register this listener.
        menu.add(0, MENU_DELETE, 0, R.string.delete).setIntent(new Intent().putExtra("data", (int) (Integer) view.getTag(R.key.row_data)));

        super.onCreateContextMenu(menu, view, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;
        if (item.getItemId() == MENU_DELETE) {

            // With the extra missing, the default of 0 makes this act on the first rule.
            int index = item.getIntent().getIntExtra("data", 0);

            mNRewriting.removeRuleAt(index);
            // In per-account mode the deletion exists only in memory until saveAndClose returns
            // it.
            if (mIsGlobalSetting) {
                saveGlobalRules(mNRewriting.getRules());
            }

            // Re-syncs the XML from the model so later intents and results carry the list without
            // the deleted rule.
            mRewritingXml = mNRewriting.getRules();
            refreshListRules();
            handled = true;

        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    private static final int INDEX_STRING_CONDITIONS = 0;
    private static final int INDEX_STRING_ACTIONS = 1;

    private void presentRule(ViewHolder viewHolder, Rule rule) {

        // Both slots start empty so the loops can append to them with +=.
        String[] stringsForRule = {"", ""};

        int total = rule.getConditions().size();
        if (total == 0) {
            stringsForRule[INDEX_STRING_CONDITIONS] = getString(R.string.empty);

        } else {

            for (int indexCondition = 0; indexCondition < total; indexCondition++) {
                // Conditions are joined with " AND "; for example, type 1 with "420" and type 5
                // with "9" give "^420 AND <9".
                stringsForRule[INDEX_STRING_CONDITIONS] += getRuleConditionString(rule.getConditions().get(indexCondition));

                // The separator is added after every item except the last, even when an unknown
                // type contributed an empty string.
                if (total > 1 && indexCondition < total - 1) {
                    stringsForRule[INDEX_STRING_CONDITIONS] += " AND ";
                }
            }
        }

        total = rule.getActions().size();
        if (total == 0) {
            stringsForRule[INDEX_STRING_ACTIONS] = getString(R.string.empty);

        } else {

            for (int indexAction = 0; indexAction < total; indexAction++) {
                // Actions are joined by a comma with no space; for example, type 3 with "00"
                // followed by type 4 gives "_00,next".
                stringsForRule[INDEX_STRING_ACTIONS] += getRuleActionString(rule.getActions().get(indexAction));

                if (total > 1 && indexAction < total - 1) {
                    stringsForRule[INDEX_STRING_ACTIONS] += ",";
                }
            }
        }

        viewHolder.mTextCondition.setText(stringsForRule[INDEX_STRING_CONDITIONS]);
        viewHolder.mTextAction.setText(stringsForRule[INDEX_STRING_ACTIONS]);
    }

    private String getRuleConditionString(RuleCondition condition) {

        if (condition != null) {

            String paramStr;
            // A null parameter is shown as nothing, so a type 1 condition without a parameter
            // renders as a lone "^".
            if (condition.getParam() != null) {
                paramStr = condition.getParam();
            } else {
                paramStr = "";
            }

            // Each known type maps to a fixed prefix followed by the parameter; a null condition
            // or any type outside 1 to 7 yields an empty string.
            switch (condition.getType()) {
                case 1:
                    return "^" + paramStr;

                case 2:
                    return "!^" + paramStr;

                case 3:
                    return "=" + paramStr;

                case 4:
                    return "==" + paramStr;

                case 5:
                    return "<" + paramStr;

                case 6:
                    return ">" + paramStr;

                case 7:
                    return "NetworkType:" + paramStr;

                default:
                    break;
            }
        }

        return "";
    }

    private String getRuleActionString(RuleAction action) {

        if (action != null) {

            String paramStr;
            if (action.getParam() != null) {
                paramStr = action.getParam();
            } else {
                paramStr = "";
            }

            // The mapping is like the one for conditions, but type 2 puts its marker after the
            // parameter and type 3 puts it before.
            switch (action.getType()) {
                case 1:
                    return "~" + paramStr;

                case 2:
                    return paramStr + "_";

                case 3:
                    return "_" + paramStr;

                // Types 4, 6 and 8 show fixed labels that ignore the parameter; types 5 and 7, and
                // any other value, fall through to the empty string.
                case 4:
                    return "next";

                case 6:
                    return "dial-out";

                case 8:
                    return "overrideDialAction";

                default:
                    break;
            }
        }

        return "";
    }

    /**
     * Redraws rows in place: every row is hidden first, then rows 0 to count-1 are reused or
     * created and shown again, and extra rows stay hidden.
     */
    private void refreshListRules() {

        // -----------------------------------------
        // first hide all views
        // -----------------------------------------
        for (int indexView = 0; indexView < mListViewRules.getChildCount(); indexView++) {
            mListViewRules.getChildAt(indexView).setVisibility(View.GONE);
        }

        int totalRules = mNRewriting.getRuleCount();
        if (totalRules == 0) {
            // Only the "no rules" footer is shown; the loop below is skipped, so every row stays
            // hidden.
            mTextViewNoRules.setVisibility(View.VISIBLE);

        } else {

            int indexTop = -1;
            int indexBottom = -1;

            // -----------------------------------------
            // retrieve visible views
            // -----------------------------------------
            mTextViewNoRules.setVisibility(View.GONE);

            ViewHolder viewHolder;
            View rowView;
            for (int indexRule = 0; indexRule < totalRules; indexRule++) {

                // A null child means the list has fewer rows than rules, so a new row is appended.
                // Because rows are never removed, index i always matches child i.
                rowView = mListViewRules.getChildAt(indexRule);
                if (rowView == null) {
                    viewHolder = new ViewHolder();
                    rowView = createRuleRowView(viewHolder);
                    mListViewRules.addView(rowView);

                } else {
                    viewHolder = (ViewHolder) rowView.getTag(R.key.row_view_holder);
                    rowView.setVisibility(View.VISIBLE);
                }

                // indexTop always ends as 0; every later row first gets the square background, and
                // after the loop the last row is changed to the bottom-rounded one. For example,
                // with 3 rules, row 0 is top-rounded, row 1 is square and row 2 is bottom-rounded.
                if (indexTop == -1) {
                    indexTop = indexRule;
                } else {
                    indexBottom = indexRule;
                    rowView.setBackgroundResource(R.drawable.no_rounded_bg);
                }

                presentRule(viewHolder, mNRewriting.getRuleAt(indexRule));
                // The tag is refreshed on each redraw, so after a deletion the click and
                // context-menu handlers see the row's current position, not the one it had when it
                // was created.
                rowView.setTag(R.key.row_data, indexRule);

                rowView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(RewritingActivity.this, RewritingAddRuleActivity.class);
                        intent.putExtra(INTENT_EXTRA_REWRITING_DATA, mRewritingXml.toString());
                        intent.putExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, mIsNumberRewriting);
                        intent.putExtra(INTENT_EXTRA_GLOBAL_SETTING, mIsGlobalSetting);
                        intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting_rules_title));
                        // Passes the position to edit along with the full XML; the add button
                        // sends no such extra.
                        intent.putExtra("edit_rule", (int) (Integer) v.getTag(R.key.row_data));

                        startActivityForResult(intent, 0);
                    }
                });

                rowView.setOnCreateContextMenuListener(RewritingActivity.this);
            }

            // -----------------------------------------
            // set one or several rows background
            // -----------------------------------------
            if (indexTop != -1) {

                // A lone rule gets corners rounded on all sides instead of the top and bottom
                // pair.
                if (indexBottom == -1) {
                    View onlyOneChildView = mListViewRules.getChildAt(indexTop);
                    onlyOneChildView.setBackgroundResource(R.drawable.rounded_bg);

                } else {
                    View topChildView = mListViewRules.getChildAt(indexTop);
                    topChildView.setBackgroundResource(R.drawable.top_rounded_bg);

                    View bottomChildView = mListViewRules.getChildAt(indexBottom);
                    bottomChildView.setBackgroundResource(R.drawable.bottom_rounded_bg);
                }
            }
        }
    }

    private View createRuleRowView(ViewHolder viewHolder) {

        // The row is built from the condition text, then the action text filling the remaining
        // width and aligned right, then an edit icon; all three line up in one row of fixed height
        // ROW_HEIGHT.
        LinearLayout rowView = new LinearLayout(this);
        rowView.setGravity(Gravity.CENTER);
        rowView.setPadding(10, 3, 10, 3);

        LinearLayout containTextView = new LinearLayout(this);
        viewHolder.mTextCondition = createRuleTextView();
        containTextView.addView(viewHolder.mTextCondition);

        viewHolder.mTextAction = createRuleTextView();
        viewHolder.mTextAction.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        viewHolder.mTextAction.setTextColor(Color.parseColor("#06948f"));
        // A weight of 1 lets the action text take the space the condition text leaves, so long
        // text is cut off by ellipsis rather than pushing the icon out of the row.
        containTextView.addView(viewHolder.mTextAction, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        rowView.addView(containTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        ImageView rightImage = new ImageView(this);
        rightImage.setImageDrawable(Assets.Images.generalEdit.asDrawable());
        rightImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rowView.addView(rightImage, new LayoutParams(LayoutParams.WRAP_CONTENT, Util.getRowImageSize()));

        // -----------------------------------------
        // view info
        // -----------------------------------------
        rowView.setTag(R.key.row_view_holder, viewHolder);
        // The holder tag lets refreshListRules get these text views back when it reuses the row.
        rowView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, ROW_HEIGHT));

        return rowView;
    }

    private FormTextView createRuleTextView() {

        FormTextView textView = new FormTextView(this);
        textView.setSingleLine();
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
        textView.setPadding(0, 0, 5, 0);

        return textView;
    }

    /**
     * Only the global screens can show the alert: it appears when at least one enabled account has
     * rules that override the dial action. The loop stops at the first such account, and
     * per-account mode always returns false.
     */
    private boolean doShowOverrideDialAlert() {

        boolean showAlert = false;

        // ------------------------------------------------------
        // Check whether any enabled account has override-dial rules
        // ------------------------------------------------------
        if (mIsGlobalSetting) {
            List<ListData> listDatasAccount = Util.getEnabledAccounts();
            NRewriting nRewritingTemp;

            for (ListData listData : listDatasAccount) {

                // Each account's own "rewriting" XML child is wrapped in a temporary model just to
                // ask isOverrideDial.
                nRewritingTemp = new NRewriting(Instance.Registration.findAccount(listData.mId).getChild("rewriting"));

                if (nRewritingTemp.isOverrideDial()) {
                    showAlert = true;
                    break;
                }
            }
        }

        return showAlert;
    }

    @Override
    protected void onResume() {
        // Android delivers onActivityResult before onResume, so rules that come back from the
        // add/edit screen are already in mNRewriting when the list is redrawn here.
        super.onResume();

        refreshListRules();
        mViewOverrideAlert.setVisibility(doShowOverrideDialAlert() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void saveAndClose() {

        // The current XML is always returned to the caller with RESULT_OK; in per-account mode
        // this is the only way changes leave the screen.
        Intent intent = new Intent();
        intent.putExtra(INTENT_EXTRA_REWRITING_DATA, mRewritingXml.toString());
        setResult(Activity.RESULT_OK, intent);

        if (mIsGlobalSetting) {
            saveGlobalRules(mRewritingXml);
        }

        super.saveAndClose();
    }

    private void saveGlobalRules(XML rules) {

        // Number rules go to the global rewriter entry, keyed by the null account; the other mode
        // stores the address-book matching rules.
        if (mIsNumberRewriting) {
            Instance.NumberRewriting.setRewriterRules(null, rules);
        } else {
            Instance.NumberRewriting.setABMatchingRules(rules);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && data != null) {

            // Any OK result that carries data replaces the rules wholesale with the returned XML,
            // and the model is rebuilt from it so both stay in step.
            mRewritingXml = XML.parse(data.getStringExtra(INTENT_EXTRA_REWRITING_DATA));
            mNRewriting = new NRewriting(mRewritingXml);

            if (mIsGlobalSetting) {
                saveGlobalRules(mRewritingXml);
            }
        }
    }

    @Override
    public void onClick(View view) {

        // Dispatch relies on view identity with the rows returned by addRowTitleView and with the
        // add button.
        if (view == mViewHelp) {
            Intent intent = new Intent(this, RewritingHelpActivity.class);
            intent.putExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, mIsNumberRewriting);
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting_help_title));

            startActivity(intent);

        } else if (view == mViewTest) {
            Intent intent = new Intent(this, RewritingTestActivity.class);
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting_test_title));

            // The test screen shares request code 0 with add and edit, so onActivityResult would
            // treat any OK result from it as new rules.
            startActivityForResult(intent, 0);

        } else if (view == mButtonAddRule) {
            // The same extras as the row-click edit path but without "edit_rule", so the rule
            // screen gets the whole list and no position.
            Intent intent = new Intent(this, RewritingAddRuleActivity.class);
            intent.putExtra(INTENT_EXTRA_REWRITING_DATA, mRewritingXml.toString());
            intent.putExtra(INTENT_EXTRA_IS_NUMBER_REWRITING, mIsNumberRewriting);
            intent.putExtra(INTENT_EXTRA_GLOBAL_SETTING, mIsGlobalSetting);
            intent.putExtra("INTENT_EXTRA_TITLE", getString(R.string.number_rewriting_rules_title));
            startActivityForResult(intent, 0);
        }
    }

    @Override
    public String getName() {
        return "Rewriting";
    }
}
