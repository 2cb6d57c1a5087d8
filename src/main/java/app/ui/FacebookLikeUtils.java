package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.facebook.share.internal.LikeButton;
import com.facebook.share.widget.LikeView;

/**
 * The "like our page" prompt. Engagement events are counted by ActionPointManager; once their
 * points reach the threshold, schedule broadcasts ACTION_CHECK_FACEBOOK_LIKE, and the started
 * MxmActivity calls show, which opens the like prompt. The prompt is offered at most once per
 * process, never after the user liked the page or asked not to be asked again, and not within
 * REPEAT_INTERVAL_MS of the last time it was shown.
 */
public class FacebookLikeUtils {
    public static final String ACTION_CHECK_FACEBOOK_LIKE = "FacebookLikeUtils.ACTION_CHECK_FACEBOOK_LIKE";
    private static final String PREFS = "FacebookLikeUtils";
    private static final String KEY_USER_DID_LIKE = "FacebookLikeUtils.USER_DID_LIKE";
    private static final String KEY_NOT_SHOW_AGAIN = "FacebookLikeUtils.NOT_SHOW_AGAIN";
    private static final String KEY_LAST_SHOWN = "FacebookLikeUtils.LAST_SHOWN";
    /** Seven days between two prompts. */
    private static final long REPEAT_INTERVAL_MS = 7L * 24 * 60 * 60 * 1000;

    /** Set once the prompt was shown in this process; reset clears it. */
    public static boolean showing = false;

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS, ConfigManager.getPrefsMode());
    }

    /** Called at application start: the prompt may be offered again in this process. */
    public static void reset(Context context) {
        showing = false;
    }

    public static void setUserDidLike(Context context) {
        getPrefs(context).edit().putBoolean(KEY_USER_DID_LIKE, true).apply();
        ActionPointManager.resetCounters(context);
    }

    public static void setNotShowAgain(Context context) {
        getPrefs(context).edit().putBoolean(KEY_NOT_SHOW_AGAIN, true).apply();
    }

    public static void saveDialogShowedTimestamp(Context context) {
        getPrefs(context).edit().putLong(KEY_LAST_SHOWN, System.currentTimeMillis()).apply();
    }

    /** True when the prompt may be shown now. */
    public static boolean shouldShow(Context context) {
        if (context == null || showing) {
            return false;
        }
        SharedPreferences prefs = getPrefs(context);
        if (prefs.getBoolean(KEY_USER_DID_LIKE, false) || prefs.getBoolean(KEY_NOT_SHOW_AGAIN, false)) {
            return false;
        }
        if (System.currentTimeMillis() - prefs.getLong(KEY_LAST_SHOWN, 0L) < REPEAT_INTERVAL_MS) {
            return false;
        }
        return ActionPointManager.isActionThresholdReached(context);
    }

    /**
     * After delayMillis, broadcasts ACTION_CHECK_FACEBOOK_LIKE when the prompt may be shown. A
     * negative delay schedules nothing.
     */
    public static void schedule(Context context, long delayMillis) {
        if (context == null || delayMillis < 0) {
            return;
        }
        final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shouldShow(appContext)) {
                    appContext.sendBroadcast(new Intent(ACTION_CHECK_FACEBOOK_LIKE).setPackage(appContext.getPackageName()));
                }
            }
        }, delayMillis);
    }

    /**
     * Shows the prompt when it may be shown (always with force): as a tip at the bottom of tipParent
     * when asTip and a parent are given, else as FacebookLikeActivity. Returns whether it was shown.
     */
    public static boolean show(Activity activity, boolean fromFloating, boolean force, boolean asTip, ViewGroup tipParent) {
        if (activity == null || activity.isFinishing() || (!force && !shouldShow(activity))) {
            return false;
        }
        if (asTip && tipParent != null) {
            TipHolder holder = TipHolder.create(activity, TipHolder.TipType.FACEBOOK_LIKE, tipParent);
            if (holder == null) {
                return false;
            }
            showing = true;
            saveDialogShowedTimestamp(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            tipParent.addView(holder.getRoot(), params);
            return true;
        }
        showing = true;
        saveDialogShowedTimestamp(activity);
        Intent intent = new Intent(activity, FacebookLikeActivity.class);
        intent.putExtra("fromFloating", fromFloating);
        activity.startActivity(intent);
        return true;
    }

    private static void log(Context context, String counterKey, long delayMillis) {
        if (context == null) {
            return;
        }
        ActionPointManager.incrementCounter(context, counterKey);
        schedule(context, delayMillis);
    }

    public static void logSearchHit(Context context, long delayMillis) {
        log(context, "ActionPointManager_SP_V2.SP_SEARCH_HIT", delayMillis);
    }

    public static void logSyncDone(Context context, long delayMillis) {
        log(context, "ActionPointManager_SP_V2.SP_SYNC_DONE", delayMillis);
    }

    public static void logGenericLyricsShowed(Context context, long delayMillis) {
        log(context, "ActionPointManager_SP_V2.SP_GENERIC_LYRICS_SHOWED", delayMillis);
    }

    public static void logFavoriteHitLyricsAction(Context context, long delayMillis) {
        log(context, "ActionPointManager_SP_V2.SP_FAVORITE_HIT_LYRICS", delayMillis);
    }

    public static void logEditLyricsLinkCommunity(Context context, long delayMillis) {
        log(context, "ActionPointManager_SP_V2.SP_EDIT_LYRICS_LINK_COMMUNITY", delayMillis);
    }

    /** The text input inside the like view (first one found in its tree), or null. */
    public static LikeButton getLikeInput(LikeView likeView) {
        return findInput(likeView);
    }

    private static LikeButton findInput(View view) {
        if (view instanceof LikeButton) {
            return (LikeButton) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                LikeButton found = findInput(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Whether the page is liked in the like view (its like control is selected). */
    public static boolean isLikeEnabled(LikeView likeView) {
        if (likeView == null) {
            return false;
        }
        View input = getLikeInput(likeView);
        return likeView.isSelected() || (input != null && input.isSelected());
    }

    /** Presses the like view. */
    public static void invokeLikeAction(LikeView likeView) {
        if (likeView != null) {
            likeView.performClick();
        }
    }
}
