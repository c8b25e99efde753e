// Host (Robolectric): a receiver's ordered deliveries each finish their own result. A device sets a delivery's result
// just before its onReceive; Robolectric sets it when the delivery is queued, so a receiver with two deliveries queued
// (QRCodeActivity's validation receiver) got the later one's result twice.
package cz.dorvezo.host;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicBoolean;

@Implements(BroadcastReceiver.class)
public class ShadowOrderedBroadcastReceiver extends ShadowBroadcastReceiver {
	@RealObject
	private BroadcastReceiver mReal;
	private final ArrayDeque<BroadcastReceiver.PendingResult> mQueued = new ArrayDeque<BroadcastReceiver.PendingResult>();

	@Implementation
	protected void setPendingResult(BroadcastReceiver.PendingResult result) {
		if (result != null)
			mQueued.add(result);
		ReflectionHelpers.setField(mReal, "mPendingResult", result);
	}

	@Override
	public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
		if (!mQueued.isEmpty())
			ReflectionHelpers.setField(mReal, "mPendingResult", mQueued.poll());
		super.onReceive(context, intent, abort);
	}
}
