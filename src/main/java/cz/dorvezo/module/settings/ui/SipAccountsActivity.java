/*
 * Shows the SIP accounts in two lists, enabled and disabled, lets the user reorder accounts and
 * switch them between the lists by drag and drop, and starts the flow for adding a provider.
 * onCreate wires both SipAccountListView instances, the drag-mode toggle button and a single
 * DragController shared by the drag layer and both lists. onResume first moves disabled accounts
 * to the end of the registration order and then reloads both lists. The drag callbacks go to
 * whichever list holds the dragged row. At drag end the row's position across both lists is
 * applied with moveAccount, its "disabled" attribute is saved from the list it landed in, and the
 * lists are rebuilt.
 */
package cz.dorvezo.module.settings.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.XML;
import cz.dorvezo.content.URL;
import cz.dorvezo.dragdrop.DragController;
import cz.dorvezo.dragdrop.DragLayer;
import cz.dorvezo.dragdrop.DragScrollView;
import cz.dorvezo.dragdrop.DragSource;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.module.settings.account.data.ListData;
import cz.dorvezo.module.settings.ui.components.SipAccountListView;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.Util;

import java.util.List;

public class SipAccountsActivity extends SettingsBaseActivity implements DragController.OnDragListener {

    /**
     * Switches scrolling and clicking of the root scroll view together; onDragEnd calls it with
     * true to restore scrolling once a drag finishes.
     */
    @Override
    public void setScrollableRootView(boolean enable) {
        mDragScrollView.setScrollable(enable);
        mDragScrollView.setClickable(enable);
    }

    /**
     * Dialog to indicate that new provider could not be added
     */
    private static final int DIALOG_ERROR_NEW_ACCOUNT = 0x1;
    /**
     * list view used to display enabled accounts
     */
    private SipAccountListView mEnabledListView;
    /**
     * list view used to display disabled accounts
     */
    private SipAccountListView mDisabledListView;
    /**
     * manages the drag and drop of the account rows
     */
    private DragController mDragController = null;
    /**
     * scroll view hosting the account lists
     */
    private DragScrollView mDragScrollView = null;
    /**
     * layer the dragged rows are drawn in
     */
    private DragLayer mDragLayer = null;
    /**
     * button to enable/disable drag mode
     */
    private ImageButton mButtonEnableDrag = null;
    /**
     * represents if currently Drag is enabled or not
     */
    private boolean mIsDragMode = false;
    /**
     * row used to add a new provider
     */
    private LinearLayout mAddAccountView;
    /**
     * layout holding the icon legend title
     */
    private LinearLayout mIconLegendTextLayoutView;

