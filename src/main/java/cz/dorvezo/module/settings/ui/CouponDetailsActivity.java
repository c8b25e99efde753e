/*
 * Shows one add-on with a locked or unlocked image and lets the user activate it by entering a
 * coupon code. onCreate fills the screen from the intent extras, and the buy button opens the code
 * dialog. The dialog's Activate button posts the device id, shop application id, coupon item id
 * and code over HTTPS. The reply's HTTP status and its leading three-digit code choose the result
 * dialog; on success G729 is enabled in the app context and enableInGUI hides the buy section.
 * onResume repeats the enabled check so the screen reflects activations made while it was in the
 * background.
 */
package cz.dorvezo.module.settings.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.jni.HttpsCallback;
import cz.dorvezo.jni.JNI;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Addon;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.softphone.theme.Assets;
import cz.dorvezo.util.SoftphoneActivity;

public class CouponDetailsActivity extends SoftphoneActivity {
    /**
     * Ids for the managed dialogs; showDialog passes them to onCreateDialog.
     */
    private static final int DIALOG_ENTER_CODE    = 1;
    private static final int DIALOG_INVALID_CODE  = 2;
    private static final int DIALOG_OK_CODE       = 3;
    private static final int DIALOG_CODE_USED     = 4;
    private static final int DIALOG_UNKNOWN_ERROR = 5;
    public static final String ADDON_ENABLED = "ADDON_ENABLED";

    /**
     * Switches the screen to the activated state by hiding the buy section and showing the
     * unlocked image. It runs both after a successful code and on resume.
     */
    private void enableInGUI()
    {
        final LinearLayout buy = (LinearLayout)findViewById(R.id.coupondetails_buy_layout);
        buy.setVisibility(View.GONE);

        final ImageView enabled = (ImageView) findViewById(R.id.coupondetails_enabled);
        enabled.setImageDrawable(Assets.Images.unlocked.asDrawable());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checks G729 directly rather than the intent extra, so a code accepted through another
        // path also unlocks the view.
        if(Instance.Settings.isAddonEnabled(Addon.G729)) {
            enableInGUI();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.coupondetails);

        final TextView title = (TextView) findViewById(R.id.coupondetails_title);
        final TextView description = (TextView) findViewById(R.id.coupondetails_description);
        final ImageView enabled = (ImageView) findViewById(R.id.coupondetails_enabled);

        String s = getIntent().getStringExtra("INTENT_EXTRA_TITLE");
        title.setText(TextUtils.isEmpty(s) ? "" : s);

        s = getIntent().getStringExtra("DESCRIPTION");
        // The description is parsed as HTML, so its tags are rendered rather than shown as text.
        description.setText(TextUtils.isEmpty(s) ? "" : Html.fromHtml(s));

        boolean bEnabled = getIntent().getBooleanExtra(ADDON_ENABLED, false);
        enabled.setImageDrawable(bEnabled ? Assets.Images.unlocked.asDrawable() : Assets.Images.locked.asDrawable());
        final LinearLayout buy = (LinearLayout)findViewById(R.id.coupondetails_buy_layout);
        if(bEnabled)
            buy.setVisibility(View.GONE);
        
        final Button buy_android = (Button)findViewById(R.id.coupondetails_buy_android);
        // When the add-on is already enabled, the buy layout is hidden and the button gets no
        // listener.
        if(!bEnabled) {
            buy_android.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showDialog(DIALOG_ENTER_CODE);
                }
            });
        }
        // The request button is made visible only when requestCoupon is set, and it hands the
        // request to account management.
        if(Settings.requestCoupon)
        {
            final Button request = (Button)findViewById(R.id.coupondetails_request);
            request.setVisibility(View.VISIBLE);
            request.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Settings.accountManagement.couponRequest(CouponDetailsActivity.this);
                }
            });
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog alert;
        switch (id) {
            case DIALOG_ENTER_CODE: {
                final EditText e = new EditText(this);
               
                alert = new AlertDialog.Builder(this)
                        .setTitle(R.string.coupon_code)
                        .setMessage(R.string.enter_coupon_code)
                        .setView(e)
                        .setPositiveButton(R.string.activate, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                                // Form-encoded body; only the user-typed code is escaped with
                                // Uri.encode, and the other values are sent as they are.
                                final String params = "device=" + Instance.System.getUniqueId() +
                                        "&app=" + Instance.Settings.getApplicationIdForShop() +
                                        "&item=" + Settings.couponId +
                                        "&code=" + Uri.encode(e.getText().toString());

                                JNI.postHttps("https://licensing.softvendor.example/api/code/check", params, new HttpsCallback() {
                                    @Override
                                    public void onResponse(int httpCode, String response) {
                                        // Any status other than 200, or a 200 whose body is
                                        // shorter than three characters, is reported as an unknown
                                        // error.
                                        if (httpCode == 200 && response.length() >= 3) {
                                            // The response body begins with a three-digit result code
                                            String codestr = response.substring(0, 3);
                                            try {
                                                // For a body starting "410", codestr is "410" and
                                                // the code-used dialog is shown. A non-numeric start
                                                // such as "ok " throws and falls through to the
                                                // unknown-error dialog.
                                                final int code = Integer.parseInt(codestr);
                                                switch (code) {
                                                    case 200:
                                                        // The enabled flag is stored before the screen
                                                        // changes, so onResume will also show the unlocked
                                                        // state.
                                                        SoftphoneApplication.sAppContext.setAddonEnabled(Addon.G729, true);
                                                        showDialog(DIALOG_OK_CODE);
                                                        enableInGUI();
                                                        break;
                                                    case 404:
                                                        showDialog(DIALOG_INVALID_CODE);
                                                        break;
                                                    case 410:
                                                        showDialog(DIALOG_CODE_USED);
                                                        break;
                                                }
                                            } catch (NumberFormatException ex) {
                                                showDialog(DIALOG_UNKNOWN_ERROR);
                                            }
                                        } else {
                                            showDialog(DIALOG_UNKNOWN_ERROR);
                                        }
                                    }
                                });
                            }
                        })
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                }
               
                break;

            case DIALOG_INVALID_CODE:
                alert = new AlertDialog.Builder(CouponDetailsActivity.this)
                        .setTitle(R.string.invalid_coupon_code)
                        .setMessage(R.string.invalid_coupon_code)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                break;

            case DIALOG_OK_CODE:
                alert = new AlertDialog.Builder(CouponDetailsActivity.this)
                        .setTitle(R.string.coupon_activated)
                        .setMessage(R.string.coupon_activated)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                break;

            case DIALOG_CODE_USED:
                alert = new AlertDialog.Builder(CouponDetailsActivity.this)
                        .setTitle(R.string.coupon_in_use)
                        .setMessage(R.string.coupon_in_use)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                break;

            case DIALOG_UNKNOWN_ERROR:
                alert = new AlertDialog.Builder(CouponDetailsActivity.this)
                        .setTitle(R.string.unknown_error)
                        .setMessage(R.string.unknown_error)
                        .setPositiveButton(R.string.ok, null)
                        .create();
                break;

            default:
                // Ids not listed here fall back to the base Activity handling.
                alert = super.onCreateDialog(id);
        }

        return alert;
    }

    @Override
    public String getName() {
        return "CouponDetail";
    }
}
