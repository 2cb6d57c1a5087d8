package app.ui.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import app.ui.CredentialService;
import app.ui.CrowdProfileService;
import app.ui.FloatLabelLayout;
import app.ui.LoginActivity;
import app.ui.R;

/**
 * The app's service starts, handed to the services the way the system does (Robolectric only
 * records startService calls), and the sign-in through the app's own CredentialService.
 */
public final class StartedServices {
    private StartedServices() {
    }

    /** The next recorded start of that service class (starts of others are passed over), or null. */
    public static Intent next(Class<? extends Service> type) {
        Intent start;
        while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (start.getComponent() != null && start.getComponent().getClassName().equals(type.getName())) return start;
        }
        return null;
    }

    /**
     * Delivers every recorded start of the given service classes (and of those they start in
     * turn) to a new instance: an IntentService's to its onHandleIntent, another's to its
     * onStartCommand. Starts of other services stay recorded. Returns how many ran.
     */
    @SafeVarargs
    public static int run(Class<? extends Service>... classes) {
        Application app = RuntimeEnvironment.getApplication();
        List<String> wanted = new ArrayList<>();
        for (Class<?> type : classes) {
            wanted.add(type.getName());
        }
        int ran = 0;
        for (boolean more = true; more; ) {
            more = false;
            List<Intent> others = new ArrayList<>();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                int index = intent.getComponent() == null ? -1 : wanted.indexOf(intent.getComponent().getClassName());
                if (index < 0) {
                    others.add(intent);
                    continue;
                }
                Service service = Robolectric.buildService(classes[index], intent).create().get();
                if (service instanceof IntentService) {
                    ReflectionHelpers.callInstanceMethod(IntentService.class, service, "onHandleIntent",
                            ClassParameter.from(Intent.class, intent));
                } else {
                    service.onStartCommand(intent, 0, 1);
                }
                ran++;
                more = true;
            }
            for (Intent other : others) {
                app.startService(other);
            }
        }
        return ran;
    }

    /** Hands a running service (BoundService.create) the starts recorded for it since, as the system's onStartCommand. */
    public static void deliverTo(Service service) {
        for (Intent start; (start = next(service.getClass())) != null; ) {
            service.onStartCommand(start, 0, 1);
        }
    }

    /**
     * Signs in as a user of the local API server through CredentialService (ACTION_MXM_LOGIN);
     * the crowd profile it then asks for is loaded (CrowdProfileService).
     */
    public static void signIn(String email, String password) {
        Application app = RuntimeEnvironment.getApplication();
        app.startService(new Intent(app, CredentialService.class)
                .setAction("CredentialService.ACTION_MXM_LOGIN")
                .putExtra("CredentialService.EXTRA_EMAIL", email)
                .putExtra("CredentialService.EXTRA_PASSWORD", password));
        run(CredentialService.class, CrowdProfileService.class);
    }

    /** Signs in on an open login screen through its e-mail form, as a user types it; the screen then closes. */
    public static void signInOnTheForm(LoginActivity login, String email, String password) {
        login.findViewById(R.id.fragment_signin_singin).performClick();
        Screen.until(() -> login.findViewById(R.id.fragment_signin_musixmatch_layout).isShown());
        ((FloatLabelLayout) login.findViewById(R.id.fragment_signin_email_float)).getEditText().setText(email);
        ((FloatLabelLayout) login.findViewById(R.id.fragment_signin_pwd_float)).getEditText().setText(password);
        login.findViewById(R.id.fragment_signin_btn).performClick();
        run(CredentialService.class);
        Screen.until(login::isFinishing);
    }
}
