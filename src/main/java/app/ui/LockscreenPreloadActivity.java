/*
 * Keeps a black, full-screen activity that dismisses the keyguard ready behind the lockscreen.
 * preload either recreates the live instance or starts a new one in its own task, and dismiss
 * finishes the live instance with no transition. onCreate, onStart and onResume each call
 * finishIfNotVisible, so the activity removes itself when the lockscreen is unsupported, unsafe to
 * show, or the screen is not off-insecure. The static instance field is the shared state: onCreate
 * sets it, and onDestroy clears it only while it still points at that activity.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.ui.lockscreen.LockscreenService;

public class LockscreenPreloadActivity extends Activity {

    /**
     * Set in onCreate and cleared in onDestroy; preload and dismiss reach the running activity
     * only through this field.
     */
    public static LockscreenPreloadActivity instance;

    public static void preload(Context context) {
        if (context == null ||
                !LockscreenManager.isLockscreenSupported(context) ||
                !LockscreenManager.canShowLockscreenSafe(context))
            return;

        try {
            // A running instance is recreated rather than stacked under a second copy; an instance
            // that is finishing counts as absent.
            if (instance != null && !instance.isFinishing()) {
                instance.recreate();
            }
            else {
                Intent intent = new Intent(context, LockscreenPreloadActivity.class);
                // NEW_TASK is required because the context may not be an Activity; NO_ANIMATION
                // keeps the launch from animating.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void dismiss(Context context) {
        // With no live instance there is nothing to finish.
        if (context == null || instance == null)
            return;

        try {
            instance.finish();
            // Called after finish so the closing transition is suppressed as well.
            instance.overridePendingTransition(0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Asks the system to dismiss a non-secure keyguard while this window is shown.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

            ViewUtils.setStatusBarTranslucent(this, getWindow(), true);
            ViewUtils.setNavigationBarTranslucent(this, getWindow(), true);

            FrameLayout wrapper = new FrameLayout(this);
            wrapper.setBackgroundColor(Color.BLACK);
            setContentView(wrapper);

            // Assigned only after the content view is set, so a failure above leaves the field
            // unchanged and the catch finishes the activity.
            instance = this;
            overridePendingTransition(0, 0);

            // Checked right away so a launch that is already stale ends during creation.
            finishIfNotVisible();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        finishIfNotVisible();
    }

    @Override
    protected void onResume() {
        super.onResume();
        finishIfNotVisible();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the field only if no newer activity has replaced it.
        if (instance == this)
            instance = null;
    }

    private void finishIfNotVisible() {
        try {
            // If any of the three checks fails, or checking throws, the activity finishes.
            if (!LockscreenManager.isLockscreenSupported(this) ||
                    !LockscreenManager.canShowLockscreenSafe(this) ||
                    !LockscreenService.isScreenOffInsecure()) {

                AppLogger.info("LockscreenPreloadActivity", "finishIfLockscreenNotVisibile : FINISH");
                finish();

            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

}
