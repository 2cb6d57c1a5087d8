package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

public abstract class BasePickerDialogFragment extends BaseDialogFragment {

    private PickerListener listener;
    /**
     * Makes sure onPickerConfirmed fires at most once per instance.
     */
    private boolean listenerNotified = false;

    @Override
    public void ˏ(Bundle savedInstanceState) {
        super.ˏ(savedInstanceState);
        ॱ(true);
    }

    @Override
    public void ˏ(u153e manager, String tag) {
        u2160 ft = manager.ˎ();
        ft.ॱ(this, tag);
        ft.ˊ();
    }

    @Override
    public void ʼ() {
        super.ʼ();
        // Notify the listener only once
        if(listener != null && !listenerNotified){
            listener.onPickerConfirmed(getPickerType());
            listenerNotified = true;
        }
    }

    /**
     * onPickerCancelled fires on every dismiss, including after a confirm, so listeners must
     * handle both.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(listener != null){
            listener.onPickerCancelled(getPickerType());
        }
    }

    protected abstract PickerType getPickerType();

    @Override
    public void ʽ() {
        Dialog dialog = ᐝ();
        if (dialog != null && ˎˎ()) {
            dialog.setDismissMessage(null);
        }
        super.ʽ();
    }

    public void setListener(PickerListener listener) {
        this.listener = listener;
    }

    public interface PickerListener{

        void onPickerConfirmed(PickerType type);

        void onPickerCancelled(PickerType type);
    }

    public enum PickerType{
        HMS_PICKER,
        GET_PREMIUM
    }
}
