/*
 * Compact player widget showing artwork, title, artist and prev/play/next buttons, with shuffle,
 * repeat, progress and lyrics switched off. updateViews re-reads the stored URI and replaces the
 * loader's targets with one blurred 128-pixel thumbnail target. It then loads artwork by streaming
 * URL or by local album id. updateMetadata fills the text and a streaming badge.
 */
package app.ui;

import android.view.View;
import android.widget.RemoteViews;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.streaming.model.StreamingTrack;

public class PlayerAppWidget4x1 extends PlayerAppWidget {

    @Override
    public int getLayoutId() {
        return R.layout.widget_player_controller4x1;
    }

    @Override
    public String getPrefsName() {
        return "AppWidgetPlayer4x1" + ".PREF_4x1";
    }

    @Override
    public boolean isFeatureEnabled(WidgetFeature type) {
        // Only next, prev, artwork, metadata and play/pause are on. The base showError and
        // hideError therefore toggle metadata, artwork and buttons but never progress, and the
        // base shuffle, repeat, progress and lyrics helpers return early.
        switch (type) {
            case NEXT:
            case PREV:
            case ARTWORK:
            case METADATA:
            case PLAY_PAUSE:
                return true;
            case SHUFFLE:
                return false;
            case REPEAT:
                return false;
            case PROGRESS:
                return false;
            case COMPAT_LYRICS:
                return false;
            default:
                return false;
        }
    }

    /**
     * Same logic as the base version, but with the white status icons.
     */
    @Override
	public void setPlayPause (RemoteViews remViews, boolean isPlaying) {
        if (remViews == null || !isFeatureEnabled(WidgetFeature.PLAY_PAUSE))
            return;
		if (isPlaying) {
			remViews.setImageViewResource(R.id.player_appwidget_play, R.drawable.appwidget_pause_white_status);
		} else {
			remViews.setImageViewResource(R.id.player_appwidget_play, R.drawable.appwidget_play_white_status);
		}
	}

	@Override
	public void updateMetadata(RemoteViews remViews, MediaPlaybackService service) {
        if (remViews == null || service == null)
            return;
		String title = service.getTrackName();
		String artist = service.getArtistName();
		int imageResId = service.getStreamingBadgeResId();

		remViews.setTextViewText(R.id.player_appwidget_title, title);
        remViews.setTextViewText(R.id.player_appwidget_artist, artist);

		// The badge shows only for a streaming track whose resource id is positive; 0 or below
		// hides it.
		if (service.isStreaming() && imageResId > 0) {
            remViews.setViewVisibility(R.id.player_appwidget_badge, View.VISIBLE);
			remViews.setImageViewResource(R.id.player_appwidget_badge, imageResId);
		} else {
            remViews.setViewVisibility(R.id.player_appwidget_badge, View.GONE);
		}
	}

	@Override
	public boolean updateViews(RemoteViews remViews, MediaPlaybackService service) {
        if (remViews == null || service == null)
            return false;

        // Re-reads the stored URI, so the loader's duplicate check compares with the persisted
        // value.
        loadPrefs(service);

        PlayerAppWidget.ArtworkLoader loader = PlayerAppWidget.getHelper(service, this);
        // Cancels the previous target and any queued load before adding the new one, so only the
        // latest target receives the image.
        loader.clearAll();
        loader.addTarget(new PlayerAppWidget.ArtworkTarget(service.getApplicationContext(), getClass(), R.id.player_appwidget_artwork, R.drawable.placeholder_album_thumb, false, true, 128));

        if (service.isStreaming()) {
            // A streaming track with no artwork URL clears the stored URI instead of loading, and
            // the image keeps what it showed. The method returns true in every case once both
            // arguments are non-null.
            StreamingTrack mFromStreamingService = service.getStreamingTrack(service.getStreamingTrackId());
            if (mFromStreamingService != null && mFromStreamingService.getArtworkUrl() != null)
                loader.loadByUrl(mFromStreamingService.getArtworkUrl());
            else
                loader.saveUri(null);
        }
        else {
            loader.loadById(service.getAlbumId());
        }
        return true;
	}

}
