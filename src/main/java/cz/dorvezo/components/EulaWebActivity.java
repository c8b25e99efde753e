/*
 * Adds OK and cancel buttons under the embedded browser and routes their clicks to onOk and
 * onCancel, which subclasses override. It also consumes the first Back press so that the press
 * does not close the activity.
 */
package cz.dorvezo.components;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.SoftphoneApplication;

public class EulaWebActivity extends EmbededBrowserActivity implements View.OnClickListener
{
    protected int getButtonsResource()
    {
        return R.layout.eula_buttons;
    }

    @Override
    protected LinearLayout createMainView(Bundle savedInstanceState)
    {
        LinearLayout main = super.createMainView(savedInstanceState);

        LayoutInflater inflator = getLayoutInflater();
        // The inflated layout must contain eula_ok and eula_cancel views; it is appended after the
        // WebView, so it sits below it.
        View root = inflator.inflate(getButtonsResource(),null);
        main.addView(root);
        root.findViewById(R.id.eula_ok).setOnClickListener(this);
        root.findViewById(R.id.eula_cancel).setOnClickListener(this);
        return main;
    }

    protected void onOk()
    {
        // Records acceptance and finishes without setting a result; onCancel only finishes.
        SoftphoneApplication.sAppContext.eulaAgreed.set(true);
        finish();
    }

    protected void onCancel()
    {
        finish();
    }

    public void onClick(View view)
    {
        if(view.getId()==R.id.eula_ok)
            onOk();
        else if (view.getId()==R.id.eula_cancel)
            onCancel();
    }

    /**
     * Returns true for an unrepeated Back press, which consumes it; any other key reports not
     * handled without calling super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // never ever exit via the Back key
        return keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0;
    }
}
