package app.ui.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What a user sees of an activity: the texts of its shown views, waiting for some to show (the
 * lists load on background threads), and clicking one by its text (then a second passes, for the
 * animations it starts). Tests that use it run on a tall screen (qualifiers "w400dp-h900dp") so
 * that lists show a few rows below their headers.
 */
public final class Screen {
    private Screen() {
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

    /** Waits (about 20 s at most) until all the texts show; returns what shows then. */
    public static List<String> await(Activity activity, String... wanted) {
        for (int i = 0; ; i++) {
            List<String> shown = texts(activity);
            if (shown.containsAll(List.of(wanted))) return shown;
            if (i == 400) throw new AssertionError(List.of(wanted) + " not on screen: " + shown);
            pause();
        }
    }

    /** The dialog shown last (a bottom sheet, an alert). */
    public static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The popup menu or window shown last. */
    public static View popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static void pause() {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(50);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static View laidOut(View root) {
        DisplayMetrics screen = root.getResources().getDisplayMetrics();
        root.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, screen.widthPixels, screen.heightPixels);
        root.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        return root;
    }

    /** The view on screen with the text; waits for it. */
    private static View find(View root, String text) {
        for (int i = 0; ; i++) {
            List<View> found = new ArrayList<>();
            collect(laidOut(root), new ArrayList<>(), found);
            for (View v : found) {
                if (text.contentEquals(((TextView) v).getText())) return v;
            }
            if (i == 400) throw new AssertionError("no '" + text + "' on screen: " + texts(root));
            pause();
        }
    }

    /** Clicks the view with the given text. */
    public static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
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
