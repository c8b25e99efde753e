// Host (Robolectric): the tabs' embedded activities. A device's LocalActivityManager launches them through ActivityThread,
// which Robolectric does not run; here each is launched through Robolectric's ActivityController, with the tab activity
// as its parent and its window handed to the TabHost, and follows the parent's life cycle.
package cz.dorvezo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	private final LinkedHashMap<String, ActivityController<? extends Activity>> mActivities = new LinkedHashMap<String, ActivityController<? extends Activity>>();
	private Activity mParent;
	private String mCurrentId;
	private boolean mResumed;

	@Implementation
	protected void __constructor__(Activity parent, boolean singleMode) {
		mParent = parent;
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		ActivityController<? extends Activity> controller = mActivities.get(id);
		if (mResumed && mCurrentId != null && !mCurrentId.equals(id))
			mActivities.get(mCurrentId).pause();
		if (controller == null) {
			try {
				controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			shadowOf(controller.get()).setParent(mParent);
			mActivities.put(id, controller);
			controller.create().start().postCreate(null);
		} else if (mResumed && id.equals(mCurrentId)) {
			return controller.get().getWindow();
		}
		mCurrentId = id;
		if (mResumed)
			controller.restart().resume();
		return controller.get().getWindow();
	}

	@Implementation
	protected Activity getActivity(String id) {
		ActivityController<? extends Activity> controller = mActivities.get(id);
		return controller == null ? null : controller.get();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return mCurrentId == null ? null : getActivity(mCurrentId);
	}

	@Implementation
	protected String getCurrentId() {
		return mCurrentId;
	}

	@Implementation
	protected void dispatchCreate(Bundle state) {
	}

	@Implementation
	protected Bundle saveInstanceState() {
		return null;
	}

	// as on a device, a stopped activity is restarted (onRestart, onStart) before it resumes; restart() leaves a started one as it is
	@Implementation
	protected void dispatchResume() {
		mResumed = true;
		if (mCurrentId != null)
			mActivities.get(mCurrentId).restart().resume();
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		mResumed = false;
		if (mCurrentId != null)
			mActivities.get(mCurrentId).pause();
	}

	@Implementation
	protected void dispatchStop() {
		for (ActivityController<? extends Activity> controller : mActivities.values())
			controller.stop();
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		for (ActivityController<? extends Activity> controller : new ArrayList<ActivityController<? extends Activity>>(mActivities.values()))
			controller.destroy();
		mActivities.clear();
		mCurrentId = null;
	}
}
