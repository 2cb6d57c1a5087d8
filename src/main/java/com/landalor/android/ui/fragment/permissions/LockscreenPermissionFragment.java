/*
 * Runs the lockscreen permission flow on the shared step machine, with an extra phone-state step.
 * getStepToShow walks through notification access, draw-over and phone state, then returns 5. At
 * step 5 the lockscreen is enabled if needed, a loader is shown and the lockscreen service is
 * asked to show it. The host activity finishes only when the service's broadcast reaches
 * FinishReceiver, which is registered in onCreate and unregistered in onDestroy.
 */
package com.landalor.android.ui.fragment.permissions;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Outline;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import com.landalor.android.ui.lockscreen.LockscreenEnableExternalReceiver;
import com.landalor.android.ui.lockscreen.LockscreenManager;
import com.landalor.android.ui.lockscreen.LockscreenService;
import com.wnafee.vector.compat.ResourcesCompat;

import app.ui.AnalyticsHelper;
import app.ui.AppLauncher;
import app.ui.R;
import app.ui.AppLogger;
import app.ui.FloatingPermissionService;
import app.ui.ViewUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LockscreenPermissionFragment extends PermissionFragment {

    /**
     * A single instance per fragment, so onDestroy unregisters the same object that onCreate
     * registered.
     */
    private FinishReceiver receiver = new FinishReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the host activity; FinishReceiver only acts when the context it is handed
        // is an Activity.
        getHostActivity().registerReceiver(receiver, new IntentFilter("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_NOTIFY_LOCKSCREEN_SHOWED"));
    }

    @Override
    public void ensureContentView() {
        // Inflates welcomeView, which the watermark and icon lookups below read.
        super.ensureContentView();
        ImageView welcomeWatermark = (ImageView) welcomeView.findViewById(R.id.fragment_lockscreen_permission_welcome_watermark);
        welcomeWatermark.setImageDrawable(ResourcesCompat.getDrawable(getAppContext(), R.drawable.fragment_lockscreen_permission_watermark));

        ImageView welcomeAppIcon = (ImageView) welcomeView.findViewById(R.id.fragment_lockscreen_permission_welcome_appicon);
        if (AppLauncher.isLockscreenActive()) {
            welcomeAppIcon.setImageResource(R.drawable.lockscreen_logo);
            welcomeAppIcon.setBackgroundColor(Color.WHITE);
            welcomeAppIcon.setOutlineProvider(new CircleOutlineProvider());
        } else
            welcomeAppIcon.setVisibility(View.GONE);
    }

    @Override
    int getWelcomeLayoutRes() {
        return R.layout.fragment_lockscreen_permission_welcome;
    }

    @Override
    String getSourceExtraKey() {
        return "LockscreenPermissionActivity.EXTRA_SOURCE";
    }

    @Override
    void showStep(int newState) {
        // Ignoring same-step calls also stops step 5 from enabling and showing the lockscreen
        // again on each resume.
        if (state == newState) {
            return;
        }

        switch (newState) {
            case 1: // welcome message
                showWelcome();
                break;
            case 2: // notification access
                showPage(R.drawable.fragment_lockscreen_permission_notification, R.string.fragment_lockscreen_permission_start_title,
                        R.string.fragment_lockscreen_permission_notification_subtitle, R.string.fragment_lockscreen_permission_cta);
                break;

            case 3: // draw over other apps
                int title = R.string.fragment_lockscreen_permission_middle_title;
                if (state == 1 || state == -1)
                    title = R.string.fragment_lockscreen_permission_start_title;
                showPage(R.drawable.fragment_lockscreen_permission_drawover, title, R.string.fragment_lockscreen_permission_draw_subtitle,
                        R.string.fragment_lockscreen_permission_cta);
                break;

            case 4: // phone state permission
                // The title depends on the previous step: the start title after 1 or -1, the
                // middle title after 2, and the last title after 3. For example, with notification
                // access missing and draw-over already granted, the flow runs 1, 2, 4, so the
                // phone page shows the middle title.
                int titleStringId = R.string.fragment_lockscreen_permission_last_title;
                if (state == 1 || state == -1)
                    titleStringId = R.string.fragment_lockscreen_permission_start_title;
                else if (state == 2)
                  titleStringId = R.string.fragment_lockscreen_permission_middle_title;
                showPage(R.drawable.fragment_lockscreen_permission_phone, titleStringId, R.string.fragment_lockscreen_permission_phone_subtitle,
                        R.string.fragment_lockscreen_permission_cta);
                break;

            case 5: // ready
                // The setting is written only when canInitLockscreen reports false. A deep-link
                // entry also gets an enable result sent back first.
                if (!LockscreenManager.canInitLockscreen(getAppContext())) {
                    if (source == FloatingPermissionService.Entrypoint.DEEPLINK)
                        LockscreenEnableExternalReceiver.sendEnableResult(getHostActivity(), true, true);
                    LockscreenManager.setLockscreenEnabled(getHostActivity(), true);
                }
                // The activity is not finished here; the loader stays until the lockscreen-showed
                // broadcast lets FinishReceiver finish it.
                showLoader();
                LockscreenService.showLockscreen(getAppContext(), true);
                break;
        }

        // Saved after the switch because the title choices and showPage read the previous step.
        state = newState;

    }

    @Override
    int getStepToShow() {
        // The first evaluation gives the welcome screen. After that comes the first missing
        // permission (notification, draw-over, then phone state), and 5 once all three are
        // granted.
        if (state == -1)
            return 1;
        else if (!isNotificationGranted())
            return 2;
        else if (!isDrawOverGranted())
            return 3;
        else if(!isLockscreenGranted())
            return 4;

        return 5;
    }

    @Override
    FloatingPermissionService.Feature getFeature() {
        return FloatingPermissionService.Feature.LOCKSCREEN;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering throws if the receiver is not registered. The exception is printed, and
        // onDestroy still reaches the log line.
        try {
            getHostActivity().unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AppLogger.debug("LockscreenPermissionFragment", "onDestroy");
    }

    public void enableLockscreen() {
        // Does nothing unless canShowLockscreenSafe allows it. Otherwise it enables the lockscreen
        // and sends a lockscreen_enabled event tagged with the entry point's label.
        if (!LockscreenManager.canShowLockscreenSafe(getAppContext()))
            return;

        LockscreenManager.setLockscreenEnabled(getHostActivity(), true);

        //track event
        Bundle bundle = new Bundle();
        bundle.putString("source", source.label);
        AnalyticsHelper.sendFacebookEvent("lockscreen_enabled", bundle);
    }


    static class FinishReceiver extends BroadcastReceiver {
        private FinishReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only an Activity context is finished, with RESULT_OK; any other context is ignored.
            if (context instanceof Activity) {
                ((Activity) context).setResult(Activity.RESULT_OK);
                ((Activity) context).finish();
            }
        }
    }

    public void openPhonePermission() {
        // Only records the phone permission as enabled for the lockscreen feature. The runtime
        // request itself is made by the base click listener at step 4.
        FloatingPermissionService.trackEnabled(getAppContext(), FloatingPermissionService.Permission.PHONE, source, FloatingPermissionService.Feature.LOCKSCREEN);
    }

    static class CircleOutlineProvider extends ViewOutlineProvider {
        private CircleOutlineProvider() {}

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    }


}
