/*
 * Shows an untitled captcha prompt. Its button broadcasts an app-local click action and then
 * closes the dialog. Static fields record whether a captcha is up and weakly reference the
 * instance. Both show overloads set them before delegating, and onDismiss clears them. Through
 * these fields, dismissCaptcha can close the dialog without the caller holding a reference to it.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class CaptchaDialog extends BaseDialogFragment {

    /**
     * A weak reference, so the static field does not keep a closed fragment alive. The latest call
     * to show replaces the previous reference.
     */
    private static WeakReference<CaptchaDialog> instance;
    /**
     * Shared by all instances. It turns true as soon as show is called and false on dismissal or
     * dismissCaptcha.
     */
    private static boolean showing = false;

    public static boolean isCaptchaShowing() {
        return showing;
    }

    public static void dismissCaptcha() {
        // Dismisses only while a referenced instance is still alive and marked showing.
        if (instance != null && instance.get() != null && showing) {
            try {
                instance.get().dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Cleared unconditionally, so isCaptchaShowing() returns false after this call even if
        // nothing was dismissed.
        instance = null;
        showing = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowsDialog(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.dialog_captcha, container, false);
        // The same light typeface is applied to both the title and the message text.
        final Typeface light = TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(getActivity());

        TextView timeText = (TextView) layout.findViewById(R.id.captcha_text_title);
        timeText.setText(getString(R.string.notification_verify_captcha_title));
        timeText.setTypeface(light);
        TextView titleText = (TextView) layout.findViewById(R.id.captcha_text_content);
        titleText.setText(getString(R.string.notification_verify_captcha_message));
        titleText.setTypeface(light);
        Button button = (Button) layout.findViewById(R.id.captcha_button);
        button.setText(getString(R.string.dialog_verify_captcha_button));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The broadcast is sent before dismiss(). Setting the package restricts it to
                // receivers in this app.
                Intent intent = new Intent("CaptchaReceiver.ACTION_DIALOG_CLICK");
                intent.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(intent);
                dismiss();
            }
        });
        return layout;

    }

    @Override
    public int show(FragmentTransaction ft, String tag) {
        // The flags are set before super.show(), so isCaptchaShowing() is already true while the
        // transaction is still pending.
        showing = true;
        instance = new WeakReference<>(this);
        return super.show(ft, tag);
    }

    @Override
    public void show(FragmentManager dialog, String tag) {
        showing = true;
        instance = new WeakReference<>(this);
        super.show(dialog, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog fullScreenDialog = new Dialog(getActivity());
        fullScreenDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside does not close the dialog. This does not change whether the back key
        // can cancel it.
        fullScreenDialog.setCanceledOnTouchOutside(false);
        return fullScreenDialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs however the dialog closes, so the static state cannot stay marked as showing after
        // dismissal.
        showing = false;
        instance = null;
        super.onDismiss(dialog);
    }

}
