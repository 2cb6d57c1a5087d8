/*
 * Shows and edits the lockscreen settings. The master toggle goes through LockscreenManager, and
 * the option rows are stored through LockscreenSettings. onCreate registers a receiver for the
 * service's enabled and disabled broadcasts. ensureContentView binds the views and wires them all
 * to one shared ToggleListener. onResume calls refreshState, which loads the stored values into
 * the checkboxes. Clicking a row only flips its checkbox, so every write goes through
 * onCheckedChanged; setControlsEnabled and hideUnsupportedSettings then keep the dependent rows
 * enabled or hidden to match the lockscreen state.
 */
package com.landalor.android.ui.fragment.settings;

import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.lockscreen.LockscreenManager;

import app.ui.DialogBuilder;
import app.ui.AppLauncher;
import app.ui.R;
import app.ui.FloatingPermissionService;
import app.ui.LockscreenPermissionActivity;
import app.ui.LockscreenSettings;
import app.ui.TypefaceHelper;

public class LockscreenSettingsFragment extends MXMFragment {
  /**
   * One instance serves as both click listener and checked-change listener for every row, and it
   * dispatches on the view id, so a new row needs its id added to both methods.
   */
  private ToggleListener toggleListener = new ToggleListener();
  private ViewGroup artworkBackgroundRoot;
  private TextView artworkBackgroundText;
  private TextView artworkBackgroundDesc;
  protected ViewGroup contentLayout;
  private TextView backgroundHeader;
  private TextView lockscreenHeader;
  protected CompoundButton lockscreenCheckbox;
  private CompoundButton artworkBackgroundCheckbox;
  private TextView persistentNotificationText;
  private TextView persistentNotificationDesc;
  private ViewGroup persistentNotificationRoot;
  private CompoundButton showPersistentNotificationCheckbox;
  private ViewGroup sensibleContentRoot;
  private TextView sensibleContentText;
  private TextView sensibleContentDesc;
  private CompoundButton sensibleContentCheckbox;
  private TextView showWhenPausedText;
  private TextView showWhenPausedDesc;
  private ViewGroup showWhenPausedRoot;
  private CompoundButton showWhenPausedCheckbox;
  /**
   * Set to true only while refreshState copies stored values into the checkboxes, so
   * onCheckedChanged ignores those programmatic changes instead of writing the same values back to
   * storage.
   */
  private boolean suppressListener;
  /**
   * Lives as long as the fragment, not its view: it is registered in onCreate and unregistered in
   * onDestroy.
   */
  private LockscreenStateReceiver stateReceiver = new LockscreenStateReceiver();
  private TextView securityHeader;
  private TextView disableSystemLockText;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final IntentFilter intentFilter = new IntentFilter();
    // These action strings must match the case labels in LockscreenStateReceiver.onReceive
    // exactly; otherwise the broadcast is received but ignored.
    intentFilter.addAction("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_ENABLED");
    intentFilter.addAction("com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_DISABLED");
    // Broadcasts can arrive before ensureContentView has bound the views; setControlsEnabled then
    // returns early because lockscreenCheckbox is still null.
    getContext().registerReceiver(stateReceiver, intentFilter);
    // Needed for onCreateOptionsMenu and onPrepareOptionsMenu to be called for this fragment.
    setHasOptionsMenu(true);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Only inflates the layout; the views are looked up and wired later in ensureContentView.
    return new MXMFragment.Builder()
        .withLayout(R.layout.fragment_settings_lockscreen)
        .build(getActivity(), container);
  }

  @Override
  public void ensureContentView() {
    // refreshState and setControlsEnabled dereference the fields assigned below without null
    // checks, except for lockscreenCheckbox, so they depend on this method having run first.
    super.ensureContentView();
    // Lockscree section
    contentLayout = (ViewGroup) getContentView().findViewById(R.id.fragment_settings_lockscreen_content_layout);
    // Tapping anywhere on the master row flips lockscreenCheckbox in ToggleListener.onClick, and
    // that change then reaches onCheckedChanged.
    contentLayout.setOnClickListener(toggleListener);

    TextView tv = (TextView) this.contentLayout.findViewById(R.id.fragment_settings_lockscreen_text);
    tv.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
    tv = (TextView) this.contentLayout.findViewById(R.id.fragment_settings_lockscreen_text_sub);
    // The subtitle is the only view here that is null-checked, so the layout may omit it; every
    // other lookup must succeed.
    if (tv != null) {
      tv.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
    }

    lockscreenCheckbox = (CompoundButton) this.contentLayout.findViewById(R.id.fragment_settings_lockscreen_checkbox);
    lockscreenCheckbox.setOnCheckedChangeListener(toggleListener);

    lockscreenHeader = (TextView) getContentView().findViewById(R.id.fragment_settings_lockscreen_header);
    lockscreenHeader.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

    persistentNotificationRoot = (ViewGroup) getContentView().findViewById(R.id.fragment_settings_lockscreen_show_persistent_notification_root);
    persistentNotificationRoot.setOnClickListener(toggleListener);
    persistentNotificationText = (TextView) persistentNotificationRoot.findViewById(R.id.fragment_settings_lockscreen_show_persistent_notification);
    persistentNotificationText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
    persistentNotificationDesc = (TextView) persistentNotificationRoot.findViewById(R.id.fragment_settings_lockscreen_show_persistent_notification_desc);
    persistentNotificationDesc.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
    showPersistentNotificationCheckbox = (CompoundButton) persistentNotificationRoot.findViewById(R.id.fragment_settings_lockscreen_show_persistent_notification_checkbox);
    showPersistentNotificationCheckbox.setOnCheckedChangeListener(toggleListener);


    sensibleContentRoot = (ViewGroup) getContentView().findViewById(R.id.fragment_settings_lockscreen_display_sensible_content_root);
    sensibleContentRoot.setOnClickListener(toggleListener);
    sensibleContentText = (TextView) sensibleContentRoot.findViewById(R.id.fragment_settings_lockscreen_display_sensible_content);
    sensibleContentText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
    sensibleContentDesc = (TextView) sensibleContentRoot.findViewById(R.id.fragment_settings_lockscreen_display_sensible_content_desc);
    sensibleContentDesc.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
    sensibleContentCheckbox = (CompoundButton) sensibleContentRoot.findViewById(R.id.fragment_settings_lockscreen_display_sensible_content_checkbox);
    sensibleContentCheckbox.setOnCheckedChangeListener(toggleListener);

    showWhenPausedRoot = (ViewGroup) getContentView().findViewById(R.id.fragment_settings_lockscreen_show_when_music_is_paused_root);
    showWhenPausedRoot.setOnClickListener(toggleListener);
    showWhenPausedText = (TextView) showWhenPausedRoot.findViewById(R.id.fragment_settings_lockscreen_show_when_music_is_paused);
    showWhenPausedText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
    showWhenPausedDesc = (TextView) showWhenPausedRoot.findViewById(R.id.fragment_settings_lockscreen_show_when_music_is_paused_desc);
    showWhenPausedDesc.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
    showWhenPausedCheckbox = (CompoundButton) showWhenPausedRoot.findViewById(R.id.fragment_settings_lockscreen_show_when_music_is_paused_checkbox);
    showWhenPausedCheckbox.setOnCheckedChangeListener(toggleListener);

    backgroundHeader = (TextView) getContentView().findViewById(R.id.fragment_settings_lockscreen_background_header);
    backgroundHeader.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

    artworkBackgroundRoot = (ViewGroup) getContentView().findViewById(R.id.fragment_settings_lockscreen_artowork_background_root);
    artworkBackgroundRoot.setOnClickListener(toggleListener);
    artworkBackgroundText = (TextView) artworkBackgroundRoot.findViewById(R.id.fragment_settings_lockscreen_artowork_background);
    artworkBackgroundText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
    artworkBackgroundDesc = (TextView) artworkBackgroundRoot.findViewById(R.id.fragment_settings_lockscreen_artowork_background_desc);
    artworkBackgroundDesc.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
    artworkBackgroundCheckbox = (CompoundButton) artworkBackgroundRoot.findViewById(R.id.fragment_settings_lockscreen_artowork_background_checkbox);
    artworkBackgroundCheckbox.setOnCheckedChangeListener(toggleListener);



    securityHeader = (TextView) getContentView().findViewById(R.id.fragment_settings_lockscreen_security_header);
    securityHeader.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

    disableSystemLockText = (TextView) getContentView().findViewById(R.id.fragment_settings_lockscreen_disable_system_lock);
    disableSystemLockText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity()));
    // This is a plain text row, not a checkbox, and clicking it opens the system screen for
    // setting a device lock.
    disableSystemLockText.setOnClickListener(toggleListener);


    // Applied once after binding and again on every setControlsEnabled call, so rows hidden for an
    // unsupported lockscreen stay hidden.
    hideUnsupportedSettings();

  }

  @Override
  public void onResume() {
    super.onResume();
    // Runs on every resume, so the screen reflects the current state after returning from the
    // permission activity or the system password screen.
    refreshState();
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    try {
      // unregisterReceiver throws IllegalArgumentException for a receiver that is not registered.
      // The catch keeps that from escaping onDestroy.
      getContext().unregisterReceiver(stateReceiver);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  public void refreshState() {
    // We use the suppressListener in order to easily set the CB
    setControlsEnabled(LockscreenManager.isLockscreenEnabled(getActivity()));
    suppressListener = true;
    artworkBackgroundCheckbox.setChecked(LockscreenSettings.isArtworkBackground(getActivity()));
    showPersistentNotificationCheckbox.setChecked(LockscreenSettings.isShowPersistentNotifications(getActivity()));
    sensibleContentCheckbox.setChecked(LockscreenSettings.isHideSensibleContent(getActivity()));
    // Stored inverted: if isShowWhenMusicIsPaused is true the checkbox is unchecked, and
    // onCheckedChanged inverts it back when saving.
    showWhenPausedCheckbox.setChecked(!LockscreenSettings.isShowWhenMusicIsPaused(getActivity()));
    suppressListener = false;
  }

  /**
   * Syncs the master checkbox and enables or disables every dependent row; it is called from
   * refreshState and from the broadcast receiver.
   */
  public void setControlsEnabled(boolean enabled) {

    // The views are not bound yet, for example when a broadcast arrives before ensureContentView.
    if (lockscreenCheckbox == null) {
      return;
    }

    // setChecked fires onCheckedChanged, which returns without writing when LockscreenManager
    // already reports this state, so the receiver path does not apply the change a second time.
    if (enabled != lockscreenCheckbox.isChecked()) {
      lockscreenCheckbox.setChecked(enabled);
    }

    // Only the dependent rows are disabled; the master row and checkbox stay enabled so the user
    // can turn the lockscreen back on.
    artworkBackgroundRoot.setEnabled(enabled);
    artworkBackgroundText.setEnabled(enabled);
    artworkBackgroundDesc.setEnabled(enabled);
    artworkBackgroundCheckbox.setEnabled(enabled);

    persistentNotificationRoot.setEnabled(enabled);
    persistentNotificationText.setEnabled(enabled);
    persistentNotificationDesc.setEnabled(enabled);
    showPersistentNotificationCheckbox.setEnabled(enabled);

    sensibleContentRoot.setEnabled(enabled);
    sensibleContentText.setEnabled(enabled);
    sensibleContentDesc.setEnabled(enabled);
    sensibleContentCheckbox.setEnabled(enabled);

    showWhenPausedRoot.setEnabled(enabled);
    showWhenPausedText.setEnabled(enabled);
    showWhenPausedDesc.setEnabled(enabled);
    showWhenPausedCheckbox.setEnabled(enabled);

    disableSystemLockText.setEnabled(enabled);

    hideUnsupportedSettings();
  }

  private void hideUnsupportedSettings() {
    // isSupported can be overridden; when it returns false, nothing is hidden here.
    if (!isSupported()) {
      return;
    }

    // Hides everything except the master toggle when either check fails, which means the option
    // rows are shown only if both checks pass.
    if(!LockscreenManager.isLockscreenSupported(getContext()) || !LockscreenManager.isNewLockscreenEnabled(getActivity())) {
      // hide all if we can't show
      View sep = getContentView().findViewById(R.id.fragment_settings_lockscreen_header_separator);
      // The separator is looked up by id and may be absent from the layout, so it is null-checked.
      if(sep != null) sep.setVisibility(View.GONE);

      lockscreenHeader.setVisibility(View.GONE);
      backgroundHeader.setVisibility(View.GONE);

      artworkBackgroundRoot.setVisibility(View.GONE);

      persistentNotificationRoot.setVisibility(View.GONE);

      sensibleContentRoot.setVisibility(View.GONE);

      showWhenPausedRoot.setVisibility(View.GONE);

      securityHeader.setVisibility(View.GONE);

      disableSystemLockText.setVisibility(View.GONE);
    }

  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // HACK hide the cast icon
    final MenuItem mr = menu.findItem(R.id.menu_media_route);
    // The item is looked up first, so a menu without the media route item is left unchanged.
    if(mr != null) {
      mr.setVisible(false);
      menu.removeItem(R.id.menu_media_route);
    }
    super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Removes every item present at this point, including any that super added, so this screen
    // shows no options of its own.
    menu.clear();
  }

  public boolean isSupported() {
    // The default reports support; subclasses can override it to change the check made in
    // hideUnsupportedSettings.
    return true;
  }


  /**
   * Shared click and checked-change handler; all persistence happens in onCheckedChanged, and
   * onClick only flips checkboxes.
   */
  class ToggleListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private ToggleListener() {}

    @Override
    public void onClick(View v) {
      final int id = v.getId();
      if (id == R.id.fragment_settings_lockscreen_content_layout) {
        // Flipping the checkbox instead of saving here keeps one write path: the resulting
        // onCheckedChanged call.
        lockscreenCheckbox.setChecked(!lockscreenCheckbox.isChecked());
      } else if(id == R.id.fragment_settings_lockscreen_artowork_background_root) {
        artworkBackgroundCheckbox.setChecked(!artworkBackgroundCheckbox.isChecked());
      } else if(id == R.id.fragment_settings_lockscreen_show_persistent_notification_root) {
        showPersistentNotificationCheckbox.setChecked(!showPersistentNotificationCheckbox.isChecked());
      } else if(id == R.id.fragment_settings_lockscreen_display_sensible_content_root) {
        sensibleContentCheckbox.setChecked(!sensibleContentCheckbox.isChecked());
      } else if(id == R.id.fragment_settings_lockscreen_show_when_music_is_paused_root) {
        showWhenPausedCheckbox.setChecked(!showWhenPausedCheckbox.isChecked());
      } else if(id == R.id.fragment_settings_lockscreen_disable_system_lock) {
        // Opens the system screen for setting a device lock directly, without changing any
        // setting.
        LockscreenSettingsFragment.this.openSetNewPassword();
      }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean enabled) {
      // Ignores the programmatic changes made while refreshState loads stored values.
      if (suppressListener) {
        return;
      }

      final int id = button.getId();
      if(id == R.id.fragment_settings_lockscreen_checkbox) {
        boolean currentEnabled = LockscreenManager.isLockscreenEnabled(getActivity());
        // Skips the change when the checkbox already matches the real state, such as changes made
        // by setControlsEnabled or the reset below.
        if (currentEnabled == enabled) {
          return;
        }
        // Only warns when enabling; the dialog is not modal to this code, so execution continues
        // and the change is applied while the dialog is still showing.
        showSystemLockWarning(enabled);
        if (LockscreenManager.isLockscreenSupported(getActivity()) && LockscreenManager.isNewLockscreenEnabled(getActivity())) {
          // Disabling always goes ahead, but enabling needs canShowLockscreenSafe; otherwise the
          // permission flow starts and currentEnabled keeps the old value.
          if (enabled == false || LockscreenManager.canShowLockscreenSafe(getActivity())) {
            currentEnabled = LockscreenManager.setLockscreenEnabled(getContext(), enabled);
          } else {
            LockscreenPermissionActivity.start(getActivity(), FloatingPermissionService.Entrypoint.SETTING);
          }

        } else {
          // When the checks at 306 fail, the value is applied directly without the permission
          // check.
          currentEnabled = LockscreenManager.setLockscreenEnabled(getContext(), enabled);
        }

        // For example, the user checks the box, but canShowLockscreenSafe is false, so
        // currentEnabled stays false; the box is unchecked again, and that nested call returns
        // early because false equals the current state.
        if (enabled != currentEnabled) {
          // reset the checkbox state
          lockscreenCheckbox.setChecked(currentEnabled);
        }
      } else if(id == R.id.fragment_settings_lockscreen_artowork_background_checkbox) {
        LockscreenSettings.setArtworkBackground(getActivity(), enabled);
      } else if(id == R.id.fragment_settings_lockscreen_show_persistent_notification_checkbox) {
        LockscreenSettings.setShowPersistentNotifications(getActivity(), enabled);
      } else if(id == R.id.fragment_settings_lockscreen_display_sensible_content_checkbox) {
        LockscreenSettings.setHideSensibleContent(getActivity(), enabled);
      } else if(id == R.id.fragment_settings_lockscreen_show_when_music_is_paused_checkbox) {
        // Inverted to match refreshState: a checked box stores false for show-when-paused.
        LockscreenSettings.setShowWhenMusicIsPaused(getActivity(), !enabled);
      }
    }
  }

  /**
   * On Android O and later, shows a warning dialog about the system lock when the lockscreen gets enabled.
   * @param checked
   */
  protected void showSystemLockWarning(boolean checked) {

    // Turning the lockscreen off never needs the warning.
    if(!checked) {
      return;
    }

    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return;
    }

    // The dialog appears only when AppLauncher.isLockscreenActive reports true.
    if (!AppLauncher.isLockscreenActive()) {
      return;
    }

    // There is only a positive button; dismissing the dialog leaves the lockscreen change applied,
    // because that change does not wait for this dialog.
    new DialogBuilder.AlertDialogBuilder(getActivity())
      .setPositiveButton(
          R.string.lockscreen_oreo_warning_action,
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              LockscreenSettingsFragment.this.openSetNewPassword();
            }
          }
      )
      .setTitle(R.string.lockscreen_oreo_warning_title)
      .setMessage(R.string.lockscreen_oreo_warning_message)
      .show();
  }

  /**
   * Opens the system screen for setting a new device lock.
   */
  protected void openSetNewPassword() {
    // Started from this fragment, so returning from the system screen triggers onResume and
    // refreshState.
    startActivity(new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD));
  }

  /**
   * Keeps the controls in step with lockscreen state changes announced by broadcast.
   */
  class LockscreenStateReceiver extends BroadcastReceiver {
    private LockscreenStateReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      if(intent == null) {
        return;
      }
      final String action = intent.getAction();
      if(TextUtils.isEmpty(action)) {
        return;
      }
      // Unknown actions fall through without effect; both handled cases only change the master
      // checkbox and the enabled state of the rows, not the stored option values.
      switch (action) {
        case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_ENABLED":
          setControlsEnabled(true);
          break;
        case "com.landalor.android.ui.lockscreen.LockscreenService.ACTION_LOCKSCREEN_DISABLED":
          setControlsEnabled(false);
          break;
      }
    }
  }

}
