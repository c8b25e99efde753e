// Stand-in for the vendor's VoIP engine SDK (not available here): receives a call rate lookup's result.
package cz.dorvezo.libsoftphone.callback;

import cz.dorvezo.libsoftphone.data.Rate;

public interface RateCallback {
	void onRateReceived(Rate.Record record);
}
