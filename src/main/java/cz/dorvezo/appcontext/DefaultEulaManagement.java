package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cz.dorvezo.components.EulaWebActivity;
import cz.dorvezo.softphone.SoftphoneApplication;

public class DefaultEulaManagement implements EulaManagement
{
    @Override
    public boolean showEula()
    {
        // If the user has agreed to the EULA make sure not to show it.
        if (SoftphoneApplication.sAppContext.eulaAgreed.get())
            return false;

        // And also we only show EULA when there is something to show.
        String url = SoftphoneApplication.sAppContext.eulaUrl.get();
        boolean shouldShow = url != null && url.length() != 0;

        return shouldShow;
    }

    @Override
    public Intent getEulaActivityIntent(Context context)
    {
        if (!showEula())
            return null;

        // Get the URL to open.
        String url = SoftphoneApplication.sAppContext.eulaUrl.get();

        Intent startEulaIntent = new Intent();
        startEulaIntent.setClass(context, EulaWebActivity.class);

        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return null;
        }

        startEulaIntent.setData(uri);

        return startEulaIntent;
    }
}
