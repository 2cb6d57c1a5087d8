/*
 * Shows the headset settings screen: five switch rows, each tied to one preference id from 10 to
 * 14 in the application's preference store. onStart binds the views and gives every row and
 * checkbox the one shared HeadsetSettingsListener. It then styles titles and subtitles and calls
 * loadSettings to fill each title from getStringItem and each box from getSetting. A row click
 * only flips its box; onCheckedChanged then maps the box to its preference id and writes the new
 * value. For the priority row it also passes the state to registerMediaButtonReceiver.
 */
package com.landalor.android.ui.fragment.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.R;
import app.ui.MxmApplication;
import app.ui.TypefaceHelper;

/**
 * The field groups below mirror the five rows. The fields are null until onStart, and loadSettings
 * dereferences them, so it must not run earlier.
 */
public class HeadsetSettingsFragment
        extends MXMFragment {

    /**
     * The listener for all controls inside this fragment.
     */
    private HeadsetSettingsFragment.HeadsetSettingsListener clickListener =
            new HeadsetSettingsFragment.HeadsetSettingsListener();


    /**
     * Pause when the headset is disconnected (preference 10).
     */
    private ViewGroup pauseDisconnectRoot;
    /**
     * The bold title, whose text comes from getStringItem(10). The lighter second line under it is
     * held only as a local in onStart.
     */
    private TextView pauseDisconnectText;
    private CompoundButton pauseDisconnectCheckbox;

    /**
     * Resume when the headset is connected (preference 11).
     */
    private ViewGroup resumeConnectRoot;
    private TextView resumeConnectText;
    private CompoundButton resumeConnectCheckbox;

    /**
     * Resume when bluetooth is connected (preference 12).
     */
    private ViewGroup resumeBtRoot;
    private TextView resumeBtText;
    private CompoundButton resumeBtCheckbox;

    /**
     * Respond to the headset button (preference 13).
     */
    private ViewGroup respondeButtonRoot;
    private TextView respondeButtonText;
    private CompoundButton respondeButtonCheckbox;

    /**
     * Headset priority (preference 14).
     */
    private ViewGroup priorityRoot;
    private TextView priorityText;
    private CompoundButton priorityCheckbox;

    /**
     * The content view cast once to a ViewGroup; onStart looks up views through both it and
     * getContentView().
     */
    private ViewGroup rootView;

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
        // Only inflates; every lookup and listener wiring waits for onStart.
        return new Builder()
                .withLayout(R.layout
                        .fragment_settings_headset)
                .build(getActivity(), container);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();
        // Regular weight for each row's second line, medium weight for its title.
        Typeface lightTf =
                TypefaceHelper.FontAsset.ROBOTO_REGULAR
                        .getTypeface(getActivity());

        Typeface boldTf =
                TypefaceHelper.FontAsset.ROBOTO_MEDIUM
                        .getTypeface(getActivity());

        rootView = (ViewGroup) getContentView();

        // Each row follows one pattern: the root takes clicks, the checkbox gets the
        // checked-change listener, the title is bold and a second text line is light.
        pauseDisconnectRoot = (ViewGroup) getContentView()
                .findViewById(
                        R.id.fragment_settings_pause_headset_disconnect);
        pauseDisconnectRoot.setOnClickListener(clickListener);

        pauseDisconnectCheckbox = (CompoundButton) rootView
                .findViewById(
                        R.id.fragment_settings_pause_headset_disconnect_checkbox);
        pauseDisconnectCheckbox.setOnCheckedChangeListener(clickListener);

        pauseDisconnectText = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_pause_headset_disconnect_text);
        pauseDisconnectText
                .setTypeface(boldTf);

        // The second line is styled but not kept in a field, so loadSettings never changes its
        // text.
        TextView pauseDisconnectText2 = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_pause_headset_disconnect_text2);
        pauseDisconnectText2
                .setTypeface(lightTf);

        resumeConnectRoot = (ViewGroup) getContentView()
                .findViewById(
                        R.id.fragment_settings_resume_headset_connect);
        resumeConnectRoot.setOnClickListener(clickListener);

        resumeConnectCheckbox = (CompoundButton) rootView
                .findViewById(
                        R.id.fragment_settings_resume_headset_connect_checkbox);
        resumeConnectCheckbox.setOnCheckedChangeListener(clickListener);

        resumeConnectText = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_resume_headset_connect_text);
        resumeConnectText
                .setTypeface(boldTf);

        TextView resumeConnectText2 = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_resume_headset_connect_text2);
        resumeConnectText2
                .setTypeface(lightTf);

        resumeBtRoot = (ViewGroup) getContentView()
                .findViewById(
                        R.id.fragment_settings_resume_bt_connect);
        resumeBtRoot.setOnClickListener(clickListener);

        resumeBtCheckbox = (CompoundButton) rootView
                .findViewById(
                        R.id.fragment_settings_resume_bt_connect_checkbox);
        resumeBtCheckbox.setOnCheckedChangeListener(clickListener);

        resumeBtText = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_resume_bt_connect_text);
        resumeBtText
                .setTypeface(boldTf);

        TextView resumeBtText2 = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_resume_bt_connect_text2);
        resumeBtText2
                .setTypeface(lightTf);

        respondeButtonRoot = (ViewGroup) getContentView()
                .findViewById(
                        R.id.fragment_settings_responde_headset_button);
        respondeButtonRoot.setOnClickListener(clickListener);

        respondeButtonCheckbox = (CompoundButton) rootView
                .findViewById(
                        R.id.fragment_settings_responde_headset_button_checkbox);
        respondeButtonCheckbox.setOnCheckedChangeListener(clickListener);

        respondeButtonText = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_responde_headset_button_text);
        respondeButtonText
                .setTypeface(boldTf);

        TextView respondeButtonText2 = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_responde_headset_button_text2);
        respondeButtonText2
                .setTypeface(lightTf);

        priorityRoot = (ViewGroup) getContentView()
                .findViewById(
                        R.id.fragment_settings_headset_priority);
        priorityRoot.setOnClickListener(clickListener);

        priorityCheckbox = (CompoundButton) rootView
                .findViewById(
                        R.id.fragment_settings_headset_priority_checkbox);
        // All listeners are attached before loadSettings. A stored value that differs from a box's
        // current state therefore fires onCheckedChanged on load and writes the same value back.
        // For this row, it also calls registerMediaButtonReceiver.
        priorityCheckbox.setOnCheckedChangeListener(clickListener);

        priorityText = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_headset_priority_text);
        priorityText
                .setTypeface(boldTf);

        TextView priorityText2 = (TextView) rootView
                .findViewById(
                        R.id.fragment_settings_headset_priority_text2);
        priorityText2
                .setTypeface(lightTf);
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
     * Loads the stored headset settings into the controls.
     */
    public void loadSettings() {
        // Each row reads its text and its state from the same id. getSetting must return a
        // non-null Boolean, because the cast and unboxing throw otherwise. Example: id 12 fills
        // resumeBtText from getStringItem(12) and resumeBtCheckbox from getSetting(12).
        pauseDisconnectText.setText(MxmApplication
                .getPreferenceStore()
                .getStringItem(10));
        pauseDisconnectCheckbox.setChecked((Boolean) MxmApplication
                .getPreferenceStore()
                .getSetting(10));

        resumeConnectText.setText(MxmApplication
                .getPreferenceStore()
                .getStringItem(11));
        resumeConnectCheckbox.setChecked((Boolean) MxmApplication
                .getPreferenceStore()
                .getSetting(11));

        resumeBtText.setText(MxmApplication
                .getPreferenceStore()
                .getStringItem(12));
        resumeBtCheckbox.setChecked((Boolean) MxmApplication
                .getPreferenceStore()
                .getSetting(12));

        respondeButtonText.setText(MxmApplication
                .getPreferenceStore()
                .getStringItem(13));
        respondeButtonCheckbox.setChecked((Boolean) MxmApplication
                .getPreferenceStore()
                .getSetting(13));

        priorityText.setText(MxmApplication
                .getPreferenceStore()
                .getStringItem(14));
        priorityCheckbox.setChecked((Boolean) MxmApplication
                .getPreferenceStore()
                .getSetting(14));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        // Hides and removes the media-route item before the base class prepares the rest of the
        // menu; a menu without it is left as is.
        final MenuItem mediaRouteItem =
                menu.findItem(R.id.menu_media_route);
        if (mediaRouteItem != null) {
            mediaRouteItem.setVisible(false);
            menu.removeItem(R.id.menu_media_route);
        }

        super.onPrepareOptionsMenu(menu);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getActionBarTitle() {
        try {
            // getString throws when the fragment has no context; the title is then null instead of
            // a crash.
            return getString(R.string.actionbar_title_headset_settings);
        } catch (final Exception e) {
            return null;
        }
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
        // "com.landalor.android.ui.fragment.settings.HeadsetSettingsFragment_x".
        if (postFix != null) {
            return HeadsetSettingsFragment.class.getName() + postFix;
        }
        return HeadsetSettingsFragment.class.getName();
    }

    /**
     * One instance serves all five rows and boxes, dispatching on view id and reading the
     * fragment's view fields directly.
     */
    class HeadsetSettingsListener
            implements View.OnClickListener,
            CompoundButton.OnCheckedChangeListener {

        private HeadsetSettingsListener() {}

        /**
         * {@inheritDoc}
         *
         * @param buttonView
         * @param isChecked
         */
        @Override
        public void onCheckedChanged(final CompoundButton buttonView,
                                     final boolean isChecked) {
            final int buttonId = buttonView.getId();

            // -1 marks a button outside the five known boxes, and such a change writes nothing.
            int id = -1;
            if (buttonId == R.id.fragment_settings_pause_headset_disconnect_checkbox) {
                id = 10;
            } else if (buttonId == R.id.fragment_settings_resume_headset_connect_checkbox) {
                id = 11;
            } else if (buttonId == R.id.fragment_settings_resume_bt_connect_checkbox) {
                id = 12;
            } else if (buttonId == R.id.fragment_settings_responde_headset_button_checkbox) {
                id = 13;
            } else if (buttonId == R.id.fragment_settings_headset_priority_checkbox) {
                // Priority is the only row with an effect beyond the write: it also passes the new
                // state to registerMediaButtonReceiver, using the application context.
                id = 14;

                // Register the mediabutton receiver.
                MxmApplication.registerMediaButtonReceiver(getActivity().getApplicationContext(), isChecked);
            }

            if (id != -1) {
                // Stored with false as the third argument, where the floating lyrics screen passes
                // true.
                MxmApplication.getPreferenceStore()
                        .setValue(id, isChecked, false);
            }

        }

        @Override
        public void onClick(final View v) {
            CompoundButton clickedCheckbox = null;
            final int roodId = v.getId();

            // Maps a row id to its checkbox. Unknown ids leave clickedCheckbox null, and the click
            // is ignored.
            if (roodId == R.id.fragment_settings_pause_headset_disconnect) {
                clickedCheckbox = pauseDisconnectCheckbox;
            } else if (roodId == R.id.fragment_settings_resume_headset_connect) {
                clickedCheckbox = resumeConnectCheckbox;
            } else if (roodId == R.id.fragment_settings_resume_bt_connect) {
                clickedCheckbox = resumeBtCheckbox;
            } else if (roodId == R.id.fragment_settings_responde_headset_button) {
                clickedCheckbox = respondeButtonCheckbox;
            } else if (roodId == R.id.fragment_settings_headset_priority) {
                clickedCheckbox = priorityCheckbox;
            }

            // Toggle the selected state.
            if (clickedCheckbox != null) {
                // The flip fires onCheckedChanged, which does the preference write.
                clickedCheckbox.setChecked(!clickedCheckbox.isChecked());
            }
        }
    }
}
