/*
 * Declares the three call-placing operations that AppContext.callHandler() returns;
 * DefaultCallHandler is the implementation created when none is set.
 */
package cz.dorvezo.appcontext;

import android.content.Context;

import cz.dorvezo.data.call.Action;
import cz.dorvezo.libsoftphone.data.Call;

public interface CallHandler {
	void gvCall(Call.History.Record entry, String accountId);
	void sipCallWithMedia(Context context, Call.History.Record entry, String accountId, Call.DesiredMedia desiredMediaOverride);
	void dial(Context context, Call.History.Record entry, Action action, String accountId);
}
