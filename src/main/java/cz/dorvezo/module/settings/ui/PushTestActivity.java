/*
 * Drives a push-notification test form for the registration's default account. Two action ids
 * schedule a test push, and the titlepushtest field shows the account's title without ever being
 * saved.
 */
package cz.dorvezo.module.settings.ui;

import android.view.View;

import cz.dorvezo.ali.XML;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.ModificationProps;
import cz.dorvezo.module.settings.preferences.ui.PreferencesFormActivity;

/**
 * Contains the push notification test window.
 */
public class PushTestActivity extends PreferencesFormActivity 
{
    private String mAccountId = "";
    
    @Override
    protected View createMainView()
    {
        // May be null when there is no default account; the other methods then schedule nothing
        // and show an empty title.
        mAccountId = Instance.Registration.getDefaultAccount();
        return super.createMainView();
    }
    
    @Override
	protected boolean handleExtraSubtypes(String oid) 
    {
        // Returns false after scheduling a test or when there is no account, and true for any
        // other id while an account exists. The two tests differ only in the second argument, 0 or
        // 900.
        boolean stopHandelingFlag = false;
        
        if (mAccountId != null)
        {
            if (oid.equals("immediate")) 
            {
                Instance.Push.scheduleTest(mAccountId, 0);
            } 
            else if (oid.equals("deplayed")) 
            {
                Instance.Push.scheduleTest(mAccountId, 900);
            }
            else
            {
                stopHandelingFlag = true; 
            }
        }
        return stopHandelingFlag;
    }

   
    @Override
	protected String loadFormValue(String iid) 
    {
        // Only titlepushtest is supplied here, matched case-insensitively; every other id loads as
        // an empty string.
        String value = "";
        
        // read account title 
        if (iid.equalsIgnoreCase("titlepushtest"))
        {
            if (mAccountId == null)
            {
                value = "";
            }
            else
            {
                final XML account = Instance.Registration.findAccount(mAccountId);
                    
                if (account == null)
                {
                    value = "";
                }
                else
                {
                    value = account.getChildValue("title");
                }
            }
        }
        return value;
    }

    @Override
	protected void saveFormValue(String id, String value, ModificationProps mm) 
    {
        // The title is display-only, so it is never passed to the base save.
        if (!id.equalsIgnoreCase("titlepushtest")) 
        {
            super.saveFormValue(id, value, mm);
        }
    }
}
