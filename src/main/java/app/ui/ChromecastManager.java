/*
 * Connects UI code to a bound cast service: it binds the service, watches media routes that
 * support the cast app id, and forwards playback commands and queries to the service. When a route
 * is selected, its device and id are stored and the service is started. Once the binding connects,
 * the manager registers its callback, asks the service to connect to the stored device and builds
 * a media session. Service events arrive through castCallback and are reposted to the main thread,
 * where they update the media session and reach the registered event and status listeners.
 * initialize must run before any route selector, router or session exists, and destroy undoes that
 * setup.
 */
package app.ui;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.landalor.chromecast.model.ChromecastLocalTrack;
import com.landalor.chromecast.model.ChromecastRemoteTrack;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.app.MediaRouteButton;

/**
 * Chromecast commands delegation implementation.
 */
public class ChromecastManager {

  private static final String TAG = "ChromecastManager";
  /**
   * Cast receiver application id; initialize builds the route selector from it, so only devices
   * that support it are listed.
   */
  private static final String CHROMECAST_APP_ID = "YOUR_CAST_APP_ID";
  /**
   * Passed as the flags argument of MediaRouter.addCallback in initialize.
   */
  private static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 4;
  // Transport actions exposed while a remote track is loaded
  private static final long SESSION_ACTIONS = PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE
      | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
      | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SEEK_TO
      | PlaybackStateCompat.ACTION_PLAY_PAUSE;
  
  /**
   * Created lazily by getInstance and not assigned anywhere else.
   */
  private static ChromecastManager sInstance = null;

  /**
   * Remote service proxy. It is null until onServiceConnected and again after a disconnect or
   * unbind, so callers either check it or let their catch absorb the failure.
   */
  private IChromecastService castService = null;
  private Handler mainHandler = null;
  /**
   * Weak reference to the application context. It is null before initialize and after destroy, and
   * that null is what stops onServiceDisconnected from rebinding.
   */
  private WeakReference<Context> contextRef = null;
  /**
   * Id and device of the last selected cast route, kept so onServiceConnected can connect to them
   * when the binding arrives later.
   */
  private String routeId = null;
  private CastDevice castDevice = null;
  private MediaRouter mediaRouter = null;
  private MediaRouteSelector routeSelector = null;
  private MediaSessionCompat mediaSession = null;
  /**
   * True while mediaSession came from setCustomMediaSession; clearMediaSession then leaves that
   * session unreleased.
   */
  private boolean hasCustomMediaSession = false;  
  /**
   * Holds the drawable resource id that is decoded as fallback artwork when a track's artwork does
   * not load.
   */
  private IntValueHolder defaultArtwork = null;
  
  /**
   * Copy-on-write lists let the main thread iterate while listeners are added or removed
   * elsewhere. Duplicates are kept, so a listener added twice is called twice.
   */
  private CopyOnWriteArrayList<CastStatusListener> statusListeners = new CopyOnWriteArrayList<CastStatusListener>();
  private CopyOnWriteArrayList<CastEventListener> eventListeners = new CopyOnWriteArrayList<CastEventListener>();

