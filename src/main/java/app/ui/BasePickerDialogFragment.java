/*
 * Notifies an optional listener when a picker dialog first starts and on every dismiss, tagging
 * each call with the subclass's picker type. The instance is retained across recreation, so the
 * listener and the once-only flag survive a rotation. show adds the fragment through its own
 * transaction. onDestroyView detaches the dismiss message so that destroying a retained view does
 * not count as a dismiss.
 */
package app.ui;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class BasePickerDialogFragment extends BaseDialogFragment {

    private PickerListener listener;
    /**
     * Makes sure onPickerShown fires at most once per instance.
     */
    private boolean listenerNotified = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps listenerNotified set after a configuration change, so
        // onStart on the recreated view does not fire onPickerShown again.
        setRetainInstance(true);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        // Committing with state loss lets show run even after the host's state was saved instead
        // of throwing, but such a transaction may be lost if the host is later restored from that
        // state.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Notify the listener only once
        if(listener != null && !listenerNotified){
            listener.onPickerShown(getPickerType());
            listenerNotified = true;
        }
    }

    /**
     * onPickerDismissed fires on every dismiss, including after the first show, so listeners must
     * handle both.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(listener != null){
            listener.onPickerDismissed(getPickerType());
        }
    }

    protected abstract PickerType getPickerType();

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        if (dialog != null && getRetainInstance()) {
            // The fragment is registered as the dialog's dismiss listener through this message, so
            // clearing it stops the view teardown of a retained instance from reaching onDismiss
            // and reporting onPickerDismissed.
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    public interface PickerListener{

        void onPickerShown(PickerType type);

        void onPickerDismissed(PickerType type);
    }

    public enum PickerType{
        HMS_PICKER,
        GET_PREMIUM
    }
}
