package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Registers runtime receivers for the app's own broadcasts. From API 33 a runtime receiver must
 * say whether other apps may reach it (apps targeting 34 get a SecurityException otherwise);
 * these receivers are not exported, which still lets protected system broadcasts through.
 */
public final class ReceiverCompat {

    private ReceiverCompat() {
    }

    public static Intent register(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
        return context.registerReceiver(receiver, filter);
    }
}
