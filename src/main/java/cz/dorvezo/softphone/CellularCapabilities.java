/*
 * Reports whether the device can place cellular calls, judging only by the phone type that the
 * telephony service reports.
 */
package cz.dorvezo.softphone;

import android.content.Context;
import android.telephony.TelephonyManager;

public final class CellularCapabilities
{

    public static boolean canPlaceCalls(Context context)
    {
        TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // GSM and CDMA radios count as able to call; NONE and any other phone type fall through to
        // false.
        switch (telephony.getPhoneType())
        {
            case TelephonyManager.PHONE_TYPE_CDMA:
            case TelephonyManager.PHONE_TYPE_GSM:
                return true;
            case TelephonyManager.PHONE_TYPE_NONE:
            default:
                return false;
        }
    }

    public static boolean hasCellularNetwork(Context context)
    {
        return true;
    }

}
