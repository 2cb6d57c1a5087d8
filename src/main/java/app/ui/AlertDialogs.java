/*
 * Builds and shows a cancelable alert with an optional positive and negative button, both routed
 * through one wrapper that forwards clicks to the caller's listener when one is given. The created
 * dialog is returned, or null when there is no activity or building it fails before create.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import app.ui.DialogBuilder.AlertDialogBuilder;

public class AlertDialogs {
    public static DialogBuilder showAlertDialog(Activity activity, String title, String message, String positiveText, String negativeText,
            final DialogInterface.OnClickListener listener) {
        if (activity == null) {
            return null;
        }

        // The wrapper lets callers pass a null listener; both buttons share it, so the caller
        // tells them apart by the `which` argument.
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    listener.onClick(dialog, which);
                }
            }
        };

        DialogBuilder dialog = null;
        try {
            AlertDialogBuilder alert = new AlertDialogBuilder(activity);
            alert.setCancelable(true);
            alert.setTitle(title);
            alert.setMessage(message);
            // A null or empty button text leaves that button out entirely.
            if (!TextUtils.isEmpty(positiveText)) {
                alert.setPositiveButton(positiveText, clickListener);
            }
            if (!TextUtils.isEmpty(negativeText)) {
                alert.setNegativeButton(negativeText, clickListener);
            }
            dialog = alert.create();
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dialog;
    }

}
