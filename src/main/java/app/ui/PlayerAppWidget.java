/*
 * Home-screen player widget provider that draws playback state into RemoteViews and loads album
 * artwork asynchronously. onUpdate has the shared widget controller refresh, starts the playback
 * service and broadcasts it an update command. Subclasses choose through isFeatureEnabled which
 * views the shared helpers may touch. Artwork goes through one ArtworkLoader per widget class,
 * kept in a static map. Loads are posted to a main-looper handler that skips the URI last stored
 * in preferences, stores the new one and starts a Picasso request for each registered
 * ArtworkTarget. Each target hands its bitmap or placeholder to the controller.
 */
package app.ui;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.widget.RemoteViews;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.util.lyrics.parser.LyricsLine;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import com.landalor.android.appwidget.AppWidgetController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class PlayerAppWidget extends AppWidgetProvider {

    /**
     * Keyed by concrete widget class, so all instances of one subclass share a loader and its
     * remembered URI. The map is created lazily in getHelper.
     */
    protected static HashMap<Class<? extends PlayerAppWidget>, ArtworkLoader> helpers;

    /**
     * Returns the cached loader for the instance's class, creating it on first use from the
     * application context. The prefs name and key are read from the instance that created it;
     * later instances of the same class reuse that loader unchanged.
     */
    public static ArtworkLoader getHelper(Context context, PlayerAppWidget instance) {
        Class<? extends PlayerAppWidget> instanceClass = instance.getClass();

        if (instanceClass == null)
            return null;

        if (helpers == null)
            helpers = new HashMap<>();

        ArtworkLoader helper = helpers.get(instanceClass);
        if (helper == null) {
            helper = new ArtworkLoader(context.getApplicationContext(), instance);
            helpers.put(instanceClass, helper);
        }

        return helper;
    }

    /**
     * Controller singleton, fetched once per provider instance in the constructor, that refreshes
     * widgets and receives artwork.
     */
    protected AppWidgetController playerApi;

	/**
	 * Features a subclass can switch on in isFeatureEnabled. For a disabled feature the shared
	 * helpers below return early or leave that view group alone, so a layout need not contain its
	 * views.
	 */
	public enum WidgetFeature {
		ARTWORK,
		METADATA,
		PREV,
		PLAY_PAUSE,
		NEXT,
		SHUFFLE,
		REPEAT,
		PROGRESS,
		COMPAT_LYRICS
	}

	public PlayerAppWidget () {
        playerApi = AppWidgetController.getInstance();
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] updateIds) {
		AppLogger.debug("AppWidgetPlayer", "AppWidgetPlayer.onUpdate()");
		// The service is started before the broadcast so that it is running to receive the
		// command.
		playerApi.refreshWidgets(context, updateIds, getClass());
		context.startService(new Intent(context, MediaPlaybackService.class));
		// call the MediaPlaybackService to update the widgets
		Intent updateIntent = new Intent(MediaPlaybackService.ACTION_SERVICE_COMMAND);
		updateIntent.putExtra("command", AppWidgetController.CMD_UPDATE);
		updateIntent.putExtra("appWidgetIds", updateIds);
        // Delivery is limited to runtime-registered receivers inside this package. The command
        // therefore reaches only a running component that has registered for it, not manifest
        // receivers.
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        updateIntent.setPackage(context.getPackageName());
		context.sendBroadcast(updateIntent);
	}

	public abstract int getLayoutId();

	public abstract boolean updateViews(RemoteViews remViews, MediaPlaybackService service);
	public abstract void updateMetadata(RemoteViews remViews, MediaPlaybackService service);
    public abstract boolean isFeatureEnabled(WidgetFeature type);
    /**
     * Used both as the SharedPreferences file name and as the prefix of the artwork key, so
     * distinct values keep each widget's stored artwork apart.
     */
    public abstract String getPrefsName();
    // Concrete classes can have a prefs entry to store values such as "last image URL" with this convenience method:
    public String getLastImageUrlKey() {
        // No separator is added: a prefs name of "W.PREF" gives the key "W.PREFlast_image_url".
        return getPrefsName() + "last_image_url";
    }

    public void setInitialText(Context context, RemoteViews rv) {
        // Reuses the error view for the first prompt, which also hides each enabled content group.
        CharSequence msg = context.getResources().getText(R.string.widget_initial_text);
        showError(rv, msg);
    }

    // Reloads the last artwork URL from the prefs file.
    protected void loadPrefs(Context context) {
        if (context == null)
            return;

        // Refreshes lastUri in this class's shared loader from disk, so the duplicate check
        // compares against the persisted value.
        getHelper(context, this).loadUri();
    }

    public void setLyricsLine(MediaPlaybackService service, RemoteViews remViews, ArrayList<LyricsLine> lines, int index) {
        if (remViews == null || !isFeatureEnabled(WidgetFeature.COMPAT_LYRICS))
            return;

        // A null list or a negative index clears the line instead. The index is not checked
        // against the list size, so it must be below lines.size().
        if (lines != null && index >= 0) {
            LyricsLine line = lines.get(index);
            remViews.setTextViewText(R.id.player_appwidget_lyrics_compat_main, line.text);
            remViews.setViewVisibility(R.id.player_appwidget_lyrics_compat_main, View.VISIBLE);
            return;
        }
        clearLyrics(remViews);
    }

    public void clearLyrics(RemoteViews remViews) {
        if (remViews == null || !isFeatureEnabled(WidgetFeature.COMPAT_LYRICS))
            return;

        remViews.setTextViewText(R.id.player_appwidget_lyrics_compat_main, "");
        // INVISIBLE rather than GONE keeps the line's space in the layout.
        remViews.setViewVisibility(R.id.player_appwidget_lyrics_compat_main, View.INVISIBLE);
    }

    public void setPlayPause(RemoteViews remViews, boolean isPlaying) {
        if (remViews == null || !isFeatureEnabled(WidgetFeature.PLAY_PAUSE))
            return;

        if (isPlaying) {
            remViews.setImageViewResource(R.id.player_appwidget_play, R.drawable.pause_button);
        } else {
            remViews.setImageViewResource(R.id.player_appwidget_play, R.drawable.play_button);
        }
    }

    public void updateRepeat(MediaPlaybackService service, RemoteViews remViews) {
        if (remViews == null || service == null || !isFeatureEnabled(WidgetFeature.REPEAT))
            return;

        // Mode 1 shows the repeat-one icon and 2 the repeat icon. Any other value, 0 for example,
        // shows repeat off.
        switch (service.getRepeatMode()) {
            case 1:
                remViews.setImageViewResource(R.id.player_appwidget_repeat, R.drawable.repeat_one);
                break;
            case 2:
                remViews.setImageViewResource(R.id.player_appwidget_repeat, R.drawable.repeat);
                break;
            default:
                remViews.setImageViewResource(R.id.player_appwidget_repeat, R.drawable.repeat_off);
                break;
        }
    }

    public void updateShuffle(MediaPlaybackService service, RemoteViews remViews) {
        if (remViews == null || service == null || !isFeatureEnabled(WidgetFeature.SHUFFLE))
            return;

        // Only mode 4 shows the active icon; 0 and every other value show shuffle off.
        switch (service.getShuffleMode()) {
            case 0:
                remViews.setImageViewResource(R.id.player_appwidget_shuffle, R.drawable.shuffle_off);
                break;
            case 4:
                remViews.setImageViewResource(R.id.player_appwidget_shuffle, R.drawable.shuffle);
                break;
            default:
                remViews.setImageViewResource(R.id.player_appwidget_shuffle, R.drawable.shuffle_off);
                break;
        }
    }

    /**
     * remViews must not be null. The button group is hidden if any one of prev, play/pause or next
     * is enabled.
     */
    public void showError(RemoteViews remViews, CharSequence text) {
        if (isFeatureEnabled(WidgetFeature.METADATA))
            remViews.setViewVisibility(R.id.player_appwidget_meta_layout, View.GONE);
        if (isFeatureEnabled(WidgetFeature.ARTWORK))
            remViews.setViewVisibility(R.id.player_appwidget_artwork, View.GONE);
        if (isFeatureEnabled(WidgetFeature.PREV) || isFeatureEnabled(WidgetFeature.PLAY_PAUSE) || isFeatureEnabled(WidgetFeature.NEXT))
            remViews.setViewVisibility(R.id.player_appwidget_buttons_layout, View.GONE);
        if (isFeatureEnabled(WidgetFeature.PROGRESS))
            remViews.setViewVisibility(R.id.player_appwidget_progress_layout, View.GONE);

        remViews.setViewVisibility(R.id.player_appwidget_error_message, View.VISIBLE);
        remViews.setTextViewText(R.id.player_appwidget_error_message, text);
    }

    /**
     * Restores exactly the groups that showError hides for the same feature set, so the two calls
     * undo each other.
     */
    public void hideError(RemoteViews remViews) {
        remViews.setViewVisibility(R.id.player_appwidget_error_message, View.GONE);

        if (isFeatureEnabled(WidgetFeature.METADATA))
            remViews.setViewVisibility(R.id.player_appwidget_meta_layout, View.VISIBLE);
        if (isFeatureEnabled(WidgetFeature.ARTWORK))
            remViews.setViewVisibility(R.id.player_appwidget_artwork, View.VISIBLE);
        if (isFeatureEnabled(WidgetFeature.PREV) || isFeatureEnabled(WidgetFeature.PLAY_PAUSE) || isFeatureEnabled(WidgetFeature.NEXT))
            remViews.setViewVisibility(R.id.player_appwidget_buttons_layout, View.VISIBLE);
        if (isFeatureEnabled(WidgetFeature.PROGRESS))
            remViews.setViewVisibility(R.id.player_appwidget_progress_layout, View.VISIBLE);
    }

    public void updateProgress(RemoteViews remViews, MediaPlaybackService service) {
        if (service == null || !isFeatureEnabled(WidgetFeature.PROGRESS))
            return;

        // A position of -1 leaves the bar and label untouched. For example, position 83500 with
        // duration 200000 fills the bar 83500 of 200000, and the label formats 83 seconds because
        // integer division drops the remainder.
        int position = (int) service.getPosition();
        if (position == -1)
            return;

        remViews.setProgressBar(R.id.player_appwidget_progress, (int) service.getDuration(), position, false);
        // position is in milliseconds, the label shows seconds
        remViews.setTextViewText(R.id.player_appwidget_progress_current_time, AppHelper.formatDuration(service, position / 1000));
    }

    /**
     * Main-looper handler that serializes artwork loads for one widget class. Callers post a Long
     * album id or a String URL with what 0. handleMessage turns it into a URI, drops it if it
     * equals lastUri, then persists it and starts one Picasso load per target. lock guards the
     * target list in both the public methods and the handler.
     */
    protected static class ArtworkLoader extends WeakHandler {

        private Object lock = new Object();
        private Context appContext;
        private String prefsName;
        private String prefsKey;
        /**
         * Targets that will receive the next load. clearAll empties the list, so callers add fresh
         * targets after clearing.
         */
        private ArrayList<ArtworkTarget> targets;
        /**
         * Last artwork URI as a string, mirrored in prefs; empty rather than null when none is
         * stored.
         */
        private String lastUri;

        public ArtworkLoader(Context appContext, PlayerAppWidget parent) {
            // Binding to the main looper makes handleMessage run on the main thread, whichever
            // thread posts the load.
            super(appContext.getApplicationContext().getMainLooper());
            this.appContext = appContext.getApplicationContext();
            this.targets = new ArrayList<>();
            this.prefsName = parent.getPrefsName();
            this.prefsKey = parent.getLastImageUrlKey();
            loadUri();
        }

        public void loadUri() {
            SharedPreferences prefs = this.appContext.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
            if (prefs == null)
                return;

            // A missing key yields the empty string, not null.
            lastUri = prefs.getString(prefsKey, "");
        }

        public void saveUri(String uri) {
            if (appContext == null)
                return;

            // Null is stored as the empty string, which forgets the last artwork so that a later
            // non-empty URI is not treated as a duplicate.
            lastUri = uri != null ? uri : "";
            SharedPreferences prefs = this.appContext.getSharedPreferences(prefsName, ConfigManager.getPrefsMode());
            if (prefs == null)
                return;

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(prefsKey, lastUri);
            // commit writes synchronously, so the value is saved before this method returns.
            editor.commit();
        }

        public void addTarget(ArtworkTarget target) {
            synchronized (lock) {
                targets.add(target);
            }
        }

        public void clearAll() {
            // Cancelling before clearing keeps loads that already started from writing into
            // widgets through the dropped targets; queued load messages are removed as well.
            synchronized (lock) {
                cancelTargets();
                targets.clear();
            }
        }

        public void cancelTargets() {
            synchronized (lock) {
                if (targets != null) {
                    for (ArtworkTarget t : targets) {
                        t.cancel();
                    }
                }
                removeMessages(0);
            }
        }

        public void loadById(long id) {
            // Both load methods post what 0. The type of the object, Long or String, selects how
            // handleMessage resolves the URI.
            sendMessage(obtainMessage(0, id));
        }

        public void loadByUrl(String url) {
            sendMessage(obtainMessage(0, url));
        }

        @Override
        public boolean handleMessage(Message msg) {
            synchronized (this) {
                boolean handled = false;
                super.handleMessage(msg);
                switch (msg.what) {

                    case 0:
                        synchronized (this.lock) {
                            // With no targets the message is dropped and lastUri is left
                            // unchanged, so the same URI can still load later.
                            if (targets == null || targets.size() == 0)
                                return false;

                            Uri uri = null;
                            if (msg.obj instanceof Long) {
                                // A Long id becomes an album-art URI. Any other object type leaves
                                // uri null and nothing loads.
                                uri = AlbumArtLoader.getAlbumArtLoader().getAlbumArtUri(-1, (Long) msg.obj);
                            }
                            else if (msg.obj instanceof String) {
                                uri = Uri.parse((String) msg.obj);
                            }
                            if (uri != null) {
                                // A URI equal to the remembered one is skipped, so repeated
                                // updates for the same track do not reload artwork; handled stays
                                // false.
                                if (lastUri != null && lastUri.equals(uri.toString()))
                                    break;

                                // Persisted before loading, so the URI counts as seen even if
                                // every load later fails.
                                saveUri(uri.toString());

                                for (ArtworkTarget target : targets) {
                                    RequestCreator ir = Picasso.with(this.appContext)
                                            .load(uri)
                                            .resize(target.size, target.size);
                                    boolean cropped = target.cropped;
                                    if (cropped) {
                                        ir = ir.centerCrop();
                                    }
                                    if (target.blurred) {
                                        // Blurred targets get a cover-art transform built from 3
                                        // dp converted to pixels, the R.color.black_30a colour and
                                        // the URI string.
                                        ir = ir.transform(new CoverArtTransform(this.appContext, (int) ViewUtils.dpToPx(3, this.appContext), this.appContext.getResources().getColor(R.color.black_30a), uri.toString()));
                                    }
                                    // Picasso reports back through the target's callbacks, which
                                    // honour its cancelled flag.
                                    ir.into(target);
                                }
                                handled = true;
                            }
                            break;
                        }
                }
                return handled;
            }
        }
    }

    /**
     * Picasso target that passes a loaded bitmap, or on failure its placeholder resource, to the
     * widget controller for view viewId of providerClass. The Context is held weakly, and after
     * cancel every callback does nothing.
     */
    protected static class ArtworkTarget implements Target {

        private boolean cancelled = false;

        private WeakReference<Context> contextRef;
        private Class<? extends PlayerAppWidget> providerClass;
        private int viewId;
        private int placeholderId;
        private int size;
        private boolean cropped;
        private boolean blurred;

        public ArtworkTarget(Context context, Class<? extends PlayerAppWidget> providerClass, int viewId, int placeholderId, boolean cropped, boolean blurred, int size) {
            this.contextRef = new WeakReference<>(context);
            this.providerClass = providerClass;
            this.viewId = viewId;
            this.placeholderId = placeholderId;
            this.cropped = cropped;
            this.size = size;
            this.blurred = blurred;
        }

        public void cancel() {
            this.cancelled = true;
        }

        @Override
        public void onBitmapFailed(Drawable d) {
            // placeholderId 0 means no placeholder, so a failure leaves the view as it was.
            if (placeholderId == 0 || cancelled)
                return;

            Context context = contextRef.get();
            if (context == null)
                return;

            AppWidgetController.getInstance().setWidgetImageResource(context, placeholderId, viewId, providerClass);
        }

        /**
         * Nothing is shown while loading; the view keeps its previous image.
         */
        @Override
        public void onPrepareLoad(Drawable d) {

        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom lf) {
            if (cancelled)
                return;

            Context context = contextRef.get();
            if (context == null)
                return;

            AppWidgetController.getInstance().setWidgetBitmap(context, bitmap, viewId, providerClass);
        }

    }

}
