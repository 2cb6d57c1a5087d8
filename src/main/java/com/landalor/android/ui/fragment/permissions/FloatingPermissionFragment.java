/*
 * Runs a permission screen that asks for the draw-over-other-apps permission and
 * notification-listener access, then closes its activity once they are granted. uiStatus drives
 * the flow: 1 shows the permission cards and 2 means done, and it survives recreation through the
 * saved-state bundle together with startedWithDrawEnabled and tryCtaPressed. onCreate picks the
 * first status, and ensureContentView builds the views and runs updateForStatus after the first
 * layout pass. onResume then re-checks permissions each time the user returns from a settings
 * screen opened by ClickHandler. The back key and the skip link both lead to an exit-confirmation
 * dialog until the status is 2.
 */
package com.landalor.android.ui.fragment.permissions;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.R;
import app.ui.MxmSettings;
import app.ui.MxmBaseActivity;
import app.ui.ColorUtils;
import app.ui.DialogBuilder;
import app.ui.DrawableUtils;
import app.ui.FloatingPermissionActivity;
import app.ui.FloatingPermissionService;
import app.ui.NotificationListenerHelper;
import app.ui.PermissionsHelper;
import app.ui.RoundedButtonDrawable;
import app.ui.StringHelper;
import app.ui.TintedImageView;
import app.ui.ViewUtils;

public class FloatingPermissionFragment extends MXMFragment {

  private ViewGroup notDoneLayout;
  private ViewGroup drawerLayout;
  private ViewGroup notificationLayout;
  private TextView titleText, messageText, drawerText, notificationText;
  private TintedImageView drawerIcon, notificationIcon;

  /**
   * Only 1 (permission cards shown) and 2 (granted, activity finishing) are used. updateUi sets 1
   * and grantAndFinish sets 2.
   */
  private int uiStatus;
  /**
   * Whether overlay drawing was already allowed when the screen first opened. updateUi uses it to
   * pick between the two-card layout and the single-card layout.
   */
  private boolean startedWithDrawEnabled;
  private boolean tryCtaPressed = false;

  private DialogBuilder dialog;

  private ClickHandler clickListener = new ClickHandler();

  /* Lifecycle */

  @Override public MxmBaseActivity getHostActivity() {
    return getFloatingActivity();
  }

