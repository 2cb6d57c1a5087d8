/*
 * Receives cast events: errors, device connection changes, track start, end and unsupported
 * tracks, player state, master device changes and application readiness. ChromecastManager calls
 * these on the main thread.
 */
package app.ui;

public interface CastEventListener {

  public void onError(String error);
  public void onDeviceConnected();
  public void onDeviceDisconnected();
  public void onTrackEnded();
  public void onTrackStarted(long duration);
  public void onTrackUnsupported();
  public void onPlayerStatusChanged(int playerState);
  public void onMasterDeviceIdChanged(boolean isMaster);
  public void onApplicationReady(boolean ready);
  
}
