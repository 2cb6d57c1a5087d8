/*
 * Builds the app's notifications: status notifications go through LargeIconBuilder, which creates
 * the low-importance channel on first use and adds the app icon when built, and the player's
 * playback notification comes from a lazily created singleton. buildNotification reads the track
 * texts and artwork source from the playback service and builds at once with the icon it already
 * has. For remote artwork it posts a Picasso load to the main thread, whose callbacks post the
 * notification again under the same id. The largeIcon field carries the last icon from one build
 * to the next, and each new remote load drops any earlier load still waiting in the handler queue.
 */
package app.ui;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.streaming.model.StreamingTrack;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Notification building shared by the scrobbler, floating lyrics and Ultron notifications.
 * <p>
 * The player's playback notification comes from a lazily created singleton (getInstance), which
 * builds it and refreshes the large icon when remote artwork arrives.
 */
public class NotificationHelper {

    /** Channel of the app's status notifications (Android 8 and later need one). */
    static final String CHANNEL_ID = "mxm_status";

    /**
     * Builder whose notifications show the app icon as large (right-hand) icon, unless
     * setHideRightIcon(true) asks for a plain notification.
     */
    public static class LargeIconBuilder extends NotificationCompat.Builder {

        /**
         * Kept so that build() can load the app icon at the moment it runs.
         */
        private final Context context;
        private boolean hideRightIcon;

        public LargeIconBuilder(Context context) {
            // The channel id is set here, so the channel must exist before the notification is
            // posted; the next lines make sure of that.
            super(context, CHANNEL_ID);
            this.context = context;
            ensureChannel(context);
        }

        public LargeIconBuilder setHideRightIcon(boolean hide) {
            this.hideRightIcon = hide;
            return this;
        }

        @Override
        public Notification build() {
            // The icon is read at build time, so a caller can turn it off any time before build();
            // a null icon leaves the notification without a large icon.
            if (!hideRightIcon) {
                Bitmap icon = loadAppIcon(context);
                if (icon != null) {
                    setLargeIcon(icon);
                }
            }
            return super.build();
        }
    }