  /**
   * Binding to the cast service; Android delivers these connection callbacks on the main thread.
   */
  private ServiceConnection serviceConnection = new ServiceConnection () {
    @Override public void onServiceConnected(ComponentName name, IBinder service) {
      DebugLog.logDebug(TAG, "ChromecastManager onServiceConnected");
      castService = IChromecastService.Stub.asInterface(service);
      try {
        // Registers castCallback under this manager's client id so service events reach the
        // listeners; unbindCastService unregisters with the same id.
        castService.registerCallback(getClientId(), castCallback);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Connects only if a route was selected before the binding arrived; disconnectRoute clears
      // castDevice so a later rebind does not reconnect.
      if (castDevice != null && !TextUtils.isEmpty(routeId)) {
        try {
          castService.connect(castDevice, routeId);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
      // Builds the internal session if none exists, then fills its metadata from the track the
      // service already holds, if any.
      setUpMediaSession();
      ChromecastRemoteTrack currentTrack = getCurrentTrack();
      updateMediaSessionMetadata(currentTrack);
    }
    
    @Override public void onServiceDisconnected(ComponentName name) {
      DebugLog.logDebug(TAG, "ChromecastManager onServiceDisconnected");
      // With the proxy gone, the command methods do nothing until a new binding connects.
      castService = null;
      // Rebinds only while initialized; destroy clears contextRef first, so a deliberate unbind is
      // not undone here.
      if (contextRef != null && contextRef.get() != null) {
        bindCastService(contextRef.get());
      }
    }
  };

  /**
   * Follows routes matching routeSelector: selecting one starts a connection, and unselecting one
   * stops the remote session.
   */
  private MediaRouter.Callback routerCallback = new MediaRouter.Callback() {
    @Override public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
      DebugLog.logDebug(TAG, "ChromecastManager onRouteSelected " + route.getId());
      connectToRoute(route);
    }
    @Override public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
      DebugLog.logDebug(TAG, "ChromecastManager onRouteUnselected");
      disconnectRoute();
    }
  };

  /**
   * The service may call these off the main thread, so listener work is reposted to mainHandler
   * and listeners always run on the main thread.
   */
  private ChromecastServiceCallback.Stub castCallback = new ChromecastServiceCallback.Stub() {
    @Override public void onError(final String message) throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onError");
      
      mainHandler.post(new Runnable(){
        @Override public void run() {
          
          for (final CastEventListener callback : eventListeners) {
            callback.onError(message);
          }
          
        }
      });
    }
    @Override public void onDeviceConnected(final String routeId) throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onDeviceConnected");
      
      mainHandler.post(new Runnable(){
        @Override public void run() {
          
          // Marks the matching MediaRouter route as selected so route UI reflects the connection
          // the service made. The routeId here is the parameter, not the field.
          selectRoute(routeId);
          for (CastEventListener callback : eventListeners) {
            callback.onDeviceConnected();
          }
          
        }
      });
    }
    @Override public void onDeviceDisconnected() throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onDeviceDisconnected");
      
