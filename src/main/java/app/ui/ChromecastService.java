/*
 * Runs an Android bound service that connects to a Cast device, launches a receiver app and
 * exchanges JSON messages with it on one custom namespace, exposing playback control and state to
 * clients through an AIDL binder. Clients register callbacks by id and then call connect(); the
 * client connection completes in onConnected, which starts the local web server, launches the
 * receiver, registers messageCallback and sends an init action. Binder commands become JSON action
 * messages through sendActionWithParams and sendMessage. Receiver messages update the shared
 * playback fields and are passed on to every registered callback. reset() clears that state, stops
 * the web server, tears down the client and calls stopSelf().
 */
package app.ui;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.landalor.chromecast.model.ChromecastLocalTrack;
import com.landalor.chromecast.model.ChromecastRemoteTrack;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromecastService extends Service {
    /**
     * Built once when the class loads by upper-casing the manufacturer and appending the model, so
     * manufacturer "acme" and model "X1" give "ACME X1". It is sent as device_model in the init
     * action.
     */
    private static final String deviceInfo = String.format(
            "%s %s", Build.MANUFACTURER.toUpperCase(), Build.MODEL);

    /**
     * The same namespace is used to send messages and to add and remove the receive callback, so
     * the receiver app must listen on exactly this string.
     */
    private static final String CHANNEL_NAMESPACE = "urn:x-cast:com.connectsdk";

    /**
     * Keyed by the id the client passes in, so registering the same id again replaces the earlier
     * callback. A concurrent map lets binder threads register and unregister while other code
     * iterates over the values without a ConcurrentModificationException.
     */
    private ConcurrentHashMap<Integer, ChromecastServiceCallback> listeners =
            new ConcurrentHashMap<Integer, ChromecastServiceCallback>();
    /**
     * Non-null from connect() until teardownChannel(). While it is set, connect() returns early,
     * and while it is null, sendMessage drops every message.
     */
    private GoogleApiClient mApiClient = null;
    private String mSessionId;
    /**
     * Copied from the launch result and passed to onApplicationReady in sendInit.
     */
    private boolean mWasLaunched;
    /**
     * Set only after a successful launch; teardownChannel uses it to decide whether to remove the
     * receive callback.
     */
    private boolean mChannelOpen;
    /**
     * Created when the device connects and stopped in reset() and onDestroy(). It stays null if
     * ChromecastWebServer.create returned null.
     */
    private ChromecastWebServer mWebServer = null;
    private String mFriendlyName = null;

    /**
     * Rebuilt from the title, artist and album fields of each play, loading, pause or idle
     * message, and cleared by reset().
     */
    private ChromecastRemoteTrack mRemoteTrack = null;

    private String currentMediaId = null;
    private String pendingMediaId = null;

    /**
     * 0 after reset(), 1 once connect() has started the client, and 2 after onConnected.
     * getDeviceName returns a name only in state 2.
     */
    private int playerState = 0;
    private int loadState = 0;
    /**
     * Position and duration are kept in seconds as floats; the binder getters convert them to
     * whole milliseconds.
     */
    private float position = 0.0f;
    private float duration = 0.0f;
    /**
     * Ranges from 0 to 1 as reported by the receiver's volume_change messages; reset() restores
     * 1.0.
     */
    private float volume = 1.0f;
    private float seekPosition = 0.0f;

    private boolean isLoading = false;
    private boolean seekingBackward = false;
    private boolean seekingForward = false;
    private boolean ready = false;
    private boolean hasTrack = false;
    private boolean isVideo = false;

    /**
     * Several of these methods delegate to private methods of the outer service, so the same logic
     * is reached from the binder and from receiver messages.
     */
    private IChromecastService.Stub binder = new IChromecastService.Stub() {
        @Override
        public void registerCallback(int id, final ChromecastServiceCallback cb) throws RemoteException {
            // A null callback is ignored. ConcurrentHashMap also rejects null values with an
            // exception, so this check keeps registration from failing.
            if (cb != null) {
                listeners.put(id, cb);
            }
        }

        @Override
        public void unregisterCallback(int id) throws RemoteException {
            // Removing an unknown id is a no-op, but if the map is then empty, reset() still runs
            // and the service stops itself.
            listeners.remove(id);
            if (listeners.size() == 0) {
                // No more listeners, stop service.
                reset();
            }
        }

        @Override
        public void connect(CastDevice device, String session) throws RemoteException {
            // Ignored when a client already exists, or when the device is null or the session is
            // empty.
            ChromecastService.this.connect(device, session);
        }

        @Override
        public void stop() throws RemoteException {
            ChromecastService.this.reset();
        }

        @Override
        public void play() throws RemoteException {
            // isLoading stays true from startLoading() or loadTrack() until the receiver answers with a
            // play, loading, pause or idle action. Until then this only clears local timing and
            // marks both seek directions, and nothing is sent.
            if (!isLoading) {
                // When no client exists, the action is still built and then dropped in
                // sendMessage.
                sendAction("play");
            } else {
                position = 0;
                duration = 0;
                seekingBackward = true;
                seekingForward = true;
                seekPosition = 0;
            }
        }

        @Override
        public void pause() throws RemoteException {
            sendAction("pause");
        }

        @Override
        public void startLoading() throws RemoteException {
            // loadState 1 lets seekTo() send seeks until stopTrack() sets it back to 0.
            isLoading = true;
            // Listeners get onConnectionStatusChanged(1) before the loading action is queued.
            setLoadState(1);
            sendAction("loading");
        }

        @Override
        public void stopTrack() throws RemoteException {
            setLoadState(0);
            sendAction("idle");
        }

        @Override
        public void seekTo(float seconds) throws RemoteException {
            if (loadState == 0) {
                return;
            }
            // The argument is treated as a playback time in seconds. It is compared with position
            // to set the seek direction, sent as "time" in a "seek" action, and then reported to
            // listeners through onSeek. Calls are ignored while loadState is 0, which
            // stopTrack(), app disconnect and reset() all set.
            seekingBackward = seconds < position;
            // For example, with position 30 a seek to 10 sets only seekingBackward, a seek to 45
            // sets only seekingForward, and a seek to 30 clears both.
            seekingForward = seconds > position;
            position = seconds;
            seekPosition = seconds;
            final Map<String, Object> params = new HashMap<String, Object>();
            params.put("time", seconds);
            sendActionWithParams("seek", params);
            for (ChromecastServiceCallback listener : listeners.values()) {
                try {
                    listener.onSeek(seconds);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void enqueue(ChromecastLocalTrack track) throws RemoteException {
            // No queue is kept: each enqueued track is loaded right away and replaces the
            // receiver's current item.
            loadTrack(track);
        }

        @Override
        public void startForeground(int startId, Notification notification) throws RemoteException {
            // Lets the client keep this service in the foreground with its own notification.
            ChromecastService.this.startForeground(startId, notification);
        }

        @Override
        public void stopForeground(boolean removeNotification) throws RemoteException {
            ChromecastService.this.stopForeground(removeNotification);
        }

        @Override
        public int getPlayerState() throws RemoteException {
            return playerState;
        }

        @Override
        public int getLoadState() throws RemoteException {
            // loadState is 1 after startLoading() and 0 after stopTrack(), app disconnect or reset().
            return loadState;
        }

        @Override
        public float getVolume() throws RemoteException {
            return volume;
        }

        @Override
        public ChromecastRemoteTrack getCurrentTrack() throws RemoteException {
            return mRemoteTrack;
        }

        @Override
        public boolean isBuffering() throws RemoteException {
            return matchesPendingMedia();
        }

        @Override
        public long getPosition() throws RemoteException {
            // Seconds are scaled to milliseconds and truncated, so 1.5 becomes 1500 and 0.0004
            // becomes 0.
            return (long) (position * 1000);
        }

        @Override
        public long getDuration() throws RemoteException {
            return (long) (duration * 1000);
        }

        @Override
        public boolean isTrackLoaded() throws RemoteException {
            return hasTrack;
        }

        @Override
        public String getDeviceFriendlyName() throws RemoteException {
            // Returns null until the client has connected and playerState has reached 2.
            return getDeviceName();
        }

        @Override
        public boolean isVideoTrack() throws RemoteException {
            return isVideo;
        }

        @Override
        public boolean increaseVolume() throws RemoteException {
            try {
                // Any exception from the Cast calls is logged and turned into a false result, so
                // callers can tell a failed change from a successful one.
                double currentVolume = Cast.CastApi.getVolume((GoogleApiClient) (Object) mApiClient);
                if (currentVolume < 1.0) {
                    // Steps up by 0.05 and caps at 1.0, so 0.98 becomes 1.0. At 1.0 nothing is
                    // sent, but true is still returned.
                    Cast.CastApi.setVolume((GoogleApiClient) (Object) mApiClient, Math.min(currentVolume + .05, 1.0));
                }
            } catch (Exception e) {
                DebugLog.logErrorWithException("ChromecastService", "unable to set volume", e);
                return false;
            }
            return true;
        }

        @Override
        public boolean decreaseVolume() throws RemoteException {
            try {
                double currentVolume = Cast.CastApi.getVolume((GoogleApiClient) (Object) mApiClient);
                if (currentVolume > 0.0) {
                    // Steps down by 0.05 and floors at 0.0, so 0.03 becomes 0.0. At 0.0 nothing is
                    // sent and true is returned.
                    Cast.CastApi.setVolume((GoogleApiClient) (Object) mApiClient, Math.max(currentVolume - .05, 0.0));
                }
            } catch (Exception e) {
                DebugLog.logErrorWithException("ChromecastService", "unable to set volume", e);
                return false;
            }
            return true;
        }
    };

    /**
     * Drives the connection sequence once GoogleApiClient.connect() succeeds: listeners, then
     * player state, then web server, then receiver launch.
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks =
            new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    DebugLog.logDebug("ChromecastService", "onConnected");
                    for (ChromecastServiceCallback listener : listeners.values()) {
                        try {
                            // Listeners are told before setPlayerState(2), so a callback that asks
                            // for the device name at this point still gets null.
                            listener.onDeviceConnected(mSessionId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    setPlayerState(2);

                    // The web server is started here so that loadTrack() can serve audio from it.
                    startWebServer();

                    try {
                        LaunchOptions launchOptions = new LaunchOptions();
                        // With relaunch disabled, an instance of the receiver app that is already
                        // running is joined instead of restarted.
                        launchOptions.setRelaunchIfRunning(false);

                        ((PendingResult) Cast.CastApi.launchApplication((GoogleApiClient) (Object) mApiClient,
                                "YOUR_CAST_APP_ID", launchOptions))
                                .setResultCallback(
                                        new ResultCallback() {
                                            @Override
                                            public void onResult(Result result) {
                                                // The launch result is cast to the Cast application
                                                // result type so that the launched flag can be read
                                                // from it.
                                                handleLaunchResult((Cast.ApplicationConnectionResult) result);
                                            }

                                            public void handleLaunchResult(Cast.ApplicationConnectionResult result) {
                                                Status status = result.getStatus();
                                                // On failure nothing changes: mChannelOpen stays
                                                // false, no init is sent and listeners are not told.
                                                if (status.isSuccess()) {
                                                    DebugLog.logDebug("ChromecastService", "launchApplication success");
                                                    mWasLaunched = result.getWasLaunched();

                                                    // Set before the callback is registered, so
                                                    // teardownChannel still attempts removal even if
                                                    // registration throws.
                                                    mChannelOpen = true;

                                                    try {
                                                        Cast.CastApi.setMessageReceivedCallbacks((GoogleApiClient) (Object) mApiClient,
                                                                CHANNEL_NAMESPACE, messageCallback);
                                                    } catch (Exception e) {
                                                        DebugLog.logErrorWithException("ChromecastService", "Exception while creating channel", e);
                                                    }
                                                    // Init is sent after the receive callback is in
                                                    // place, so the receiver's first replies are
                                                    // handled.
                                                    sendInit();
                                                }
                                            }
                                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    // Suspension is only logged; playerState and the client reference stay as they
                    // are.
                    DebugLog.logDebug("ChromecastService", "onConnectionSuspended");
                }
            };

    private GoogleApiClient.OnConnectionFailedListener connectionFailedListener =
            new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    // Failure is only logged. mApiClient stays set, so later connect() calls
                    // return early until teardownChannel or reset() clears it.
                    DebugLog.logDebug("ChromecastService", "onConnectionFailed");
                }
            };

    private Cast.MessageReceivedCallback messageCallback = new Cast.MessageReceivedCallback() {

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            // The debuggable flag is checked on every message, so payloads are logged only in
            // debuggable builds.
            boolean enableDebug = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
            if (enableDebug) {
                DebugLog.logDebug("ChromecastService", "onMessageReceived: " + message);
            }
            try {
                JSONObject messageObj = new JSONObject(message);

                boolean isMetaChange = false;
                // Each field prefers its first key and falls back to the second, then to null. For
                // example, a message with only track_title "A" gives track "A". These values are
                // used only when the message changes the metadata.
                String track = JsonUtils.optStringOrDefault(messageObj, "title", JsonUtils.optStringOrDefault(messageObj, "track_title", null));
                String artist = JsonUtils.optStringOrDefault(messageObj, "AlbumArtist", JsonUtils.optStringOrDefault(messageObj, "track_artist_name", null));
                String album = JsonUtils.optStringOrDefault(messageObj, "album", JsonUtils.optStringOrDefault(messageObj, "track_album_name", null));

                // A missing type becomes "" and so matches no case. A null value here would make
                // the string switch throw.
                switch (JsonUtils.optStringOrDefault(messageObj, "type", "")) {
                    case "action":
                        String action = JsonUtils.optStringOrDefault(messageObj, "action", "");
                        // Play and loading clear timing and set isLoading to false, so a later
                        // binder play() sends the action again. hasTrack and isVideo are kept.
                        if ("play".equals(action) || "loading".equals(action)) {
                            ready = false;

                            position = 0.0f;
                            duration = 0.0f;
                            seekPosition = 0f;
                            isLoading = false;
                            seekingForward = false;
                            seekingBackward = false;

                            isMetaChange = true;
                        } else if ("pause".equals(action) || "idle".equals(action)) {
                            position = 0.0f;
                            duration = 0.0f;
                            seekPosition = 0f;
                            isLoading = false;
                            seekingForward = false;
                            seekingBackward = false;

                            isVideo = false;
                            hasTrack = false;

                            isMetaChange = true;
                        }
                        break;
                    case "volume_change":
                        // getDouble throws JSONException when the key is missing or not numeric.
                        // The outer catch logs it, and no listener is notified for that message.
                        volume = (float) messageObj.getDouble("volume");
                        for (ChromecastServiceCallback listener : listeners.values()) {
                            try {
                                listener.onSeek(volume);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "seek":
                        // Both currentTime and duration must be present. If duration is missing,
                        // position has already been updated but listeners are not told.
                        position = (float) messageObj.getDouble("currentTime");
                        duration = (float) messageObj.getDouble("duration");

                        for (ChromecastServiceCallback listener : listeners.values()) {
                            try {
                                listener.onPosition(position, duration);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "error":
                        final String errorMessage;
                        // Known error codes map to fixed strings. Any other code is formatted into
                        // the generic message, using "null" when error_code is absent.
                        switch (JsonUtils.optStringOrDefault(messageObj, "error_message", "")) {
                            case "no_audio_source":
                                errorMessage = getResources().getString(ResourceIds2.Strings.chromecast_no_audio_source);
                                break;
                            case "incompatible_device":
                                errorMessage = getResources().getString(ResourceIds2.Strings.chromecast_incompatible_device);
                                break;
                            case "unauthorized":
                                errorMessage = getResources().getString(ResourceIds2.Strings.chromecast_unauthorized_device);
                                break;
                            case "play_failed":
                                errorMessage = getResources().getString(ResourceIds2.Strings.chromecast_unable_play_audio);
                                break;
                            case "track_unsupported":
                                errorMessage = getResources().getString(ResourceIds2.Strings.chromecast_track_unsupported);
                                break;
                            case "audio_loading_failed":
                                errorMessage = getResources().getString(ResourceIds2.Strings.chromecast_unable_load_audio);
                                break;
                            case "sync_server_dead":
                                errorMessage = getResources().getString(ResourceIds2.Strings.chromecast_local_server_lost);
                                break;
                            case "video_loading_failed":
                            case "video_playing_failed":
                                errorMessage = getResources().getString(ResourceIds2.Strings.chromecast_unable_load_video);
                                break;
                            default:
                                errorMessage = getResources().getString(ResourceIds2.Strings.chromecast_unknown, JsonUtils.optStringOrDefault(messageObj, "error_code", "null"));
                                break;
                        }

                        for (ChromecastServiceCallback listener : listeners.values()) {
                            try {
                                listener.onError(errorMessage);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case "device_state":
                        String device_state = JsonUtils.optStringOrDefault(messageObj, "device_state", "");
                        // reset() does not empty the listener map, so for unauthorized the
                        // listeners still receive the error after onDeviceDisconnected.
                        if ("stopped".equals(device_state)) {
                            ChromecastService.this.reset();
                        } else if ("unauthorized".equals(device_state)) {
                            ChromecastService.this.reset();
                            for (ChromecastServiceCallback listener : listeners.values()) {
                                try {
                                    listener.onError(ChromecastService.this.getResources().getString(ResourceIds2.Strings.chromecast_outdated_version));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                }

                // The track is built from whatever fields the message carried, so all three may be
                // null.
                if (isMetaChange) {
                    mRemoteTrack = new ChromecastRemoteTrack(track, artist, album);
                    for (ChromecastServiceCallback listener : listeners.values()) {
                        try {
                            listener.onTrackChanged(mRemoteTrack);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (final JSONException e) {
                DebugLog.logErrorWithException("ChromecastService", "Exception while parsing payload", e);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only application disconnect is handled. Status and volume changes from the Cast framework
     * are ignored here, because volume arrives through volume_change messages instead.
     */
    private Cast.Listener castListener = new Cast.Listener() {
        @Override
        public void onApplicationStatusChanged() {
        }

        @Override
        public void onApplicationDisconnected(int statusCode) {
            // Load state drops to 0 first so listeners see it, then the client is torn down.
            // Player state, the web server and track flags are kept, and the service keeps
            // running.
            setLoadState(0);
            DebugLog.logDebug("ChromecastService", "onApplicationDisconnected: " + statusCode);
            teardownChannel();
        }

        @Override
        public void onVolumeChanged() {
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Every client that binds gets the same binder, which shares the one listener map and
        // state.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.logDebug("ChromecastService", "Service Started.");
    }

    @Override
    public void onDestroy() {
        // Shuts down the server and the client but, unlike reset(), does not notify listeners.
        if (mWebServer != null) {
            mWebServer.stop();
            mWebServer = null;
        }
        teardownChannel();
        super.onDestroy();
        DebugLog.logDebug("ChromecastService", "Service Stopped.");
    }

    private void startWebServer() {
        // Idempotent: a reconnect that comes after teardown without reset() reuses the running
        // server.
        if (mWebServer != null) {
            return;
        }
        mWebServer = ChromecastWebServer.create(this);
        // When creation fails, listeners get an error now, and audio tracks later fail in
        // loadTrack.
        if (mWebServer == null) {
            notifyError(ResourceIds2.Strings.chromecast_unable_to_start_web_server);
        }
    }

    /**
     * Sends one JSON message without an action key, which carries either a video id or web server
     * URLs plus the track fields. The branch depends on isLyricsUrlEmpty(). The keys are filled
     * from the track getters exactly as written here.
     */
    public void loadTrack(ChromecastLocalTrack track) {
        if (!isTrackSupported(track.getAlbumArt())) {
            hasTrack = false;
            for (ChromecastServiceCallback listener : listeners.values()) {
                try {
                    listener.onTrackUnsupported();
                    listener.onError(getResources().getString(ResourceIds2.Strings.chromecast_track_unsupported));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        // isVideo comes from the same check that picks the branch below, so it matches the kind of
        // message sent.
        isVideo = track.isLyricsUrlEmpty();
        hasTrack = true;
        // isLoading keeps binder play() from sending play until the receiver answers with an
        // action message.
        isLoading = true;
        seekingForward = true;
        // The start seconds become both position and seekPosition, and the end seconds become
        // duration, so getPosition and getDuration report them before the receiver answers.
        seekPosition = track.getStartSeconds();
        position = track.getStartSeconds();
        duration = track.getEndSeconds();

        JSONObject message = new JSONObject();
        try {
            if (track.isLyricsUrlEmpty()) {
                if (mWebServer != null) {
                    // Any track held by the server is cleared when a video is sent, so it no
                    // longer serves the previous audio.
                    mWebServer.clearTrack();
                }
                message.put("server_video_videoid", track.getThumbnail());
            } else {
                if (mWebServer == null) {
                    // The state flags set above stay as they are when this returns without
                    // sending.
                    notifyError(ResourceIds2.Strings.chromecast_unable_to_start_web_server);
                    return;
                }
                // The server is given the track before its URLs are read, so the URLs sent refer
                // to this track.
                mWebServer.setTrack(track.getLyricsUrl(), track.getAlbumArt());
                message.put("server_ip_address", mWebServer.getBaseUrl());
                message.put("server_audio_url", mWebServer.getAudioUrl());
                message.put("server_image_url", track.getTagsJson());
            }
            message.put("track_title", track.getTrackId());
            message.put("track_artist_name", track.getTitle());
            message.put("track_album_name", track.getArtist());
            message.put("album_coverart", track.getAlbum());
            message.put("subtitles", track.parseJsonList());
            message.put("track_position", track.getStartSeconds());
            message.put("track_duration", track.getEndSeconds());
        } catch (final JSONException e) {
            // If a put fails, the message is still sent with the keys added before the failure.
            e.printStackTrace();
        }
        try {
            sendMessage(message);
        } catch (Exception e) {
            DebugLog.logError("ChromecastService", "Error init track : " + e);
        }
    }

    private void sendAction(String action) {
        sendActionWithParams(action, null);
    }

    private void sendActionWithParams(String action, Map<String, Object> additionalParams) {
        // An empty or null action sends nothing.
        if (TextUtils.isEmpty(action)) {
            return;
        }
        final JSONObject message = new JSONObject();
        try {
            message.put("action", action);
        } catch (final JSONException e) {
            e.printStackTrace();
            return;
        }
        if (additionalParams != null) {
            for (Map.Entry<String, Object> entry : additionalParams.entrySet()) {
                try {
                    // A value JSONObject cannot hold, such as a non-finite number, is skipped
                    // while the other entries are still added.
                    message.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            sendMessage(message);
        } catch (Exception e) {
            DebugLog.logError("ChromecastService", "Error sending message : " + e);
        }
    }

    private void sendMessage(final JSONObject message) {
        DebugLog.logDebug("ChromecastService", "sendMessage = " + message);
        // The message is logged before this check, so dropped messages still appear in the log.
        if (mApiClient == null || message == null) {
            return;
        }
        // Delivery is asynchronous; a failed status is only logged and there is no retry.
        try {
            ((PendingResult) Cast.CastApi.sendMessage(
                    (GoogleApiClient) (Object) mApiClient, CHANNEL_NAMESPACE, message.toString())).setResultCallback(
                    new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.isSuccess()) {
                                DebugLog.logError("ChromecastService", "Sending message failed");
                            }
                        }
                    });
        } catch (Exception e) {
            DebugLog.logErrorWithException("ChromecastService", "Exception while sending message", e);
        }
    }

    private void teardownChannel() {
        DebugLog.logDebug("ChromecastService", "teardown");
        if (mApiClient == null) {
            return;
        }
        // Callbacks are removed only when the channel was opened. The client is disconnected and
        // its reference dropped in every case, so the next connect() can build a new one.
        if (mChannelOpen) {
            // Removal is attempted only while the client is connected or connecting; otherwise
            // only the flag is cleared.
            if (mApiClient.isConnected() || mApiClient.isConnecting()) {
                DebugLog.logDebug("ChromecastService", "mApiClient isConnected");
                try {
                    DebugLog.logDebug("ChromecastService", "removeMessageReceivedCallbacks");
                    Cast.CastApi.removeMessageReceivedCallbacks((GoogleApiClient) (Object) mApiClient, CHANNEL_NAMESPACE);
                } catch (Exception e) {
                    DebugLog.logErrorWithException("ChromecastService", "Exception while removing channel", e);
                }
            }
            mChannelOpen = false;
        }
        mApiClient.disconnect();
        mApiClient = null;
    }

    /**
     * Takes a string resource id, which is resolved through the application context for each
     * listener in turn.
     */
    private void notifyError(int message) {
        for (ChromecastServiceCallback listener : listeners.values()) {
            try {
                listener.onError(getApplicationContext().getString(message));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isTrackSupported(String trackUrl) {
        return true;
    }

    /**
     * The debug flag sent to the receiver matches the debuggable bit of this app.
     */
    private void sendInit() {
        boolean enableDebug = 0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("web_app_version", "1.0.1");
        params.put("device_type", "android");
        params.put("device_model", deviceInfo);
        params.put("settings_debug", enableDebug);
        sendActionWithParams("init", params);
        // Listeners are told the app is ready as soon as init is queued, without waiting for a
        // reply from the receiver.
        for (ChromecastServiceCallback listener : listeners.values()) {
            try {
                listener.onApplicationReady(mWasLaunched);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void connect(CastDevice device, String session) {
        DebugLog.logDebug("ChromecastService", "acquiring a connection to Google Play services for " + device);
        // Only one client exists at a time: a second connect() is ignored until teardownChannel
        // clears mApiClient.
        if (mApiClient != null) {
            return;
        }
        if (device == null || TextUtils.isEmpty(session)) {
            return;
        }
        try {
            // Session and name are stored before the client is built, so onConnected and
            // getDeviceName can use them.
            mSessionId = session;
            mFriendlyName = device.getFriendlyName();

            Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(device, castListener);
            mApiClient = new GoogleApiClient.Builder(ChromecastService.this)
                    .addApi(Cast.API, apiOptionsBuilder.build())
                    .addConnectionCallbacks(connectionCallbacks)
                    .addOnConnectionFailedListener(connectionFailedListener)
                    .build();
            // connect() is asynchronous; playerState stays 1 until onConnected moves it to 2.
            mApiClient.connect();
            setPlayerState(1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reached from stop(), from the last unregisterCallback, and from stopped or unauthorized
     * device states. It resets every playback field to its start value.
     */
    private void reset() {
        loadState = 0;
        playerState = 0;
        volume = 1.0f;
        position = 0.0f;
        duration = 0.0f;
        ready = false;
        isLoading = false;
        seekingBackward = false;
        seekPosition = 0f;
        seekingForward = false;
        hasTrack = false;
        isVideo = false;
        mRemoteTrack = null;
        pendingMediaId = null;
        currentMediaId = null;

        if (mWebServer != null) {
            mWebServer.stop();
            mWebServer = null;
        }
        // Teardown runs before listeners are notified, so a listener that reacts to
        // onDeviceDisconnected finds no client.
        teardownChannel();
        for (ChromecastServiceCallback listener : listeners.values()) {
            try {
                listener.onDeviceDisconnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // stopSelf() ends the started state; Android destroys the service only once no client
        // remains bound to it.
        stopSelf();
    }

    /**
     * For example, current "a" with pending null gives true, current "a" with pending "a" gives
     * true, current "a" with pending "b" gives false, and an empty current always gives false.
     */
    private boolean matchesPendingMedia() {
        if (TextUtils.isEmpty(currentMediaId)) {
            return false;
        }
        return TextUtils.equals(currentMediaId, pendingMediaId) || TextUtils.isEmpty(pendingMediaId);
    }

    /**
     * Stores the state, then notifies each listener; an exception from one listener is printed and
     * the rest are still called.
     */
    private void setLoadState(int state) {
        loadState = state;
        for (ChromecastServiceCallback listener : listeners.values()) {
            try {
                listener.onConnectionStatusChanged(loadState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as setLoadState, but reports through onPlayerStatusChanged.
     */
    private void setPlayerState(int state) {
        playerState = state;
        for (ChromecastServiceCallback listener : listeners.values()) {
            try {
                listener.onPlayerStatusChanged(playerState);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected String getDeviceName() {
        // Returns the name only in player state 2, so callers get null while connecting and after
        // reset().
        if (playerState == 2 && !TextUtils.isEmpty(mFriendlyName)) {
            return mFriendlyName;
        }
        return null;
    }
}
