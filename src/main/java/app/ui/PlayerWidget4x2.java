/*
 * Drives a 4x2 player home-screen widget on top of the shared player widget base, supplying its
 * layout, prefs name and enabled controls. Metadata comes from the playback service: title,
 * artist, total time and an optional streaming badge. Artwork goes through the shared loader. A
 * blurred background target is always added, and the thumbnail comes either from a streaming URL
 * or from a local album bitmap, with placeholders when neither is available. The blur and its dark
 * overlay are hidden while an error is shown and restored afterwards.
 */
package app.ui;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.streaming.model.StreamingTrack;

public class PlayerWidget4x2 extends PlayerAppWidget {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// The loader's saved URI is cleared before the base update, so each system update starts
		// without a remembered artwork URI.
		getHelper(context, this).saveUri(null);
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public String getPrefsName() {
		return "AppWidgetPlayer4x2.PREF_4x2";
	}

	@Override
	public int getLayoutId() {
		return R.layout.widget_player_controller4x2;
	}

	@Override
	public boolean isFeatureEnabled(WidgetFeature feature) {
		// Eight features are on; any feature not listed falls through to false.
		switch(feature) {

			case NEXT:
			case PREV:
			case ARTWORK:
			case METADATA:
			case PLAY_PAUSE:
			case REPEAT:
			case SHUFFLE:
			case PROGRESS:
				return true;

			default:
				return false;
		}
	}

	@Override
	public void showError(RemoteViews appWidget, CharSequence errorMsg) {
		super.showError(appWidget, errorMsg);
		appWidget.setViewVisibility(R.id.player_appwidget_artwork_blur, View.GONE);
		appWidget.setViewVisibility(R.id.player_appwidget_artwork_dark_layer, View.GONE);
	}

	@Override
	public void hideError(RemoteViews appWidget) {
		super.hideError(appWidget);
		appWidget.setViewVisibility(R.id.player_appwidget_artwork_blur, View.VISIBLE);
		appWidget.setViewVisibility(R.id.player_appwidget_artwork_dark_layer, View.VISIBLE);
	}

	@Override
	public void updateMetadata(final RemoteViews appWidget, final MediaPlaybackService service) {
		if(appWidget == null || service == null)
			return;

		loadPrefs(service);

		String track = service.getTrackName();
		final String album = service.getAlbumName();
		String artist = service.getArtistName();
		final int badgeId = service.getBadgeResource();

		appWidget.setTextViewText(R.id.player_appwidget_title, track);
		appWidget.setTextViewText(R.id.player_appwidget_artist, artist);
		// The duration is passed in whole seconds, so 245900 ms becomes 245 by integer division.
		appWidget.setTextViewText(R.id.player_appwidget_progress_total_time, AppHelper.formatDuration(service, service.getTrackDurationMs() / 1000L));

		// The badge shows only for a streaming track with a positive resource id; local tracks
		// always hide it.
		if (!service.isStreaming() || badgeId <= 0) {
			appWidget.setViewVisibility(R.id.player_appwidget_badge, View.GONE);
		} else {
			appWidget.setViewVisibility(R.id.player_appwidget_badge, View.VISIBLE);
			appWidget.setImageViewResource(R.id.player_appwidget_badge, badgeId);
		}
	}

	@Override
	public boolean updateViews(final RemoteViews appWidget, final MediaPlaybackService service) {
		if (appWidget == null || service == null)
			return false;

		loadPrefs(service);

		final ArtworkLoader helper = getHelper(service, this);

		// Targets are cleared and re-added on every update, with the blurred background registered
		// first at size 128.
		helper.clearAll();

		helper.addTarget(new ArtworkTarget(service.getApplicationContext(), getClass(), R.id.player_appwidget_artwork_blur, R.drawable.mxm_blur_placeholder, true, false, 128));

		if (service.isStreaming()) {
			StreamingTrack item = service.getStreamingTrackAt(service.getCurrentQueueIndex());
			// A missing streaming item or URL gives placeholders and a false result, while the
			// local branch below returns true even when it falls back to placeholders.
			if (item == null || item.getArtworkUrl() == null) {
				showPlaceholder(appWidget, service);

				return false;
			} else {
				helper.addTarget(new ArtworkTarget(service.getApplicationContext(), getClass(), R.id.player_appwidget_artwork, R.drawable.placeholder_album_thumb, false, false, 128));
				helper.loadByUrl(item.getArtworkUrl());
			}

		} else {
			// Local artwork is fetched synchronously at 128×128 by album id. When found, it is set
			// on the thumbnail directly, and loadById runs with only the blur target registered.
			final Bitmap ret = SpotifyHelper.getArtworkBitmap(service, 0L, service.getAlbumId(), false, 128, 128);

			if (ret == null) {
				showPlaceholder(appWidget, service);

				return true;
			} else {
				helper.loadById(service.getAlbumId());
				appWidget.setImageViewBitmap(R.id.player_appwidget_artwork, ret);
			}
		}

		return true;
	}

	/**
	 * Sets both images to their placeholders and clears the loader's saved URI.
	 */
	private void showPlaceholder(final RemoteViews appWidget, final MediaPlaybackService service) {
		appWidget.setImageViewResource(R.id.player_appwidget_artwork_blur, R.drawable.mxm_blur_placeholder);
		appWidget.setImageViewResource(R.id.player_appwidget_artwork, R.drawable.placeholder_album_thumb);
		getHelper(service, this).saveUri(null);
	}
}
