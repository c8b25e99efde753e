package cz.dorvezo.appcontext;

import android.content.Context;
import android.content.Intent;

/**
 * Controls the behaviour of the EULA.
 * Including if we show the EULA and which activity is being launched for EULA.
 */
public interface EulaManagement {

    boolean showEula();
    Intent getEulaActivityIntent(Context context);

}
