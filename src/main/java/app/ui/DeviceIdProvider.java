package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device id the app sends to its API (the OpenUDID scheme). The id is kept in the
 * "openudid_prefs" preferences, where OpenUDID_service serves it to other apps. On the first
 * request the OpenUDID services of the other installed apps are asked for theirs and the most
 * common answer is adopted, so apps that share the scheme share one id; with no answer the device's
 * ANDROID_ID is used, or a random 64-bit id when that is missing or the known broken value.
 */
public final class DeviceIdProvider {
    private static final String TAG = "DeviceIdProvider";
    static final String PREFS_NAME = "openudid_prefs";
    static final String PREF_KEY = "openudid";
    static final String ACTION_GET_UDID = "org.OpenUDID.GETUDID";
    /** ANDROID_ID of a batch of devices that all report the same value. */
    private static final String BROKEN_ANDROID_ID = "9774d56d682e549c";

    private static final List<DeviceIdListener> pending = new ArrayList<>();
    private static boolean lookupRunning = false;
    private static String deviceId;

    private DeviceIdProvider() {
    }

    public interface DeviceIdListener {
        void onDeviceId(String deviceId);
    }

    /**
     * The stored id, or null while it is not known yet; then a lookup starts and the listener (if
     * any) gets the id when it is ready.
     */
    public static synchronized String getDeviceId(Context context, DeviceIdListener listener) {
        if (deviceId == null && context != null) {
            deviceId = readStored(context);
        }
        if (deviceId == null && context != null) {
            requestDeviceId(context, listener);
        }
        return deviceId;
    }

    /** Gives the id to the listener on the main thread: at once when known, else after the lookup. */
    public static void requestDeviceId(Context context, DeviceIdListener listener) {
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final String known;
        synchronized (DeviceIdProvider.class) {
            if (deviceId == null) {
                deviceId = readStored(appContext);
            }
            known = deviceId;
            if (known == null) {
                if (listener != null) {
                    pending.add(listener);
                }
                if (lookupRunning) {
                    return;
                }
                lookupRunning = true;
            }
        }
        if (known != null) {
            deliver(listener, known);
        } else {
            new Lookup(appContext).start();
        }
    }

    private static String readStored(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, PrefsMode.getMode());
        String stored = prefs.getString(PREF_KEY, null);
        return TextUtils.isEmpty(stored) ? null : stored;
    }

    private static void finish(Context context, String id) {
        context.getSharedPreferences(PREFS_NAME, PrefsMode.getMode()).edit().putString(PREF_KEY, id).apply();
        List<DeviceIdListener> listeners;
        synchronized (DeviceIdProvider.class) {
            deviceId = id;
            lookupRunning = false;
            listeners = new ArrayList<>(pending);
            pending.clear();
        }
        AppLogger.info(TAG, "device id ready");
        for (DeviceIdListener listener : listeners) {
            deliver(listener, id);
        }
    }

    private static void deliver(final DeviceIdListener listener, final String id) {
        if (listener == null) {
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onDeviceId(id);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onDeviceId(id);
                }
            });
        }
    }

    /** The id this device gets when no other app offers one. */
    static String generateId(Context context) {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            AppLogger.warnWithThrowable(TAG, "no ANDROID_ID", e);
        }
        if (TextUtils.isEmpty(androidId) || BROKEN_ANDROID_ID.equals(androidId) || androidId.length() < 15) {
            return Long.toHexString(new SecureRandom().nextLong());
        }
        return androidId;
    }

    /**
     * Asks each other app's OpenUDID service in turn (transaction: an int the service echoes, then
     * its id) and settles on the id most of them give.
     */
    private static final class Lookup implements ServiceConnection {
        private final Context context;
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final List<ResolveInfo> services = new ArrayList<>();
        private final Map<String, Integer> answers = new HashMap<>();
        private final int nonce = new SecureRandom().nextInt();
        private final Runnable timeout = new Runnable() {
            @Override
            public void run() {
                try {
                    context.unbindService(Lookup.this);
                } catch (Exception ignored) {
                }
                next();
            }
        };

        Lookup(Context context) {
            this.context = context;
        }

        void start() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<ResolveInfo> found = context.getPackageManager()
                                .queryIntentServices(new Intent(ACTION_GET_UDID), 0);
                        if (found != null) {
                            for (ResolveInfo info : found) {
                                if (info.serviceInfo != null
                                        && !context.getPackageName().equals(info.serviceInfo.packageName)) {
                                    services.add(info);
                                }
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.warnWithThrowable(TAG, "OpenUDID services lookup failed", e);
                    }
                    next();
                }
            });
        }

        private void next() {
            handler.removeCallbacks(timeout);
            if (services.isEmpty()) {
                done();
                return;
            }
            ResolveInfo info = services.remove(0);
            Intent intent = new Intent(ACTION_GET_UDID);
            intent.setComponent(new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name));
            boolean bound = false;
            try {
                bound = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                AppLogger.warnWithThrowable(TAG, "cannot bind " + info.serviceInfo.name, e);
            }
            if (bound) {
                handler.postDelayed(timeout, 1000);
            } else {
                next();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInt(nonce);
                service.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                if (reply.readInt() == nonce) {
                    String id = reply.readString();
                    if (!TextUtils.isEmpty(id)) {
                        Integer count = answers.get(id);
                        answers.put(id, count == null ? 1 : count + 1);
                    }
                }
            } catch (Exception e) {
                AppLogger.warnWithThrowable(TAG, "OpenUDID service " + name + " did not answer", e);
            } finally {
                data.recycle();
                reply.recycle();
            }
            try {
                context.unbindService(this);
            } catch (Exception ignored) {
            }
            next();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        private void done() {
            String best = null;
            int bestCount = 0;
            for (Map.Entry<String, Integer> entry : answers.entrySet()) {
                if (entry.getValue() > bestCount) {
                    best = entry.getKey();
                    bestCount = entry.getValue();
                }
            }
            finish(context, best != null ? best : generateId(context));
        }
    }
}
