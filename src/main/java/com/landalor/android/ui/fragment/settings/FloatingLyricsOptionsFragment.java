/*
 * Shows the floating lyrics settings screen. It has a master switch backed by preference 37 and
 * four option rows (stay awake, smart minimize, remember state, immersive) backed by
 * FloatingHelper.UserPrefs. onStart binds every view and routes all row clicks and checkbox
 * changes to one shared FloatingLyricsListener. It then calls loadSettings to push the stored
 * values into the boxes and enable or disable the option rows. A row click only flips its
 * checkbox, and the checked-change callback does the write, so both input paths share one route.
 * Turning the master switch off while userChangedFloating is set asks for confirmation through
 * ToggleFloatingDialogFragment, whose buttons and cancel call applyFloatingState on the target
 * fragment.
 */
package com.landalor.android.ui.fragment.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.landalor.android.services.ScrobblerService;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.R;
import app.ui.BaseDialogFragment;
import app.ui.DialogBuilder.AlertDialogBuilder;
import app.ui.AppLogger;
import app.ui.FloatingHelper;
import app.ui.MainApplication;
import app.ui.TypefaceHelper;
import app.ui.UltronHelper;

/**
 * The view fields are assigned in onStart and are null before it. loadSettings, setControlsEnabled
 * and applyFloatingState all dereference them, so they may only run after onStart has bound the
 * views.
 */
