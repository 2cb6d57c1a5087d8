package app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.landalor.android.ui.phone.LockscreenHomeJobTest;
import com.landalor.android.ui.phone.LockscreenMainActivity;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The second program's start (README: mvn -B test -Dtest=LockscreenStartExample): the
 * lockscreen-only application (LockscreenConfig) on the replacement API server of this machine,
 * as the start example runs the app, and its home as the link mxm://home opens it
 * (LockscreenMainActivity): the lockscreen switch, the account picture, support, feedback and
 * about. Prints its texts and saves target/start-lockscreen-home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = LockscreenHomeJobTest.LockscreenApp.class, qualifiers = "w400dp-h900dp-xhdpi")
public class LockscreenStartExample {

    @Test
    public void start() throws Exception {
        try {
            MXMActionCatcherActivity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://home"))).setup().get();
            Intent start = shadowOf(catcher).getNextStartedActivity();
            LockscreenMainActivity home = Robolectric.buildActivity(LockscreenMainActivity.class, start).setup().get();
            StartExample.show("Lockscreen home", home, "target/start-lockscreen-home.png");
        } finally {
            LocalServerApp.server.stop();
        }
    }
}
