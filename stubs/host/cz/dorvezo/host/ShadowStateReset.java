// Stand-in for the vendor's native library (host: Robolectric plugin): each test starts as a new process would, with the
// engine's and the app's process-wide state as it is when their classes are first loaded.
package cz.dorvezo.host;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ShadowStateReset implements TestEnvironmentLifecyclePlugin {
	private static final String[] ROOTS = { "cz.dorvezo.libsoftphone.Instance", "cz.dorvezo.libsoftphone.data.Call",
		"cz.dorvezo.jni.JNI", "cz.dorvezo.softphone.SoftphoneApplication", "cz.dorvezo.softphone.Softphone", "cz.dorvezo.softphone.theme.ThemeManager",
		"cz.dorvezo.iab.IabManager", "cz.dorvezo.util.QuickDialUtil", "cz.dorvezo.softphone.ui.MainTabActivity" };

	// per sandbox class loader: each static field with its value when first seen
	private static final Map<ClassLoader, Map<Field, Object>> sInitial = new HashMap<ClassLoader, Map<Field, Object>>();

	@Override
	public void onSetupApplicationState() {
		ShadowCloudphoneAppContext.sResetRequested = false;
		// the host's media player plays any sound, as a device's does
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		try {
			ClassLoader loader = getClass().getClassLoader();
			Map<Field, Object> initial = sInitial.get(loader);
			if (initial == null) {
				initial = new HashMap<Field, Object>();
				List<Class<?>> classes = new ArrayList<Class<?>>();
				for (String root : ROOTS)
					collect(Class.forName(root, true, loader), classes);
				for (Class<?> c : classes)
					for (Field f : c.getDeclaredFields())
						if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic() && !f.isEnumConstant()) {
							f.setAccessible(true);
							initial.put(f, f.get(null));
						}
				sInitial.put(loader, initial);
				return;
			}
			for (Map.Entry<Field, Object> e : initial.entrySet()) {
				Object v = e.getValue();
				if (v instanceof Collection)
					((Collection<?>) v).clear();
				else if (v instanceof Map)
					((Map<?, ?>) v).clear();
				else if (v instanceof StringBuilder)
					((StringBuilder) v).setLength(0);
				if (!Modifier.isFinal(e.getKey().getModifiers()))
					e.getKey().set(null, v);
			}
			// the call screen's calls (its class needs the app's looper to load, so it is not a root)
			((Collection<?>) Class.forName("cz.dorvezo.module.dial.ui.CallActivity", true, loader).getField("sList").get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void collect(Class<?> c, List<Class<?>> into) {
		into.add(c);
		for (Class<?> nested : c.getDeclaredClasses())
			collect(nested, into);
	}
}