  @Override public void onCreate(Bundle savedState) {
    super.onCreate(savedState);

    final boolean drawEnabled = PermissionsHelper.canDrawOverlay(getContext());
    final boolean notificationEnabled = NotificationListenerHelper.isNotificationListenerEnabledSafely(getContext());
    // On recreation the saved flow state wins over the live permission checks, so a rotation does
    // not restart the flow.
    if (savedState != null) {
      this.uiStatus = savedState.getInt("uiStatus");
      this.startedWithDrawEnabled = savedState.getBoolean("startedWithDrawEnabled");
      this.tryCtaPressed = savedState.getBoolean("tryCtaPressed");
    } else {
      // Starts as done only when both overlay and notification access are already on. Otherwise
      // the cards are shown.
      if (drawEnabled && notificationEnabled) this.uiStatus = 2;
      else this.uiStatus = 1;

      this.startedWithDrawEnabled = PermissionsHelper.canDrawOverlay(getContext());
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
    return new MXMFragment.Builder()
        .withLayout(R.layout.fragment_floating_permission)
        .build(getActivity(), container);
  }

  @Override public void ensureContentView() {
    super.ensureContentView();

    notDoneLayout = (ViewGroup)getContentView().findViewById(R.id.fragment_floating_permission_not_done);
    // Adds the status-bar and navigation-bar heights to the top and bottom padding when those bars
    // are transparent, so the content is not drawn under them.
    if (getFloatingActivity().isStatusBarTransparent())
      getContentView().setPadding(getContentView().getPaddingLeft(), getContentView().getPaddingTop() + ViewUtils.getStatusBarHeight(getContext()), getContentView().getPaddingRight(), getContentView().getPaddingBottom());
    if (getFloatingActivity().isNavigationBarTransparent())
      getContentView().setPadding(getContentView().getPaddingLeft(), getContentView().getPaddingTop(), getContentView().getPaddingRight(), getContentView().getPaddingBottom() + ViewUtils.getNavigationBarHeight(getContext()));

    titleText = (TextView)notDoneLayout.findViewById(R.id.fragment_floating_permission_title);
    messageText = (TextView)notDoneLayout.findViewById(R.id.fragment_floating_permission_msg);

    drawerLayout = (ViewGroup)notDoneLayout.findViewById(R.id.fragment_floating_permission_drawer_layout);
    applyCardStyle(drawerLayout, true);
    drawerLayout.setOnClickListener(clickListener);

    drawerIcon = (TintedImageView) drawerLayout.findViewById(R.id.fragment_floating_permission_drawer_icon);
    drawerIcon.setImageDrawable(DrawableUtils.loadDrawable(getResources(), R.drawable.check_floating_permission, getContext().getTheme()));

    drawerText = (TextView)drawerLayout.findViewById(R.id.fragment_floating_permission_drawer_text);

    notificationLayout = (ViewGroup)notDoneLayout.findViewById(R.id.fragment_floating_permission_notification_layout);
    applyCardStyle(notificationLayout, true);
    notificationLayout.setOnClickListener(clickListener);

    notificationIcon = (TintedImageView)notificationLayout.findViewById(R.id.fragment_floating_permission_notification_icon);
    notificationIcon.setImageDrawable(DrawableUtils.loadDrawable(getResources(), R.drawable.check_floating_permission, getContext().getTheme()));

    notificationText = (TextView) notificationLayout.findViewById(R.id.fragment_floating_permission_notification_text);

    // One-shot listener: it is removed on its first call, then gives both cards the wider of their
    // two measured widths. Widths exist only after layout, so the first UI update waits for this
    // pass.
    getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override public void onGlobalLayout() {
        getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

        final int width = Math.max(drawerLayout.getWidth(), notificationLayout.getWidth());
        drawerLayout.getLayoutParams().width = width;
        notificationLayout.getLayoutParams().width = width;
        updateForStatus();
      }
    });
    getContentView().findViewById(R.id.skip_tv).setOnClickListener(clickListener);
  }

  /**
   * Available cards get a grapefruit fill with a darker pressed color. Granted cards get a green
   * fill whose pressed color is the same green, so pressing them shows no feedback.
   */
  private void applyCardStyle(View v, boolean available) {
    final float radius = ViewUtils.dpToPx(10f, getContext());

    if (available) {
      final int red = R.color.grapefruit;
      v.setBackgroundDrawable(new RoundedButtonDrawable.Builder(getContext())
          .setCornerRadius(radius)
          .setNormalColorRes(red)
          .setPressedColor(ViewUtils.darkenColor(ColorUtils.getColor(getContext(), red)))
          .build());
    } else {
      final int green = ColorUtils.getColor(getContext(), R.color.green_done);
      v.setBackgroundDrawable(new RoundedButtonDrawable.Builder(getContext())
          .setCornerRadius(radius)
          .setNormalColor(green)
          .setPressedColor(green)
          .build());
    }
  }

  @Override public void onResume() {
    super.onResume();

    // When this flag is set, returning to the screen closes the activity without checking
    // permissions again.
    if (this.tryCtaPressed) {
      getActivity().finish();
      return;
    }

    final boolean marshmallop = PermissionsHelper.isMarshmallowOrLater();
    final boolean hasDrawPermission = PermissionsHelper.canDrawOverlay(getContext());
    final boolean notificationsCanBeEnabled = NotificationListenerHelper.isNotificationListenerSupported();
    final boolean notificationsEnabled = NotificationListenerHelper.isNotificationListenerEnabledSafely(getContext());
    switch (uiStatus) {
      // A requirement counts as met when it does not apply or is granted: notification access when
      // it is unsupported or enabled, and overlay drawing when the device is pre-Marshmallow or
      // allows it. Meeting both finishes. Otherwise the cards are refreshed.
      case 1:
        if ((!notificationsCanBeEnabled || notificationsEnabled) && (!marshmallop || hasDrawPermission))
          grantAndFinish();
        else
          updateUi();
        break;
      case 2:
        // A screen marked done goes back to the cards if either applicable permission was revoked,
        // because updateUi resets the status to 1.
        if ((notificationsCanBeEnabled && !notificationsEnabled) || (marshmallop && !hasDrawPermission)) {
          updateUi();
        }
        break;
    }
  }

  @Override public void onSaveInstanceState(Bundle savedState) {
    super.onSaveInstanceState(savedState);

    savedState.putInt("uiStatus", uiStatus);
    savedState.putBoolean("startedWithDrawEnabled", startedWithDrawEnabled);
    savedState.putBoolean("tryCtaPressed", this.tryCtaPressed);
  }

  @Override public boolean onBackPressed() {
    // The default back handling applies once the flow is done or while the dialog is showing.
    // Otherwise the back press is consumed and confirmation is asked for.
    if (uiStatus == 2 || dialog != null) return super.onBackPressed();

    showExitDialog();
    return true;
  }

  /* General */

  private void updateForStatus() {
    switch (uiStatus) {
      case 1: updateUi(); break;
      case 2: grantAndFinish(); break;
    }
  }

  @SuppressLint("SetTextI18n")
  private void updateUi() {
    final boolean isMashmallow = PermissionsHelper.isMarshmallowOrLater();
    final boolean drawEnabled = PermissionsHelper.canDrawOverlay(getContext());
    final boolean notificationsCanBeEnabled = NotificationListenerHelper.isNotificationListenerSupported();
    final boolean notificationEnabled = NotificationListenerHelper.isNotificationListenerEnabledSafely(getContext());

    // This shortcut requires both permissions to be actually enabled, whatever the Android version
    // or listener support, which is stricter than the checks in onResume.
    if (drawEnabled && notificationEnabled) {
      grantAndFinish();
      return;
    }

    notDoneLayout.setVisibility(View.VISIBLE);

    titleText.setText(R.string.floating_permission_title_what_music_playing);

    // A granted overlay card turns green, stops taking clicks and shows its check icon. A missing
    // one stays red and clickable with the icon hidden.
    if (drawEnabled) {
      applyCardStyle(drawerLayout, false);
      drawerLayout.setEnabled(false);
      drawerLayout.setClickable(false);
      drawerIcon.setVisibility(View.VISIBLE);
    } else {
      applyCardStyle(drawerLayout, true);
      drawerLayout.setEnabled(true);
      drawerLayout.setClickable(true);
      drawerIcon.setVisibility(View.GONE);
    }

    if (isMashmallow) {
      final String cta = getString(R.string.floating_permission_drawer_cta);
      this.drawerText.setText(StringHelper.toTitleCase(cta));
      this.drawerLayout.setVisibility(View.VISIBLE);
    } else {
      this.drawerLayout.setVisibility(View.GONE);
    }

    // The two-card layout is used on Marshmallow or later when overlay drawing was missing at the
    // start or is missing now. Without listener support, only the overlay card remains and it gets
    // the single-action text.
    if (isMashmallow && (!startedWithDrawEnabled || !drawEnabled)) {
      if (notificationsCanBeEnabled) {
        messageText.setText(R.string.floating_permission_msg);
        if (notificationEnabled) {
          applyCardStyle(notificationLayout, false);
          notificationLayout.setEnabled(false);
          notificationLayout.setClickable(false);
          notificationIcon.setVisibility(View.VISIBLE);
        } else {
          applyCardStyle(notificationLayout, true);
          notificationLayout.setEnabled(true);
          notificationLayout.setClickable(true);
          notificationIcon.setVisibility(View.GONE);
        }
        final String cta = getString(R.string.floating_permission_notification_cta);
        this.notificationText.setText(StringHelper.toTitleCase(cta));
      } else {
        messageText.setText(R.string.floating_permission_single_msg_well_show_the_lyrics);
        final String cta = getString(R.string.floating_permission_single_cta);
        drawerText.setText(StringHelper.toTitleCase(cta));
        drawerText.setGravity(Gravity.CENTER);
        drawerIcon.setVisibility(View.GONE);
        // Setting the right padding to the left value makes the centered text symmetric, now that
        // the icon on that side is hidden.
        drawerText.setPadding(drawerText.getPaddingLeft(), drawerText.getPaddingTop(), drawerText.getPaddingLeft(), drawerText.getPaddingBottom());
        this.notificationLayout.setVisibility(View.GONE);
      }
    } else {
      // Pre-Marshmallow devices, and screens that started with overlay drawing still allowed, show
      // only the notification card with the single-action text.
      this.messageText.setText(R.string.floating_permission_single_msg_well_show_the_lyrics);
      final String cta = getString(R.string.floating_permission_single_cta);
      this.notificationText.setText(StringHelper.toTitleCase(cta));
      this.notificationText.setGravity(Gravity.CENTER);
      this.notificationIcon.setVisibility(View.GONE);
      notificationText.setPadding(notificationText.getPaddingLeft(), notificationText.getPaddingTop(), notificationText.getPaddingLeft(), notificationText.getPaddingBottom());
      this.drawerLayout.setVisibility(View.GONE);
    }

    notDoneLayout.setVisibility(View.VISIBLE);

    this.uiStatus = 1;
  }

  /**
   * Stores two preference flags as true, closes the activity and marks the flow done, so later
   * back presses and resumes take the done branch.
   */
  private void grantAndFinish() {
    MxmSettings.getPreferenceStore().setValue(37, true, false);
    MxmSettings.getPreferenceStore().setValue(0, true, false);

    getActivity().finish();

    this.uiStatus = 2;
  }

  private void showExitDialog() {
    if (getActivity() == null) return;

    // Any open dialog is dismissed first, so at most one exit dialog is held in the field.
    if (dialog != null) {
      dialog.dismiss();
      this.dialog = null;
    }

    final DialogBuilder.AlertDialogBuilder builder = new DialogBuilder.AlertDialogBuilder(getContext());

    builder.setTitle(R.string.floating_permission_dialog_title);
    builder.setMessage(R.string.floating_permission_dialog_msg);
    // The positive button only closes the dialog and leaves the user on the permission screen. The
    // negative button closes the whole activity.
    builder.setPositiveButton(R.string.floating_permission_dialog_positive, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface di, int w) {
        di.dismiss();
      }
    });
    builder.setNegativeButton(R.string.floating_permission_dialog_negative, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface di, int w) {
        getActivity().finish();
      }
    });

    // Clearing the field on dismiss lets onBackPressed tell whether a dialog is still showing.
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override public void onDismiss(DialogInterface dialog) {
        FloatingPermissionFragment.this.dialog = null;
      }
    });

    this.dialog = builder.create();
    dialog.show();
  }

  public FloatingPermissionActivity getFloatingActivity() {
    return (FloatingPermissionActivity)super.getHostActivity();
  }

  /* Helpers */

  class ClickHandler implements View.OnClickListener {
    private ClickHandler() {}

    /**
     * Chooses the action by view id: the overlay card opens overlay settings, the notification
     * card opens listener settings, and skip asks for exit confirmation. Both settings calls pass
     * the activity's source and the floating feature.
     */
    @Override public void onClick(View v) {
      final int id = v.getId();
      if (id == R.id.fragment_floating_permission_drawer_layout) {
        FloatingPermissionService.startDrawOverSettings(getContext(), getFloatingActivity().getSource(), FloatingPermissionService.Feature.FLOATING);
      } else if (id == R.id.fragment_floating_permission_notification_layout) {
        FloatingPermissionService.startNotificationSettings(getContext(), getFloatingActivity().getSource(), FloatingPermissionService.Feature.FLOATING);
      } else if (id == R.id.skip_tv) {
        showExitDialog();
      }
    }
  }
}
