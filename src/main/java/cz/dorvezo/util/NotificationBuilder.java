/*
 * Wraps a NotificationCompat builder in a fluent API for posting app notifications under a tag and
 * numeric id. The constructor sets the app name as title, the notification icon, the main tab
 * activity as the tap target and non-ongoing defaults. Setters then adjust the builder or the
 * extras of one reused Intent. show turns that Intent into the content PendingIntent and posts
 * through NotificationManager. Because the builder and the Intent persist, one instance can be
 * shown repeatedly, and increaseId or setId decides whether a new post replaces the previous one.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.content.URL;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.settings.Settings;

/**
 * Class to build android notifications
 */
public class NotificationBuilder {

    private NotificationCompat.Builder mBuilder;
    /**
     * Activity opened on tap; when it is null, show attaches no content intent.
     */
    private Class<? extends Activity> mActivity;
    private Intent mIntent;
    private String mTag;
    private int mId;

    /**
     * Same values as the NotificationCompat priority constants, passed straight to setPriority.
     */
    public static final int PRIORITY_MAX = 2;
    public static final int PRIORITY_HIGH = 1;
    public static final int PRIORITY_DEFAULT = 0;
    public static final int PRIORITY_LOW = -1;
    public static final int PRIORITY_MIN = -2;

    public NotificationBuilder(String tag)
    {
        this(tag, 0);
    }

    public NotificationBuilder(String tag, int id)
    {
        Context context = AndroidUtil.getApplicationContext();
        mBuilder = new NotificationCompat.Builder(context);
        mActivity = Settings.getMainTabActivity();
        mIntent = new Intent();
        mTag = tag;
        mId = id;
        mBuilder.setContentTitle( AndroidUtil.getString(R.string.app_name) );
        // Called here so every new notification starts dismissible with default lights and
        // vibration, unless setOngoing(true) follows.
        setOngoing(false);
        mBuilder.setSmallIcon( R.drawable.icon_notification );
    }

    public void show()
    {
        Context context = AndroidUtil.getApplicationContext();

        if (mActivity != null) {
            mIntent.setClass(context, mActivity);
            // Derives a request code from the tag and id so notifications keep separate
            // PendingIntents; a null tag with id 3 gives 0 * 31 + 3 = 3.
            int requestCode = (mTag == null ? 0 : mTag.hashCode()) * 31 + mId;
            // FLAG_UPDATE_CURRENT makes an existing PendingIntent with the same request code take
            // this Intent's current extras.
            mBuilder.setContentIntent( PendingIntent.getActivity(context, requestCode, mIntent, PendingIntent.FLAG_UPDATE_CURRENT) );
        }

        NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // A later notify with the same tag and id replaces this notification instead of adding
        // another.
        mgr.notify(mTag, mId, mBuilder.build());
    }

    public NotificationBuilder setActivity(Class<? extends Activity> activity) {
        mActivity = activity;
        return this;
    }

    /**
     * Moves to the next id, so the next show posts alongside the previous notification rather than
     * replacing it.
     */
    public NotificationBuilder increaseId() {
        ++mId;
        return this;
    }

    public NotificationBuilder setId(int id) {
        mId = id;
        return this;
    }

    public NotificationBuilder setInfo(CharSequence info) {
        mBuilder.setContentInfo(info);
        return this;
    }
    /**
     * The resource overloads resolve the string id through AndroidUtil and delegate to the
     * CharSequence version.
     */
    public NotificationBuilder setInfo(int textId) {
        return setInfo( AndroidUtil.getString(textId) );
    }

    public NotificationBuilder setNumber(int number) {
        mBuilder.setNumber(number);
        return this;
    }

    public NotificationBuilder setText(CharSequence text) {
        mBuilder.setContentText(text);
        return this;
    }
    public NotificationBuilder setText(int textId) {
        return setText( AndroidUtil.getString(textId));
    }
    public NotificationBuilder setSubText(CharSequence text) {
        mBuilder.setSubText(text);
        return this;
    }
    public NotificationBuilder setSubText(int textId) {
        return setSubText( AndroidUtil.getString(textId));
    }
    public NotificationBuilder setIcon(Bitmap bitmap) {
        mBuilder.setLargeIcon(bitmap);
        return this;
    }
    public NotificationBuilder setIcon(String url) {
        Bitmap bitmap = new URL(url).asBitmap();
        return setIcon(bitmap);
    }
    public NotificationBuilder setIcon(int drawableId) {
        Bitmap bitmap = AndroidUtil.getBitmap(drawableId);
        return setIcon(bitmap);
    }

    public NotificationBuilder setOngoing() {
        return setOngoing(true);
    }

    public NotificationBuilder setOngoing(boolean ongoing) {
        // Ongoing notifications are not cancelled on tap and get no default lights or vibration;
        // non-ongoing ones auto-cancel and use both.
        mBuilder.setAutoCancel(!ongoing);
        mBuilder.setOngoing(ongoing);
        mBuilder.setDefaults(ongoing ? 0 : Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
        return this;
    }

    public NotificationBuilder setWhen(long when) {
        mBuilder.setWhen(when);
        return this;
    }

    public NotificationBuilder setPriority(int priority) {
        mBuilder.setPriority(priority);
        return this;
    }

    /**
     * Extras build up in the one Intent across show calls until removeExtra drops them.
     */
    public NotificationBuilder putExtra(String key, boolean value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, byte value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, char value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, short value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, int value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, long value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, float value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, double value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, CharSequence value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, Parcelable value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder putExtra(String key, String value) {
        mIntent.putExtra(key, value);
        return this;
    }
    public NotificationBuilder removeExtra(String key) {
        mIntent.removeExtra(key);
        return this;
    }

}
