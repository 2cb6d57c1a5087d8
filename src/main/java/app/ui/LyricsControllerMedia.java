/*
 * Runs a LyricsController from a bound media playback service. initialize binds through
 * SpotifyHelper, registers a receiver for five playback broadcasts and installs the inner
 * MediaPlayerState as the player. The receiver forwards each broadcast to the single listener that
 * was registered through MediaPlayerState.addListener. MediaPlayerState answers state and position
 * queries by calling the bound IMediaPlaybackService. It returns false, 0 or null while that
 * service is unset or when a RemoteException occurs. release clears the player, unregisters the
 * receiver, unbinds and cancels, and it is meant to follow initialize.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.lang.ref.WeakReference;

public class LyricsControllerMedia extends LyricsController
{
    /**
     * Given to the base class as the player, and also returned by flushPending.
     */
    private MediaPlayerState subscriber;

    /**
     * initialize dereferences this reference without a check, so it must run while the context is
     * still alive.
     */
    private WeakReference<Context> contextRef = null;
    private SpotifyHelper.PlaybackBinding serviceHandle = null;
    /**
     * Set in onServiceConnected and cleared on disconnect. Every MediaPlayerState query reads it.
     */
    private IMediaPlaybackService playbackService = null;
    private MediaServiceConnection serviceConnection = new MediaServiceConnection();

    /**
     * Holds only one listener: addListener replaces it and removeListener clears it whatever
     * argument is passed.
     */
    private PlaybackProgressListener lyricsSubscriber = null;

    public LyricsControllerMedia(Context context)
    {
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    public void initialize()
    {
        super.initialize();

        serviceHandle = SpotifyHelper.bindToService(contextRef.get(), serviceConnection);
        IntentFilter actionIntentFilter = new IntentFilter();
        actionIntentFilter.addAction(MediaPlaybackService.ACTION_RESUME);
        actionIntentFilter.addAction(MediaPlaybackService.ACTION_PAUSE);
        actionIntentFilter.addAction(MediaPlaybackService.ACTION_PREPARE);
        actionIntentFilter.addAction(MediaPlaybackService.ACTION_PROGRESS);
        actionIntentFilter.addAction(MediaPlaybackService.ACTION_SEEK_TO);

        // release unregisters this receiver, and unregisterReceiver throws for a receiver that is
        // not registered, so release should run once and only after initialize.
        contextRef.get().registerReceiver(this.actionReceiver, actionIntentFilter);

        //subscribe for updates as the listener
        subscriber = new MediaPlayerState();
        // The public setPlayer override ignores every call, so the internal player has to be
        // installed through super.
        super.setPlayer(subscriber);

    }

    public void release()
    {
        // The internal player is detached before the receiver and the binding are torn down.
        super.setPlayer((PlaybackController) null);

        if(contextRef != null && contextRef.get() != null)
        {
            contextRef.get().unregisterReceiver(this.actionReceiver);
        }

        SpotifyHelper.unbind(serviceHandle);
        serviceHandle = null;

        super.cancel();
    }

    @Override
    @Deprecated
    public synchronized void setPlayer(PlaybackController player)
    {
        // do nothing... because we are handling the player here itself
    }

    /**
     * Returns the MediaPlayerState created in initialize, or null before initialize.
     */
    public PlaybackController flushPending()
    {
        return subscriber;
    }

    /*============================================================================
     * PRIVATE ACTION RECEIVER
     *===========================================================================*/
    /**
     * Bridge between MediaPlaybackService and the current active lyrics subscribers
     */
    private final BroadcastReceiver actionReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // With no listener registered, broadcasts are dropped.
            if(lyricsSubscriber == null)
                return;

            String action = intent.getAction();
            if(TextUtils.equals(action, MediaPlaybackService.ACTION_PAUSE))
            {
                lyricsSubscriber.onPause();
            }
            else if(TextUtils.equals(action, MediaPlaybackService.ACTION_RESUME))
            {
                lyricsSubscriber.onResume();
            }
            else if(TextUtils.equals(action, MediaPlaybackService.ACTION_PREPARE))
            {
                lyricsSubscriber.onPrepare();
            }
            else if(TextUtils.equals(action, MediaPlaybackService.ACTION_SEEK_TO))
            {
                // A missing lyrics_arg_millis extra reads as 0.
                long timeMs = intent.getLongExtra("lyrics_arg_millis", 0);
                lyricsSubscriber.onSeekTo(timeMs);
            }
            else if(TextUtils.equals(action, MediaPlaybackService.ACTION_PROGRESS))
            {
                long timeMs = intent.getLongExtra("lyrics_arg_millis", 0);
                lyricsSubscriber.onProgress(timeMs);
            }
        }
    };

    class MediaServiceConnection implements ServiceConnection
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            playbackService = IMediaPlaybackService.Stub.asInterface(service);
            // If SpotifyHelper already holds a non-null service that differs from this binder's
            // interface, that one is used instead.
            if(playbackService!=SpotifyHelper.getService()&& SpotifyHelper.getService()!=null)
            {
                playbackService = SpotifyHelper.getService();
            }

            // When the controller is active on connect, it pushes the line at the current playback
            // position at once. Any failure, such as no lines loaded, is only logged.
            if(LyricsControllerMedia.this.isActive())
            {
                try
                {
                    LyricsLine current = LyricsControllerMedia.this.lines.findLineAt(Long.toString(flushPending().getCurrentPositionMs()), LyricsTimeline.LyricsTimeUnit.MILLIS);
                    // A line's startTime serves as its index in the timeline, so the next line is
                    // looked up by that value.
                    LyricsLine next    = current==null?null:lines.getNextLine(current.startTime);
                    LyricsControllerMedia.this.notifyLineChanged(current, next, false);
                }catch(Exception ex)
                {
                    AppLogger.errorWithThrowable("LyricsControllerMedia", "error while notifying current subscribers that MediaPlaybackService is now connected", ex);
                }
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            playbackService = null;
        }
    }

    class MediaPlayerState implements PlaybackController
    {

        @Override
        public void addListener(PlaybackProgressListener listener)
        {
            lyricsSubscriber = listener;
        }

        @Override
        public void removeListener(PlaybackProgressListener listener)
        {
            lyricsSubscriber = null;
        }

        @Override
        public boolean isPrepared()
        {
            try
            {
                // While connected, isPrepared and isLoading are exact opposites on isPlayingNow().
                // While disconnected, both are false.
                return LyricsControllerMedia.this.playbackService!=null && LyricsControllerMedia.this.playbackService.isPlayingNow();
            }catch(RemoteException ex)
            {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        public boolean isLoading()
        {
            try
            {
                return LyricsControllerMedia.this.playbackService!=null && !LyricsControllerMedia.this.playbackService.isPlayingNow();
            }catch(RemoteException e)
            {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        public long getCurrentPositionMs()
        {
            try
            {
                // The position is 0 when no service is bound.
                return LyricsControllerMedia.this.playbackService!=null?LyricsControllerMedia.this.playbackService.position():0;
            }catch(RemoteException re)
            {
                re.printStackTrace();
            }
            return 0;
        }

        @Override
        public LyricsMaster getPlaybackInfo()
        {
            try
            {
                return (null != LyricsControllerMedia.this.playbackService)?LyricsControllerMedia.this.playbackService.getPlaybackInfo():null;
            }catch(RemoteException re)
            {
                re.printStackTrace();
            }
            return null;
        }

        @Override
        public boolean isSeeking()
        {
            try
            {
                // Reports the service's isStreaming() state as seeking.
                return LyricsControllerMedia.this.playbackService!=null && LyricsControllerMedia.this.playbackService.isStreaming();
            }catch(RemoteException e)
            {
                e.printStackTrace();
            }
            return false;
        }
    }
}
