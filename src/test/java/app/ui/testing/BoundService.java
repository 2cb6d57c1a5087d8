package app.ui.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Creates one of the app's services the way the system does on the first bindService or
 * startService (Robolectric only records those calls), hands its binder to later bindings and
 * its recorded starts to it.
 */
public final class BoundService {
    private BoundService() {
    }

    public static <T extends Service> T create(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        T service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
        return service;
    }

    /** Hands the running service the starts recorded for it since (as the system's onStartCommand). */
    public static void deliverStarts(Service service) {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; ) {
            if (start.getComponent() != null && start.getComponent().getClassName().equals(service.getClass().getName())) {
                service.onStartCommand(start, 0, 1);
            }
        }
    }
}
