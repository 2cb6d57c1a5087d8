/*
 * Supplies the TrackingPixelManager hooks from SpotifyHelper and SpotifyHelper3: the last tracked
 * time, marking a track's ID as tracked, the extra-tracking switch and extra parameters. init puts
 * one instance into the shared static instance field once a non-null context is given.
 */
package app.ui;

import android.content.Context;

import com.landalor.android.model.MXMCoreModelTrack;

import java.util.HashMap;

public class DefaultLyricsSource extends TrackingPixelManager
{
    protected DefaultLyricsSource()
    {
        super(null);
    }

    protected DefaultLyricsSource(Context context)
    {
        super(context);
    }

    /**
     * Makes this source the app's TrackingPixelManager (the one getInstance hands out).
     */
    public static synchronized void init(Context context)
    {
        // Repeated init calls keep the existing DefaultLyricsSource, and the instance keeps the
        // application context rather than the caller's.
        if (context != null && !(instance instanceof DefaultLyricsSource)) {
            instance = new DefaultLyricsSource(context.getApplicationContext());
        }
    }

    @Override
    protected long getLastTrackedTime(Context context, long lastTrackedId)
    {
        return SpotifyHelper.getLastTrackedTime(context, lastTrackedId);
    }

    @Override
    protected void markTracked(Context context, MXMCoreModelTrack modelTrack)
    {
        // Both modelTrack and its getTrack() result must be non-null here.
        SpotifyHelper.markTrackedId(context, modelTrack.getTrack().getTrackId());
    }

    @Override
    protected boolean isExtraTrackingEnabled()
    {
        return SpotifyHelper.isTrackingEnabled();
    }

    @Override
    protected HashMap<String, String> getExtraParams(Context context)
    {
        return SpotifyHelper3.getSpotifyMetaData(context);
    }
}