    /**
     * Only Android 8 and later have channels. The channel is created once, when the manager has
     * none with this id, and it is named after the app's label.
     */
    private static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(CHANNEL_ID) == null) {
                CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
            }
        }
    }

    /**
     * Bitmap drawables give their bitmap directly; any other drawable is drawn onto a new
     * ARGB_8888 bitmap at its intrinsic size. Any exception is logged and gives null.
     */
    private static Bitmap loadAppIcon(Context context) {
        try {
            Drawable drawable = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            // Drawables with no intrinsic size report -1, and createBitmap rejects sizes under 1,
            // so -1 by -1 becomes a 1 by 1 bitmap.
            int w = Math.max(1, drawable.getIntrinsicWidth());
            int h = Math.max(1, drawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, w, h);
            drawable.draw(canvas);
            return bitmap;
        } catch (Exception e) {
            AppLogger.warn("NotificationHelper", "No app icon for the notification: " + e);
            return null;
        }
    }

	/**
	 * Bound to the main looper, so posted artwork loads run on the main thread, whichever thread
	 * builds the notification.
	 */
	private Handler handler;
	
	/**
	 * Shared between builds and the Picasso callbacks: builds that find no new artwork reuse it.
	 */
	private Bitmap largeIcon;
	
	/**
	 * Picasso holds its targets only weakly, so this field keeps the current target alive until a
	 * callback runs.
	 */
	private Target bitmapTarget;
	
	private static NotificationHelper instance = null;
		
	private NotificationHelper() {
		handler = new Handler(Looper.getMainLooper());
	}
	
	/**
	 * Lazily created on first call; every later call returns the same helper, and with it the same
	 * handler and icon.
	 */
	public static NotificationHelper getInstance() {
		if (instance == null) {
			instance = new NotificationHelper();
		}
		return instance;
	}
	
	/**
	 * Returns a notification built at once with the current icon; when remote artwork arrives
	 * later, it is posted again with notificationId, so the caller must post the result under that
	 * same id.
	 */
	public Notification buildNotification(final MediaPlaybackService service, final boolean isPlaying, final int notificationId) {
		// The platform's large-icon size in pixels, truncated to int; every bitmap shown here is
		// scaled to it.
		final int width = (int)service.getResources().getDimension(android.R.dimen.notification_large_icon_width);
		final int height = (int)service.getResources().getDimension(android.R.dimen.notification_large_icon_height);
		String track;
		String artist;
		String album;
		if (service.isCastingLocally()) {
			track = service.getStreamingTrackName();
			artist = service.getStreamingArtistName();
			album = service.getStreamingAlbumName();
		} else {
			track = service.getTrackName();
			artist = service.getArtistName();
			album = service.getAlbumName();
		}
		if(TextUtils.isEmpty(track)) 
			track = service.getString(R.string.unknown_track_name);
		// An empty artist or album, or the literal "<unknown>", is shown as the app's own unknown
		// text.
		if(TextUtils.isEmpty(artist) || artist.equals("<unknown>"))
			artist = service.getString(R.string.unknown_artist_name);
		if(TextUtils.isEmpty(album) || album.equals("<unknown>"))
			album = service.getString(R.string.unknown_album_name);
		final Intent notificationIntent = new Intent(service, PlblActivity.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		final PendingIntent pendingIntent = PendingIntent.getActivity(service, 0, notificationIntent, 0);
		// The four broadcasts share request code 0 but differ in their action, so each one gets
		// its own PendingIntent.
		final PendingIntent prevPendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(MediaPlaybackService.PREVIOUS_ACTION), 0);
		final PendingIntent pausePendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(MediaPlaybackService.PLAY_PAUSE_ACTION), 0);
		final PendingIntent nextPendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(MediaPlaybackService.NEXT_ACTION), 0);
		final PendingIntent delPendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(MediaPlaybackService.DELETE_ACTION), 0);

        // Indexes into the three actions added below (0 previous, 1 play/pause, 2 next); before
        // Lollipop the compact view shows only play/pause and next.
        final int[] compactActions;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            compactActions = new int[]{0, 1, 2};
        } else {
            compactActions = new int[]{1, 2};
        }
		
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(service);
			builder
				.setSmallIcon(R.drawable.notification_icon)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setContentTitle(track)
				.setContentText(artist)
				.setSubText(album)
				.setShowWhen(false)
				.setOngoing(isPlaying)
				.setTicker(String.format("%s - %s", track, artist))
				.setContentIntent(pendingIntent)
				.setDeleteIntent(delPendingIntent)
				.addAction(new NotificationCompat.Action(R.drawable.notification_prev, "Previous", prevPendingIntent))
				.addAction(new NotificationCompat.Action(isPlaying ? R.drawable.notification_pause : R.drawable.notification_play, isPlaying ? "Pause" : "Play", pausePendingIntent))
				.addAction(new NotificationCompat.Action(R.drawable.notification_forward, "Next", nextPendingIntent))
				.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowCancelButton(true).setCancelButtonIntent(delPendingIntent).setShowActionsInCompactView(compactActions)
				.setMediaSession(service.getMediaSessionToken()));
			// Casting or remote playback uses the service's artwork URL, streaming uses the
			// current queue track's URL, and a local track loads its MediaStore album art at once.
			// Without a valid audio id the icon is cleared.
			String url = null;
			if (service.isCastingLocally() || service.isRemote()) {
				url = service.getArtworkUrl();
			} else if (LongValues.isValid(service.getAudioId())) {
				if (service.isStreaming()) {
					StreamingTrack streamingTrack = service.getStreamingTrackAt(service.getCurrentQueueIndex());
					url = streamingTrack != null ? streamingTrack.getArtworkUrl() : null;
				} else {
					largeIcon = null;
					if (service.getAlbumId() > 0) {
						try {
							// A failed load is only printed: largeIcon then keeps whatever value
							// it has at that point.
							largeIcon = MediaStore.Images.Media.getBitmap(service.getContentResolver(), AlbumArtLoader.getAlbumArtLoader().getAlbumArtUri(-1L, service.getAlbumId()));
							largeIcon = Bitmap.createScaledBitmap(largeIcon, width, height, true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				largeIcon = null;
			}
			if (!TextUtils.isEmpty(url)) {
				// Drops any load of an earlier build still waiting to run, so only the newest URL
				// is fetched.
				handler.removeCallbacksAndMessages(null);
				final String finalUrl = url;
				handler.post(new Runnable() {
					@Override
					public void run() {
						AppLogger.debug("NotificationHelper", "run");
						bitmapTarget = new Target(){
							@Override
							public void onBitmapLoaded(final Bitmap loadedImage, Picasso.LoadedFrom from) {
								AppLogger.debug("NotificationHelper", "onBitmapLoaded");
								// Sets the icon on the same builder this method returned from, and
								// posts the rebuilt notification in place of the first one.
								largeIcon = loadedImage;
								builder.setLargeIcon(largeIcon);
								final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.notify(notificationId, builder.build());
							}
							@Override
							public void onBitmapFailed(Drawable errorDrawable) {
								AppLogger.debug("NotificationHelper", "onBitmapFailed");
					           // Picasso passes the error drawable, placeholder_album_thumb here;
					           // its bitmap becomes the icon when it is a BitmapDrawable,
					           // otherwise the last icon stays.
					           if(errorDrawable instanceof BitmapDrawable){
					                BitmapDrawable drawable = (BitmapDrawable) errorDrawable;
					                if(drawable.getBitmap()!=null){
					                	largeIcon = drawable.getBitmap();
					                }
					            }
								builder.setLargeIcon(largeIcon);
								final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
								notificationManager.notify(notificationId, builder.build());
							}
							@Override
							public void onPrepareLoad(Drawable placeholderDrawable) {
							}
						};
						Picasso.with(service).load(finalUrl).resize(width, height).error(R.drawable.placeholder_album_thumb).placeholder(R.drawable.placeholder_album_thumb).into(bitmapTarget);
					}
				});
			} else if (largeIcon == null) {
				largeIcon = BitmapFactory.decodeResource(service.getResources(), R.drawable.placeholder_album_thumb);
				largeIcon = Bitmap.createScaledBitmap(largeIcon, width, height, true);
			}
			// With a remote URL this is still the previous icon; the loaded artwork replaces it
			// later.
			builder.setLargeIcon(largeIcon);
			return builder.build();
	}
	
	/**
	 * Builds with buildNotification and posts the result at once; artwork that arrives later posts
	 * again under the same id.
	 */
	public void updateNotification(final MediaPlaybackService service, final boolean isPlaying, final int notificationId) {
		AppLogger.debug("NotificationHelper", "updatePlayerNotification");
		final Notification notification = buildNotification(service, isPlaying, notificationId);
		final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, notification);
	}
}
