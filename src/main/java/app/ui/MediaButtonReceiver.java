package app.ui;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.landalor.android.MediaPlaybackService;

/**
 * The headset and media keys, and headphones being pulled out or a headset connecting, for the
 * player: they become commands of MediaPlaybackService (play/pause, next, previous, stop; pause on
 * noisy audio; play when a headset or Bluetooth device connects), as the headset options
 * (settings 10 to 13) allow.
 */
public class MediaButtonReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String command = null;
        MxmSettings options = MxmApplication.getPreferenceStore();
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
            command = (Boolean) options.getSetting(10) ? MediaPlaybackService.CMDPAUSE : null;
        } else if (Intent.ACTION_HEADSET_PLUG.equals(action) || BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            // Resumes the running player when a headset (setting 11) or a Bluetooth device (12)
            // connects; the plug state the system hands at registration is not a connection.
            boolean wired = Intent.ACTION_HEADSET_PLUG.equals(action);
            boolean connected = wired ? intent.getIntExtra("state", 0) == 1
                    : intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1) == BluetoothProfile.STATE_CONNECTED;
            if (!connected || isInitialStickyBroadcast() || SpotifyHelper.getService() == null
                    || !(Boolean) options.getSetting(wired ? 11 : 12)) {
                return;
            }
            command = MediaPlaybackService.CMDPLAY;
        } else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && (Boolean) options.getSetting(13)) {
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