      mainHandler.post(new Runnable(){
        @Override public void run() {
          
          // Falls back to the default route and clears the internal session before the new state
          // is read and reported.
          endSession();
          // The value sent to onConnectionStatusChanged below is getPlayerState(); getCurrentTrack
          // returns null if no service is bound or the call fails.
          int playerStatus = getPlayerState();
          ChromecastRemoteTrack currentTrack = getCurrentTrack();
          
          for (CastEventListener callback : eventListeners) {
            callback.onDeviceDisconnected();
          }

          for (CastStatusListener callback : statusListeners) {
            callback.onConnectionStatusChanged(playerStatus);
            callback.onTrackChanged(currentTrack);
          }
          
        }
      });
    }
    @Override public void onTrackEnded() throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onTrackEnded");
      
      mainHandler.post(new Runnable(){
        @Override public void run() {
          
          for (CastEventListener callback : eventListeners) {
            callback.onTrackEnded();
          }
          
        }
      });
    }
    @Override public void onTrackStarted(final long duration) throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onTrackStarted");
      
      mainHandler.post(new Runnable(){
          @Override public void run() {
  
            for (CastEventListener callback : eventListeners) {
              callback.onTrackStarted(duration);
            }
            
            for (CastStatusListener callback : statusListeners) {
              callback.onTrackStarted();
            }
            
          }
      });
    }
    @Override public void onTrackChanged(final ChromecastRemoteTrack newTrack) throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onTrackChanged");
      
      mainHandler.post(new Runnable(){
          @Override public void run() {
  
            // Metadata and artwork refresh starts before status listeners hear about the new
            // track.
            updateMediaSessionMetadata(newTrack);
            
            for (CastStatusListener callback : statusListeners) {
              callback.onTrackChanged(newTrack);
            }
            
          }
      });
    }
    @Override public void onTrackUnsupported() throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onTrackUnsupported");
      
      mainHandler.post(new Runnable(){
          @Override public void run() {
  
            for (CastEventListener callback : eventListeners) {
              callback.onTrackUnsupported();
            }
            
          }
      });
    }
    @Override public void onConnectionStatusChanged(final int status) throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onConnectionStatusChanged");
      
      mainHandler.post(new Runnable(){
          @Override public void run() {
  
            for (CastStatusListener callback : statusListeners) {
              callback.onConnectionStatusChanged(status);
            }
            
          }
      });
    }
    @Override public void onPlayerStatusChanged(final int status) throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onPlayerStatusChanged");
      
      // Updates the session's playback state on the calling thread, before the listener work below
      // is posted.
      updateMediaSessionPlaybackState(status);
      
      mainHandler.post(new Runnable(){
          @Override public void run() {
  
            for (CastEventListener callback : eventListeners) {
              callback.onPlayerStatusChanged(status);
            }
            
            for (CastStatusListener callback : statusListeners) {
              callback.onPlayerStatusChanged(status);
            }
            
          }
      });
    }
    @Override public void onMasterDeviceIdChanged(final boolean isMaster) throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onMasterDeviceIdChanged");
      
      mainHandler.post(new Runnable(){
          @Override public void run() {
  
            for (CastEventListener callback : eventListeners) {
              callback.onMasterDeviceIdChanged(isMaster);
            }
            
          }
      });
    }
    @Override public void onApplicationReady(final boolean ready) throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onApplicationReady");
      
      mainHandler.post(new Runnable(){
          @Override public void run() {
  
            for (CastEventListener callback : eventListeners) {
              callback.onApplicationReady(ready);
            }
            
          }
      });
    }
    @Override public void onPosition(final float position, final float duration) throws RemoteException {
      // Position updates bring the media session's playback state along.
      mainHandler.post(new Runnable(){
          @Override public void run() {
            updateMediaSessionPlaybackState(getRemotePlayerStatus());
          }
      });
    }
    // After a seek, the session's playback state is refreshed from the service's current load
    // state.
    @Override public void onSeek(final float volume) throws RemoteException {
      DebugLog.logDebug(TAG, "ChromecastManager onSeek");
      
      mainHandler.post(new Runnable(){
          @Override public void run() {
            
            updateMediaSessionPlaybackState(getRemotePlayerStatus());
            
          }
      });
    }
  };
  
  public ChromecastManager() {
    super();
    DebugLog.logDebug(TAG, "ChromecastManager created");
    // Handler on the main looper, so work posted from service callbacks runs on the UI thread
    // whichever thread created the manager.
    mainHandler = new Handler(Looper.getMainLooper());
  }

  /**
   * Singleton instance getter.
   */
  public static ChromecastManager getInstance() {
    if (sInstance == null) {
      sInstance = new ChromecastManager();
    }
    return sInstance;
  }

  public void initialize(Context context, IntValueHolder artworId) {
    synchronized (this) {
      DebugLog.logDebug(TAG, "ChromecastManager init");
      // Runs setup on the first call, or again only when the stored context was collected and a
      // new one is given. Otherwise the call, including its artwork holder, is ignored.
      if (contextRef == null || (contextRef.get() == null && context != null)) {
        try {
          contextRef = new WeakReference<Context>(context.getApplicationContext());
          defaultArtwork = artworId;

          mediaRouter = MediaRouter.getInstance(context.getApplicationContext());
          // The control category limits discovered routes to devices that support the cast app id.
          routeSelector = new MediaRouteSelector.Builder()
              .addControlCategory(CastMediaControlIntent.categoryForCast(CHROMECAST_APP_ID))
              .build();
          bindCastService(context.getApplicationContext());
          mediaRouter.addCallback(routeSelector, routerCallback, CALLBACK_FLAG_REQUEST_DISCOVERY);
        } catch (Throwable th) {
          th.printStackTrace();
          destroy(context.getApplicationContext());
        }
      }
    }
  }
  
  public void destroy(Context context) {
    synchronized (this) {
      DebugLog.logDebug(TAG, "ChromecastManager destroy");
      try {
        // Cleared first so onServiceDisconnected won't rebind and connectToRoute fails into
        // endSession.
        contextRef = null;
        mediaRouter.removeCallback(routerCallback);
        clearMediaSession();
        unbindCastService(context);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /** Gives a menu's cast action provider the route selector, so its button lists cast devices. */
  public final void setActionProvider(android.support.v7.app.MediaRouteActionProvider provider) {
    // Does nothing until initialize has built the selector.
    if (provider != null && routeSelector != null) {
      provider.setRouteSelector(routeSelector);
    }
  }

  /**
   * Gives a route button the same selector; like setActionProvider, it does nothing before
   * initialize.
   */
  public final void applyRouteSelector(MediaRouteButton mediaRouteSelectorButton) {
    if (mediaRouteSelectorButton != null && routeSelector != null) {
      mediaRouteSelectorButton.setRouteSelector(routeSelector);
    }
  }
  
  private void bindCastService(Context context) {
    DebugLog.logDebug(TAG, "ChromecastManager bindService");
    Intent intent = new Intent(context, ChromecastService.class);
    // With flags 0 the binding does not create the service, so onServiceConnected comes only once
    // the service is running, for example after connectToRoute starts it.
    context.bindService(intent, serviceConnection, 0);
  }
  
  private void unbindCastService(Context context) {
    DebugLog.logDebug(TAG, "ChromecastManager unbindService");
    try {
      if (castService != null) {
        // Unregisters with the same client id used in onServiceConnected, then unbinds.
        castService.unregisterCallback(getClientId());
      }
      if (serviceConnection != null) {
        context.unbindService(serviceConnection);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Cleared even when unregistering or unbinding threw.
    castService = null;
  }
  
  /**
   * The identity hash of this manager is stable for its lifetime, so registration and
   * unregistration use the same client id.
   */
  private int getClientId() {
    return hashCode();
  }

  /**
   * Null is ignored; a listener that is already present is added again.
   */
  public synchronized void addEventListener(CastEventListener callback) {
    if (callback != null) {
      eventListeners.add(callback);
    }
  }
  
  /**
   * Removes one occurrence; null is ignored.
   */
  public synchronized void removeEventListener(CastEventListener callback) {
    if (callback != null) {
      eventListeners.remove(callback);
    }
  }
  
  public synchronized void addStatusListener(CastStatusListener callback) {
    if (callback != null) {
      statusListeners.add(callback);
    }
  }
  
  public synchronized void removeStatusListener(CastStatusListener callback) {
    if (callback != null) {
      statusListeners.remove(callback);
    }
  }
  
  public void playLocalTrack(ChromecastLocalTrack track) {
    try {
      // Hands the track to the service queue. If no service is bound, the null dereference is
      // caught and printed, and the track is not queued.
      castService.enqueue(track);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns false when no service is bound or the remote call throws.
   */
  public boolean isTrackLoaded() {
    try {
      return castService != null
          ? castService.isTrackLoaded()
          : false;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  public boolean isRemotePaused() {
    try {
      // Load state 3 is the value updateMediaSessionPlaybackState shows as paused.
      return castService != null
          ? castService.getLoadState() == 3
          : false;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  public long getPosition() {
    try {
      // Returns the service's getDuration value, or 0 without a service;
      // updateMediaSessionMetadata stores the result as the track duration.
      return castService != null
          ? castService.getDuration()
          : 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }
  
  public long getDuration() {
    try {
      // Returns the service's getPosition value, or 0 without a service;
      // updateMediaSessionPlaybackState uses the result as the playback position.
      return castService != null
          ? castService.getPosition()
          : 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }
  
  /**
   * Returns null when unbound or when the call fails; the media session shows this name as its
   * album.
   */
  public String getDeviceFriendlyName() {
    try {
      if (castService != null) {
        return castService.getDeviceFriendlyName();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
  
  public void pause() {
    try {
      if (castService != null) {
        castService.pause();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void play() {
    try {
      if (castService != null) {
        castService.play();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Ends the current track through stopTrack, while disconnectRoute calls the service's stop.
   */
  public void stop() {
    try {
      if (castService != null) {
        castService.stopTrack();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public void startLoading() {
    try {
      if (castService != null) {
        castService.startLoading();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Converts milliseconds to the float seconds that seekTo takes; for example, 90500 becomes 90.5.
   */
  public void seekToMillis(long position) {
    seekTo(position / 1000f);
  }
  
  public void seekTo(float position) {
    try {
      if (castService != null) {
        castService.seekTo(position);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void stopForeground(boolean removeNotification) {
    try {
      if (castService != null) {
        castService.stopForeground(removeNotification);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Makes the service run in the foreground with this notification id. Without a service it does
   * nothing.
   */
  public void showNotification(int id, Notification notification) {
    try {
      if (castService != null) {
        castService.startForeground(id, notification);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Returns 0 without a service. isDeviceConnected and handleVolumeKey both treat state 2 as
   * connected.
   */
  public int getPlayerState() {
    try {
      return castService != null 
          ? castService.getPlayerState() 
          : 0;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return 0;
  }
  
  public boolean isIdle() {
    try {
      // Reports the service's buffering flag, and true when no service is bound or the call fails.
      return castService != null 
          ? castService.isBuffering() 
          : true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }
  
  public boolean isDeviceConnected() {
    return getPlayerState() == 2;
  }
  
  /**
   * Returns null without a service or when the call fails; updateMediaSessionMetadata skips null
   * tracks.
   */
  public ChromecastRemoteTrack getCurrentTrack() {
    try {
      return castService != null 
          ? castService.getCurrentTrack() 
          : null;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
 
  public boolean isVideoTrack() {
    try {
      return castService != null 
          ? castService.isVideoTrack() 
          : false;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }
  
  /**
   * Records the chosen route's device and id, then starts the service. If the binding is not yet
   * connected, onServiceConnected then asks the service to connect to them.
   */
  private void connectToRoute(MediaRouter.RouteInfo routeInfo) {
    try {
      if (routeInfo == null || contextRef == null || contextRef.get() == null) {
        // A missing route or context, and bad route extras, are thrown into the catch so both
        // paths end the session the same way.
        throw new Exception("Unable to connect");
      } else {
        String routeId = routeInfo.getId();
        CastDevice castDevice = CastDevice.getFromBundle(routeInfo.getExtras());
        if (castDevice != null && !TextUtils.isEmpty(routeId)) {
          this.castDevice = castDevice;
          this.routeId = routeId;
          Context ctx = contextRef.get();
          Intent serviceIntent = new Intent(ctx, ChromecastService.class);
          ctx.startService(serviceIntent);
        } else {
          throw new Exception("Invalid RouteInfo properties");
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      // Selects the default route and clears the internal session.
      endSession();
    }
  }
  
  public void disconnectRoute() {
    // Forgets the device so a later service reconnect does not reconnect to this route; routeId
    // stays set.
    this.castDevice = null;
    try {
      if (castService != null) {
        castService.stop();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  /**
   * Load state from the service, which drives the session's playback state. Returns
   * PLAYER_STATE_UNKNOWN when unbound or when the call fails.
   */
  public int getRemotePlayerStatus() {
    try {
      if (castService != null) {
        return castService.getLoadState();
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return com.google.android.gms.cast.MediaStatus.PLAYER_STATE_UNKNOWN;
  }
  
  /**
   * Consumes volume key presses only while the player state is 2, sending them to the device
   * volume. In that state it returns true even without a service or on failure. For example, a
   * volume-up ACTION_DOWN in state 2 returns increaseVolume's result, while a key-up or any other
   * state returns false.
   */
  public boolean handleVolumeKey(KeyEvent event) {
    int action = event.getAction();
    int keyCode = event.getKeyCode();
    int playerState = getPlayerState();
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP && action == KeyEvent.ACTION_DOWN
        && playerState == 2) {
      try {
        return castService != null
            ? castService.increaseVolume()
            : true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return true;
    } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN && action == KeyEvent.ACTION_DOWN
        && playerState == 2) {
      try {
        return castService != null
            ? castService.decreaseVolume()
            : true;
      } catch (Exception e) {
        e.printStackTrace();
      }
      return true;
    } else {
      return false;
    }
  }

  public void setCustomMediaSession(MediaSessionCompat session) {
    synchronized (this) {
      DebugLog.logDebug(TAG, "ChromecastManager setCustomMediaSession");
      try {
        // Releases any internal session while the flag is still false; a previous custom session
        // is only detached. The router then uses the caller's session.
        clearMediaSession();
  
        mediaSession = session;
        mediaRouter.setMediaSession(session);
        hasCustomMediaSession = true;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void removeCustomMediaSession() {
    synchronized (this) {
      DebugLog.logDebug(TAG, "ChromecastManager removeCustomMediaSession");
      try {
        // Drops the caller's session without releasing it, since the caller owns it, then builds
        // and registers a new internal session if a context is still live.
        mediaSession = null;
        setUpMediaSession();
        hasCustomMediaSession = false;
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public void endSession() {
    if (mediaRouter != null) {
      // Selecting the default route moves playback off the cast route before the session is
      // cleared.
      mediaRouter.getDefaultRoute().select();
    }
    clearMediaSession();
  }

  private void selectRoute(String routeId) {
    DebugLog.logDebug(TAG, "ChromecastManager selectRoute");
    if (mediaRouter != null) {
      try {
        // Selects the route whose id equals routeId; nothing happens when none match.
        for (MediaRouter.RouteInfo route : mediaRouter.getRoutes()) {
          if (TextUtils.equals(routeId, route.getId())) {
            mediaRouter.selectRoute(route);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /* ------------------------------------- MEDIA SESSION AND REMOTE CONTROL ------------------------------------- */

  private void setUpMediaSession() {
    DebugLog.logDebug(TAG, "ChromecastManager setUpMediaSession");
    // Builds a session only when none exists, so a custom or existing session is kept; a live
    // context is also required.
    if (mediaSession == null && contextRef != null && contextRef.get() != null) {
      mediaSession = new MediaSessionCompat(contextRef.get(), TAG);
  
      // Play and pause from media controllers are forwarded to the cast service.
      mediaSession.setCallback(new MediaSessionCompat.Callback() {
        @Override public void onPlay() {
          DebugLog.logDebug(TAG, "onPlay");
          play();
        }
  
        @Override public void onPause() {
          DebugLog.logDebug(TAG, "onPause");
          pause();
        }
      });
  
      // The playback state is seeded from the remote load state before the router gets the
      // session.
      updateMediaSessionPlaybackState(getRemotePlayerStatus());
      if (mediaRouter != null) {
        mediaRouter.setMediaSession(mediaSession);
      }
    }
  }

  private void updateMediaSessionMetadata(final ChromecastRemoteTrack track) {
    DebugLog.logDebug(TAG, "ChromecastManager updateMediaSessionArtwork");
    // A null track leaves the current metadata untouched.
    if (track != null) {
      // Artwork loads asynchronously from a URI parsed from track.getArtist(); an empty value
      // loads null. onPostExecute applies the result, so mediaSession is checked again then,
      // because it may have been cleared in the meantime.
      new BitmapLoadTask() {
        @Override protected void onPostExecute(Bitmap result) {
          applyArtwork(result);
        };
        protected void applyArtwork(Bitmap artwork) {
          if (mediaSession != null) {
            // Falls back to the default artwork resource when the load produced nothing.
            if (artwork == null && defaultArtwork != null && contextRef != null && contextRef.get() != null) {
              artwork = BitmapFactory.decodeResource(contextRef.get().getResources(), defaultArtwork.getValue());
            }
            if (artwork != null) {
              Bitmap.Config artworkConfig = artwork.getConfig();
              // getConfig can return null, in which case ARGB_8888 is used; the session receives a
              // separate immutable copy.
              artworkConfig = (artworkConfig != null) ? artworkConfig : Bitmap.Config.ARGB_8888;
              artwork = artwork.copy(artworkConfig, false);
            }
  
            // Joins uri and title; for example, uri song.mp3 and title Intro give song.mp3 -
            // Intro.
            String title = (track.getUri() + " - " + track.getTitle());
            String albumTitle = getDeviceFriendlyName();
            long duration = getPosition();
            String trackInfo = track.getUri();
            String trackTitle = track.getTitle();
            // Building on the existing metadata keeps keys that are not set below; both artist
            // keys are explicitly cleared.
            MediaMetadataCompat old = (mediaSession.getController() == null) ? null : mediaSession.getController().getMetadata();
            MediaMetadataCompat.Builder builder = (old == null) ? new MediaMetadataCompat.Builder() : new MediaMetadataCompat.Builder(old);
            MediaMetadataCompat metadata = builder
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ARTIST, (String) null)
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, (String) null)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, albumTitle)
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, trackInfo)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, trackTitle)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_ART, artwork)
                .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON, artwork)
                .build();
            mediaSession.setMetadata(metadata);
          }
        }
      }.load(!(TextUtils.isEmpty(track.getArtist())) ? Uri.parse(track.getArtist()) : null);
    }
  }

  private void updateMediaSessionPlaybackState(int state) {
    DebugLog.logDebug(TAG, "ChromecastManager updateMediaSessionPlaybackState");
    if (mediaSession != null) {
      // Actions start empty, so states 0 and 1 expose no transport controls.
      long actions = 0;
      int playbackState = PlaybackStateCompat.STATE_NONE;
      switch (state) {
        case 0:
          playbackState = PlaybackStateCompat.STATE_NONE;
          break;
  
        case 1:
          playbackState = PlaybackStateCompat.STATE_BUFFERING;
          break;
  
        case 2:
          playbackState = PlaybackStateCompat.STATE_PLAYING;
          actions = SESSION_ACTIONS;
          break;
  
        case 3:
          playbackState = PlaybackStateCompat.STATE_PAUSED;
          actions = SESSION_ACTIONS;
          break;

        // Any other state also maps to STATE_NONE, but keeps the transport actions.
        default:
          playbackState = PlaybackStateCompat.STATE_NONE;
          actions = SESSION_ACTIONS;
          break;
      }
      // The position comes from getDuration(), which reads the service's position; playback speed
      // is 1.
      mediaSession.setPlaybackState(new PlaybackStateCompat.Builder()
          .setState(playbackState, getDuration(), 1)
          .setActions(actions)
          .build());
    }
  }

  /**
   * Always detaches the session from the router. Only an internally built session is released; a
   * custom one is left to its owner.
   */
  public void clearMediaSession() {
    DebugLog.logDebug(TAG, "ChromecastManager clearMediaSession");
    if (mediaRouter != null) {
      mediaRouter.setMediaSession((MediaSessionCompat)null);
    }
    if (mediaSession != null && !hasCustomMediaSession) {
      // Resets metadata and state to none, deactivates and releases the session, then forgets it
      // so setUpMediaSession can build a new one.
      mediaSession.setMetadata((MediaMetadataCompat)null);
      PlaybackStateCompat state = new PlaybackStateCompat.Builder()
          .setState(PlaybackStateCompat.STATE_NONE, 0, 1)
          .build();
      mediaSession.setPlaybackState(state);
      mediaSession.setActive(false);
      mediaSession.release();
      mediaSession = null;
    }
  }

}
