/*
 * Tracks the app's activities in the order they were pushed, each with a state of stopped, ready
 * or running, and tells the SDK when the app as a whole moves between background, inactive and
 * active. push, remove and activityChanged edit the list and re-arm one delayed WatchDog callback,
 * so a burst of changes leads to a single check after the last delay. When that check runs, the
 * watchdog compares the highest activity state with the state the SDK reports and calls the SDK
 * transitions that close the gap. Lookups and bulk operations walk the list from the newest record
 * backwards.
 */
package cz.dorvezo.softphone.services;

import android.app.Activity;
import android.os.Handler;

import cz.dorvezo.ali.Log;
import cz.dorvezo.components.BackToCallTabActivity;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.softphone.SoftphoneApplication;
import cz.dorvezo.softphone.theme.ThemeManager;
import cz.dorvezo.util.SoftphoneActivity;
import cz.dorvezo.util.SoftphoneListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class RunningActivities
{
    static class ActivityRecord
    {
        public Activity mActivity=null;

        /**
         * Holds STOPPED, READY or RUNNING. A new record starts as STOPPED until activityChanged
         * reports otherwise.
         */
        public int mState = 0;

        public ActivityRecord()
        {
        }

        public ActivityRecord(Activity activity)
        {
            mActivity = activity;
        }
    }

    /**
     * The values rise from background to foreground. getHighestActivityState and the watchdog rely
     * on this numeric order.
     */
    public static final int STOPPED = 0;
    public static final int READY   = 1;
    public static final int RUNNING = 2;

    private static final Log.Tag TAG = new Log.Tag(RunningActivities.class);

    /**
     * Each start call cancels the pending run before posting again, so only the most recent delay
     * takes effect.
     */
    private WatchDog mWatchDog = new WatchDog(this);

    protected List<ActivityRecord> mActivityList = new ArrayList<ActivityRecord>();

    public static RunningActivities instance()
    {
        return SoftphoneApplication.sInstance.mRunningActivities;
    }

    public static String getTitle(int state)
    {
        switch(state)
        {
        case STOPPED: return "Stopped";
        case READY:   return "Ready";
        case RUNNING: return "Running";
        }
        return "<invalid>";
    }

    public void startWatchDog()
    {
        mWatchDog.start(5000);
    }

    public void push(Activity activity)
    {
        // Records are matched by reference. Pushing the same activity twice throws, and it is not
        // added a second time.
        for(ActivityRecord ar : mActivityList)
            if(ar.mActivity == activity)
            {
                throw new IllegalStateException("Activity "+activity.getClass().getName()+" may be added only once");
            }

        mActivityList.add(new ActivityRecord(activity));
        mWatchDog.start(1000);
    }

    public Activity getLast(Class<? extends Activity> clazz)
    {
        for(int i=mActivityList.size()-1; i>=0; i--)
        {
            ActivityRecord ar = mActivityList.get(i);

            // isInstance also matches subclasses of clazz. getLastRunning and getLastReady below
            // require the exact class.
            if(clazz.isInstance(ar.mActivity))
                return ar.mActivity;
        }
        return null;
    }

    public Activity getLastRunning(Class<? extends Activity> clazz)
    {
        for(int i=mActivityList.size()-1; i>=0; i--)
        {
            ActivityRecord ar = mActivityList.get(i);

            if(ar.mActivity.getClass().equals(clazz) && ar.mState == RUNNING)
                return ar.mActivity;
        }
        return null;
    }

    public Activity getLastReady(Class<? extends Activity> clazz)
    {
        for(int i=mActivityList.size()-1; i>=0; i--)
        {
            ActivityRecord ar = mActivityList.get(i);

            // A running activity also counts as ready.
            if(ar.mActivity.getClass().equals(clazz) && (ar.mState == READY || ar.mState == RUNNING))
                return ar.mActivity;
        }
        return null;
    }

    public Activity getLast()
    {
        return mActivityList.isEmpty()? null : mActivityList.get(mActivityList.size()-1).mActivity;
    }

    public void remove(Activity activity)
    {
        for(ActivityRecord ar : mActivityList)
            if(ar.mActivity == activity)
            {
                // Removing an item while iterating with for-each is only safe here because the
                // method returns straight away. Continuing the loop would throw
                // ConcurrentModificationException.
                mActivityList.remove(ar);
                // The long delay lets a new activity report its state before the watchdog sees an
                // empty or stopped list. This stops a quick switch between screens from sending
                // the app to the background.
                mWatchDog.start(4000);
                return;
            }

        throw new IllegalStateException("Removing activity "+activity.getClass().getName()+" which has not been added");
    }

    public void finishAll()
    {
        // Starts past the last element and walks back, so the newest activity is finished first.
        ListIterator<ActivityRecord> iterator = mActivityList.listIterator(mActivityList.size());
        while(iterator.hasPrevious())
            iterator.previous().mActivity.finish();
    }

    public boolean isAnyActivityRunning()
    {
        for(ActivityRecord ar : mActivityList)
            if(ar.mState == RUNNING)
                return true;
        return false;
    }

    public void notifyLanguageChanged(boolean isLanguageChanged) {
        ListIterator<ActivityRecord> iterator = mActivityList.listIterator(mActivityList.size());
        while(iterator.hasPrevious()) {
            Activity activity =iterator.previous().mActivity;
            // These checks are separate ifs, so an activity of more than one of these types is
            // notified once for each type.
            if ( activity instanceof SoftphoneActivity ) {
                ((SoftphoneActivity)activity).notifyLanguageChanged(isLanguageChanged);
            }
            if ( activity instanceof SoftphoneListActivity ) {
                ((SoftphoneListActivity)activity).notifyLanguageChanged(isLanguageChanged);
            }
            if ( activity instanceof BackToCallTabActivity ) {
                ((BackToCallTabActivity)activity).notifyLanguageChanged(isLanguageChanged);
            }
        }
    }

    public boolean isAnyActivityReady()
    {
        for(ActivityRecord ar : mActivityList)
            if(ar.mState == READY || ar.mState == RUNNING)
                return true;
        return false;
    }

    public int getHighestActivityState()
    {
        // An empty list gives STOPPED.
        int state = STOPPED;
        for(ActivityRecord ar : mActivityList)
            if(ar.mState > state)
                state = ar.mState;
        return state;
    }

    public void activityChanged(Activity a, int state)
    {
        for(ActivityRecord ar : mActivityList)
            if(ar.mActivity == a)
            {
                boolean changed = ar.mState != state;
                ar.mState = state;
                // The timer restarts only on a real change. Leaving STOPPED is reported after 50
                // ms, while entering STOPPED waits 4000 ms so a following activity can become
                // visible first.
                if(changed) mWatchDog.start(state == 0? 4000 : 50);
                return;
            }

        throw new IllegalStateException("unknown activity "+a.getClass().getName());
    }

    /**
     * Apply theme to all activities.
     */
    public void rethemeAll()
    {
        ListIterator<ActivityRecord> iterator = mActivityList.listIterator(mActivityList.size());
        while (iterator.hasPrevious())
        {
            ThemeManager.applyTheme(iterator.previous().mActivity);
        }
    }

    private static class WatchDog extends Handler implements Runnable
    {
        private RunningActivities mActivities;

        public WatchDog(RunningActivities activities)
        {
            mActivities = activities;
        }

        public void start(int timeout)
        {
            // Removing the pending run first keeps this Runnable queued at most once.
            cancel();
            postDelayed(this, timeout);
        }

        @Override
        public void run()
        {
            int highestState = mActivities.getHighestActivityState();

            // Maps the SDK flags onto the same three-level scale. Background means STOPPED, active
            // means RUNNING, and anything in between means READY.
            int sdkState = Instance.System.isApplicationInBackground()? STOPPED :
                           Instance.System.isApplicationActive()? RUNNING : READY;

            Log.debug(TAG, "activities:%s sdk:%s", getTitle(highestState), getTitle(sdkState));

            if(highestState != sdkState)
            {
                // Cases fall through on purpose so the SDK moves one level at a time. For example,
                // activities STOPPED with the SDK RUNNING calls applicationWillResignActive and
                // then applicationDidEnterBackground. Activities RUNNING with the SDK STOPPED
                // calls applicationWillEnterForeground and then applicationDidBecomeActive.
                // Activities READY with the SDK STOPPED calls only applicationWillEnterForeground.
                switch(highestState)
                {
                case STOPPED:
                    switch(sdkState)
                    {
                    case RUNNING:
                        Instance.System.applicationWillResignActive();
                    case READY:
                        Instance.System.applicationDidEnterBackground();
                    }
                    break;

                case READY:
                    switch(sdkState)
                    {
                    case STOPPED:
                        Instance.System.applicationWillEnterForeground();
                        break;
                    case RUNNING:
                        Instance.System.applicationWillResignActive();
                    }
                    break;

                case RUNNING:
                    switch(sdkState)
                    {
                    case STOPPED:
                        Instance.System.applicationWillEnterForeground();
                    case READY:
                        Instance.System.applicationDidBecomeActive();
                    }
                    break;
                }
            }
        }

        public void cancel()
        {
            // Removes every pending post of this Runnable from the handler's queue.
            removeCallbacks(this);
        }
    }
}
