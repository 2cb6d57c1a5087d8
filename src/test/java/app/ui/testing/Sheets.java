package app.ui.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * The dialogs and bottom sheets a screen shows over itself (the latest one shown): what they show,
 * a click on an item by its text, a tap on the review cards (which read raw touches), and a wait
 * that lets the app's delayed steps (postDelayed, animations) run as time passes; and the
 * activity a step started.
 */
public final class Sheets {
    private Sheets() {
    }

    /** Waits (the main looper's clock moving on 100 ms a step) until the condition holds. */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("condition not met in time");
    }

    /** The next activity start of that class (the app's starts of other activities are passed over). */
    public static Intent started(Class<?> type) {
        Intent next;
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        throw new AssertionError("no start of " + type.getSimpleName());
    }

    public static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** True when the latest dialog shows the text. */
    public static boolean shows(String text) {
        return latest() != null && find(latest().getWindow().getDecorView(), text) != null;
    }

    /** Waits for the latest dialog to show the text, then clicks it (or its clickable parent). */
    public static void click(String text) throws Exception {
        until(() -> shows(text));
        View found = find(latest().getWindow().getDecorView(), text);
        while (!found.hasOnClickListeners()) found = (View) found.getParent();
        found.performClick();
    }

    /** A tap (down and up) on the middle of a view of the latest dialog, through its window. */
    public static void tap(int id) {
        View view = latest().findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            latest().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
    }

    private static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }
}