    /**
     * Creates activity to add new provider, that is ProviderListActivity (or formActivity when whitelabel)
     * @param forceEditId if not null, formActivity is immediately opened for provider given by this id. Only used on whitelabel
     */
    private void createProvidersActivity(String forceEditId) {
        // When the registered account count equals the configured maximum, only the error dialog
        // is shown and no activity is started.
        int maxNofAccounts = SoftphoneApplication.sAppContext.maxAccounts.get();
        if (maxNofAccounts == Instance.Registration.getAccountCount()) {
            showDialog(DIALOG_ERROR_NEW_ACCOUNT);
        } else if (Settings.whitelabel) {
            // On whitelabel builds limited to a single account, a dialog is used instead of the
            // form activity.
            if (maxNofAccounts == 1)
                Util.startWhitelabelAccountDialog(this, true);
            else {
                Intent intent = new Intent(this, Settings.formActivity);
                // A non-null forceEditId opens the form on the "editaccount" tag for that id;
                // otherwise the form opens on "newaccount".
                if (forceEditId != null) {
                    intent.putExtra("INTENT_EXTRA_PLIST_TAG", "editaccount");
                    intent.putExtra("INTENT_EXTRA_ID", forceEditId);
                } else
                    intent.putExtra("INTENT_EXTRA_PLIST_TAG", "newaccount");
                startActivity(intent);
            }

        } else {
            Intent intent = new Intent(this, ProviderListActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The sort runs before the refresh so the lists are built from the account order after
        // disabled accounts have been moved to the end.
        sortAccountList();
        refreshLists();
    }

    /**  use this method to decide whether gsm account will show or not .<br/>
     *   {@link #showGSMAccount() showGSMAccount} can be overriden to change the value to match with your context
     */
    protected boolean showGSMAccount() {
        // Returns true only when the setting is on and the telephony service exists and reports a
        // GSM phone type; a missing service gives false.
        if (Settings.showGSMAccount) {
            TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
            return tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM;
        }
        return false;
    }

    /**
     * removes the first gsm account from list of {@link ListData} by mutate given list,
     * but only if the list holds more than one gsm account
     * @param list of {@link ListData}
     */
    protected void removeGSM(List<ListData> list) {
        // Only acts when the list holds more than one "gsm" entry, so a single gsm entry is kept;
        // for example, [sip, gsm, gsm] becomes [sip, gsm].
        if (list == null || !isMultipleGSMAccoutns(list))
            return;

        for (int i = 0; i < list.size(); ++i) {
            ListData fd = list.get(i);
            if (fd.mType != null && fd.mType.equals("gsm")) {
                // Returning right after the removal means only the first match is dropped and the
                // loop never walks over shifted indices.
                list.remove(i);
                return;
            }
        }
    }

    /**
     * removes gsm account from list of {@link ListData} by mutate given list
     * @param list of {@link ListData}
     */
    protected void removeGSMDisabled(List<ListData> list) {
        // Unlike removeGSM, this removes the first "gsm" entry even when it is the only one, and
        // only that one.
        if (list == null)
            return;
        for (int i = 0; i < list.size(); ++i) {
            ListData fd = list.get(i);
            if (fd.mType != null && fd.mType.equals("gsm")) {
                list.remove(i);
                return;
            }
        }
    }

    /**
     * check the number of {@link ListData} which has type "gsm"
     * @param list {@link ListData} to check
     * @return true if more than one gsm Account
     */
    protected boolean isMultipleGSMAccoutns(List<ListData> list) {
        // Entries whose type is null are skipped rather than compared, so they never count as gsm.
        int countGSM = 0;
        for (int i = 0; i < list.size(); ++i) {
            ListData fd = list.get(i);
            if (fd.mType != null && fd.mType.equals("gsm")) {
                countGSM++;
            }
        }
        if (countGSM > 1)
            return true;

        return false;
    }

    /**
     * refresh data for both enabled and disabled lists
     */
    private void refreshLists() {
        List<ListData> enableAccounts = Util.getEnabledAccounts();
        List<ListData> disabledAccounts = Util.getDisabledAccounts();

        mEnabledListView.setListData(enableAccounts);
        mDisabledListView.setListData(disabledAccounts);
        // The empty flag is passed to both lists and hides the drag button; INVISIBLE keeps the
        // button's space in the layout.
        boolean bBothEmpty = enableAccounts.size() == 0 && disabledAccounts.size() == 0;
        mEnabledListView.setBothEmpty(bBothEmpty);
        mDisabledListView.setBothEmpty(bBothEmpty);
        mButtonEnableDrag.setVisibility(bBothEmpty ? View.INVISIBLE : View.VISIBLE);

        // fillData runs after the data and the empty flag are set, so rows are built from the
        // current state.
        mEnabledListView.fillData();
        mDisabledListView.fillData();
    }

    /**
     * moves disabled accounts to the end of the account list
     */
    private void sortAccountList() {
        // Works on a snapshot of the accounts; with fewer than two accounts there is nothing to
        // reorder.
        XML[] accounts = Util.getAccounts();
        if (accounts != null && accounts.length >= 2) {
            int moved = 0;
            for (int i = 0; i < accounts.length; ++i) {
                if ("1".equals(accounts[i].getAttribute("disabled"))) {
                    // The snapshot keeps the original indices while moves change the live order,
                    // so subtracting moved finds account i after the earlier moves to the end;
                    // e.g. with 4 accounts disabled at 0 and 2, the calls are moveAccount(0,3) and
                    // then moveAccount(1,3).
                    Instance.Registration.moveAccount(i - moved, accounts.length - 1);
                    moved++;
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dia;
        switch (id) {
            case DIALOG_ERROR_NEW_ACCOUNT:
                dia = Util.createAlertDialog(this, R.string.error, R.string.can_not_create_account,
                        null, null, R.string.ok, null);
                break;
            default:
                // Ids this activity does not handle fall through to the base class.
                dia = super.onCreateDialog(id);
        }

        return dia;
    }

    @Override
    protected View createMainView() {
        // Inflated without a parent; decorateMainView then gives the returned view a white
        // background.
        View v = getLayoutInflater().inflate(R.layout.sip_accounts, null);
        return v;
    }

    @Override
    protected View decorateMainView(View v) {
        v.setBackgroundColor(Color.WHITE);
        return v;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // list views
        mIconLegendTextLayoutView = (LinearLayout) this.findViewById(R.id.sip_accounts_icon_legend_text_layout);
        // When the legend setting is off, both the legend table and its title layout are hidden.
        if (!Settings.showSipAccountsListLegend) {
            this.findViewById(R.id.sip_accounts_icon_legend_table).setVisibility(View.GONE);
            mIconLegendTextLayoutView.setVisibility(View.GONE);
        }

        mEnabledListView = (SipAccountListView) this.findViewById(R.id.sip_accounts_enabled);
        mDisabledListView = (SipAccountListView) this.findViewById(R.id.sip_accounts_disabled);
        // The second list is configured as the disabled group with its own empty-group text; the
        // first keeps its defaults.
        mDisabledListView.setEnabledType(false);
        mDisabledListView.setEmptyGroupStringResource(R.string.no_disabled_account);

        mButtonEnableDrag = (ImageButton) findViewById(R.id.sip_account_button_drag_enable);

        // The edit image is shown while drag mode is on and the drag icon while it is off; the
        // click handler below repeats this choice after each toggle.
        mButtonEnableDrag.setImageDrawable(mIsDragMode ? Assets.Images.dragdropEditButton.asDrawable()
                : Assets.Images.dragdropIconButton.asDrawable());

        mButtonEnableDrag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips drag mode on both lists together and refills them so their rows are
                // rebuilt for the new mode.
                mIsDragMode = !mIsDragMode;
                mEnabledListView.setDragMode(mIsDragMode);
                mDisabledListView.setDragMode(mIsDragMode);
                mEnabledListView.fillData();
                mDisabledListView.fillData();
                mButtonEnableDrag.setImageDrawable(mIsDragMode ? Assets.Images.dragdropEditButton.asDrawable()
                        : Assets.Images.dragdropIconButton.asDrawable());
            }
        });

        // update data
        mEnabledListView.setDragMode(false);
        // Both lists start outside drag mode before their first fill.
        mDisabledListView.setDragMode(false);
        refreshLists();

        // drag and drop
        mDragScrollView = (DragScrollView) findViewById(R.id.sip_account_scroll_view);
        mDragScrollView.setClickable(false);

        mDragController = new DragController(this);
        mDragController.setAlphaBg(208);
        mDragController.setDrawBg(false);
        // This activity receives the drag callbacks, and the same controller is given to the layer
        // and both lists so a row can be dragged from one list into the other.
        mDragController.setDragListener(this);
        mDragLayer = (DragLayer) findViewById(R.id.sip_account_drag_layer);
        mDragLayer.setDragController(mDragController);
        mEnabledListView.setDragController(mDragController);
        mDisabledListView.setDragController(mDragController);

        Intent sipAccountsIntent = getIntent();
        boolean bCreateProvidersActivity =
                sipAccountsIntent.getBooleanExtra("CreateProvidersActivity", false);

        if (bCreateProvidersActivity) {
            String forceEditId = sipAccountsIntent.getStringExtra("ForceEditFirst");
            // The flag is removed from the intent before launching, so later reads of this intent
            // no longer ask for the provider screen.
            sipAccountsIntent.removeExtra("CreateProvidersActivity");
            createProvidersActivity(forceEditId);
        }

        // The add row must exist before updateTheme, which inserts it into the layout.
        mAddAccountView = createChildRow(getString(R.string.add_new_provider), true);
        mAddAccountView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createProvidersActivity(null);
            }
        });

