package cz.dorvezo.softphone.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cz.dorvezo.softphone.SoftphoneApplication;

/**
 * The Softphone service. This service will keep the Softphone alive. It will also
 * show a notification to let the user know about Softphone status.
 */
public final class SoftphoneService extends Service
{
    private final IBinder mBinder = new Binder();

    public class Binder extends android.os.Binder
    {
        public SoftphoneService getService()
        {
            return SoftphoneService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return mBinder;
    }

    @Override
    public void onCreate()
    {
        SoftphoneApplication.start(null);
        SoftphoneApplication.sInstance.updateNotification();
    }

    @Override
    public void onDestroy()
    {
        SoftphoneApplication.sInstance.setNotificationEnabled(false);

        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
