/*
 * Large player widget with every feature on and its own error frames. updateViews uses an artwork
 * size of 512 pixels, or 256 on small screens. Streaming artwork goes through the shared loader
 * with one unblurred target. Local album art is fetched synchronously as a bitmap and set
 * directly. It returns false whenever it falls back to the placeholder.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.streaming.model.StreamingTrack;

public class PlayerAppWidget4x4 extends PlayerAppWidget {

    @Override
    public int getLayoutId() {
        return R.layout.widget_player_controller4x4;
    }

    @Override
    public String getPrefsName() {
        return "AppWidgetPlayer4x4" + ".PREF_4x4";
    }

    @Override
    public boolean isFeatureEnabled(WidgetFeature type) {
        // Every feature is on, so the base helpers also update this layout's shuffle, repeat,
        // progress and lyrics views.
        return true;
    }

    /**
     * Replaces the base version: the top frame and buttons are swapped for a separate error frame,
     * and the feature checks are not consulted.
     */
    @Override
    public void showError(RemoteViews views, CharSequence text) {
        views.setViewVisibility(R.id.player_appwidget_4x4_top_frame, View.GONE);
        views.setViewVisibility(R.id.player_appwidget_buttons_layout, View.GONE);
        views.setViewVisibility(R.id.player_appwidget_error_frame, View.VISIBLE);
        views.setTextViewText(R.id.player_appwidget_error_message, text);
    }

    @Override
    public void hideError(RemoteViews views) {
        views.setViewVisibility(R.id.player_appwidget_4x4_top_frame, View.VISIBLE);
        views.setViewVisibility(R.id.player_appwidget_buttons_layout, View.VISIBLE);
        views.setViewVisibility(R.id.player_appwidget_error_frame, View.GONE);
    }

    /**
     * Unlike the compact widget this does no null check, so both arguments must be non-null. The
     * total time label takes whole seconds, for example a duration of 245000 shows formatDuration
     * of 245.
     */
    @Override
	public void updateMetadata(RemoteViews remViews, MediaPlaybackService service) {
		String title = service.getTrackName();
		String artist = service.getArtistName();
		int imageResId = service.getStreamingBadgeResId();

        remViews.setTextViewText(R.id.player_appwidget_title, title);
        remViews.setTextViewText(R.id.player_appwidget_artist, artist);
        remViews.setTextViewText(R.id.player_appwidget_progress_total_time, AppHelper.formatDuration(service, service.getDuration() / 1000));

		if (service.isStreaming() && imageResId > 0) {
            remViews.setViewVisibility(R.id.player_appwidget_badge, android.view.View.VISIBLE);
			remViews.setImageViewResource(R.id.player_appwidget_badge, imageResId);
		} else {
            remViews.setViewVisibility(R.id.player_appwidget_badge, android.view.View.GONE);
		}
	}

	@Override
    public boolean updateViews(final RemoteViews remViews , final MediaPlaybackService service) {
        if(remViews == null || service == null)
            return false;

        int size = 512;
        if (ViewUtils.isSmallScreen()) {
            size = 256;
        }

        PlayerAppWidget.ArtworkLoader loader = PlayerAppWidget.getHelper(service, this);

		if (service.isStreaming()) {
            StreamingTrack mFromStreamingService = service.getStreamingTrack(service.getStreamingTrackId());
            if (mFromStreamingService != null && mFromStreamingService.getArtworkUrl() != null) {
                // Only this streaming path uses the loader: prefs are re-read and old targets
                // cancelled before the new target and URL load are added.
                loadPrefs(service);
                loader.clearAll();
                loader.addTarget(new PlayerAppWidget.ArtworkTarget(service.getApplicationContext(), getClass(), R.id.player_appwidget_artwork, R.drawable.placeholder_album, false, false, size));
                loader.loadByUrl(mFromStreamingService.getArtworkUrl());
            }
            else {
                // With no artwork URL the placeholder is shown and the stored URI is cleared, so a
                // later URL loads even if it matches the old one.
                remViews.setImageViewResource(R.id.player_appwidget_artwork, R.drawable.placeholder_album);
                loader.saveUri(null);
                return false;
            }
		} else {
            // Local art is fetched synchronously at size by size without the loader; a null bitmap
            // falls back to the placeholder.
            Bitmap coverArt = SpotifyHelper.getArtworkBitmap(service, -1, service.getAlbumId(), false, size, size);
            if(coverArt == null) {
                remViews.setImageViewResource(R.id.player_appwidget_artwork, R.drawable.placeholder_album);
                return false;
            }
            remViews.setImageViewBitmap(R.id.player_appwidget_artwork, coverArt);
        }
        return true;
	}

}
