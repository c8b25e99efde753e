/*
 * Hosts a WebView below an optional header. It either loads the URL from the launching intent or,
 * after recreation, restores the saved page state. onCreate builds the view through
 * createMainView, which subclasses extend, and getHeader is a hook that supplies no header here.
 * Progress from the WebChromeClient drives the window progress bar until the activity is
 * destroyed.
 */
package cz.dorvezo.components;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cz.dorvezo.softphone.settings.Settings;
import cz.dorvezo.util.SoftphoneActivity;

public class EmbededBrowserActivity extends SoftphoneActivity
{
    WebView mWebView;

    /**
     * Set in onDestroy so that late progress callbacks from the WebView stop touching the window.
     */
    private boolean mDestroyed = false;
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's history into the same bundle that createMainView later passes to
        // restoreState.
        mWebView.saveState(outState);
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onDestroy()
    {
        mDestroyed = true;
        super.onDestroy();
    }
    //---------------------------------------------------------------------------------------------
    protected LinearLayout createMainView(Bundle savedInstanceState)
    {

        // Window features must be requested before any content is set, which is why this runs in
        // createMainView ahead of setContentView in onCreate.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        getWindow().requestFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        LinearLayout l_main = new LinearLayout(this);
        l_main.setOrientation(LinearLayout.VERTICAL);
        View header = getHeader();
        if(header!=null)
            l_main.addView(header);

        mWebView = new WebView(this);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

        // Do not let the WebView store passwords entered on third-party sites
        webSettings.setSavePassword(false);

        // A non-null Settings.embededBrowserClient replaces the default client for every page in
        // this view.
        mWebView.setWebViewClient(Settings.embededBrowserClient == null ? new WebViewClient() : Settings.embededBrowserClient);
        mWebView.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                EmbededBrowserActivity parent = (EmbededBrowserActivity) view.getContext();
                if(parent == null || parent.mDestroyed)
                    return;
                // The WebView reports 0 to 100, while Activity.setProgress expects 0 to 10000, so
                // 45 becomes 4500.
                setProgress(progress * 100);
            }

        });
        // A fresh start loads the intent's data URI, and nothing is loaded if it has none; a
        // recreated activity restores the saved pages instead.
        if(savedInstanceState == null)
        {
            Uri data = getIntent().getData();
            if(data != null)
                mWebView.loadUrl(data.toString());
        } else
        {
            mWebView.restoreState(savedInstanceState);
        }
        // A height of zero with weight 1 gives the WebView all the height left after the header
        // and any views that subclasses add.
        LinearLayout.LayoutParams ll = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        ll.weight = 1.0f;
        l_main.addView(mWebView, ll);
        return l_main;
    }
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LinearLayout main = createMainView(savedInstanceState);
        setContentView(main);
    }
    //---------------------------------------------------------------------------------------------
    protected View getHeader()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "EmbededBrowser";
    }

    //---------------------------------------------------------------------------------------------
}
