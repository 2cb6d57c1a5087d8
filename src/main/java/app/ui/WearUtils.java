/*
 * Pushes player and scrobbler state, lyrics and cover art from the phone to a paired Wear device
 * through the Play Services Wearable data and message APIs. connectToGoogleApiClient builds one
 * static client, and once it connects a background task calls refreshConnectedNodes, which caches
 * the node list and sets hasConnectedWear. sendWearNotification needs that flag before it sends
 * anything. Play-state senders first fetch cover art through getCoverArt, which tries local album
 * art, then a remote image, then a placeholder; metadata senders pass in a bitmap from the caller.
 * Data items go out as urgent put requests on an event-specific path, while short messages go as
 * JSON bytes to each cached node, blocking on every send.
 */
package app.ui;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Asset;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.model.wear.WearDataEvent;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WearUtils {

    private static final String TAG = "WearUtils";

    /**
     * Single client shared by every method here; disconnectFromGoogleApiClient sets it back to
     * null, so callers test it before use.
     */
    private static GoogleApiClient mGoogleApiClient;

    /**
     * Minimum gap of 60000 ms (one minute) between unforced wear checks in
     * startCheckForConnectedWear.
     */
    private static long minWearCheckDelta = 1000 * 60L;

    /**
     * Guards connectedNodes and hasConnectedWear, which refreshConnectedNodes writes and the
     * getters read.
     */
    private static Object lock = new Object();
    /**
     * Stays null until the first node query succeeds.
     */
    private static List<Node> connectedNodes = null;
    private static boolean hasConnectedWear = false;

    /**
     * Time of the last connection attempt; starting at 0 makes the first delta huge, so the first
     * unforced check is never throttled.
     */
    private static long latestWearCheckTimestamp = 0L;

    /**
     * Built lazily by getPlaceholderBitmap and then reused for every fallback.
     */
    private static Bitmap placeholderBitmap;

    public static void connectWear(Context context) {
        connectToGoogleApiClient(context);
    }


    /**
     * Returns early when no client exists, so repeated calls do nothing; afterwards the next
     * connect builds a fresh client.
     */
    public static void disconnectFromGoogleApiClient() {
        if (mGoogleApiClient == null) {
            return;
        }

        AppLogger.info(TAG, "disconnectFromGoogleApiClient");
        mGoogleApiClient.disconnect();
        mGoogleApiClient = null;
    }


    public static void connectToGoogleApiClient(final Context context) {
        try {

            // Also skips when a connected client already exists; a client that was built but is
            // not yet connected gets replaced.
            if (!isWearSupported(context) || (mGoogleApiClient != null && mGoogleApiClient.isConnected())) {
                return;
            }

            AppLogger.info(TAG, "connectToGoogleApiClient");

            // Stamped before building, so the throttle in startCheckForConnectedWear counts this
            // attempt.
            updateLatestWearCheckTimestamp();
            mGoogleApiClient = new GoogleApiClient.Builder(context).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnected(Bundle connectionHint) {
                    AppLogger.debug(TAG, "onConnected: " + connectionHint);

                    (new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            Thread.currentThread().setName("AsyncTask - " + getClass().getName());

                            // The node query calls await(), which blocks, so it runs in an
                            // AsyncTask rather than on the callback thread; autoConnect is true
                            // here.
                            refreshConnectedNodes(context);
                            return null;
                        }
                    }).execute();

                }

                @Override
                public void onConnectionSuspended(int cause) {
                    AppLogger.debug(TAG, "connectToGoogleApiClient onConnectionSuspended: " + cause);
                }
            }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult result) {
                    AppLogger.debug(TAG, "connectToGoogleApiClient onConnectionFailed: " + result);
                }
            }).addApi(Wearable.API).build();


            mGoogleApiClient.connect();

        } catch (Throwable t) {
            // Any Throwable from building or connecting is only logged, so callers carry on with
            // no client.
            AppLogger.debugWithThrowable(TAG, "connectToGoogleApiClient Exception", t);
        }


    }


    public static void sendPlayerPlayStateChange(Context context, String msg, ModelTrack modelTrack, boolean playerIsReady, long postionMS, long durationMS, long timestamp) {

        // No bitmap is passed in; sendEventWithCover loads one before sending.
        sendEventWithCover(context, msg, PlayerEvent.PLAYER_PLAYSTATE_CHANGE, modelTrack, playerIsReady, postionMS, durationMS, timestamp);
    }

    public static void sendScrobblerPlayStateChange(Context context, String msg, ModelTrack modelTrack, boolean scrobblerIsReady, long postionMS, long durationMS, long timestamp) {
        sendEventWithCover(context, msg, PlayerEvent.SCROBBLER_PLAYSTATE_CHANGE, modelTrack, scrobblerIsReady, postionMS, durationMS, timestamp);
    }


    public static void sendPlayerMetadataChange(Context context, String msg, ModelTrack modelTrack, Bitmap coverArt, boolean playerIsReady, long postionMS, long durationMS, long timestamp) {

        sendWearNotification(context, msg, PlayerEvent.PLAYER_METADATA_CHANGE, modelTrack, coverArt, playerIsReady, postionMS, durationMS, timestamp);
    }

    public static void sendScrobblerMetadataChange(Context context, String msg, ModelTrack modelTrack, Bitmap coverArt, boolean scrobblerIsReady, long postionMS, long durationMS, long timestamp) {

        sendWearNotification(context, msg, PlayerEvent.SCROBBLER_METADATA_CHANGE, modelTrack, coverArt, scrobblerIsReady, postionMS, durationMS, timestamp);
    }

    public static void sendMusicId(Context context, String msg, ModelTrack modelTrack, Bitmap coverArt, boolean scrobblerIsReady, long postionMS, long durationMS, long timestamp) {

        sendWearNotification(context, msg, PlayerEvent.MUSIC_ID, modelTrack, coverArt, scrobblerIsReady, postionMS, durationMS, timestamp);
    }

    private static void sendEventWithCover(final Context context, final String msg, final PlayerEvent event, final ModelTrack modelTrack, final boolean isReady, final long postionMS, final long durationMS, final long timestamp) {


        // Rejects a missing track or a negative track id before any cover art work; for example,
        // id -1 returns without sending.
        if (modelTrack == null || modelTrack.getTrack() == null || modelTrack.getTrack().getTrackId() < 0) { //NPE check

            return;
        }

        // getCoverArt may fetch over the network through Picasso's synchronous get(), so this path
        // blocks the calling thread.
        Bitmap coverArt = getCoverArt(context, modelTrack);

        sendWearNotification(context, msg, event, modelTrack, coverArt, isReady, postionMS, durationMS, timestamp);
    }

    private static void sendWearNotification(final Context context, final String msg, final PlayerEvent event, final ModelTrack modelTrack, final Bitmap coverArt, final boolean isReady, final long postionMS, final long durationMS, final long timestamp) {

        // Sends only when the device is online or the track's lyrics are cached; offline with an
        // uncached track returns at once.
        if (!NetworkUtils.isNetworkConnected(context) && !LyricsCacheManager.isTrackCached(modelTrack)) {
            return;
        }

        // The flag is true only after refreshConnectedNodes found at least one node, and only
        // while wear is still supported.
        if (!hasConnectedWear(context)) {
            return;
        }

        AppLogger.info(TAG, "sendWearNotification");

        // The metadata senders reach here without sendEventWithCover's checks, so the track is
        // tested here too.
        if (modelTrack.getTrack() == null) {

            return;
        }


        ///////////////////////////// BUILD OBJ ////////////////////////////////////

        final WearDataEvent wearEvO = new WearDataEvent();
        // Ready reflects the current network state, while the caller's isReady argument goes into
        // the active field instead.
        wearEvO.setReady(NetworkUtils.isNetworkConnected(context));
        wearEvO.setType(event);
        wearEvO.setMessage(msg);
        wearEvO.setTrack(modelTrack.getTrack());
        wearEvO.setLyrics(modelTrack.getLyrics());

        wearEvO.setActive(isReady);
        wearEvO.setOffsetMs(postionMS);
        wearEvO.setDurationMs(durationMS);
        wearEvO.setTimestamp(timestamp);


        // The crowd user fields on the lyrics are set to null before the event is serialized, so
        // they are not sent to the watch.
        if (wearEvO.getLyrics() != null) {

            wearEvO.getLyrics().setLyricsUser((MXMCrowdUser) null);
            wearEvO.getLyrics().setSubtitleUser((MXMCrowdUser) null);
        }

        if (modelTrack.getTrackArtist() != null) {

            wearEvO.setArtist(modelTrack.getTrackArtist());
        }


        final Bundle bundle = new Bundle();
        bundle.putParcelable("WearDataEventEXTRA_OBJ", wearEvO);

        ///////////////////////////// COVERART ////////////////////////////////////
        byte[] imgData = null;
        if (coverArt != null) {

            AppLogger.info(TAG, "getCoverArtForAndroidWear - sending ( W = " + coverArt.getWidth() + ", H = " + coverArt.getHeight());


            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so Bitmap.compress ignores the quality value 80 for this format.
            coverArt.compress(Bitmap.CompressFormat.PNG, 80, stream);
            imgData = stream.toByteArray();
        }


        // Each event type has its own data item path, so a newer put on the same path replaces the
        // older item.
        final PutDataMapRequest request = PutDataMapRequest.create(wearEvO.getType().getPathWithSlash());

        // This ensures that data changes even if all other values are the same.
        request.getDataMap().putLong("unique-request-id", System.currentTimeMillis());

        // The event travels as marshalled parcel bytes from serialize.
        request.getDataMap().putByteArray("WearDataEventEXTRA_OBJ", serialize(wearEvO));

        if (coverArt != null) {
            request.getDataMap().putAsset("WearDataEventEXTRA_COVER_ART_IMAGE", Asset.createFromBytes(imgData));
        }

        final PutDataRequest putDataRequest = request.asPutDataRequest();
        // Urgent requests are delivered right away instead of waiting for the next batched sync.
        putDataRequest.setUrgent();

        // The returned result is not awaited, so this returns before delivery.
        Wearable.DataApi.putDataItem((GoogleApiClient) (Object) mGoogleApiClient, putDataRequest);
    }

    public static boolean hasConnectedWear(final Context context) {
        synchronized (lock) {

            // Support is checked again here, so turning Bluetooth off makes this false even while
            // the cached flag is still true.
            return isWearSupported(context) && hasConnectedWear;
        }
    }


    public static List<Node> getConnectedNodes() {
        synchronized (lock) {

            // Returns the cached list itself, which is null before any successful query.
            return connectedNodes;
        }
    }

    /**
     * @return TRUE if device has BT, BTLE  and it is enabled
     */
    public static boolean isWearSupported(final Context context) {
        //BLUETOOTH CHECK
        //first check for device BUILD VERSION
        return isApiLevelSupported() && hasBluetoothLe(context) && isBluetoothEnabled();

    }

    /**
     * @return TRUE if the device is capable of using BTLE.
     */
    private static boolean hasBluetoothLe(Context context) {


        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * @return TRUE if the device has Bluetooth and it is currently enabled.
     */
    private static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

        return adapter != null && adapter.isEnabled();
    }

    private static boolean isApiLevelSupported() {


        // JELLY_BEAN_MR2 is API level 18.
        return ViewUtils.getApiLevel() >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static void refreshConnectedNodes(final Context context) {
        refreshConnectedNodes(context, true);
    }

    /**
     * With autoConnect and no connected client, this clears the flag and hands off to an unforced,
     * throttled service check without querying; with autoConnect false, it queries using whatever
     * client exists.
     */
    public static void refreshConnectedNodes(final Context context, final boolean autoConnect) {
        synchronized (lock) {
            if (!isWearSupported(context)) {

                hasConnectedWear = false;
                disconnectFromGoogleApiClient();
                return;
            }

            if (autoConnect && (mGoogleApiClient == null || !mGoogleApiClient.isConnected())) {
                hasConnectedWear = false;

                startCheckForConnectedWear(context, false);
                return;
            }

            try {

                // await() blocks while holding lock, so hasConnectedWear and getConnectedNodes
                // callers wait until the query finishes.
                connectedNodes = Wearable.NodeApi.getConnectedNodes((GoogleApiClient) (Object) mGoogleApiClient).await().getNodes();

                // An empty or null node list counts as no wear, just as a thrown exception does.
                hasConnectedWear = connectedNodes != null && !connectedNodes.isEmpty();

            } catch (IllegalStateException e) {

                AppLogger.errorWithThrowable(TAG, e.getMessage(), e);

                hasConnectedWear = false;
            } catch (Exception e) {

                hasConnectedWear = false;
                AppLogger.errorWithThrowable(TAG, e.getMessage(), e);
            }

            if (!hasConnectedWear) {

                // With no node found, the client is dropped, so a later check builds and connects
                // a new one.
                disconnectFromGoogleApiClient();
            }
        }
    }

    /**
     * @return TRUE if the GoogleApiClient used in this class is connected.
     */
    public static boolean isGoogleApiClientConnected() {
        return mGoogleApiClient != null && mGoogleApiClient.isConnected();
    }

    /**
     * The checks run in this order: null context, already connected, unsupported, then throttle;
     * force bypasses only the throttle.
     */
    public static void startCheckForConnectedWear(final Context context, final boolean force) {

        if (context == null) {

            AppLogger.warn(TAG, "startCheckIfHasConnectedWear context is NULL");
            return;
        }

        if (isGoogleApiClientConnected()) {

            AppLogger.warn(TAG, "startCheckIfHasConnectedWear mGoogleApiClient already connected");
            return;
        }

        if (!isWearSupported(context)) {

            AppLogger.warn(TAG, "startCheckIfHasConnectedWear divece is NOT supporting wear ATM");
            return;
        }


        // For example, a last attempt 30000 ms ago with force false gives 30000 < 60000, so it
        // returns; after 61000 ms it proceeds.
        long latestWearCheckDelta = System.currentTimeMillis() - latestWearCheckTimestamp;

        if (!force && latestWearCheckDelta < minWearCheckDelta) {

            AppLogger.warn(TAG, "startCheckIfHasConnectedWear NOW - latestWearCheckTimestamp < MIN_LATEST_WEAR_CHECK_DELTA: " + latestWearCheckDelta + " ms.");
            return;
        }

        AppLogger.info(TAG, "startCheckIfHasConnectedWear started correctly!");
        final Intent checkForIntent = new Intent(context, AndroidWearService.class);
        checkForIntent.setAction("AndroidWearService.ACTION_SETUP_WEAR");
        // The setup itself is left to AndroidWearService, which receives this action string.
        context.startService(checkForIntent);


    }


    private static void updateLatestWearCheckTimestamp() {

        latestWearCheckTimestamp = System.currentTimeMillis();
    }

    /**
     * Send Message to CONNECTED NODES
     */
    public static void dismissScrobblingNotification(final Context context) {

        sendWearMessage(context, PlayerEvent.DISMISS_SCROBBLING_NOTIFICATION, null);
    }

    /**
     * Send Message to CONNECTED NODES
     */
    public static void dismissPlayerNotification(final Context context) {


        sendWearMessage(context, PlayerEvent.DISMISS_PLAYER_NOTIFICATION, null);
    }

    /**
     * Send Message to CONNECTED NODES
     */
    public static void sendWearMessage(final Context context, final PlayerEvent event, final Bundle bundle) {

        // Bundle values are copied key by key, and a key that JSONObject rejects is logged and
        // skipped.
        JSONObject msgJSON = new JSONObject();

        if (bundle != null) {

            for (final String key : bundle.keySet()) {

                try {
                    msgJSON.put(key, bundle.get(key));
                } catch (JSONException e) {
                    AppLogger.debugWithThrowable(TAG, "onHandleIntent", e);
                }
            }
        }

        //also add CURRENT TIMESTAMP as well
        try {

            // Added after the bundle keys, so it overwrites any bundle entry with the same key.
            msgJSON.put("WearConstants.EXTRA_TIMESTAMP", System.currentTimeMillis());
        } catch (JSONException e) {
        }

        AppLogger.info(TAG, "WearMessage data -> " + msgJSON.toString());

        // Uses the cached node list, so nothing is sent before the first successful query; the
        // sends block per node.
        WearUtils.sendMessageToNodes(WearUtils.getConnectedNodes(), event.getPath(), msgJSON.toString().getBytes());
    }

    /**
     * SYNC
     */
    public static void sendMessageToNodes(final List<Node> nodes, final String path, final byte[] data) {
        // A null list means no node query has succeeded yet.
        if (nodes == null) {
            return;
        }

        for (final Node node : nodes) {

            sendMessageToNode(node.getId(), path, data);
        }
    }

    /**
     * SYNC
     */
    public static void sendMessageToNode(final String nodeId, final String path, final byte[] data) {
        // Blocks until the send completes; a failure is only logged, and sendMessageToNodes still
        // tries the remaining nodes.
        final MessageApi.SendMessageResult result = Wearable.MessageApi.sendMessage((GoogleApiClient) (Object) mGoogleApiClient, nodeId, path, data).await();
        if (!result.getStatus().isSuccess()) {
            Log.e(TAG, "ERROR: failed to send Message: " + result.getStatus());
        }
    }


    public static Bitmap getCoverArt(Context context, ModelTrack modelTrackO) {

        Bitmap bitmap = null;

        // A track object whose getTrack is null skips both loads and ends with the placeholder.
        if (modelTrackO == null || modelTrackO.getTrack() != null) {

            try {

                // A positive local id means the art is read from local storage through the content
                // resolver, scaled to 320x320.
                if (LongValues.isPositive(modelTrackO.getTrack().getLocalTrackId())) {

                    AppLogger.info(TAG, "getCoverArtForAndroidWear: LOCAL");

                    final Uri albumArtUri = AlbumArtLoader.getAlbumArtLoader().getAlbumArtUri(modelTrackO.getTrack().getLocalTrackId(), -1L);

                    //try to load it from local storage
                    bitmap = BitmapUtils.loadBitmapFromUri(context.getContentResolver(), albumArtUri, 320, 320, null);
                }

                // Local art wins; the remote fetch runs only when there is no local id or the
                // local load gave null.
                if (bitmap != null) {

                    return bitmap;
                }

                // try to get this from remote instead
                AppLogger.info(TAG, "getCoverArtForAndroidWear: REMOTE");


                // Asks the track for a remote cover URL sized for 320.
                final Uri remoteArtworkUri = Uri.parse(modelTrackO.getTrack().getCoverArtForSize(320f, 0.05f));

                //preload the album art loader (if needed)
                try {

                    // A failure initializing the loader is printed and ignored, so the remote
                    // fetch still runs.
                    AlbumArtLoader.getAlbumArtLoader().init(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Picasso's get() loads synchronously; centerInside with resize fits the image
                // within 320x320 and keeps its aspect ratio, and any exception is logged and falls
                // through to the placeholder.
                bitmap = Picasso.with(context).load(remoteArtworkUri).centerInside().resize(320, 320).get();
            } catch (Exception e) {

                AppLogger.errorWithThrowable(TAG, "getCoverArtForAndroidWear", e);
            }
        }

        if (bitmap == null) {// something went wrong...

            AppLogger.info(TAG, "getCoverArtForAndroidWear: PLACEHOLDER");
            bitmap = getPlaceholderBitmap();
        }


        return bitmap;

    }

    /**
     * A single 1x1 ARGB bitmap filled with one solid color, created on first use and shared after
     * that.
     */
    private static Bitmap getPlaceholderBitmap() {
        if (placeholderBitmap == null) {
            placeholderBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(placeholderBitmap);
            canvas.drawColor(Color.parseColor("#FF513951"));
        }
        return placeholderBitmap;
    }



    /** The event as the bytes of its parcel, as the watch reads it back. */
    private static byte[] serialize(android.os.Parcelable event) {
        // The parcel comes from Parcel.obtain() and is recycled in finally, even if writeToParcel
        // throws; marshalled bytes can only be read back by Parcel.unmarshall.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        try {
            event.writeToParcel(parcel, 0);
            return parcel.marshall();
        } finally {
            parcel.recycle();
        }
    }
}
