/*
 * Opens the sleep-timer picker dialog: a PickerBuilder gets the fragment manager, the listener and
 * the light picker style, then shows it.
 */
package app.ui;

import android.support.v4.app.FragmentManager;

public class DialogLauncher {

    public static void showSleepTimer(final FragmentManager fragmentManager,
                            final BasePickerDialogFragment.PickerListener listener) {
        new PickerBuilder()
                .setFragmentManager(fragmentManager)
                .setListener(listener)
                .setStyle(R.style.BetterPickersDialogFragmentLight)
                .show();
    }

}