        updateTheme();
    }

    /**
     * Each legend icon is given the row image height and scaled with CENTER_INSIDE so it fits that
     * height.
     */
    private void updateLegendImageView(int viewId, URL url) {
        ImageView layout = (ImageView) this.findViewById(viewId);
        layout.setImageDrawable(url.asDrawable());
        layout.getLayoutParams().height = Util.getRowImageSize();
        layout.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    }

    private void updateTheme() {
        final LinearLayout layout = (LinearLayout) this.findViewById(R.id.sip_accounts_add_new);
        layout.addView(mAddAccountView);
        layout.addView(mControlFactory.createSeparatorView());

        mIconLegendTextLayoutView.addView(mControlFactory.createSeparatorView());
        mIconLegendTextLayoutView
                .addView(mControlFactory.createRowTitleView(getString(R.string.icon_legend)));

        Drawable dragDropDrawable = Assets.Images.dragdropEditButton.asDrawable();
        // Defaults of 1 apply when the drag image has no drawable; otherwise the button is sized
        // to 3/2 of the image with integer division, e.g. 48x32 becomes 72x48.
        int h = 1;
        int w = 1;
        if (dragDropDrawable != null) {
            h = dragDropDrawable.getIntrinsicHeight();
            w = dragDropDrawable.getIntrinsicWidth();
        }
        mButtonEnableDrag.getLayoutParams().height = h * 3 / 2;
        mButtonEnableDrag.getLayoutParams().width = w * 3 / 2;
        mButtonEnableDrag.setBackgroundColor(Color.WHITE);

        updateTextSize(R.id.enabled_accounts, ControlFactory.TEXT_SUBTITLE_SIZE);
        updateTextSize(R.id.enabled_accounts_title, ControlFactory.TEXT_SUBTITLE_SIZE);
        updateTextSize(R.id.disabled_accounts, ControlFactory.TEXT_SUBTITLE_SIZE);
        updateTextSize(R.id.sip_outgoing, TEXT_SMALL_SIZE);
        updateTextSize(R.id.sip_incoming, TEXT_SMALL_SIZE);
        updateTextSize(R.id.sip_incoming_bgr, TEXT_SMALL_SIZE);
        updateTextSize(R.id.sip_incoming_push, TEXT_SMALL_SIZE);

        updateLegendImageView(R.id.sip_account_icon_incoming, Assets.Images.statusIconIncoming);
        updateLegendImageView(R.id.sip_account_icon_incoming_bgr, Assets.Images.statusIconIncomingBgr);
        updateLegendImageView(R.id.sip_account_icon_incoming_push, Assets.Images.statusIconIncomingPush);
        updateLegendImageView(R.id.sip_account_icon_outcoming, Assets.Images.statusIconChoose);
    }

    private void updateTextSize(int viewId, int size) {
        TextView text = (TextView) findViewById(viewId);
        // Sizes are applied as raw pixels, and every updated text is set to black on the white
        // background.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        text.setTextColor(Color.BLACK);
    }

    @Override
    public void onDragStart(DragSource source, Object data, int action) {
        // The disabled list is tried only when the enabled list does not recognise the dragged
        // row.
        if (!mEnabledListView.updateChildViewInDragStart((ListData) data))
            mDisabledListView.updateChildViewInDragStart((ListData) data);
    }

    @Override
    public void onDragging(int x, int y) {
        // Both lists get every drag position.
        mEnabledListView.updateChildViewInDragging(x, y);
        mDisabledListView.updateChildViewInDragging(x, y);
    }

    @Override
    public void onDragEnd(Object data) {
        setScrollableRootView(true);

        // Builds an index across both lists with the enabled rows first: -1 means the row is not
        // in the enabled list, so the disabled index is shifted by the enabled count, e.g. 3
        // enabled rows and disabled index 1 give 4.
        int startDropPositionForAll = mEnabledListView.getFirstIndexDrag();
        if (-1 == startDropPositionForAll) {
            startDropPositionForAll = mDisabledListView.getFirstIndexDrag();
            startDropPositionForAll = startDropPositionForAll + mEnabledListView.getListData().size();
        }

        int endDropPositionForAll = mEnabledListView.getLastIndexDrag();
        if (-1 == endDropPositionForAll) {
            endDropPositionForAll = mDisabledListView.getLastIndexDrag();
            endDropPositionForAll = endDropPositionForAll + mEnabledListView.getListData().size();
        }

        // The account order changes only when start and end differ and neither is -1.
        if (startDropPositionForAll != endDropPositionForAll && -1 != startDropPositionForAll
                && -1 != endDropPositionForAll) {
            Instance.Registration.moveAccount(startDropPositionForAll, endDropPositionForAll);
        }

        ListData _data = (ListData) data;
        // The attribute change is made on a clone of the account's XML, and the clone is then
        // saved through Util.saveAccount.
        XML it = Instance.Registration.findAccount(_data.mId).clone();

        // The list that now holds the row sets "disabled" to "0" or "1"; if neither list takes the
        // row, the drag is undone in whichever list accepts the undo.
        if (mEnabledListView.updateChildViewInDragEnd(_data)) {
            it.setAttribute("disabled", "0");
            Util.saveAccount(it);
        } else if (mDisabledListView.updateChildViewInDragEnd(_data)) {
            it.setAttribute("disabled", "1");
            Util.saveAccount(it);
        } else {
            if (!mEnabledListView.undoDrag(_data))
                mDisabledListView.undoDrag(_data);
        }
        // update data
        refreshLists();
    }

    @Override
    public String getName() {
        return "SIPAccounts";
    }
}
