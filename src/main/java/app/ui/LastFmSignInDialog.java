/*
 * Builds a dialog that asks for a username and password and passes the entered text to a
 * LastFmSignInListener. onCreateDialog inflates the form, sets fonts, hooks focus changes to force
 * the keyboard open, and wires the buttons. After the dialog is shown, the positive button's click
 * handler is swapped so that tapping it reports the credentials. Callers set the listener and name
 * the fragment with buildTag or getDefaultTag.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class LastFmSignInDialog extends BaseDialogFragment {

    public interface LastFmSignInListener {

        void onSignIn(BaseDialogFragment dialog, String username, String password);

        void onCancel(BaseDialogFragment dialog);

    }

    private LastFmSignInListener listener;

    private EditText usernameField;

    private EditText passwordField;

    /**
     * Shared by both fields. When either field gains focus, the window's soft input mode asks for
     * the keyboard to stay visible.
     */
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                (getDialog()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(getActivity());
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_lastfm_signin, null);

        TextView titleView = (TextView) view.findViewById(R.id.title);
        titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));

        usernameField = (EditText) view.findViewById(R.id.username);
        usernameField.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));

        passwordField = (EditText) view.findViewById(R.id.password);
        passwordField.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));

        usernameField.setOnFocusChangeListener(focusListener);
        passwordField.setOnFocusChangeListener(focusListener);

        builder.setView(view)
                .setPositiveButton(R.string.actionbar_title_login, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            // The field text is read at click time, so the current input is sent.
                            // With no listener set, nothing happens.
                            listener.onSignIn(LastFmSignInDialog.this, usernameField.getText().toString(), passwordField.getText().toString());
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (listener != null) {
                            // The negative button reports cancellation and passes this fragment to
                            // the listener.
                            listener.onCancel(LastFmSignInDialog.this);
                        }
                    }
                });
        final DialogBuilder dialog = builder.create();
        // Replaces the positive button's handler once shown so that it does not dismiss the dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // Runs in onShow, after the dialog has built its buttons. Every tap sends the
                // current field text and hands over this fragment, so the listener decides what
                // happens to the dialog next.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (listener != null) {
                            listener.onSignIn(LastFmSignInDialog.this, usernameField.getText().toString(), passwordField.getText().toString());
                        }
                    }
                });
            }
        });
        return dialog;
    }

    public void setListener(LastFmSignInListener listener) {
        this.listener = listener;
    }

    public static String getDefaultTag() {
        // Same result as buildTag(null): the bare fully qualified class name.
        return buildTag(null);
    }

    /**
     * Appends param to the class name with no separator. For example, buildTag("42") gives
     * "app.ui.LastFmSignInDialog42", and null gives the bare class name.
     */
    public static String buildTag(String param) {
        if (param != null) {
            return LastFmSignInDialog.class.getName() + param;
        }

        return LastFmSignInDialog.class.getName();
    }

}
