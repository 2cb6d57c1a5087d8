package app.ui.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Creates one of the app's services the way the system does on the first bindService (Robolectric
 * only records those calls) and hands its binder to later bindings; StartedServices.deliverTo
 * hands it its starts.
 */
public final class BoundService {
    private BoundService() {
    }

    public static <T extends Service> T create(Class<T> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        T service = Robolectric.buildService(type, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), service.onBind(intent));
        // bindings of this very service get its binder, also when another service was created later
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service.onBind(intent));
        return service;
    }
}
