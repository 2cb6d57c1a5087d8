package app.ui;

import android.content.Context;
import android.content.Intent;

import com.landalor.android.model.ModelTrack;

/**
 * Tells the app's other screens and services (within the app's package) that the player loaded
 * the lyrics model of a track: ACTION_TRACK_LOADED with the track under "ModelTrackParam".
 */
public final class TrackNotifier {

    public static final String ACTION_TRACK_LOADED = "com.landalor.android.ACTION_TRACK_LOADED";

    private TrackNotifier() {
    }

    public static void notifyTrackLoaded(Context context, ModelTrack track) {
        if (context == null || track == null) {
            return;
        }
        Intent intent = new Intent(ACTION_TRACK_LOADED);
        intent.putExtra("ModelTrackParam", track);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
