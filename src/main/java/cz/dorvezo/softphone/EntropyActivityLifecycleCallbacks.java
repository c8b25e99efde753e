/*
 * Feeds an entropy logger with a short sample on every activity lifecycle event, once the class is
 * registered as the application's lifecycle callbacks. Each callback builds its sample through
 * getEntropyString from the clock, the activity's class name and a one-letter action code. It then
 * logs the sample under the same type code. The logger is created with the instance and shared by
 * all seven callbacks.
 */
package cz.dorvezo.softphone;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cz.dorvezo.ali.internal.EntropyLogger;

import java.util.Calendar;

public class EntropyActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Type code passed with every sample this class logs; subclasses can read it and reuse it.
	 */
	protected static final int sType = 4;
	protected EntropyLogger mEntropyLogger = new EntropyLogger();
	
	/**
	 * Builds an entropy sample from the low 16 bits of the current time,
	 * the last 16 characters of the activity class name and the lifecycle action.
	 * @param type lifecycle action code
	 * @param source activity the event belongs to
	 * @return entropy string
	 */
	protected String getEntropyString(char type, Activity source)
	{
		String s = source.getClass().getName();
		// Keeps at most the last 16 characters: a 30-character name keeps characters 14 to 29, and
		// shorter names pass whole.
		if(s.length() > 16)
			s = s.substring(s.length() - 16);
		// The mask keeps the time in 0..65535 ms, written as decimal text; a time ending in
		// 0x12345 contributes "9029" (0x2345), then the name, then the action letter.
		return (Calendar.getInstance().getTimeInMillis() & 0xffffL)+ s + type;
	}
	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{
		
		mEntropyLogger.logString(sType,getEntropyString('C',activity));
	}

	@Override
	public void onActivityStarted(Activity activity)
	{
		mEntropyLogger.logString(sType,getEntropyString('S',activity));
	}

	@Override
	public void onActivityResumed(Activity activity)
	{
		mEntropyLogger.logString(sType,getEntropyString('R',activity));
	}

	@Override
	public void onActivityPaused(Activity activity)
	{
		mEntropyLogger.logString(sType,getEntropyString('P',activity));
	}

	@Override
	public void onActivityStopped(Activity activity)
	{
		// 'T' instead of 'S', which onActivityStarted already uses, keeps stopped and started
		// events apart in the samples; save-state likewise uses 'A'.
		mEntropyLogger.logString(sType,getEntropyString('T',activity));
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState)
	{
		mEntropyLogger.logString(sType,getEntropyString('A',activity));
	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{
		mEntropyLogger.logString(sType,getEntropyString('D',activity));
	}

}
