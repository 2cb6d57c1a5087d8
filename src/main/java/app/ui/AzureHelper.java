/*
 * Builds tag lists that describe the app, device, user and account, and registers the device's
 * push registration ID with two Azure Notification Hubs. The multicast hub gets the full tag set
 * and the unicast hub gets identity-focused tags. Each register call first deletes every existing
 * registration for the same push ID, then registers with freshly collected tags and returns the
 * hub's registration ID, or null on failure. The hub clients are created lazily and cached in
 * static fields. resetHubs is a preference-flagged routine that unregisters both hubs and re-runs
 * registration through GcmHelper.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.microsoft.windowsazure.messaging.NotificationHub;
import com.microsoft.windowsazure.messaging.Registration;
import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.vending.billing.util.MXMActiveProduct;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

public class AzureHelper {

    //----------------------------------------- registers to topics at Azure Notification Hubs

    private static final boolean isDebug = MxmApplication.isDebuggable();
    /**
     * Name of the SharedPreferences file that holds the reset flag below.
     */
    private static String prefsName = AzureHelper.class.getSimpleName() + ".SP_NAME";
    /**
     * The flag reads as true when absent, so resetHubs acts on the first call that meets its
     * conditions and afterwards sees false.
     */
    private static String resetFlagKey = prefsName + ".SHOULD_RESET_HUB_V1";

    /**
     * Filled on first use by unicastHubInstance and multicastHubInstance and reused by later
     * register and unregister calls; resetHubs builds its own hub objects instead.
     */
    private static NotificationHub unicastHub;
    private static NotificationHub multicastHub;
    /**
     * Anchored at both ends, so the whole tag must consist of letters, digits and _ @ - . : #; the
     * * also accepts an empty string, which is why removeInvalidTags checks for empty tags
     * separately.
     */
    private static String tagPattern = "^[a-zA-Z0-9_@\\-.:#]*$";

    /**
     * Acts only when a user token exists, push is enabled and the reset flag is still true. An
     * unregister failure on one hub is printed and does not stop the other hub or the
     * re-registration.
     */
    public static void resetHubs(Context context) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
        //Is it valid reset
        if (!TextUtils.isEmpty(ConfigManager.getUserToken()) && GcmHelper.isPushEnabled() && sp.getBoolean(resetFlagKey, true)) {
            try {
                NotificationHub hub = new NotificationHub(getHubName("unicast-hub"), getHubConnectionString("unicast-hub"), context);
                try {
                    hub.unregister();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                hub = new NotificationHub(getHubName("multicast-hub"), getHubConnectionString("multicast-hub"), context);
                try {
                    hub.unregister();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Runs only after both unregister attempts, whatever their outcome; any throwable
                // from building the hubs or registering is printed, not rethrown.
                GcmHelper.register(context, false, true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        // Written even when the conditions above failed, so the reset body runs at most once per
        // preferences file; commit() writes synchronously.
        sp.edit().putBoolean(resetFlagKey, false).commit();
    }

    /**
     * Picks the debug or release connection string for a hub key based on isDebug; an unknown key
     * throws InvalidParameterException.
     */
    private static String getHubConnectionString(String hub) {
        switch (hub) {
            case "multicast-hub":
                return (isDebug ? "Endpoint=sb://news-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<MULTICAST_DEBUG_ACCESS_KEY>" :
                        "Endpoint=sb://news-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<MULTICAST_RELEASE_ACCESS_KEY>"
                );
            case "unicast-hub":
                return(isDebug ?
                        "Endpoint=sb://news-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<UNICAST_DEBUG_ACCESS_KEY>" :
                        "Endpoint=sb://news-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<UNICAST_RELEASE_ACCESS_KEY>"
                );

            case "artists-hub":
                return (isDebug ?
                        "Endpoint=sb://news-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<ARTISTS_DEBUG_ACCESS_KEY>" :
                        "Endpoint=sb://news-hub.example/;SharedAccessKeyName=DefaultListenSharedAccessSignature;SharedAccessKey=<ARTISTS_RELEASE_ACCESS_KEY>"
                );
        }
        throw new InvalidParameterException("hubName " + hub + " not valid");
    }

    /**
     * Example: "unicast-hub" becomes "dev-unicast-hub" in debug builds and stays unchanged
     * otherwise. Callers pass the same key here and to getHubConnectionString so that the name and
     * the endpoint match.
     */
    public static String getHubName(String hub) {
        return isDebug ? "dev-" + hub : hub;
    }

    //----------------------------------------- Multicast

    private static ArrayList<String> collectTags(Context context) {
        // Tags are added in this order: app version, user profile, device, installation ID,
        // system, premium, settings and account. If one helper throws, collection stops there but
        // keeps the tags already added, and filtering still runs.
        ArrayList<String> tags = new ArrayList<>();
        try {
            tags.addAll(appVersionTags(context));
            tags.addAll(userTags(context));
            tags.addAll(deviceTags(context));
            tags.addAll(installationIdTags(context));
            tags.addAll(systemTags(context));
            tags.addAll(premiumTags());
            tags.addAll(settingsTags());
            tags.addAll(accountTags());
        } catch (Exception e) {
            e.printStackTrace();
        }

        removeInvalidTags(tags);
        return tags;
    }

    public static JSONArray getMulticastTagsJson(Context context) {
        ArrayList<String> tags = collectTags(context);

        // Same tags that registerMulticastHub sends, serialized for callers that need JSON.
        JSONArray tagsJSON = new JSONArray(tags);
        AppLogger.debug("AzureHelper", "getMulticastHubValuesJson" + tagsJSON);

        return tagsJSON;
    }


    //----------------------------------------- Unicast

    private static ArrayList<String> collectUnicastTags(Context context) {
        // Leaves out the app-version, profile and device tags of collectTags and starts with
        // userIdTags, keeping the identity and state tags; a failure mid-way keeps the partial
        // list.
        ArrayList<String> tags = new ArrayList<>();
        try {
            tags.addAll(userIdTags(context));
            tags.addAll(installationIdTags(context));
            tags.addAll(systemTags(context));
            tags.addAll(premiumTags());
            tags.addAll(settingsTags());
            tags.addAll(accountTags());
        } catch (Exception e) {
            e.printStackTrace();
        }

        removeInvalidTags(tags);
        return tags;
    }


    public static JSONArray getUnicastTagsJson(Context context) {
        ArrayList<String> tags = collectUnicastTags(context);

        // Same tags that registerUnicastHub sends, serialized as JSON.
        JSONArray tagsJSON = new JSONArray(tags);
        AppLogger.debug("AzureHelper", "getUnicastHubValuesArrayJson" + tagsJSON);
        return tagsJSON;
    }

    // ------------------------------

    private static ArrayList<String> installationIdTags(Context context) {
        ArrayList<String> tags = new ArrayList<>();
        // One tag, the device ID; a null or empty ID is later dropped by removeInvalidTags.
        tags.add(DeviceIdProvider.getDeviceId(context ,null));
        return tags;

    }

    private static ArrayList<String> userIdTags(Context context) {
        ArrayList<String> tags = new ArrayList<>();
        MXMCoreUser user = MXMCoreUser.getInstance(context);
        // User ID and email are added only when an ID exists. An empty email, or one with
        // characters outside tagPattern such as '+', is removed later.
        if (user!=null && !StringHelper.isBlank(user.getUserId())) {
            tags.add(user.getUserId());
            tags.add(user.getEmail());
        }
        return tags;

    }

    private static ArrayList<String> deviceTags(Context context) {
        ArrayList<String> tags = new ArrayList<>();

        // Example: device name "devname" and model "m1" give "devname_m1", "m1" and "devname"; a
        // name containing spaces fails tagPattern and is dropped.
        tags.add(ShareUtils.getDeviceName(context) + "_" + ShareUtils.getDeviceModel());
        tags.add(ShareUtils.getDeviceModel());
        tags.add(ShareUtils.getDeviceName(context));

        return tags;
    }

    private static ArrayList<String> userTags(Context context) {
        ArrayList<String> tags = new ArrayList<>();
        MXMCoreUser user = MXMCoreUser.getInstance(context);
        if (user != null) {
            String gender = user.getGender();
            // Gender tags need a non-blank gender, while the birthday tag is independent of it.
            if (!StringHelper.isBlank(gender)) {
                tags.add(gender);
                tags.add(gender + "_" + ShareUtils.getDeviceName(context));
            }

            String birthday = user.getFormattedBirthDate();
            if (!StringHelper.isBlank(birthday))
                tags.add(birthday);

            if (!StringHelper.isBlank(gender)) {
                String versionName = MxmApplication.getVersionName();
                // Example: version "2.1" and gender "f" give "2.1_f", then "2.1_<device name>_f"
                // and "2.1_<model>_f".
                tags.add(versionName + "_" + gender);
                tags.add(versionName + "_" + ShareUtils.getDeviceName(context) + "_" + gender);
                tags.add(versionName + "_" + ShareUtils.getDeviceModel() + "_" + gender);
            }

        }

        return tags;
    }

    private static ArrayList<String> systemTags(Context context) {
        ArrayList<String> tags = new ArrayList<>();

        // -1 marks a failed lookup; it becomes an empty tag, which removeInvalidTags drops.
        int versionCode = -1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            AppLogger.errorWithThrowable("AzureHelper", e.getMessage(), e);
        }

        tags.add(versionCode == -1 ? "" : String.valueOf(versionCode));

        // The prefixes "pkg:", "cluster:" and "bc:" keep these values apart from bare tags; the
        // colon is allowed by tagPattern.
        tags.add("pkg:" + MxmApplication.getOwnPackageName());

        tags.add("cluster:" + ConfigManager.getCluster());

        tags.add("bc:" + (isDebug ? "Debug" : "Release"));

        return tags;
    }

    private static ArrayList<String> appVersionTags(Context context) {
        ArrayList<String> tags = new ArrayList<>();

        String versionName = MxmApplication.getVersionName();
        tags.add(versionName);
        tags.add(versionName + "_" + ShareUtils.getDeviceName(context));
        tags.add(versionName + "_" + ShareUtils.getDeviceModel());
        // The version code also appears in systemTags, taken there from PackageManager, so a
        // matching value can appear twice because duplicates are not removed.
        tags.add(MxmApplication.getVersionCode());

        return tags;
    }



    private static ArrayList<String> premiumTags() {
        ArrayList<String> tags = new ArrayList<>();

        // "premium" reflects only that billing is available; the remove-ads product ID is added
        // only when findRemoveAds returns a product.
        if (InappHelper.isBillingAvailable()) {
            tags.add("premium");
        }

        MXMActiveProduct activeProduct = MXMActiveProduct.findRemoveAds();
        if (activeProduct != null) {
            tags.add(activeProduct.getProductId());
        }
        return tags;
    }

    private static ArrayList<String> settingsTags() {
        // collectTags copies these elements with addAll, so the later filtering never changes the
        // list returned here.
        return ConfigManager.getNotificationTags();
    }

    private static ArrayList<String> accountTags() {
        ArrayList<String> tags = new ArrayList<>();

        // The same user token gates resetHubs; it is added only when non-empty.
        String userId = ConfigManager.getUserToken();
        if (!TextUtils.isEmpty(userId)) {
            tags.add(userId);
        }

        return tags;
    }

    //-------- register/unregister Azure Notification hub

    public static String registerMulticastHub(String registrationIDGoogle, Context context) {
        // Stays null if any step below throws, so a null return means registration did not
        // complete.
        String registrationIDAzure = null;

        try {
            NotificationHub multicastHub = multicastHubInstance(context);

            // Deletes earlier registrations for this push ID first, so that registrations with old
            // tags do not remain beside the new one.
            cleanNotificationHub(multicastHub, registrationIDGoogle);

            ArrayList<String> tags = collectTags(context);

            AppLogger.debug("AzureHelper", "getMulticastHubValuesArray" + tags);

            Registration registrationAzure = multicastHub.register(registrationIDGoogle, tags.toArray(new String[0]));
            registrationIDAzure = registrationAzure.getRegistrationId();

            AppLogger.info("AzureHelper", "registerMulticastHub registered OK! RegistrationIDAzure -> " + registrationIDAzure + " | registrationIDGoogle -> " + registrationIDGoogle);


        } catch (Exception e) {
            AppLogger.errorWithThrowable("AzureHelper", "registerMulticastHub Exception", e);
        }
        return registrationIDAzure;
    }

    /**
     * Does the same as registerMulticastHub, but on the unicast hub with collectUnicastTags.
     */
    public static String registerUnicastHub(String registrationIDGoogle, Context context) {
        String registrationIDAzure = null;

        try {
            NotificationHub unicastHub = unicastHubInstance(context);

            cleanNotificationHub(unicastHub, registrationIDGoogle);

            ArrayList<String> tags = collectUnicastTags(context);

            AppLogger.debug("AzureHelper", "getUnicastHubValuesArray" + tags);

            Registration registrationAzure = unicastHub.register(registrationIDGoogle, tags.toArray(new String[0]));
            registrationIDAzure = registrationAzure.getRegistrationId();

            AppLogger.info("AzureHelper", "registerUnicastHub registered OK! RegistrationIDAzure -> " + registrationIDAzure + " | registrationIDGoogle -> " + registrationIDGoogle);

        } catch (Exception e) {
            AppLogger.errorWithThrowable("AzureHelper", "registerUnicastHub Exception", e);
        }
        return registrationIDAzure;
    }

    // we remove all registration to same gcm token present in Azure
    private static void cleanNotificationHub(NotificationHub hub, String registrationIDGCM) {
        // Lists every registration tied to the push ID and deletes each one. A failed delete is
        // logged and the loop goes on. A failed listing ends the method without throwing, so the
        // caller still registers.
        try {
            ArrayList<Registration> alerts = hub.getRegistrationInformationList(registrationIDGCM);
            AppLogger.debug("AzureHelper", "Registration before = " + alerts.size());

            for (Registration alert : alerts) {
                AppLogger.debug("AzureHelper", "Registration ID " + alert.getRegistrationId());
                try {
                    hub.deleteRegistration(alert.getRegistrationId());
                } catch(Exception e) {
                    AppLogger.errorWithThrowable("AzureHelper", "deleteRegistration exception", e);
                    e.printStackTrace();
                }
            }
            // The second listing, made only to log the remaining count, runs only in debuggable
            // builds.
            if(MxmApplication.isDebuggable()) {
                AppLogger.debug("AzureHelper", "Registration after = " + hub.getRegistrationInformationList(registrationIDGCM).size());
            }
            AppLogger.info("AzureHelper", "cleanNotificationHub OK!");
        } catch (Exception e) {
            AppLogger.errorWithThrowable("AzureHelper", "cleanNotificationHub exception", e);
        }
    }

    private static NotificationHub unicastHubInstance(Context context) {
        if (unicastHub == null) {
            // Built once from getHubName and getHubConnectionString with the same key, then
            // reused; the context passed to the client is the one from the first call.
            unicastHub = new NotificationHub(getHubName("unicast-hub"), getHubConnectionString("unicast-hub"), context);
        }
        return unicastHub;
    }

    private static NotificationHub multicastHubInstance(Context context) {
        if (multicastHub == null) {
            multicastHub = new NotificationHub(getHubName("multicast-hub"), getHubConnectionString("multicast-hub"), context);
        }
        return multicastHub;
    }

    /**
     * Errors are logged, not thrown, so callers get no signal of failure.
     */
    public static void unregisterMulticastHub(Context context) {
        try {
            NotificationHub multicastHub = multicastHubInstance(context);
            multicastHub.unregister();
            AppLogger.info("AzureHelper", "unregisterMulticastHub unregistered OK");
        } catch (Exception e) {
            AppLogger.errorWithThrowable("AzureHelper", "unregisterMulticastHub Exception", e);
        }
    }

    public static void unregisterUnicastHub(Context context) {
        try {
            NotificationHub unicastHub = unicastHubInstance(context);
            unicastHub.unregister();
            AppLogger.info("AzureHelper", "unregisterUnicastHub unregistered OK");
        } catch (Exception e) {
            AppLogger.errorWithThrowable("AzureHelper", "unregisterUnicastHub Exception", e);
        }
    }

    /**
     * Removes tags in place through the iterator, which avoids ConcurrentModificationException.
     * Null or empty tags go first, then any tag with a character outside tagPattern. Example:
     * "2.1_f" stays and "my phone" is removed because of the space.
     */
    private static void removeInvalidTags(ArrayList<String> tags) {
        Pattern p = Pattern.compile(tagPattern);
        Iterator<String> iterator = tags.iterator();
        while (iterator.hasNext()) {
            String tag = iterator.next();

            if (TextUtils.isEmpty(tag)) {
                iterator.remove();
            } else {
                Matcher m = p.matcher(tag);
                if (!m.find()){
                    AppLogger.debug("AzureHelper","removeInvalidTag " + tag);
                    iterator.remove();
                }
            }

        }
    }
}
