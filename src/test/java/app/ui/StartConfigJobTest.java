/*
 * Tests that the first start of MainActivity gets a user token and the remote config from the
 * local server and stores them. They check the user session, the shared preferences, the config
 * name and cluster, the stored user location and the device id the server recorded with the token.
 * StoredSessionApp and SharedIdApp seed state in beforeStart before the app starts. The first
 * writes a previous token and device id into preferences; the second makes another app's OpenUDID
 * service resolvable and answer with its own id. askForDeviceId speaks that service's binder
 * protocol: it sends an int, expects the same int back, then reads a string.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import com.landalor.android.core.utils.openuid.OpenUDID_service;
import com.landalor.android.model.MXMCoreUser;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui.testing.Screen;
import app.ui.testing.ServerState;

/** S4: the start gets the user token and the remote config from the API and keeps them. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class StartConfigJobTest {

    /** The app run once before: its token (which the server has since forgotten) and device id. */
    public static class StoredSessionApp extends LocalServerApp {
        @Override
        protected void beforeStart() {
            // commit writes synchronously, so the values are in place before the start reads them.
            getSharedPreferences("MXMConfig.MXM_CONFIG_SHARED_PREFERENCES", 0).edit()
                    .putString("user_token", "token-of-last-run").commit();
            getSharedPreferences("openudid_prefs", 0).edit().putString("openudid", "0a1b2c3d4e5f6789").commit();
        }
    }

    @Test
    public void firstStartGetsTokenAndConfig() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The config name becoming local-api shows that the config response has been applied.
        Screen.until(() -> "local-api".equals(ConfigManager.getConfigName()));

        String token = ConfigManager.getUserToken();
        Context app = RuntimeEnvironment.getApplication();
        String deviceId = app.getSharedPreferences("openudid_prefs", 0).getString("openudid", null);
        assertNotNull(deviceId);
        // The server recorded the stored device id against the issued token.
        assertEquals(deviceId, ServerState.guidOf(LocalServerApp.server, token));
        assertEquals(token, BaseApplication.getUserSession().getUserToken());
        assertEquals(token, app.getSharedPreferences("MXMConfig.MXM_CONFIG_SHARED_PREFERENCES", 0).getString("user_token", null));
        assertEquals("local", ConfigManager.getCluster());
        // Exactly one token request was made on a first start.
        assertEquals(1, LocalServerApp.server.callCount("token.get"));
        // the id other apps of the OpenUDID family read from this one
        assertEquals(deviceId, askForDeviceId(Robolectric.buildService(OpenUDID_service.class).create().get()
                .onBind(new Intent("org.OpenUDID.GETUDID"))));
    }

    @Test
    public void theLocationFromTheConfigIsStoredForTheNextStart() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.landalor.android.lyrify.MXMUser", 0);
        // Polls until the stored user JSON contains GEOIP_, then parses it into MXMCoreUser to
        // read the country code.
        Screen.until(() -> prefs.getString("com.landalor.android.lyrify.MXMUser.SP_JSON", "").contains("GEOIP_"));
        String stored = prefs.getString("com.landalor.android.lyrify.MXMUser.SP_JSON", null);
        assertEquals("US", new MXMCoreUser(new JSONObject(stored)).getLocation().getCountryCode());
    }

    /** Another installed app offers its device id through its OpenUDID service. */
    public static class SharedIdApp extends LocalServerApp {
        @Override
        protected void beforeStart() {
            Intent udid = new Intent("org.OpenUDID.GETUDID");
            ComponentName other = new ComponentName("org.example.radio", "org.example.radio.UdidService");
            ResolveInfo info = new ResolveInfo();
            info.serviceInfo = new ServiceInfo();
            info.serviceInfo.packageName = other.getPackageName();
            info.serviceInfo.name = other.getClassName();
            // A query for the GETUDID intent now resolves to the other app's service.
            shadowOf(getPackageManager()).addResolveInfoForIntent(udid, info);
            // Binding to that component returns this Binder: it echoes the caller's int, then
            // writes its own id.
            shadowOf(this).setComponentNameAndServiceForBindService(other, new Binder() {
                @Override
                protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                    reply.writeInt(data.readInt());
                    reply.writeString("5eed5eed5eed5eed");
                    return true;
                }
            });
        }
    }

    @Test
    @Config(application = SharedIdApp.class)
    public void deviceIdIsTheOneOtherAppsShare() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        Screen.until(() -> "local-api".equals(ConfigManager.getConfigName()));
        // The id sent to the server is the other app's id, not a new one.
        assertEquals("5eed5eed5eed5eed", ServerState.guidOf(LocalServerApp.server, ConfigManager.getUserToken()));
    }

    private static String askForDeviceId(IBinder service) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInt(42);
        // The data parcel is rewound to position 0 so the service reads the int from the start;
        // the reply is rewound the same way before reading.
        data.setDataPosition(0);
        service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
        reply.setDataPosition(0);
        // The echoed 42 shows the reply matches this request, and the string after it is the
        // device id.
        assertEquals(42, reply.readInt());
        return reply.readString();
    }

    @Test
    @Config(application = StoredSessionApp.class)
    public void nextStartRefreshesConfigAndRenewsAForgottenToken() throws Exception {
        // No activity is built here; the wait needs two config.get calls and the local-api config.
        Screen.until(() -> LocalServerApp.server.callCount("config.get") == 2 && "local-api".equals(ConfigManager.getConfigName()));

        String token = ConfigManager.getUserToken();
        // The token was renewed for the stored device id with one token.get, and the session holds
        // the new token.
        assertEquals("0a1b2c3d4e5f6789", ServerState.guidOf(LocalServerApp.server, token));
        assertEquals(token, BaseApplication.getUserSession().getUserToken());
        assertEquals(1, LocalServerApp.server.callCount("token.get"));
    }
}
