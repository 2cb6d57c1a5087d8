/*
 * Receives connection, player status and track changes; ChromecastManager calls these on the main
 * thread.
 */
package app.ui;

import com.landalor.chromecast.model.ChromecastRemoteTrack;

public interface CastStatusListener {

  public void onConnectionStatusChanged(int state);
  public void onPlayerStatusChanged(int status);
  public void onTrackStarted();
  public void onTrackChanged(ChromecastRemoteTrack newTrack);
  
}
