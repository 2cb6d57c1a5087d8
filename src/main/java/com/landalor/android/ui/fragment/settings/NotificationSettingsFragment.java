/*
 * Shows two notification switches, one for local playback and one for top lyrics, filled from the
 * preference store in loadSettings and written back through ToggleListener. Toggling local
 * playback also starts or stops ScrobblerService; toggling top lyrics saves the store and calls
 * GcmHelper.register. Between onStart and onStop a receiver listens for the registration start and
 * done broadcasts, showing a progress dialog on start and dismissing it on done. A config flag can
 * disable the local switch and show a warning text instead.
 */
package com.landalor.android.ui.fragment.settings;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import app.ui.AnalyticsHelper;
import app.ui.ConfigManager;
import app.ui.GcmHelper;
import app.ui.GcmIntentService;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.R;
import app.ui.StringHelper;
import app.ui.TypefaceHelper.FontAsset;

public class NotificationSettingsFragment extends MXMFragment {
	
	/**
	 * One instance handles both the row clicks and the checkbox changes, telling them apart by
	 * view id.
	 */
	private NotificationSettingsFragment.ToggleListener toggleListener = new NotificationSettingsFragment.ToggleListener();
	private TextView localPlayingTitle, localPlayingDesc;
	private TextView localWarning;
	private TextView topLyricsTitle, topLyricsDesc;
	private CompoundButton topLyricsCheckbox, localPlayingCheckbox;
	private ViewGroup topLyricsRoot, localPlayingRoot;
	/**
	 * Registered in onStart and unregistered in onStop, so broadcasts are only handled while the
	 * fragment is started.
	 */
	private BroadcastReceiver updateReceiver = new ServerUpdateReceiver();
	/**
	 * Non-null only while a dialog is showing; the receiver checks it so that a second START
	 * broadcast does not open a second dialog.
	 */
	private ProgressDialog progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for this fragment's onPrepareOptionsMenu to be called.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new Builder().withLayout(R.layout.fragment_notification_settings).build(getHostActivity(), container);
	}
	
	@Override
	public void ensureContentView() {
		// The view fields set below are used without null checks by loadSettings, showLocalWarning
		// and hideLocalWarning, so those must run after this.
		super.ensureContentView();
		
		Typeface robotoMedium = FontAsset.ROBOTO_MEDIUM.getTypeface(getHostActivity());
		Typeface robotoRegular = FontAsset.ROBOTO_REGULAR.getTypeface(getHostActivity());
		
		localPlayingRoot = (ViewGroup) getContentView().findViewById(R.id.fragment_notification_settings_local_playing_root);
		// Clicking anywhere on the row goes through ToggleListener.onClick, which flips the
		// checkbox.
		localPlayingRoot.setOnClickListener(toggleListener);
		localPlayingTitle = (TextView) getContentView().findViewById(R.id.fragment_notification_settings_local_playing);
		localPlayingTitle.setTypeface(robotoMedium);
		localPlayingDesc = (TextView) getContentView().findViewById(R.id.fragment_notification_settings_local_playing_desc);
		localPlayingDesc.setTypeface(robotoRegular);
		localWarning = (TextView) getContentView().findViewById(R.id.fragment_notification_settings_local_warning);
		localWarning.setTypeface(robotoRegular);
		localPlayingCheckbox = (CompoundButton) getContentView().findViewById(R.id.fragment_notification_settings_local_playing_checkbox);
		localPlayingCheckbox.setOnCheckedChangeListener(toggleListener);
		localPlayingCheckbox.setTypeface(robotoRegular);
		
		topLyricsRoot = (ViewGroup) getContentView().findViewById(R.id.fragment_notification_settings_remote_top_lyrics_root);
		topLyricsRoot.setOnClickListener(toggleListener);
		topLyricsTitle = (TextView) getContentView().findViewById(R.id.fragment_notification_settings_remote_top_lyrics);
		topLyricsTitle.setTypeface(robotoMedium);
		topLyricsDesc = (TextView) getContentView().findViewById(R.id.fragment_notification_settings_remote_top_lyrics_desc);
		topLyricsDesc.setTypeface(robotoRegular);
		topLyricsCheckbox = (CompoundButton) getContentView().findViewById(R.id.fragment_notification_settings_remote_top_lyrics_checkbox);
		topLyricsCheckbox.setOnCheckedChangeListener(toggleListener);
		topLyricsCheckbox.setTypeface(robotoRegular);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadSettings();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(GcmIntentService.ACTION_REGISTER_GCM_DONE);
		intentFilter.addAction(GcmIntentService.ACTION_REGISTER_GCM_START);
		getHostActivity().registerReceiver(updateReceiver, intentFilter);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getHostActivity().unregisterReceiver(updateReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// This only reloads the store; the checkboxes are not updated from it here.
		MxmApplication.getPreferenceStore().load();
	}
	
	@Override
	public void clearContentView() {
		super.clearContentView();
		// Detaching the listeners stops later state changes from writing preferences or starting
		// and stopping ScrobblerService once the views are cleared.
		if (this.localPlayingCheckbox != null) this.localPlayingCheckbox.setOnCheckedChangeListener(null);
		if (this.topLyricsCheckbox != null) this.topLyricsCheckbox.setOnCheckedChangeListener(null);
	}
	
	@Override
	public void onDestroy() {
		// Dismissed here so the dialog does not outlive the fragment; nulling it also makes a
		// pending dismiss Runnable skip its work.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
	
	public void loadSettings() {
		// setChecked calls toggleListener whenever the state changes. The local-playing branch then
		// saves key 0 again and starts or stops ScrobblerService. Key 0 is stored as a Boolean,
		// key 33 as an Integer 1 or 0.
		localPlayingCheckbox.setChecked((Boolean) MxmApplication.getPreferenceStore().getSetting(0));
		topLyricsCheckbox.setChecked((Integer) MxmApplication.getPreferenceStore().getSetting(33) == 1);
		
		boolean isMupdateAllowed = (Boolean) ConfigManager.getValue("local_notification");
		String notallowed_message = (String) ConfigManager.getValue("local_notification_message");
		// When the flag is false the local checkbox is disabled, though it keeps its stored
		// checked state.
		if (!isMupdateAllowed) {
			showLocalWarning(notallowed_message);
		} else {
			hideLocalWarning();
		}
	}
	
	public void showLocalWarning(String warning) {
		// A blank message still disables the checkbox but leaves the warning text hidden.
		if (!StringHelper.isBlank(warning)) {
			localWarning.setText(warning);
			localWarning.setVisibility(View.VISIBLE);
		}
		localPlayingCheckbox.setEnabled(false);
	}
	
	public void hideLocalWarning() {
		localPlayingCheckbox.setEnabled(true);
		localWarning.setVisibility(View.GONE);
	}
	
	@Override
	public String getActionBarTitle() {
		try {
			// getString throws if the fragment is not attached; the caller then gets null instead
			// of an exception.
			return getString(R.string.actionbar_title_notification_settings);
		} catch (Exception e) {
			return null;
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Hides and removes the media route item so it does not appear on this screen.
		MenuItem cast = menu.findItem(R.id.menu_media_route);
		if (cast != null) {
			cast.setVisible(false);
			menu.removeItem(R.id.menu_media_route);
		}
		super.onPrepareOptionsMenu(menu);
	}
	
	public static String getTAG() {
		return getTAG(null);
	}
	
	public static String getTAG(String postfix) {
		// For example, postfix "_a" gives the class name followed by "_a"; null gives the plain
		// class name.
		if (postfix != null) {
			return NotificationSettingsFragment.class.getName() + postfix;
		}
		return NotificationSettingsFragment.class.getName();
	}
	
	class ToggleListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
		
		@Override
		public void onClick(View v) {
			CompoundButton button = null;
			int id = v.getId();
			if (id == R.id.fragment_notification_settings_local_playing_root) {
				button = localPlayingCheckbox;
			} else if (id == R.id.fragment_notification_settings_remote_top_lyrics_root) {
				button = topLyricsCheckbox;
			}
			if (button != null) {
				// setChecked fires onCheckedChanged, so a row click has the same effect as tapping
				// the checkbox itself; any other id is ignored.
				button.setChecked(!button.isChecked());
			}
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// -1 means no generic save at the end; only the local-playing branch sets a key.
			int key = -1;
			int id = buttonView.getId();
			if (id == R.id.fragment_notification_settings_local_playing_checkbox) {
				key = 0;
				if (getHostActivity() != null) {
					AnalyticsHelper.logEvent("view.settings.notifications.clicked");
				}
				Intent service = new Intent(getHostActivity(), ScrobblerService.class);
				if (isChecked) {
					getHostActivity().startService(service);
				} else {
					getHostActivity().stopService(service);
				}
			} else if (id == R.id.fragment_notification_settings_remote_top_lyrics_checkbox) {
				int lyricsTop = isChecked ? 1 : 0;
				// Acts only when the new value differs from the stored one. For example, if key 33
				// holds 1 and loadSettings checks the box, lyricsTop is 1, nothing is saved and
				// registration is not repeated.
				if (!(lyricsTop == (Integer) MxmApplication.getPreferenceStore().getSetting(33))) {
					MxmApplication.getPreferenceStore().setValue(33, lyricsTop, false);
					if (isChecked) {
						MxmApplication.getPreferenceStore().save();
					} else {
						MxmApplication.getPreferenceStore().save();
					}
					AnalyticsHelper.logEvent(lyricsTop == 1 ? "view.notification.lyrics.top.enabled" : "view.notification.lyrics.top.disabled");
					// Registration sends the start and done broadcasts that the receiver below
					// turns into the progress dialog.
					GcmHelper.register(getHostActivity(), false, false);
				}
				// Returns early because key 33 was already stored above, so the generic save at
				// the end is skipped.
				return;
			}
			if (key != -1) {
				MxmApplication.getPreferenceStore().setValue(key, isChecked, false);
			}
		}
	}
	
	// Shows a progress dialog while push registration with the server runs, and hides it when done.
	class ServerUpdateReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// On START a dialog opens only if the fragment has a host, the network is connected
			// and no dialog is showing; any other action, which here can only be DONE, dismisses
			// it.
			if (intent.getAction().equals(GcmIntentService.ACTION_REGISTER_GCM_START)) {
				if (getHostActivity() != null && NetworkUtils.isNetworkConnected(getHostActivity()) && progressDialog == null) {
					progressDialog = ProgressDialog.show(getHostActivity(), getHostActivity()
							.getString(R.string.dialog_push_update_server_title), getHostActivity().getString(R.string.dialog_push_update_server_description));
				}
			} else if (progressDialog != null) {
				// The dismissal is posted to the UI thread, and progressDialog is checked again
				// inside because it may be cleared, for example by onDestroy, before the Runnable
				// runs.
				getHostActivity().runOnUiThread(new Runnable() {
					
					public void run() {
						if (progressDialog != null) {
							progressDialog.dismiss();
							progressDialog = null;
						}
						
					}
				});
			}
		}
		
	}
	
}
