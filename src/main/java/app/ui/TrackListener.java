/*
 * Callback receiving a full map of loaded tracks and later single-track updates.
 */
package app.ui;

import com.landalor.android.model.ModelTrack;

import java.util.HashMap;

public abstract class TrackListener {

  public abstract void onTracksLoaded(HashMap<Integer, ModelTrack> tracks);

  public abstract void onTrackUpdated(ModelTrack track);

}
