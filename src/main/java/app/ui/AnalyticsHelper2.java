/*
 * Sends analytics to three channels: Google Analytics, Facebook app events and the app's own MXM
 * events. All state lives in static fields. Call configure before start, because start reads
 * trackingEnabled to decide whether to build the GA trackers; it always creates the Facebook
 * logger and, in the main process, may set up the batching EventsManager. In the lockscreen
 * process the send methods do not deliver anything; they queue events through a HandlerThread into
 * per-channel JSON arrays in SharedPreferences. flushLockscreenEvents, called in the main process,
 * replays those arrays through the same send methods.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.landalor.android.events.model.Event;
import com.landalor.android.model.service.MXMApiService;
import com.landalor.android.model.service.MXMServiceEvents;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

public class AnalyticsHelper2 {
    /**
     * GA singleton created once in start. If getInstance throws it stays null, no session tracker
     * is built and no GA hits are sent.
     */
    private static GoogleAnalytics gaTracker;
    /**
     * Built from gaKey on the first start that has a GA instance. Every GA send path checks it for
     * null first.
     */
    private static Tracker gaTrackerSession;
    /**
     * Created once by start whatever trackingEnabled is. While it is null, sendFacebookEvent drops
     * events outside the lockscreen process.
     */
    static com.facebook.appevents.AppEventsLogger facebookLogger;

    /**
     * Chooses the value of custom dimension 2 on every GA hit, through setUserType.
     */
    private static boolean premiumUser;
    /**
     * Gates all GA work. It is read by start, so configure must run before start for it to take
     * effect.
     */
    private static boolean trackingEnabled;
    private static boolean debugLogging;

    /**
     * Read in start. It is also attached as the "ga" extra on MXM events that go straight to
     * AnalyticsService, so those carry null if start never ran.
     */
    private static String gaKey;

    /**
     * Guarded by the class lock. sendEvent adds inside a synchronized block and the synchronized
     * flushPendingEvents drains it.
     */
    private static ArrayList<PendingEvent> pendingEvents = new ArrayList<>();
    /**
     * Created lazily, at most once per process, by ensureLockscreenHandler.
     */
    private static LockscreenEventsHandler lockscreenHandler;

    /**
     * Holds the four GA event arguments until the session tracker exists.
     */
    static class PendingEvent {
        String category;
        String action;
        String label;
        Long value;

        private PendingEvent() {}
    }

    /**
     * Only stores flags. A GA tracker that already exists is not torn down when tracking is later
     * disabled.
     */
    public static void configure(final boolean trackingEnabled, final boolean verboseLogging) {
        AnalyticsHelper2.trackingEnabled = trackingEnabled;
        debugLogging = verboseLogging;
    }

    public static void start(final Context context, boolean premiumUser) {
        if (context == null) {
            return;
        }

        // The key is checked before trackingEnabled, so a missing key throws even when tracking is
        // off.
        gaKey = BaseApplication.getAnalyticsId();
        AnalyticsHelper2.premiumUser = premiumUser;

        if (TextUtils.isEmpty(gaKey)) {
            throw new RuntimeException("Google Analytics Key is missing!");
        }

        if (trackingEnabled) {
            if (gaTracker == null) {
                try {
                    gaTracker = GoogleAnalytics.getInstance(context.getApplicationContext());
                    // A failure here is only printed. gaTracker stays null and the rest of start
                    // still runs.
                    gaTracker.getLogger().setLogLevel(0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (gaTrackerSession == null && gaTracker != null) {
                gaTrackerSession = gaTracker.newTracker(gaKey);
            }

            // Only an Activity context reports activity start and drains pendingEvents. A start
            // with an application context leaves queued events waiting for a later Activity start.
            if(context instanceof Activity) {
                if(gaTracker != null) {
                    gaTracker.reportActivityStart((Activity) context);
                }

                AppLogger.info("AnalyticsHelper", "GoogleTracker.getInstance((Activity) context).activityStart");

                flushPendingEvents();
            }
        }

        // Runs once per process. It is the only place debugLogging reaches the Facebook SDK.
        if (facebookLogger == null) {
            FacebookSdk.setIsDebugEnabled(debugLogging);
            FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
            facebookLogger = com.facebook.appevents.AppEventsLogger.newLogger(context);
        }

        // Batching is set up only in the main process, only when the service config enables event
        // posting, and only if EventsManager is not yet initialized. The immediate flush(true)
        // then sends whatever the manager already holds.
        if(BaseApplication.isMainProcess()) {
            boolean sendBatchEvents = false;
            MXMApiService apiService = ConfigManager.getService(ServiceType.MXM_EVENTS);
            if(apiService != null) {
                MXMServiceEvents mxmApiEvents = apiService.getEvents();
                if (mxmApiEvents != null) {
                    sendBatchEvents = mxmApiEvents.isEventsPostEnabled();
                }
            }
            if(sendBatchEvents && !EventsManager.isInitialized()){
                sendMxmEventsBatch(context);
                EventsManager.flush(true);
            }
        }
    }

    /**
     * Counterpart of the activity start reporting in start. It does nothing for non-Activity
     * contexts or when tracking is off.
     */
    public static void stopActivity(final Context context) {
        if(context == null) {
            return;
        }
        if (trackingEnabled) {
            if (context instanceof Activity) {
                if (gaTracker != null) {
                    gaTracker.reportActivityStop((Activity) context);
                    AppLogger.info("AnalyticsHelper", "GoogleTracker.getInstance((Activity) context).activityStop");
                } else {
                    AppLogger.info("AnalyticsHelper", "GoogleTracker.activityStop failed");
                }
            }
        }
    }

    /**
     * Sends any event we had in queue before the Google Analytics gaTracker is initialized.
     */
    private static synchronized void flushPendingEvents() {
        // When the tracker is still missing it returns with the queue untouched, so the events
        // wait for a later call.
        if (!trackingEnabled || gaTrackerSession == null) return;

        try {
            while (!pendingEvents.isEmpty()) {
                // Each event is removed before it is sent, so it is sent at most once. An
                // exception ends the loop, and the events not yet removed stay queued.
                PendingEvent pendingEvent = pendingEvents.remove(0);
                sendEvent(pendingEvent.category, pendingEvent.action, pendingEvent.label, pendingEvent.value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes one of three paths. In the lockscreen process the event is persisted. With a live
     * tracker it is sent to GA. Otherwise only the categories "floating_permission" and
     * "app_upgrade" are held in pendingEvents, and every other event is dropped.
     */
    public static void sendEvent(String category, String action, String label, Long value) {

        if (BaseApplication.isLockscreenProcess()) {
            queueGaEvent(BaseApplication.getAppContext(), category, action, label, value);

        } else if (trackingEnabled && gaTrackerSession != null) {
            // Clears the screen name left by sendView so that this event hit is not tied to the
            // last screen viewed.
            gaTrackerSession.setScreenName(null);

            HitBuilders.EventBuilder gAEventBuilder = new HitBuilders.EventBuilder();
            // A null argument leaves that field unset on the hit.
            setUserType(gAEventBuilder);

            if (category != null) {
                gAEventBuilder.setCategory(category);
            }

            if (action != null) {
                gAEventBuilder.setAction(action);
            }

            if (label != null) {
                gAEventBuilder.setLabel(label);
            }

            if (value != null) {
                gAEventBuilder.setValue(value);
            }

            gaTrackerSession.send(gAEventBuilder.build());

            if (debugLogging)
                AppLogger.info("AnalyticsHelper", "GoogleTracker.sendEvent: " + "C: " + category + " | A: " + action + " | L: " + label + " | V: " + value);
        } else if (category != null && ((!TextUtils.isEmpty(category) && category.equals("floating_permission")) || (category.equals("app_upgrade")))) {
            //Temporarily store event
            PendingEvent event = new PendingEvent();
            event.category = category;
            event.action = action;
            event.label = label;
            event.value = value;

            synchronized (AnalyticsHelper2.class) {
                pendingEvents.add(event);
            }
        }
    }

    /**
     * Splits the name on dots. Part 0 is ignored, part 1 is the category, part 2 is the action,
     * and any later parts are joined again with dots as the label. Example:
     * "api.player.play.track.1" gives category "player", action "play", label "track.1".
     * "api.player" has fewer than three parts and sends nothing.
     */
    public static void sendEventFromName(String eventName) {
        if (!trackingEnabled || gaTrackerSession == null) {
            return;
        }

        // String.split drops trailing empty parts, so "api.a.b." still yields three parts and no
        // label.
        String components[] = (eventName).split("\\.");

        if (components.length >= 3) {
            String label = null;
            if (components.length > 3) {
                StringBuilder labelBuilder = new StringBuilder();
                for (int i = 3; i < components.length; i++) {
                    labelBuilder.append(components[i]);
                    if (i != components.length - 1) {
                        labelBuilder.append(".");
                    }
                }
                label = labelBuilder.toString();
            }

            sendEvent(components[1], components[2], label, null);
        }
    }

    /**
     * screenName must be non-null, since startsWith is called on it before any check.
     */
    public static void sendView(String screenName) {
        if(!trackingEnabled || gaTrackerSession == null)
            return;

        // Names that start with "api." are treated as dotted event names, not screens.
        if(screenName.startsWith("api.")) {
            //send this as an event
            sendEventFromName(screenName);
            return;
        }

        if (screenName.startsWith("i:")) {
            // Every "i:" in the name becomes "i.", not only the prefix. Example: "i:home.open"
            // becomes "i.home.open", giving category "home" and action "open".
            sendEventFromName(screenName.replace("i:", "i."));
            return;
        }

        gaTrackerSession.setScreenName(screenName);

        HitBuilders.ScreenViewBuilder screenViewBuilder = new HitBuilders.ScreenViewBuilder();
        setUserType(screenViewBuilder);
        gaTrackerSession.send(screenViewBuilder.build());

        if (debugLogging)
            AppLogger.info("AnalyticsHelper", "GoogleTracker.sendView: " + screenName);
    }

    public static void trackView(String screenName) {
        sendView(screenName);
    }

    /**
     * Custom dimension index 2 carries "userPremium" or "userFree", taken from the flag passed to
     * start.
     */
    private static void setUserType(HitBuilders.HitBuilder builder) {
        if (premiumUser) {
            builder.setCustomDimension(2, "userPremium");
        } else {
            builder.setCustomDimension(2, "userFree");
        }
    }

    /**
     * Goes to Facebook only. Neither GA nor MXM receives it.
     */
    public static void logEvent(String eventName) {
        sendFacebookEvent(eventName, null);
    }

    /**
     * An app event: sent to the app's own event tracking (MXM events) and to Google Analytics.
     */
    public static void logEvent(Context context, String eventName) {
        logMxmEvent(context, eventName);
        // A null name still reaches logMxmEvent, which ignores it. The guard only protects
        // sendView.
        if (eventName != null) {
            sendView(eventName);
        }
    }

    /** An event with parameters, for the Facebook app events. */
    public static void logEvent(String eventName, Bundle parameters) {
        sendFacebookEvent(eventName, parameters);
    }

    /** A tracking event with parameters, for the app's own event tracking (MXM events). */
    public static void sendTrackingEvent(Context context, String eventName, HashMap<String, String> params) {
        // The map is copied because sendMxmEvent may add a "ga" entry to the map it receives. The
        // caller's map stays unchanged.
        sendMxmEvent(context, eventName, params != null ? new HashMap<String, String>(params) : null);
    }

    public static void sendFacebookEvent(String eventName, Bundle parameters) throws RuntimeException {
        // Bundle values are cast to String for storage, so a non-String parameter throws
        // ClassCastException in the lockscreen process.
        if (BaseApplication.isLockscreenProcess()) {
            HashMap<String, String> extras = null;
            if (parameters != null) {
                extras = new HashMap<>();
                for (String key : parameters.keySet()) {
                    extras.put(key, (String) parameters.get(key));
                }
            }

            queueFacebookEvent(BaseApplication.getAppContext(), eventName, extras);

        } else if (facebookLogger != null && !TextUtils.isEmpty(eventName)) {
            // Removes the "api." and "i:" prefixes, then turns every character outside letters,
            // digits, underscore, hyphen and space into "_". Example: "api.player.play" becomes
            // "player_play".
            if(eventName.startsWith("api.")) {
                eventName = eventName.substring("api.".length());
            }

            if (eventName.startsWith("i:"))
                eventName = eventName.substring("i:".length());

            eventName = eventName.replaceAll("[^A-Za-z0-9_\\- ]", "_");

            if (parameters == null) {
                parameters = new Bundle();
            } else {
                // Iterates over a copy of the key set so that the Bundle can be changed in the
                // loop. iter.remove only touches the copy, and putByte overwrites the Boolean
                // entry with 1 or 0.
                Iterator<String> iter = new ArrayList<String>(parameters.keySet()).iterator();
                while (iter.hasNext()) {
                    String k = iter.next();
                    Object v = parameters.get(k);
                    if (v instanceof Boolean) {
                        iter.remove();
                        parameters.putByte(k, (byte) (((Boolean)v).booleanValue()? 1 : 0));
                    } else if (v instanceof String || v instanceof Number) {
                        // do nothing, values understood
                    } else {
                        String text = "FacebookLogger.sendEvent: Invalid parameter value " + k;
                        // In debuggable builds an unsupported value type fails loudly. In other
                        // builds that key is removed and logged, and the event is still sent.
                        if (BaseApplication.isDebuggable()) {
                            throw new RuntimeException(text);
                        } else {
                            parameters.remove(k);
                            AppLogger.error("AnalyticsHelper", text);
                        }
                    }
                }
            }

            // Added to every event. It overwrites any caller parameter with the same key, and the
            // caller's Bundle is changed in place.
            parameters.putString("config_name", ConfigManager.getConfigName());

            facebookLogger.logEvent(eventName, parameters);

            if (debugLogging) {
                AppLogger.info("AnalyticsHelper", "FacebookLogger.sendEvent: " + eventName);
                AppLogger.info("AnalyticsHelper", "FacebookLogger.sendEvent WITH parameters: " + parameters.toString());
            }
        }
    }

    public static void logMxmEvent(Context context, String eventName) {
        if(context != null && eventName != null) {
            sendMxmEvent(context, eventName, null);
        }
    }

    /**
     * Sends an MXM event: queued in the lockscreen process, batched when the events service is enabled,
     * otherwise posted through the AnalyticsService.
     */
    public static void sendMxmEvent(final Context context, final String eventName, final HashMap<String, String> eventExtras) {
        // A null context or name drops the event before any channel is chosen.
        if (context == null || eventName == null) {
            return;
        }

        if (BaseApplication.isLockscreenProcess()) {
            queueMxmEvent(context, eventName, eventExtras);

        } else {
            boolean sendBatchEvents = false;
            MXMApiService apiService = ConfigManager.getService(ServiceType.MXM_EVENTS);
            if(apiService != null) {
                MXMServiceEvents mxmApiEvents = apiService.getEvents();
                if (mxmApiEvents != null) {
                    sendBatchEvents = mxmApiEvents.isEventsPostEnabled();
                }
            }

            // When batching is enabled, this first makes sure EventsManager is initialized, then
            // hands the event to it.
            if (sendBatchEvents) {
                sendMxmEventsBatch(context);
                EventsManager.postEvent(eventName, eventExtras);
            } else {
                AppLogger.info("AnalyticsHelper", "#############\nMXMTracker preparing to send new event!");
                // Without a network connection the event is dropped, not queued.
                if (NetworkUtils.isNetworkConnected(context)) {
                    HashMap<String, String> extras = eventExtras;
                    if (extras == null) {
                        extras = new HashMap<>();
                    }

                    // When the caller passed a map, this writes the GA key into that map.
                    extras.put("ga", gaKey);

                    try {
                        Intent analyticsIntent = new Intent(context, AnalyticsService.class);
                        analyticsIntent.putExtra("AnalyticsService.EXTRA_EVENT_STRING", eventName);
                        AppLogger.info("AnalyticsHelper", "MXMTracker.eventPost ADDING extras: " + extras.toString());
                        analyticsIntent.putExtra("AnalyticsService.EXTRA_EVENT_EXTRAS", extras);
                        context.startService(analyticsIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failure to start the service is reported to CrashReporter as well as
                        // printed.
                        CrashReporter.logException(e);
                    }

                    AppLogger.info("AnalyticsHelper", "MXMTracker.eventPost: " + eventName);
                }
            }
        }
    }

    private static void sendMxmEventsBatch(Context context) {
        // Makes initialization one-time. Both start and sendMxmEvent call this, and only the first
        // call configures the manager.
        if(EventsManager.isInitialized()){
            return;
        }

        final Context appContext = context.getApplicationContext();
        MXMApiService apiService = ConfigManager.getService(ServiceType.MXM_EVENTS);
        MXMServiceEvents mxmApiEvents = null;
        if(apiService != null) {
            mxmApiEvents = apiService.getEvents();
        }
        if(mxmApiEvents == null)
            mxmApiEvents = new MXMServiceEvents();

        AppLogger.info("EventsManager", mxmApiEvents.toString());

        EventsConfig eventsConfig = new EventsConfig();
        eventsConfig.debugLogging = BaseApplication.isDebuggable();
        eventsConfig.batchSize = mxmApiEvents.getBlockSize();
        eventsConfig.enabled = mxmApiEvents.isEventsPostEnabled();
        eventsConfig.flushDelay = mxmApiEvents.getMaxExpirationMillis();
        eventsConfig.maxRetries = mxmApiEvents.getMaxRetryCount();

        // The callback posts each batch through the user session. Any success status maps to
        // SUCCESS, a 403 maps to DUPLICATED_TRANSACTION_ID, and every other failure maps to ERROR.
        // Timestamps come from NetworkTime, not the device clock.
        EventsManager.initialize(context, new EventTransaction() {
            @Override
            public EventTransaction.SendResult sendEvents(String transactionId, List<Event> events) {
                BaseResponse response = BaseApplication.getUserSession().postEvents(appContext, transactionId, events);
                if(response.getStatusCode().isSuccess()) {
                    return EventTransaction.SendResult.SUCCESS;
                } else{
                    if(response.getStatusCodeValue() == 403){
                        return EventTransaction.SendResult.DUPLICATED_TRANSACTION_ID;
                    } else {
                        return EventTransaction.SendResult.ERROR;
                    }
                }
            }

            @Override
            public String getTransactionId() {
                return BaseApplication.getUserSession().newTransactionId();
            }

            @Override
            public long getTimestamp() {
                return NetworkTime.getCurrentTime().getTime();
            }

        }, eventsConfig);

    }

    /**
     * Only acts in the main process after the batch manager has been initialized, and otherwise
     * does nothing.
     */
    public static void flushMxmQueue() {
        if (BaseApplication.isMainProcess() && EventsManager.isInitialized()) {
            EventsManager.flush(true);
        }
    }

    /**
     * Runs every read-modify-write of the stored arrays on its one looper thread. Because of that,
     * events enqueued at the same time cannot overwrite each other's additions.
     */
    static class LockscreenEventsHandler extends WeakHandler {

        private static final int MSG_ENQUEUE_EVENT = 0;
        private static final int MSG_FLUSH_EVENTS = 1;

        class EventRecord {
            String category;
            String key;
            String event;
            HashMap<String, String> extras;

            private EventRecord() {}

            @Override
            public String toString() {
                return "[" + category + "] " + event + " - extras: " + extras;
            }
        }

        private WeakReference<Context> contextRef;

        LockscreenEventsHandler(Context context, Looper looper) {
            super(looper);
            // Only the application context is held, and only weakly. If it has been collected,
            // messages are passed to the superclass.
            this.contextRef = new WeakReference<>(context.getApplicationContext());
        }

        private void enqueue(String event, HashMap<String, String> extras, String preferenceKey) {
            Context context = (contextRef == null ? null : contextRef.get());
            // Enqueuing is refused outside the lockscreen process, for an empty event name, or
            // once the context is gone.
            if (context == null || TextUtils.isEmpty(event) || !BaseApplication.isLockscreenProcess()) {
                return;
            }

            EventRecord record = new EventRecord();
            record.event = event;
            record.extras = (extras == null ? new HashMap<String, String>() : extras);
            record.key = preferenceKey;
            // The category is used only by toString for logging. An unknown key gets "XX" but is
            // still stored under that key.
            switch (preferenceKey) {
                case "AnalyticsHelper.SHARED_PREF_EVENTS.EVENTS_MXM":
                    record.category = "MXM";
                    break;
                case "AnalyticsHelper.SHARED_PREF_EVENTS.EVENTS_FB":
                    record.category = "FB";
                    break;
                case "AnalyticsHelper.SHARED_PREF_EVENTS.EVENTS_GA":
                    record.category = "GA";
                    break;
                default:
                    record.category = "XX";
                    break;
            }
            sendMessage(obtainMessage(MSG_ENQUEUE_EVENT, record));
        }

        private void flush() {
            sendEmptyMessage(MSG_FLUSH_EVENTS);
        }

        @Override
        public boolean handleMessage(Message msg) {
            Context context = (contextRef == null ? null : contextRef.get());

            if (context == null || msg == null) {
                return super.handleMessage(msg);
            }

            try {
                SharedPreferences prefs = context.getSharedPreferences("AnalyticsHelper.SHARED_PREF_EVENTS", PrefsMode.getMode());
                switch (msg.what) {
                    case MSG_ENQUEUE_EVENT:
                        if (msg.obj != null && msg.obj instanceof EventRecord) {
                            EventRecord record = (EventRecord) msg.obj;

                            String json = prefs.getString(record.key, null);

                            JSONArray array;
                            try {
                                // Stored JSON that cannot be parsed is replaced by a new array,
                                // which drops the events that were already stored under that key.
                                if (TextUtils.isEmpty(json)) {
                                    array = new JSONArray();
                                } else {
                                    array = new JSONArray(json);
                                }
                            } catch (Exception e) {
                                array = new JSONArray();
                            }

                            try {
                                JSONObject eventObject = new JSONObject();
                                eventObject.put("event", record.event);

                                if (record.extras != null) {
                                    JSONArray extrasArray = new JSONArray();
                                    for (String key1 : record.extras.keySet()) {
                                        JSONObject extraObject = new JSONObject();
                                        extraObject.put("key", key1);
                                        extraObject.put("value", record.extras.get(key1));
                                        extrasArray.put(extraObject);
                                    }
                                    eventObject.put("extras", extrasArray);
                                }

                                // Each event is stored as a JSON string inside the array, not as a
                                // nested object. flushStoredEvents casts each entry to String to
                                // match. Example entry:
                                // {"event":"x","extras":[{"key":"a","value":"1"}]} stored as a
                                // string.
                                array.put(eventObject.toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            try {
                                AppLogger.info("LockscreenEventsHandler", "" + (array.length()) + ") add: " + record);

                                // apply writes asynchronously. Later messages on this thread see
                                // the new value at once through the same SharedPreferences.
                                prefs.edit().putString(record.key, array.toString()).apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return true;
                        }
                        break;

                    // Replays the channels in a fixed order: MXM, then Facebook, then GA. Each key
                    // is cleared before its events are sent.
                    case MSG_FLUSH_EVENTS:
                        AppLogger.info("LockscreenEventsHandler", "flushLockscreenEvents ---------------------------------");

                        flushStoredEvents(prefs, "AnalyticsHelper.SHARED_PREF_EVENTS.EVENTS_MXM", new EventFlusher() {
                            @Override
                            public void accept(String event, HashMap<String, String> extras) {
                                Context context = (contextRef == null ? null : contextRef.get());
                                if (context == null) return;
                                AnalyticsHelper2.sendMxmEvent(context, event, extras);
                            }
                        });

                        flushStoredEvents(prefs, "AnalyticsHelper.SHARED_PREF_EVENTS.EVENTS_FB", new EventFlusher() {
                            @Override
                            public void accept(String event, HashMap<String, String> extras) {
                                Context context = (contextRef == null ? null : contextRef.get());
                                if (context == null) return;

                                // Stored extras are all strings, so each one becomes a String
                                // Bundle entry. This satisfies sendFacebookEvent's value-type
                                // check.
                                Bundle parameters = null;
                                if (extras != null) {
                                    parameters = new Bundle();
                                    for (String key : extras.keySet()) {
                                        parameters.putString(key, extras.get(key));
                                    }
                                }

                                AnalyticsHelper2.sendFacebookEvent(event, parameters);
                            }
                        });

                        flushStoredEvents(prefs, "AnalyticsHelper.SHARED_PREF_EVENTS.EVENTS_GA", new EventFlusher() {
                            @Override
                            public void accept(String event, HashMap<String, String> extras) {
                                Context context = (contextRef == null ? null : contextRef.get());
                                if (context == null) return;

                                // queueGaEvent always stores a map, although fields that were
                                // empty are absent and come back as null. A value that is not a
                                // valid long throws here, and the per-event catch in
                                // flushStoredEvents skips that event.
                                if (extras != null) {
                                    String category = extras.get("category");
                                    String action = extras.get("action");
                                    String label = extras.get("label");
                                    Long value = null;

                                    String strValue = extras.get("value");
                                    if (!TextUtils.isEmpty(strValue)) {
                                        value = Long.valueOf(strValue);
                                    }

                                    AnalyticsHelper2.sendEvent(category, action, label, value);
                                }
                            }
                        });

                        return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return super.handleMessage(msg);
        }

        /**
         * The key is removed before replay, even when some events or the whole array fail to
         * parse, so failed events are not retried.
         */
        private static void flushStoredEvents(SharedPreferences prefs, String preferenceKey, EventFlusher flusher) {
            if (prefs == null || TextUtils.isEmpty(preferenceKey) || flusher == null) {
                return;
            }

            JSONArray array;
            String json = prefs.getString(preferenceKey, null);
            try {
                prefs.edit().remove(preferenceKey).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(json)) {
                try {
                    array = new JSONArray(json);
                    for (int i = 0; i < array.length(); i++) {
                        try {
                            // Entries are the JSON strings written by enqueue. An entry of any
                            // other type fails this cast, and only that entry is skipped.
                            String eventJson = (String) array.get(i);
                            JSONObject eventObject = new JSONObject(eventJson);
                            String event = eventObject.getString("event");
                            HashMap<String, String> extras = null;

                            if (eventObject.has("extras")) {
                                extras = new HashMap<>();
                                JSONArray extrasArray = eventObject.getJSONArray("extras");
                                for (int j = 0; j < extrasArray.length(); j++) {
                                    JSONObject extraObject = (JSONObject)extrasArray.get(j);
                                    String key = extraObject.getString("key");
                                    String value = extraObject.getString("value");
                                    extras.put(key, value);
                                }
                            }

                            AppLogger.info("LockscreenEventsHandler.trace_fix", "FLUSH: " + event);
                            flusher.accept(event, extras);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Callback that receives each decoded event name and its extras map, which is null when
         * the stored event had no extras.
         */
        interface EventFlusher {
            void accept(String event, HashMap<String, String> extras);
        }
    }

    /**
     * Starts a dedicated HandlerThread the first time it is needed. The handler then runs all of
     * its message handling on that thread's looper.
     */
    private static void ensureLockscreenHandler(Context context) {
        if (lockscreenHandler != null) {
            return;
        }

        try {
            HandlerThread handlerThread = new HandlerThread("lockscreen_events_handler");
            handlerThread.start();

            lockscreenHandler = new LockscreenEventsHandler(context, handlerThread.getLooper());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void queueMxmEvent(Context context, String event, HashMap<String, String> extras) {
        queueLockscreenEvent(context, event, extras, "AnalyticsHelper.SHARED_PREF_EVENTS.EVENTS_MXM");
    }

    private static void queueFacebookEvent(Context context, String event, HashMap<String, String> extras) {
        queueLockscreenEvent(context, event, extras, "AnalyticsHelper.SHARED_PREF_EVENTS.EVENTS_FB");
    }

    private static void queueGaEvent(Context context, String category, String action, String label, Long value) {
        // Only non-empty fields are stored, and the value is stored as a decimal string. Example:
        // value 5 is stored as "5" and parsed back with Long.valueOf when flushed.
        HashMap<String, String> extras = new HashMap<>();
        if (!TextUtils.isEmpty(category)) {
            extras.put("category", category);
        }
        if (!TextUtils.isEmpty(action)) {
            extras.put("action", action);
        }
        if (!TextUtils.isEmpty(label)) {
            extras.put("label", label);
        }
        if (value != null) {
            extras.put("value", String.valueOf(value));
        }

        // Every GA record uses the fixed event name "event". The real GA fields travel in the
        // extras.
        queueLockscreenEvent(context, "event", extras, "AnalyticsHelper.SHARED_PREF_EVENTS.EVENTS_GA");
    }

    private static void queueLockscreenEvent(Context context, String event, HashMap<String, String> extras, String preferenceKey) {
        // Queuing happens only in the lockscreen process. In any other process the event is
        // silently ignored here.
        if (!BaseApplication.isLockscreenProcess()) {
            return;
        }

        if (lockscreenHandler == null) {
            ensureLockscreenHandler(context);
        }

        lockscreenHandler.enqueue(event, extras, preferenceKey);
    }

    public static void flushLockscreenEvents(Context context) {
        // Replay runs only in the main process, where the send methods deliver events instead of
        // queuing them again.
        if (!BaseApplication.isMainProcess()) {
            return;
        }

        if (lockscreenHandler == null) {
            ensureLockscreenHandler(context);
        }

        lockscreenHandler.flush();
    }
}
