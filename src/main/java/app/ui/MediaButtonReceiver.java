package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.landalor.android.MediaPlaybackService;

/**
 * The headset and media keys, and headphones being pulled out, for the player: they become
 * commands of MediaPlaybackService (play/pause, next, previous, stop; pause on noisy audio).
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String command = null;
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            command = MediaPlaybackService.CMDPAUSE;
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
            KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null || event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() > 0) {
                return;
            }
            command = commandFor(event.getKeyCode());
            if (command != null && isOrderedBroadcast()) {
                abortBroadcast();
            }
        }
        if (command == null) {
            return;
        }
        Intent i = new Intent(MediaPlaybackService.ACTION_SERVICE_COMMAND);
        i.putExtra(MediaPlaybackService.CMDNAME, command);
        if (SpotifyHelper.getService() != null) {
            // The player runs: its own receiver takes the command.
            i.setPackage(context.getPackageName());
            context.sendBroadcast(i);
        } else if (!MediaPlaybackService.CMDPAUSE.equals(command) && !MediaPlaybackService.CMDSTOP.equals(command)) {
            i.setClass(context, MediaPlaybackService.class);
            try {
                context.startService(i);
            } catch (IllegalStateException e) {
                AppLogger.warn("MediaButtonReceiver", "cannot start the player: " + e.getMessage());
            }
        }
    }

    private static String commandFor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                return MediaPlaybackService.CMDTOGGLEPAUSE;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                return MediaPlaybackService.CMDPLAY;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                return MediaPlaybackService.CMDPAUSE;
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return MediaPlaybackService.CMDSTOP;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                return MediaPlaybackService.CMDNEXT;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                return MediaPlaybackService.CMDPREVIOUS;
            default:
                return null;
        }
    }
}
