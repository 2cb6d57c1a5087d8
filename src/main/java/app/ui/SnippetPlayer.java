package app.ui;

import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays the short preview (snippet) of a track from its preview url. One snippet at a time; the
 * player screen stops it when the real track plays.
 */
public class SnippetPlayer {

    private static SnippetPlayer instance;

    private MediaPlayer player;

    public static synchronized SnippetPlayer getInstance() {
        if (instance == null) {
            instance = new SnippetPlayer();
        }
        return instance;
    }

    /** Streams the preview at url, stopping the one that played. */
    public synchronized void play(String url) {
        stop();
        MediaPlayer mp = new MediaPlayer();
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                stop();
            }
        });
        try {
            mp.setDataSource(url);
            mp.prepareAsync();
            player = mp;
        } catch (Exception e) {
            AppLogger.errorWithThrowable("SnippetPlayer", "cannot play " + url, e);
            mp.release();
        }
    }

    public synchronized void stop() {
        if (player != null) {
            try {
                player.reset();
                player.release();
            } catch (Exception ignored) {
            }
            player = null;
        }
    }
}
