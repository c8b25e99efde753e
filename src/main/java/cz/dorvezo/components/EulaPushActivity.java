/*
 * Shows the HTML held in the raw resource push in the inherited WebView, with a loading dialog
 * until the page finishes. The OK and cancel buttons from the base class both mark the agreement
 * as accepted and return RESULT_OK. They differ only in the incoming-calls mode and keep-awake
 * values they store.
 */
package cz.dorvezo.components;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.util.Util;

import java.io.InputStream;

public class EulaPushActivity extends EulaWebActivity
{

    /**
     * Kept so the delayed dismiss can check it; it is set to null once dismissed, so a second
     * page-finished event does nothing.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    protected int getButtonsResource()
    {
        return R.layout.eula_buttons;
    }

    @Override
    protected void onOk()
    {
        // OK stores "push" and an empty keep-awake value, while onCancel stores "fg" and "always".
        SoftphoneApplication.sAppContext.incomingCallsMode.set("push");
        SoftphoneApplication.sAppContext.keepAwake.set("");
        SoftphoneApplication.sAppContext.eulaAgreed.set(true);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCancel()
    {
        SoftphoneApplication.sAppContext.incomingCallsMode.set("fg");
        SoftphoneApplication.sAppContext.keepAwake.set("always");
        SoftphoneApplication.sAppContext.eulaAgreed.set(true);
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reads the whole resource into a string on the calling thread before the dialog appears.
        URL u = new URL("resource:" + R.raw.push);
        InputStream is = u.open();
        String s = Util.convertStreamToString(is);

        // Indeterminate and cancellable; cancelling it dismisses the dialog and closes the
        // activity.
        mProgressDialog = ProgressDialog.show(this, null, getString(R.string.loading), true, true, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface paramDialogInterface)
            {
                paramDialogInterface.dismiss();
                finish();
            }
        });

        // setTextZoom is only available from API 14, so older versions fall back to the normal
        // text size.
        if(Build.VERSION.SDK_INT >= 14)
        {
            setWebViewTextZoom();
        } else
        {
            WebSettings settings = mWebView.getSettings();
            settings.setTextSize(WebSettings.TextSize.NORMAL);
        }

        // Replaces the client that createMainView installed, including any
        // Settings.embededBrowserClient.
        mWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The dismiss is posted 100 ms later on the shared handler rather than run at
                // once.
                AndroidUtil.handler.postDelayed(new Runnable()
                {
                    public void run()
                    {
                        if(mProgressDialog != null)
                        {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                    }
                }, 100);
            }

        });

        mWebView.loadData(s, "text/html; charset=UTF-8", null);
    }
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setWebViewTextZoom()
    {
        WebSettings settings = mWebView.getSettings();
        // Scales the current zoom by 1.2 and truncates, so 100 percent becomes 120.
        settings.setTextZoom((int) (settings.getTextZoom() * 1.2));
    }
}
