package cz.dorvezo.softphone;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

/**
 * The host's part of starting the app, as a device does it: the application is created, the launcher activity is
 * launched, and each activity that the app starts in turn is launched too. Writes target/screen.png.
 * Run with {@code mvn -q test -Dtest=StartApp [-Dprovisioning=FILE]}; with a provisioning file, the start places it
 * in the app's data dir first, as the cloud sign-in does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		String provisioning = System.getProperty("provisioning");
		Activity activity = launch(provisioning == null ? null : new File(provisioning));
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("First screen: " + activity.getClass().getName() + ", picture in target/screen.png");
	}

	/** Launches the app from its launcher, following the activities it starts; returns the one in front. */
	public static Activity launch(File provisioning) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		if (provisioning != null)
			Files.copy(provisioning.toPath(), new File(app.getDir("data", 0), "provisioning.xml").toPath());
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity front = null;
		for (int i = 0; intent != null && i < 10; i++) {
			// as on a device, an activity that finishes in onCreate goes no further
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
			if (!controller.get().isFinishing())
				controller.start().postCreate(null).resume().visible();
			Activity next = controller.get();
			ShadowLooper.idleMainLooper();
			if (front == null || !next.isFinishing())
				front = next;
			intent = shadowOf(app).getNextStartedActivity();
			while (intent != null && intent.getComponent() == null)
				intent = shadowOf(app).getNextStartedActivity();
		}
		return front;
	}
}
