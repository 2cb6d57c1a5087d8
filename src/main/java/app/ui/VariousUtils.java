package app.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.landalor.android.model.MXMCoreUser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class containing various utility functions
 */
public class VariousUtils extends PrefsMode {

    /**
     * Adjusts the specified imageUrl so that it is more fitting the context based on the accountype
     *
     * @param imageUrl    the profile image's url to adjust
     * @param accountType the type of the user's account
     */
    public static String adjustImageUrl(String imageUrl, AccountType accountType) {
        // An empty or null url returns null. A null account type returns the url unchanged.
        if (TextUtils.isEmpty(imageUrl))
            return null;
        if (accountType == null)
            return imageUrl;
        if (accountType.isFacebook()) {
            // Example: ".../picture" becomes ".../picture/?type=large".
            if (imageUrl.endsWith("picture"))
                imageUrl += "/?type=large";
            else if (imageUrl.endsWith("picture/"))
                imageUrl += "?type=large";
        } else if (accountType.isGooglePlus()) {
            // "...?sz=50" becomes "...?sz=300". replace changes every "?sz=50" in the url, not
            // just the suffix.
            if (imageUrl.endsWith("?sz=50"))
                imageUrl = imageUrl.replace("?sz=50", "?sz=300");
            else if (imageUrl.endsWith("photo.jpg"))
                imageUrl += "?sz=300";
        }
        return imageUrl;
    }

    /**
     * Takes a provided url and returns its https version
     */
    public static String toHttps(String url) {
        if (url != null && url.startsWith("http:")) {
            StringBuilder sb = new StringBuilder(url.length() + 1);
            sb.append("https:").append(url, 5, url.length());
            return sb.toString();
        }
        return url;
    }

    /**
     * Returns the root status of the Android device
     *
     * @return "1" if the Android device is rooted, otherwise "0"
     */
    public static String getRootStatus() {
        // Any exception while probing is reported as not rooted, "0".
        try {
            return hasSuBinary() ? "1" : "0";
        } catch (Exception ex) {
            return "0";
        }
    }

    private static boolean hasSuBinary() {
        return checkBinaryExists("su");
    }

    public static boolean checkBinaryExists(String binName) {
        boolean suResult = false;
        AppLogger.info("CoreVariousUtils", "Checking for " + binName);
        if (suResult == false) {
            AppLogger.info("CoreVariousUtils", "Trying second method");
            suResult = false;
            AppLogger.info("CoreVariousUtils", "Checking for " + binName);
            // Look for the binary in the usual install locations
            String[] place = { "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };
            int i = 0;
            int c = place.length;
            // Stops at the first listed directory where binName exists. Only existence is checked,
            // not whether the file can run.
            while (i < c) {
                String sup = place[i] + binName;
                File su = new File(sup);
                if (su.exists()) {
                    suResult = true;
                    break;
                } else {
                    i++;
                }
            }
        }
        return suResult;
    }

    /**
     * Returns false for a null context. Otherwise returns true whenever the installer is empty or
     * differs from the package compared against.
     */
    private static boolean isNotFromPlayStore(Context _context, String app_package) {
        if (_context != null) {
            PackageManager packMan = _context.getPackageManager();
            String installer = packMan.getInstallerPackageName(app_package);
            boolean proper = !TextUtils.isEmpty(installer) && installer.equals("com.android.vending");
            if (!proper)
                return true;
        }
        return false;
    }

    public static String getNotFromPlayStoreFlag(Context context, String packageName) {
        String result = "0";
        boolean notFromPlayStore = VariousUtils.isNotFromPlayStore(context, packageName);
        if (notFromPlayStore)
            result = "1";
        return result;
    }

    /**
     * The country comes from getCountryCode, then the user's location, then the default locale.
     * Example: language "EN" and country "us" give "en_US". An empty fallback country gives "en_".
     */
    public static String getLocaleCode(Context context) {
        MXMCoreUser user=MXMCoreUser.getInstance(context);
        String country = getCountryCode(context);
        //Fall back to the user's location or the default locale when no country code is available
        if (TextUtils.isEmpty(country)) {
            if (user.getLocation() != null && user.getLocation().hasCountry())
                country = user.getLocation().getCountry();
            else
                country = Locale.getDefault().getCountry();
        }
        return Locale.getDefault().getLanguage().toLowerCase() + "_" + country.toUpperCase();
    }

    /**
     * The country of the SIM card, else of the mobile network (ISO 3166 two letters, lower case),
     * or null when the device has neither (e.g. no telephony).
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return null;
        }
        try {
            android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager)
                    context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) {
                return null;
            }
            String country = tm.getSimCountryIso();
            if (TextUtils.isEmpty(country) && tm.getPhoneType() != android.telephony.TelephonyManager.PHONE_TYPE_CDMA) {
                country = tm.getNetworkCountryIso();
            }
            return TextUtils.isEmpty(country) ? null : country.toLowerCase(Locale.US);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String getTimezoneOffsetCode() {
        // A new formatter is made on each call. SimpleDateFormat is not thread-safe, so one shared
        // instance would need synchronization.
        SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("Z");
        TIME_FORMAT.setTimeZone(TimeZone.getDefault());
        Date d1 = new Date(System.currentTimeMillis());
        // The sign is replaced by a letter: "+0100" becomes "A0100", and "-0500" becomes "B0500".
        String res = TIME_FORMAT.format(d1).replace('+', 'A').replace('-', 'B');
        return res;
    }
}
