/*
 * Relays a media button broadcast by copying only its key event into a new intent with this
 * receiver's own action and sending it. Listeners registered for that action then receive the key
 * presses.
 */
package cz.dorvezo.content.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

public class MediaButtonsReceiver extends BroadcastReceiver {
    public final static String ACTION_RECEIVER_MEDIA_BUTTONS = "cz.dorvezo.content.receiver.MediaButtonsReceiver";

    /**
     * Rebroadcasts the received media key event with the
     * ACTION_RECEIVER_MEDIA_BUTTONS action.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming intent's action is overwritten, but only the new intent built below is
        // broadcast.
        intent.setAction(ACTION_RECEIVER_MEDIA_BUTTONS);
        Intent i = new Intent(MediaButtonsReceiver.ACTION_RECEIVER_MEDIA_BUTTONS);
        i.putExtra(Intent.EXTRA_KEY_EVENT, (Parcelable) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT));
        context.sendBroadcast(i);
    }
}
