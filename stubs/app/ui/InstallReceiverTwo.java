/* Stand-in for an install-referrer receiver of an analytics/attribution SDK the app forwards the referrer to (not rebuilt: the referrer is only logged). */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class InstallReceiverTwo extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) Log.d("InstallReceiverTwo", "referrer: " + intent.getStringExtra("referrer"));
    }
}
