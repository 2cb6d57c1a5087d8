/*
 * Keeps each app process in step with lockscreen changes broadcast from another process. register
 * installs one dynamic receiver per process and picks its actions by process role: enable/disable
 * broadcasts in every process except the lockscreen one, and setting-changed broadcasts in every
 * process except the main one. onReceive reloads the enabled state when a broadcast disagrees with
 * the cached value. For a setting change it evicts the cached setting and forwards the change to
 * the LockscreenManager instance.
 */
package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.landalor.android.ui.lockscreen.LockscreenManager;

public class LockscreenReceiver extends BroadcastReceiver {

    public static final String ACTION_LOCKSCREEN_SETTING_CHANGED = "LockscreenManager.ACTION_LOCKSCREEN_SETTING_CHANGED";

    /**
     * Carries the ordinal of a LockscreenSettings.LockscreenSetting; onReceive drops values
     * outside the enum range.
     */
    public static final String EXTRA_SETTING = "LockscreenManager.EXTRA_SETTING";

    private static final String ACTION_LOCKSCREEN_ENABLED = "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_ENABLED";

    private static final String ACTION_LOCKSCREEN_DISABLED = "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_DISABLED";

    /**
     * One receiver per process; a non-null value means register already succeeded.
     */
    private static LockscreenReceiver instance;

    public static void register(Context context) {
        // Repeated calls do nothing once a receiver is registered.
        if (context == null || instance != null)
            return;

        IntentFilter filter = new IntentFilter();

        //every process but the lockscreen one receives these broadcasts from LockscreenService
        if (!MxmApplication.isLockscreenProcess()) {
            filter.addAction(ACTION_LOCKSCREEN_ENABLED);
            filter.addAction(ACTION_LOCKSCREEN_DISABLED);
        }

        //every process but the main one receives the setting changed broadcast
        if (!MxmApplication.isMainProcess()) {
            filter.addAction(ACTION_LOCKSCREEN_SETTING_CHANGED);
        }

        try {
            instance = new LockscreenReceiver();
            context.registerReceiver(instance, filter);
        }
        catch (Exception e) {
            e.printStackTrace();
            // Reset on failure so a later register call can try again.
            instance = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null)
            return;

        String action = intent.getAction();
        if (TextUtils.isEmpty(action))
            return;

        try {
            switch (action) {
                case ACTION_LOCKSCREEN_ENABLED:
                case ACTION_LOCKSCREEN_DISABLED: {
                    // Both actions share one case, and this flag tells them apart.
                    boolean enabled = action.equals(ACTION_LOCKSCREEN_ENABLED);
                    AppLogger.info("TEST_ENABLE","ACTION_LOCKSCREEN_ENABLE: " + enabled);
                    // The disable is logged only from the main process, so a single process
                    // records it even though several receive the broadcast.
                    if (!enabled && MxmApplication.isMainProcess())
                        AnalyticsHelper.logLockscreenDisabled(context);

                    // Reloads only on a mismatch, e.g. a DISABLED broadcast while
                    // isLockscreenEnabled still returns true.
                    if (enabled != LockscreenManager.isLockscreenEnabled(context))
                        LockscreenManager.loadLockscreenEnabledState(context);
                    break;
                }
                case ACTION_LOCKSCREEN_SETTING_CHANGED: {
                    int order = intent.getIntExtra(EXTRA_SETTING, -1);
                    // A missing extra yields -1 and is dropped, as is any ordinal at or past
                    // values().length.
                    if (order < 0 || order >= LockscreenSettings.LockscreenSetting.values().length)
                        break;

                    LockscreenSettings.LockscreenSetting setting = LockscreenSettings.LockscreenSetting.values()[order];
                    // Drops this process's cached value for the setting before the manager is
                    // notified.
                    LockscreenSettings.evictSetting(context, setting);
                    // The manager may be absent in this process, and the event is then skipped.
                    if (LockscreenManager.getInstance(context) != null) {
                        LockscreenManager.getInstance(context).onEvent(setting);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
