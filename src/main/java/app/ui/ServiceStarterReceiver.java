package app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * BroadcastReceiver that forwards the received intent to GcmIntentService as a wakeful service.
 */
public class ServiceStarterReceiver extends android.support.v4.content.WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Retargeting the received intent makes it start GcmIntentService in this package under a
        // wake lock.
        startWakefulService(context, intent.setComponent(new ComponentName(context.getPackageName(), GcmIntentService.class.getName())));
        // Reports the broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
