/*
 * Stand-in for the Spotify Android player SDK: SpotifyPlayer, the player Spotify.getPlayer hands
 * out. It plays nothing: it keeps the track it was asked for, whether it plays and where (the
 * position runs on the clock while it plays), and tells its notification callbacks, on the main
 * thread, what a player tells of each call: track changed and play for playUri, pause, play on
 * resume (which does nothing while it has no track). Every call succeeds.
 */
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SpotifyPlayer implements Player {

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<NotificationCallback> callbacks = new CopyOnWriteArrayList<>();
    private String uri;
    private boolean playing;
    private long positionMs;
    private long since;

    public void addNotificationCallback(NotificationCallback callback) {
        callbacks.add(callback);
    }

    @Override
    public synchronized PlaybackState getPlaybackState() {
        return new PlaybackState(playing, position());
    }

    private long position() {
        return playing ? positionMs + SystemClock.elapsedRealtime() - since : positionMs;
    }

    @Override
    public synchronized void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        this.uri = uri;
        this.positionMs = positionMs;
        since = SystemClock.elapsedRealtime();
        playing = true;
        tell(callback, PlayerEvent.kSpPlaybackNotifyTrackChanged, PlayerEvent.kSpPlaybackNotifyPlay);
    }

    @Override
    public synchronized void pause(OperationCallback callback) {
        boolean was = playing;
        positionMs = position();
        playing = false;
        tell(callback, was ? PlayerEvent.kSpPlaybackNotifyPause : null);
    }

    @Override
    public synchronized void resume(OperationCallback callback) {
        boolean starts = uri != null && !playing;
        if (starts) {
            since = SystemClock.elapsedRealtime();
            playing = true;
        }
        tell(callback, starts ? PlayerEvent.kSpPlaybackNotifyPlay : null);
    }

    @Override
    public synchronized void seekToPosition(OperationCallback callback, int positionMs) {
        this.positionMs = positionMs;
        since = SystemClock.elapsedRealtime();
        tell(callback);
    }

    @Override
    public void setConnectivityStatus(OperationCallback callback, Connectivity connectivity) {
        tell(callback);
    }

    /** Answers the call, then tells the callbacks the events (null: none). */
    private void tell(final OperationCallback callback, final PlayerEvent... events) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onSuccess();
                }
                for (PlayerEvent event : events) {
                    for (NotificationCallback c : callbacks) {
                        if (event != null) {
                            c.onPlaybackEvent(event);
                        }
                    }
                }
            }
        });
    }
}
