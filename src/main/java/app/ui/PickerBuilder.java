package app.ui;

import android.support.v4.app.FragmentManager;

/**
 * Builds and shows the sleep timer's hours/minutes/seconds picker (BasePickerDialogFragment,
 * type HMS_PICKER). The chosen time pauses playback once it has elapsed.
 */
public class PickerBuilder {

    public static final String TAG = "hms_picker";

    private FragmentManager fragmentManager;
    private BasePickerDialogFragment.PickerListener listener;
    private int styleResId;

    public PickerBuilder setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public PickerBuilder setListener(BasePickerDialogFragment.PickerListener listener) {
        this.listener = listener;
        return this;
    }

    /** Dialog theme of the picker (a Theme.AppCompat dialog style). */
    public PickerBuilder setStyle(int styleResId) {
        this.styleResId = styleResId;
        return this;
    }

    /** Replaces a picker still shown from an earlier call, then shows a new one. */
    public void show() {
        if (fragmentManager == null) {
            return;
        }
        android.support.v4.app.Fragment previous = fragmentManager.findFragmentByTag(TAG);
        if (previous != null) {
            fragmentManager.beginTransaction().remove(previous).commitAllowingStateLoss();
        }
        SleepTimerPickerDialog dialog = SleepTimerPickerDialog.newInstance(styleResId);
        dialog.setListener(listener);
        dialog.show(fragmentManager, TAG);
    }
}
