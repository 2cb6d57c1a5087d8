package app.ui.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the IntentServices the app started (Robolectric only records startService calls), the way
 * the system would deliver their intents, and signs in through the app's own CredentialService.
 */
public final class StartedServices {
    private StartedServices() {
    }

    /**
     * Delivers every recorded start of the given service classes (and of those they start in
     * turn) to a fresh instance's onHandleIntent; starts of other services stay recorded.
     * Returns how many ran.
     */
    public static int run(Class<?>... classes) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> wanted = new ArrayList<>();
        for (Class<?> type : classes) {
            wanted.add(type.getName());
        }
        int ran = 0;
        boolean more = true;
        while (more) {
            more = false;
            List<Intent> others = new ArrayList<>();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (intent.getComponent() == null || !wanted.contains(intent.getComponent().getClassName())) {
                    others.add(intent);
                    continue;
                }
                IntentService service = (IntentService) Robolectric.buildService(
                        classes[wanted.indexOf(intent.getComponent().getClassName())].asSubclass(IntentService.class), intent)
                        .create().get();
                ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                        ClassParameter.from(Intent.class, intent));
                ran++;
                more = true;
            }
            for (Intent other : others) {
                app.startService(other);
            }
        }
        return ran;
    }

    /** Signs in as a user of the local API server through CredentialService (ACTION_MXM_LOGIN). */
    public static void signIn(String email, String password) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, Class.forName("app.ui.CredentialService"))
                .setAction("CredentialService.ACTION_MXM_LOGIN")
                .putExtra("CredentialService.EXTRA_EMAIL", email)
                .putExtra("CredentialService.EXTRA_PASSWORD", password));
        run(Class.forName("app.ui.CredentialService"));
    }
}
