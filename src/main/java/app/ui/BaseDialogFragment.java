package app.ui;

import android.support.v7.app.AppCompatDialogFragment;

/**
 * Base of the app's simple dialogs (AppCompat dialog fragments).
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment {

    /**
     * Closes the dialog from any callback: a no-op when the fragment is not added, and allowed
     * after the host saved its state (a click that lands late must not crash).
     */
    public void dismissDialog() {
        if (isAdded() && getFragmentManager() != null) {
            dismissAllowingStateLoss();
        }
    }
}
