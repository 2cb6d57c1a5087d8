/*
 * A sticky service that shows or removes a notification through UltronHelper. START shows it, STOP
 * removes it and stops the service, and REFRESH, also used for a null intent, does one or the
 * other based on the feature check.
 */
package app.ui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class UltronService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action;
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = "UltronService.REFRESH";
        }
        if ("UltronService.REFRESH".equals(action)) {
            if (!UltronHelper.FeatureCheck.isUltronEnabled(this)) {
                stopUltron(true);
            } else {
                startUltron();
            }
        } else if ("UltronService.START".equals(action)) {
            startUltron();
        } else if ("UltronService.STOP".equals(action)) {
            stopUltron(true);
        }
        // The system may restart the service with a null intent, which is
        // handled above as a refresh.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startUltron() {
        // The notification is shown with the helper's enabled value.
        UltronHelper.showNotification(this, UltronHelper.getEnabled());
    }

    private void stopUltron(boolean stopNotification) {
        if (stopNotification) {
            // The notification is removed first, then the service stops.
            UltronHelper.stopForegroundNotification(this);
        }
        stopSelf();
    }
}
