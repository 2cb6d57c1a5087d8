/*
 * Asks the user to grant a permission from system settings, in a dialog that cannot be cancelled.
 * showForPermission puts the permission in the arguments and adds the fragment through a
 * transaction. The positive button sets a flag and opens the app's settings. When the fragment
 * next resumes, the flag makes it dismiss itself. An optional listener is notified after every
 * dismissal.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.View;

public class PermissionSettingsDialog extends BaseDialogFragment {

    private boolean openedSettings = false;
    private DialogInterface.OnDismissListener dismissListener;


    public static void showForPermission(FragmentManager host, String permission) {
        showForPermission(host, permission, null);
    }

    public static void showForPermission(FragmentManager host, String permission, DialogInterface.OnDismissListener dismissListener) {
        Bundle args = new Bundle();
        // Stored in the arguments Bundle so the value is still there if the fragment is recreated.
        // The listener, set below as a plain field, is not kept that way.
        args.putString("arg_permission", permission);

        PermissionSettingsDialog f = new PermissionSettingsDialog();
        f.setArguments(args);
        // Back and outside touches do not close the dialog; only its buttons or code can.
        f.setCancelable(false);
        f.setDismissListener(dismissListener);

        FragmentTransaction ft = host.beginTransaction();
        ft.add(f, "NeverAskAgainPermissionDialog");
        // commit() throws IllegalStateException if the host's state is already saved, so call this
        // while the host is active.
        ft.commit();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String permission = getArguments().getString("arg_permission");
        String permissionName = ShareUtils.getPermissionGroupLabel(getActivity(), permission);
        // The label is wrapped in <b> so that Html.fromHtml renders it in bold inside the message.
        String dialogMessage = getString(R.string.grant_permission_from_settings, "<b>" + permissionName + "</b>");

        DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(getActivity())
                .setMessage(Html.fromHtml(dialogMessage))
                .setPositiveButton(R.string.open_settings, null)
                .setNegativeButton(android.R.string.cancel, null);

        final DialogBuilder dialog = builder.create();
        // The positive button exists only once the dialog is shown, so its listener is attached
        // here. The dialog stays open while settings are on screen, and onResume closes it
        // afterwards.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Locks on the fragment instance, the same lock onResume uses to read the
                        // flag.
                        synchronized (PermissionSettingsDialog.this) {
                            openedSettings = true;
                        }
                        ShareUtils.openAppSettings(getActivity());
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The super call runs first, then the caller's listener receives the same DialogInterface.
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        synchronized (this) {
            // Set only by the settings button. Returning from settings resumes the fragment and
            // closes the dialog. Without that tap, resuming does nothing.
            if (openedSettings) {
                dismiss();
            }
        }
    }

    public void setDismissListener(DialogInterface.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

}
