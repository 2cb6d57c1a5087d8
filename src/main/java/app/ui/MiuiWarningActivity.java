/*
 * Shows a single warning dialog over an otherwise invisible activity and finishes the activity
 * when the dialog goes away. The dialog is built in onCreate, shown in onStart and dismissed in
 * onStop, with transitions suppressed each time. The positive button opens this app's system
 * details page, and the negative button records through MiuiDetector that the warning is disabled.
 * Every button press, every dismissal and every onStop ends in finish.
 */
package app.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.widget.TextView;

public class MiuiWarningActivity extends AppCompatActivity {

    private DialogBuilder warningDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        warningDialog = createWarningDialog();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Zero transitions let the activity appear and disappear without animation.
        overridePendingTransition(0, 0);

        // When the dialog is already showing or has been cleared to null, the activity finishes
        // instead of showing it again.
        if (warningDialog != null && !warningDialog.isShowing()) {
            warningDialog.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        overridePendingTransition(0, 0);

        // Dismissing the dialog also fires its onDismiss listener, which calls finish. The finish
        // call below covers the case where the field was already null.
        if (warningDialog != null) {
            warningDialog.dismiss();
            warningDialog = null;
        }

        finish();
    }

    private DialogBuilder createWarningDialog() {

        final DialogInterface.OnClickListener warningDialogOnCleckListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Any other button value only dismisses the dialog.
                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE:
                        MiuiDetector.setMiuiWarningDisabled(getApplicationContext(), true);
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The "package:" scheme followed by this package name targets this app's
                        // own details screen.
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        // The settings screen opens in its own task, is not kept in the back stack
                        // and does not appear in recents.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        startActivity(intent);
                        break;
                }
                dialog.dismiss();
                // Clearing the field makes onStop skip a second dismiss.
                warningDialog = null;

                finish();
            }
        };


        final TextView warningMessageView = new TextView(this);
        // LinkMovementMethod makes the linkified URLs in the message clickable.
        warningMessageView.setMovementMethod(LinkMovementMethod.getInstance());

        final SpannableString link = new SpannableString(getText(R.string.miui_warning_message));

        // If linkifying fails, the error is printed and the message is still shown as plain text.
        try {
            Linkify.addLinks(link, Linkify.WEB_URLS);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final int padding = getResources().getDimensionPixelSize(R.dimen.margin_xlarge);

        TypefaceHelper.applyTypeface(warningMessageView, TypefaceHelper.FontAsset.ROBOTO_REGULAR);

        warningMessageView.setPadding(padding, padding, padding, padding);
        warningMessageView.setText(link);
        // The size unit is pixels because getDimensionPixelSize has already converted the
        // dimension.
        warningMessageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.abc_text_size_subhead_material));

        DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(this);
        builder.setTitle(R.string.miui_warning_title)
                .setIcon(R.drawable.mxm_icon)
                .setView(warningMessageView)
                .setPositiveButton(R.string.miui_warning_open_settings, warningDialogOnCleckListener)
                .setNegativeButton(R.string.mxm_facebook_like_button_not_again, warningDialogOnCleckListener)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });

        DialogBuilder dialog = builder.create();
        // A touch outside does not close the dialog, so it closes through its buttons or another
        // dismissal.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
