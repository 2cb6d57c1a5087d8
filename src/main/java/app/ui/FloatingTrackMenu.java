/*
 * Bottom-sheet menu hosting a ContributeView for the given track, built from the lyrics view's
 * context with true and the listener passed through.
 */
package app.ui;

import android.annotation.SuppressLint;

import com.landalor.android.model.ModelTrack;

@SuppressLint("ViewConstructor")
public class FloatingTrackMenu extends FloatingMenu<ContributeView> {
  public FloatingTrackMenu(FloatingLyricsView lyricsView, ModelTrack track, ContributeView.ContributeListener listener) {
    super(lyricsView, new ContributeView(lyricsView.getContext(), track, true, listener));
  }
}
