/*
 * Caches call rates per number and fetches missing ones asynchronously through the account
 * management settings. A lookup returns the cached rate at once; on a miss it starts a query and
 * returns the LOADING marker when the query was started. When the rate arrives it is stored and
 * the caller's callback notified; a null rate removes the number instead.
 */
package cz.dorvezo.rate;

import cz.dorvezo.softphone.settings.AccountManagement;
import cz.dorvezo.softphone.settings.Settings;

import java.util.HashMap;

public class RateCache extends HashMap<String, String> {
    private static final long serialVersionUID = 3243500512746899771L;
    /**
     * A distinct String object, so callers can tell a pending lookup apart by identity.
     */
    public static final String LOADING = new String();

    public interface RateQueryCallcack {
        void onRateQuerySuccess(String number, String rate);
    }

    public String queryNumber(final String number, final RateQueryCallcack callback) {
        String ret = get(number);
        if(ret==null) {
            // LOADING is only returned, never stored, so each miss before the rate arrives starts
            // another query; a query that fails to start yields null.
            if(Settings.accountManagement.getNumberRate(number, new AccountManagement.RateCallback() {
                @Override
                public void onRate(String number, String rate) {
                    if(rate==null) {
                        remove(number);
                    } else {
                        put(number, rate);
                        if(callback!=null) {
                            callback.onRateQuerySuccess(number, rate);
                        }
                    }
                }
            })) {
                ret=LOADING;
            }
        }
        return ret;
    }
}
