/*
 * Runs the floating feature's permission flow. The base fragment calls getStepToShow on each
 * resume and on the call-to-action button. showStep turns the result into the welcome screen, the
 * notification-access page or the draw-over page. Once both permissions are granted, it requests
 * the floating start and finishes the host activity with RESULT_OK. A back press opens a
 * confirmation dialog, which is kept in a field until it is dismissed.
 */
package com.landalor.android.ui.fragment.permissions;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;

import app.ui.AppLauncher;
import app.ui.R;
import app.ui.DialogBuilder;
import app.ui.FloatingHelper;
import app.ui.FloatingPermissionService;
import app.ui.ViewUtils;

public class FloatingPermissionFragmentV2 extends PermissionFragment {

    /**
     * The dialog that is showing, or null; onBackPressed uses it to tell a first back press from
     * one made while the dialog is up.
     */
    private DialogBuilder dialog;

    @Override
    public void ensureContentView() {
        // Must run first, because the base call inflates welcomeView, which the lookup further
        // down reads.
        super.ensureContentView();
        ImageView contentAppIcon = (ImageView) getContentView().findViewById(R.id.fragment_floating_permission_welcome_appicon);
        if (AppLauncher.isLyrifyActive()) {
            contentAppIcon.setVisibility(View.GONE);
        }


        ImageView welcomeAppIcon = (ImageView) welcomeView.findViewById(R.id.fragment_floating_permission_welcome_appicon);
        // When floating is active, the welcome icon shows the floating logo on white with a
        // circular outline; otherwise the icon is removed from the layout.
        if (AppLauncher.isFloatingActive()) {
            welcomeAppIcon.setImageResource(R.drawable.floating_logo);
            welcomeAppIcon.setBackgroundColor(Color.WHITE);
            welcomeAppIcon.setOutlineProvider(new CircleOutlineProvider());
        } else
            welcomeAppIcon.setVisibility(View.GONE);
    }

    @Override
    int getWelcomeLayoutRes() {
        return R.layout.fragment_floating_permission_welcome;
    }

    @Override
    String getSourceExtraKey() {
        return "com.landalor.android.ui.phone.FloatingPermissionActivity.EXTRA_SOURCE";
    }

    @Override
    void showStep(final int newState) {
        // A call for the step already shown is ignored, so a resume that lands on the same step
        // neither redraws the page nor repeats step 5.
        if (state == newState)
            return;

        switch (newState) {
            case 1: // welcome message
                showWelcome();
                break;
            case 2: // notification access
                showPage(R.drawable.fragment_lockscreen_permission_notification, R.string.fragment_lockscreen_permission_start_title,
                        R.string.fragment_floating_permission_notification_subtitle, R.string.fragment_lockscreen_permission_cta);
                break;

            case 3: // draw over other apps
                // Coming straight from the welcome screen (1) or from nothing shown yet (-1), the
                // page uses the start title. Coming after the notification page (2), it uses the
                // middle title.
                int title = R.string.fragment_lockscreen_permission_middle_title;
                if (state == 1 || state == -1)
                    title = R.string.fragment_lockscreen_permission_start_title;
                showPage(R.drawable.fragment_lockscreen_permission_drawover, title, R.string.fragment_floating_permission_draw_subtitle,
                        R.string.fragment_lockscreen_permission_cta);
                break;

            case 5: // ready
                FloatingHelper.requestFloatingStart(getHostActivity());
                getHostActivity().setResult(Activity.RESULT_OK);
                getHostActivity().finish();
                break;
        }

        // Assigned after the switch because the title choice above and showPage compare against
        // the previous step.
        state = newState;
    }

    @Override
    int getStepToShow() {
        // The first evaluation (-1) always gives the welcome screen, whatever is granted. After
        // that, the first missing permission wins (notification, then draw-over), and 5 is
        // returned once both are granted.
        if (state == -1)
            return 1;
        else if (!isNotificationGranted())
            return 2;
        else if (!isDrawOverGranted())
            return 3;

        return 5;
    }

    @Override
    FloatingPermissionService.Feature getFeature() {
        return FloatingPermissionService.Feature.FLOATING;
    }

    @Override
    public boolean onBackPressed() {
        // The first back press opens the dialog and is consumed; a press while the dialog is
        // showing falls through to the base handling.
        if (dialog == null)
            showPermissionDialog();
        else
            return super.onBackPressed();
        return true;
    }

    private void showPermissionDialog() {
        if (getHostActivity() == null)
            return;
        // Any earlier dialog is dismissed first, so the field refers to a single dialog.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(getAppContext());
        builder.setTitle(R.string.floating_permission_dialog_title);
        builder.setMessage(R.string.floating_permission_dialog_msg);
        builder.setPositiveButton(R.string.floating_permission_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // This dialog is the callback parameter, which shadows the field; the dismiss
                // listener below resets the field.
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.floating_permission_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getHostActivity().finish();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialog = null;
            }
        });
        dialog = builder.create();
        dialog.show();
    }

    static class CircleOutlineProvider extends ViewOutlineProvider {
        private CircleOutlineProvider() {}

        @Override
        public void getOutline(View view, Outline outline) {
            // The outline is an oval spanning the view's bounds, so it is a circle when the icon
            // is square.
            outline.setOval(0, 0, view.getWidth(), view.getHeight());
        }
    }


}