public class FloatingLyricsOptionsFragment
        extends MXMFragment {

    public static boolean isActive = false;

    /**
     * The listener for all controls inside this fragment.
     */
    private FloatingLyricsOptionsFragment.FloatingLyricsListener clickListener =
            new FloatingLyricsOptionsFragment.FloatingLyricsListener();

    private TextView header;

    /**
     * Each option has a root row that takes clicks, a bold title, a light description and a
     * CompoundButton holding the value; the same four-field pattern repeats for every option
     * below.
     */
    private ViewGroup floatingRoot;
    private TextView floatingTitle;
    private TextView floatingDesc;
    private CompoundButton floatingCheckbox;

    private ViewGroup stayAwakeRoot;
    private TextView stayAwakeTitle;
    private TextView stayAwakeDesc;
    private CompoundButton stayAwakeCheckbox;

    private ViewGroup smartMinimizeRoot;
    private TextView smartMinimizeTitle;
    private TextView smartMinimizeDesc;
    private CompoundButton smartMinimizeCheckbox;

    private ViewGroup rememberStateRoot;
    private TextView rememberStateTitle;
    private TextView rememberStateDesc;
    private CompoundButton rememberStateCheckbox;

    private ViewGroup immersiveRoot;
    private TextView immersiveTitle;
    private TextView immersiveDesc;
    private CompoundButton immersiveCheckbox;


    /**
     * Whether turning the floating lyrics off has to be confirmed first.
     */
    private boolean userChangedFloating;

    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu is called for this fragment and can strip the
        // media-route item.
        setHasOptionsMenu(true);
    }

    /**
     * {@inheritDoc}
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     */
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container,
                             final Bundle savedInstanceState) {
        // Only inflates through the base class's Builder; view lookups and listener wiring wait
        // for onStart.
        final View vv =
                new Builder()
                        .withLayout(R.layout.fragment_settings_floating_lyrics_options)
                        .build(getActivity(), container);
        return vv;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // Medium weight is used for the header and titles, regular weight for descriptions and
        // checkbox labels.
        final Typeface boldTf =
                TypefaceHelper.FontAsset.ROBOTO_MEDIUM
                        .getTypeface(getActivity());

        final Typeface lightTf =
                TypefaceHelper.FontAsset.ROBOTO_REGULAR
                        .getTypeface(getActivity());

        /**
         * Header.
         */
        header =
                (TextView) getContentView().findViewById(
                        R.id.fragment_settings_floating_header
                );

        header.setTypeface(boldTf);

        floatingRoot = (ViewGroup) getContentView()
                .findViewById(R.id.fragment_notification_settings_floating_root);
        // Tapping anywhere on the row goes to onClick, which flips floatingCheckbox.
        floatingRoot.setOnClickListener(clickListener);

        floatingTitle = (TextView) getContentView()
                .findViewById(R.id.fragment_notification_settings_floating);

        floatingTitle.setTypeface(boldTf);

        /**
         * Description; failures here are only logged.
         */
        try {
            // Both Exception and Error are caught, so a missing or wrongly typed description view
            // leaves floatingDesc unset or unstyled while the remaining bindings below still run.
            floatingDesc = (TextView) getContentView()
                    .findViewById(R.id.fragment_notification_settings_floating_desc);

            floatingDesc.setTypeface(lightTf);

        } catch (final Exception ex) {
            ex.printStackTrace();
        } catch (final Error er) {
            er.printStackTrace();
        }

        floatingCheckbox = (CompoundButton) getContentView()
                .findViewById(R.id.fragment_notification_settings_floating_checkbox);

        // The listener is attached before loadSettings runs, so the first setChecked there already
        // fires onCheckedChanged if the stored value differs from the box's current state.
        floatingCheckbox.setOnCheckedChangeListener(clickListener);

        stayAwakeRoot = (ViewGroup) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_stay_awake_root);
        stayAwakeRoot.setOnClickListener(clickListener);

        stayAwakeTitle = (TextView) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_stay_awake);

        stayAwakeTitle.setTypeface(boldTf);

        stayAwakeDesc = (TextView) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_stay_awake_desc);

        stayAwakeDesc.setTypeface(lightTf);

        stayAwakeCheckbox = (CompoundButton) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_stay_awake_checkbox);

        stayAwakeCheckbox.setOnCheckedChangeListener(clickListener);
        // The option checkbox labels get the light face; floatingCheckbox is given no typeface.
        stayAwakeCheckbox.setTypeface(lightTf);

        smartMinimizeRoot = (ViewGroup) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_smart_minimize_root);
        smartMinimizeRoot.setOnClickListener(clickListener);

        smartMinimizeTitle = (TextView) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_smart_minimize);

        smartMinimizeTitle.setTypeface(boldTf);

        smartMinimizeDesc = (TextView) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_smart_minimize_desc);

        smartMinimizeDesc.setTypeface(lightTf);

        smartMinimizeCheckbox = (CompoundButton) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_smart_minimize_checkbox);

        smartMinimizeCheckbox.setOnCheckedChangeListener(clickListener);
        smartMinimizeCheckbox.setTypeface(lightTf);

        rememberStateRoot = (ViewGroup) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_remember_state_root);
        rememberStateRoot.setOnClickListener(clickListener);

        rememberStateTitle = (TextView) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_remember_state);

        rememberStateTitle.setTypeface(boldTf);

        rememberStateDesc = (TextView) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_remember_state_desc);

        rememberStateDesc.setTypeface(lightTf);

        rememberStateCheckbox = (CompoundButton) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_remember_state_checkbox);

        rememberStateCheckbox.setOnCheckedChangeListener(clickListener);
        rememberStateCheckbox.setTypeface(lightTf);

        immersiveRoot = (ViewGroup) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_immersive_root);
        immersiveRoot.setOnClickListener(clickListener);

        immersiveTitle = (TextView) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_immersive);

        immersiveTitle.setTypeface(boldTf);

        immersiveDesc = (TextView) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_immersive_desc);

        immersiveDesc.setTypeface(lightTf);

        immersiveCheckbox = (CompoundButton) getContentView()
                .findViewById(R.id.fragment_settings_floating_lyrics_options_immersive_checkbox);

        immersiveCheckbox.setOnCheckedChangeListener(clickListener);
        immersiveCheckbox.setTypeface(lightTf);
        // Pushes the stored values into the controls once the views are bound.
        loadSettings();
    }

    /**
     * {@inheritDoc}
     *
     * @param savedInstanceState
     */
    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // Clears the checked-change listener on the option boxes so later state changes on the
        // torn-down views no longer reach the UserPrefs setters; onStart attaches listeners again
        // to the views it looks up.
        super.onDestroyView();

        if (stayAwakeCheckbox != null) {
            stayAwakeCheckbox.setOnCheckedChangeListener(null);
        }

        if (smartMinimizeTitle != null) {
            smartMinimizeCheckbox.setOnCheckedChangeListener(null);
        }

        if (rememberStateCheckbox != null) {
            rememberStateCheckbox.setOnCheckedChangeListener(null);
        }
    }

    /**
     * Loads the stored floating lyrics settings into the controls.
     */
    public void loadSettings() {
        // Set the enable checkbox's value (preference 37 is the floating lyrics switch).
        userChangedFloating =
                (Boolean) MainApplication.getPreferenceStore()
                        .getSetting(37);
        // getSetting(37) must return a non-null Boolean, because the cast and unboxing throw
        // otherwise. setChecked fires onCheckedChanged only when the state changes. For a stored
        // true on an unchecked box, that runs applyFloatingState(true), which finds the store
        // already true, only rewrites it, and sets userChangedFloating to true.
        floatingCheckbox.setChecked(userChangedFloating);

        // Set the enabled state of this fragment depending on the floating's value.
        boolean floatingChecked =
                (Boolean) MainApplication.getPreferenceStore()
                        .getSetting(37);
        // The same preference is read again. setControlsEnabled re-sets floatingCheckbox to it and
        // enables or greys out the four option rows.
        setControlsEnabled(floatingChecked);

        // Set the checkboxes' state.
        stayAwakeCheckbox.setChecked(FloatingHelper.UserPrefs.isKeepScreen(getActivity()));
        // These boxes already have their listeners, so a box whose state changes here writes the
        // same value straight back through its UserPrefs setter.
        smartMinimizeCheckbox.setChecked(FloatingHelper.UserPrefs.isSmartMinimize(getActivity()));
        rememberStateCheckbox.setChecked(FloatingHelper.UserPrefs.isRememberState(getActivity()));
        immersiveCheckbox.setChecked(FloatingHelper.UserPrefs.isImmersiveMode(getActivity()));
    }

    /**
     * Set the enabled state of all controls (except for the enabled control - obviously).
     *
     * @param enabled
     */
    public void setControlsEnabled(boolean enabled) {
        // Checkboxes' state.
        floatingCheckbox.setChecked(enabled);

        // Stay awake controls' enabled state.
        stayAwakeRoot.setEnabled(enabled);
        // Root, title, description and checkbox are each toggled, so the whole row looks disabled,
        // not just the box. The setChecked call above fires onCheckedChanged for the master switch
        // when its state differs, so callers of this method can re-enter the listener; the
        // dialog's cancel paths re-check the box this way.
        stayAwakeTitle.setEnabled(enabled);
        stayAwakeDesc.setEnabled(enabled);
        stayAwakeCheckbox.setEnabled(enabled);

        // Smart minimize controls' enabled state.
        smartMinimizeRoot.setEnabled(enabled);
        smartMinimizeTitle.setEnabled(enabled);
        smartMinimizeDesc.setEnabled(enabled);
        smartMinimizeCheckbox.setEnabled(enabled);

        // Remember state controls' enabled state.
        rememberStateRoot.setEnabled(enabled);
        rememberStateTitle.setEnabled(enabled);
        rememberStateDesc.setEnabled(enabled);
        rememberStateCheckbox.setEnabled(enabled);

        // Immersive mode controls' enabled state.
        immersiveRoot.setEnabled(enabled);
        immersiveTitle.setEnabled(enabled);
        immersiveDesc.setEnabled(enabled);
        immersiveCheckbox.setEnabled(enabled);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getActionBarTitle() {
        try {
            // getString throws when the fragment has no context; the title is then null instead of
            // a crash.
            return getString(R.string.actionbar_title_floating_lyrics_options);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Sends the scrobbler service its action with the fast track flag set.
     */
    private void clearScrobblerNotification() {
        // Skipped silently when the fragment has no activity, since both the Intent and
        // startService need one.
        if (getActivity() != null) {
            final Intent i =
                    new Intent(getActivity(), ScrobblerService.class);
            i.setAction(ScrobblerService.clearNotificationAction);
            i.putExtra(
                    "enable_fast_track", true);
            getActivity().startService(i);
        }
    }

    /**
     * Change the floating state and all descendant controls (restore and stop services).
     *
     * @param enabled
     */
    private void applyFloatingState(boolean enabled) {
        // The UI is updated before any preference write or service call.
        setControlsEnabled(enabled);

        // Save the value of floating.
        if (enabled != (Boolean) MainApplication.getPreferenceStore()
                .getSetting(37) ) {
            /**
             * If the value of the checkbox is different from the preference-store value, trigger changes.
             */
            MainApplication.getPreferenceStore()
                    .setValue(37, enabled, true);

            // This block runs only when the stored value actually changes. Example: stored true,
            // enabled false gives store false, then the scrobbler intent is sent, then hide, clear
            // and stop run below. Stored true, enabled true gives only the final write at the end
            // of the method.
            clearScrobblerNotification();

            if (!enabled) {
                // Disabling also hides the floating view, clears FloatingHelper's stored
                // preferences and stops the service. Any Exception from these is logged, so the
                // preference write after this block still happens.
                try {
                    FloatingHelper.hide(getActivity());
                    FloatingHelper.clearPreferences(getActivity());
                    UltronHelper.stopUltronService(getActivity(), false);
                } catch (final Exception e) {
                    AppLogger.errorWithThrowable("FloatingLyricsOptionsFragment",
                            "Failed to reset floating settings", e);
                }
            }

            // End of triggering changes.
        }

        // Written whether or not the value changed, so every call leaves preference 37 equal to
        // enabled.
        MainApplication.getPreferenceStore()
                .setValue(37, enabled, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hides and removes the media-route item for this screen before the base class prepares
        // the rest of the menu; a menu without that item is left as is.
        final MenuItem mediaRouteItem =
                menu.findItem(R.id.menu_media_route);
        if (mediaRouteItem != null) {
            mediaRouteItem.setVisible(false);
            menu.removeItem(R.id.menu_media_route);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns the TAG of this Fragment.
     *
     * @return the TAG of this Fragment.
     */
    public static String getTAG() {
        // Delegates with a null postFix, which gives the bare fully qualified class name.
        return getTAG(null);
    }

    /**
     * Returns the TAG of this Fragment, with the specified postFix.
     *
     * @param postFix the postFix you want to append at the end of the
     *                fragment's TAG.
     *
     * @return the TAG of this Fragment.
     */
    public static String getTAG(final String postFix) {
        // Example: postFix "_x" gives
        // "com.landalor.android.ui.fragment.settings.FloatingLyricsOptionsFragment_x"; an empty
        // postFix gives the same string as no postFix.
        if (postFix != null) {
            return FloatingLyricsOptionsFragment.class.getName() + postFix;
        }
        return FloatingLyricsOptionsFragment.class.getName();
    }

    /**
     * One instance serves every row and checkbox, dispatching on view id. As an inner class it
     * reads the fragment's view fields directly, so it only works once onStart has assigned them.
     */
    class FloatingLyricsListener
            implements CompoundButton.OnCheckedChangeListener,
            View.OnClickListener {

        private FloatingLyricsListener() {}

        @Override
        public void onClick(final View v) {
            CompoundButton clickedCheckbox = null;
            // Maps a row id to its checkbox. Ids not listed leave clickedCheckbox null, and the
            // click does nothing.
            final int roodId = v.getId();

            if (roodId == R.id.fragment_settings_floating_lyrics_options_stay_awake_root) {
                clickedCheckbox = stayAwakeCheckbox;
            } else if (roodId == R.id.fragment_settings_floating_lyrics_options_smart_minimize_root) {
                clickedCheckbox = smartMinimizeCheckbox;
            } else if (roodId == R.id.fragment_settings_floating_lyrics_options_remember_state_root) {
                clickedCheckbox = rememberStateCheckbox;
            } else if (roodId == R.id.fragment_settings_floating_lyrics_options_immersive_root) {
                clickedCheckbox = immersiveCheckbox;
            } else if (roodId == R.id.fragment_notification_settings_floating_root) {
                clickedCheckbox = floatingCheckbox;
            }

            // Toggle the selected state.
            if (clickedCheckbox != null) {
                // setChecked fires onCheckedChanged, so the write happens there, not here; a row
                // click and a direct box tap take the same path.
                clickedCheckbox.setChecked(!clickedCheckbox.isChecked());
            }
        }

        /**
         * {@inheritDoc}
         *
         * @param buttonView
         * @param isChecked
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView,
                                     final boolean isChecked) {
            // Option boxes write the new state straight to UserPrefs. The master switch takes one
            // of two paths depending on userChangedFloating.
            final int buttonId = buttonView.getId();

            if (buttonId == R.id.fragment_settings_floating_lyrics_options_stay_awake_checkbox) {
                FloatingHelper.UserPrefs.setKeepScreen(getActivity(), isChecked);
            } else if (buttonId == R.id.fragment_settings_floating_lyrics_options_smart_minimize_checkbox) {
                FloatingHelper.UserPrefs.setSmartMinimize(getActivity(), isChecked);
            } else if (buttonId == R.id.fragment_settings_floating_lyrics_options_remember_state_checkbox) {
                FloatingHelper.UserPrefs.setRememberState(getActivity(), isChecked);
            } else if (buttonId == R.id.fragment_settings_floating_lyrics_options_immersive_checkbox) {
                FloatingHelper.UserPrefs.setImmersiveMode(getActivity(), isChecked);
            } else if (buttonId == R.id.fragment_notification_settings_floating_checkbox) {

                // We are toggling the floating.
                // Turning it off while confirmation is required shows the confirm message.
                if (!isChecked && FloatingLyricsOptionsFragment.this.userChangedFloating) {

                    // Show a dialog to confirm the user's choosing.
                    if (getFragmentManager()
                            .findFragmentByTag("toggle_floating_dialog") == null) {

                        // The tag lookup keeps a second dialog from stacking if the box is
                        // unchecked again while one is showing. Until the user answers, the box
                        // shows unchecked, but preference 37 and the rows stay unchanged.
                        ToggleFloatingDialogFragment dialogFragment =
                                new ToggleFloatingDialogFragment();
                        // The target fragment is how the dialog reaches applyFloatingState; the
                        // FragmentManager keeps this link when the dialog is recreated.
                        dialogFragment.setTargetFragment(
                                FloatingLyricsOptionsFragment.this,
                                0);
                        dialogFragment.show(getFragmentManager(),
                                "toggle_floating_dialog");
                    }

                } else {

                    // Turning on, or turning off when no confirmation is needed, applies at once,
                    // and from then on any switch-off asks for confirmation. Example: stored false
                    // at load, the user checks the box, applyFloatingState(true) runs and the flag
                    // is set; unchecking afterwards opens the dialog.
                    applyFloatingState(isChecked);

                    // Set the user changed mode.
                    FloatingLyricsOptionsFragment.this.userChangedFloating = true;
                }
            }
        }
    }


    /**
     * Confirmation dialog for switching floating lyrics off. Confirm calls
     * applyFloatingState(false) on the target; the negative button and cancel call
     * applyFloatingState(true), so each answer leaves box, rows and preference in agreement.
     */
    public static class ToggleFloatingDialogFragment extends BaseDialogFragment {

        /**
         * {@inheritDoc}
         *
         * @return
         * @param savedInstanceState
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialogBuilder builder =
                    new AlertDialogBuilder(getActivity());
            builder.setTitle(R.string.toggle_floating_confirmation_dialog_title)
                    .setMessage(R.string.toggle_floating_confirmation_dialog_message)
                    .setPositiveButton(R.string.toggle_floating_confirmation_dialog_confirm,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Turn the floating off.
                                    final Object target = ToggleFloatingDialogFragment.this.getTargetFragment();

                                    // Without a matching target nothing is applied, and the dialog
                                    // just closes.
                                    if (target != null
                                            && target instanceof FloatingLyricsOptionsFragment) {
                                        ((FloatingLyricsOptionsFragment) target).applyFloatingState(false);
                                    }

                                    dismiss();
                                }
                            })
                    .setNegativeButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // Restore the freaking checkBox state!
                                    final Object target = ToggleFloatingDialogFragment.this.getTargetFragment();

                                    // Reapplying true makes setControlsEnabled re-check the master
                                    // box, which re-enters onCheckedChanged once and rewrites
                                    // preference 37 as true.
                                    if (target != null
                                            && target instanceof FloatingLyricsOptionsFragment) {
                                        ((FloatingLyricsOptionsFragment) target).applyFloatingState(true);
                                    }

                                    dismiss();
                                }
                            });

            return builder.create();
        }

        /**
         * {@inheritDoc}
         *
         * @param dialogInterface
         */
        @Override
        public void onCancel(DialogInterface dialogInterface) {

            // Revert the state.
            final Object target = getTargetFragment();

            // Back press or a touch outside counts as a cancel and restores the on state, the same
            // as the negative button.
            if (target != null && target instanceof FloatingLyricsOptionsFragment) {
                ((FloatingLyricsOptionsFragment) target).applyFloatingState(true);
            }

            super.onCancel(dialogInterface);
        }
    }
}
