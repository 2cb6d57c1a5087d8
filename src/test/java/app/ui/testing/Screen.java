package app.ui.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * What a user sees and does: the texts of the shown views of an activity or dialog, waiting for a
 * condition (the app loads on background threads and runs delayed steps), clicks by text, the
 * dialog or popup shown last, and the screens the app started. Tests that use it run on a tall
 * screen (qualifiers "w400dp-h900dp") so that lists show a few rows below their headers.
 */
public final class Screen {
    private static final long TIMEOUT_MS = 60_000;

    private Screen() {
    }

    /**
     * Runs the main looper until the condition holds, while the app's threads (AsyncTasks,
     * executors, calls to the local API server) work. Its clock moves on no faster than the wall
     * clock, so delayed steps run, and none sooner than on a device. Fails after 60 s.
     */
    public static void until(BooleanSupplier condition) {
        until(condition, () -> "condition not met");
    }

    private static void until(BooleanSupplier condition, Supplier<String> failure) {
        long start = System.currentTimeMillis(), last = start;
        ShadowLooper.idleMainLooper();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() - start > TIMEOUT_MS) throw new AssertionError(failure.get() + " in 60 s");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    /**
     * The texts of the shown TextViews (visible, with their ancestors, and on screen), after a
     * layout and drawing pass (which ends the scrolls that ran in the meantime).
     */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    public static List<String> texts(View root) {
        List<String> out = new ArrayList<>();
        collect(laidOut(root), out, null);
        return out;
    }

    /** Waits until all the texts show; returns what shows then. */
    public static List<String> await(Activity activity, String... wanted) {
        until(() -> texts(activity).containsAll(List.of(wanted)), () -> List.of(wanted) + " not on screen: " + texts(activity));
        return texts(activity);
    }

    /** The dialog shown last (a bottom sheet, an alert). */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** True when the dialog shown last shows the text. */
    public static boolean shows(String text) {
        return ShadowDialog.getLatestDialog() != null && shown(dialog(), text) != null;
    }

    /** The popup menu or window shown last. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** The next start of an activity of that class (the app's starts of others are passed over); waits for it. */
    public static Intent started(Class<? extends Activity> type) {
        Intent[] found = new Intent[1];
        until(() -> {
            while ((found[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (found[0].getComponent() != null && found[0].getComponent().getClassName().equals(type.getName())) return true;
            }
            return false;
        }, () -> "no start of " + type.getSimpleName());
        return found[0];
    }

    /** The screen of that class the app started last, as the system creates and shows it. */
    public static <T extends Activity> T opened(Class<T> type) {
        return Robolectric.buildActivity(type, started(type)).setup().get();
    }

    private static View laidOut(View root) {
        DisplayMetrics screen = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        root.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return root;
    }

    private static View shown(View root, String text) {
        List<View> found = new ArrayList<>();
        collect(laidOut(root), new ArrayList<>(), found);
        for (View v : found) {
            if (text.contentEquals(((TextView) v).getText())) return v;
        }
        return null;
    }

    /** The view on screen with the text; waits for it. */
    private static View find(View root, String text) {
        View[] found = new View[1];
        until(() -> (found[0] = shown(root, text)) != null, () -> "no '" + text + "' on screen: " + texts(root));
        return found[0];
    }

    /** Clicks the view with the given text, then a second passes (for the animations it starts). */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    /** Waits for the dialog shown last to show the text, then clicks it. */
    public static void click(String text) {
        until(() -> shows(text), () -> "no '" + text + "' in the dialog");
        click(dialog(), text);
    }

    public static void click(View root, String text) {
        View target = find(root, text);
        while (!target.isClickable() && target.getParent() instanceof View) {
            if (target.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) target.getParent();
                int position = list.getPositionForView(target);
                list.performItemClick(target, position, list.getItemIdAtPosition(position));
                target = null;
                break;
            }
            target = (View) target.getParent();
        }
        if (target != null) target.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Clicks the view with the given id in the row (or other group) that shows the text. */
    public static void clickIn(Activity activity, String text, int id) {
        View row = find(activity.getWindow().getDecorView(), text);
        while (row.findViewById(id) == null) row = (View) row.getParent();
        row.findViewById(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A tap (down and up) on the middle of a view of the dialog shown last, through its window (for views that read raw touches). */
    public static void tap(int id) {
        View view = dialog().findViewById(id);
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            ShadowDialog.getLatestDialog().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                    at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f, 0));
        }
    }

    /** The back key, then a second for the screen it goes back to. */
    public static void back(Activity activity) {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void collect(View view, List<String> texts, List<View> views) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getGlobalVisibleRect(new Rect())) {
            texts.add(((TextView) view).getText().toString());
            if (views != null) views.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, views);
        }
    }
}
