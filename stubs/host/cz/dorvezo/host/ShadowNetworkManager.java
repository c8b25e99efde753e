// Stand-in for the vendor's native library (host: Robolectric shadow): a network change makes the engine register its accounts
// again and tell the app.
package cz.dorvezo.host;

import cz.dorvezo.ali.Log;
import cz.dorvezo.internal.NetworkManager;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Observer;
import cz.dorvezo.libsoftphone.data.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

@Implements(value = NetworkManager.class, callNativeMethodsByDefault = true)
public class ShadowNetworkManager {

	// Instance.System reads the network type itself (getCurrentNetworkType)
	@Implementation
	protected void update(Network status) {
		Log.info(NetworkManager.TAG, "Network: %s", status);
		Instance.Registration.updateAll();
		Observer observer = ReflectionHelpers.getStaticField(Instance.class, "sObserver");
		if (observer != null)
			observer.onNetworkChangeDetected(status);
	}
}
