/*
 * Lazily created singleton with static helpers that read the network operator's name and numeric
 * code from the platform TelephonyManager, obtained through the application context. Both helpers
 * return null when the telephony service is unavailable.
 */
package app.ui;

import android.telephony.TelephonyManager;

public class TelephonyHelper {
    private static TelephonyHelper instance;
    private static final String TAG = TelephonyHelper.class.getSimpleName();

    private TelephonyHelper() {
    }

    public static synchronized TelephonyHelper getInstance() {
        TelephonyHelper telephonyHelper;
        synchronized (TelephonyHelper.class) {
            if (instance == null) {
                instance = new TelephonyHelper();
            }
            telephonyHelper = instance;
        }
        return telephonyHelper;
    }

    public static String getNetworkOperatorName() {

        // "phone" is the telephony service name; a device without telephony can return null here.
        TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getAppContext().getSystemService("phone");
        if (telephonyManager == null) {
            return null;
        }
        return telephonyManager.getNetworkOperatorName();
    }

    public static String getNetworkOperator() {
        TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getAppContext().getSystemService("phone");
        if (telephonyManager == null) {
            return null;
        }
        // The operator code is the mobile country code followed by the network code, as a five- or
        // six-digit string.
        return telephonyManager.getNetworkOperator();
    }
}
