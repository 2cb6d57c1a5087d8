package com.landalor.android.ui.fragment.settings;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.ui.fragment.mxm.MXMFragment;

import app.ui.AnalyticsHelper;
import app.ui.MxmApplication;
import app.ui.R;
import app.ui.TypefaceHelper;
import app.ui.MxmActivity;
import app.ui.SpotifyHelper;
import app.ui.IMediaPlaybackService;

/**
 * Settings screen for Last.fm scrobbling: a toggle kept in the preference store and a logout
 * action that goes through the playback service.
 */
public class LastfmSettingsFragment extends MXMFragment {

	/**
	 * {@link CompoundButton.OnCheckedChangeListener} for the enable scrobbling checkbox.
	 */
	private CompoundButton.OnCheckedChangeListener checkedListener;

	/**
	 * Require by {@link PlaybackService} for communication.
	 */
	private IMediaPlaybackService lastfmService;

	/**
	 * {@link TextView} to show enable the selection of scrobbling to last.fm.
	 */
	private TextView enableText;

	private ViewGroup enableLayout;

	/**
	 * {@link CompoundButton} to select the option to enable scrobble.
	 */
	private CompoundButton enableCheckbox;

	/**
	 * {@link TextView} to logout from Last.fm.
	 */
	private TextView logoutText;

	/**
	 * {@link View.OnClickListener} for the clicks on the logout above.
	 */
	private View.OnClickListener logoutClickListener;

	/**
	 * {@link android.content.ServiceConnection} that will be used to
	 * communicate with {@link PlaybackService}.
	 */
	private ServiceConn serviceConnection = new ServiceConn();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A loader is built but starts hidden, so the content shows immediately.
		return new Builder()
				.withLayout(
						R.layout.fragment_settings_lastfm)
				.withLoader().withLoaderVisible(false)
				.build(getActivity(), container);
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * Grab all views for options and bind them using appropriate values.
	 * </p>
	 * 
	 * @see com.landalor.android.ui.fragment.mxm.MXMFragment#ensureContentView()
	 */
	@Override
	public void ensureContentView() {
		super.ensureContentView();

		// Medium font
		final Typeface mediumTypeface = TypefaceHelper.FontAsset.ROBOTO_MEDIUM
				.getTypeface(getActivity());

		enableLayout = (ViewGroup) getContentView().findViewById(
				R.id.fragment_settings_lastfm_enable);
		enableLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the row flips the checkbox, which fires checkedListener. Row taps and
				// checkbox taps therefore share one persistence path.
				enableCheckbox.setChecked(!enableCheckbox.isChecked());
			}
		});

		enableText = (TextView) getContentView().findViewById(
				R.id.fragment_settings_lastfm_enable_text);
		enableText.setTypeface(mediumTypeface);
		enableCheckbox = (CompoundButton) getContentView().findViewById(
				R.id.fragment_settings_lastfm_enable_checkbox);
		logoutText = (TextView) getContentView().findViewById(
				R.id.fragment_settings_lastfm_logout_text);
		logoutText.setTypeface(mediumTypeface);

		checkedListener = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				if (view.getId() == R.id.fragment_settings_lastfm_enable_checkbox) {
					// Preference 31 stores whether Last.fm scrobbling is enabled.
					MxmApplication.getPreferenceStore().setValue(
							31,
							isChecked, false);
				}
			}
		};
		logoutClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// lastfmService is null before the connection is made and after a disconnect,
					// so the logout row stays disabled until the service connects.
					lastfmService.signOutOfLastFm();
					if (getActivity() != null) {
						// The application context is used so the toast outlives this fragment,
						// which is popped right after.
						Toast.makeText(
								getActivity().getApplicationContext(),
								getActivity().getString(
										R.string.account_unlinked,
										"Last.fm"), Toast.LENGTH_SHORT).show();
						getActivity().getSupportFragmentManager()
								.popBackStack();
					}
				} catch (final Exception e) {
					e.printStackTrace();
				}
			}
		};

		// Attached after all views exist. loadSettings later sets the initial state
		// through setChecked, which also fires this listener and writes the stored value back.
		enableCheckbox.setOnCheckedChangeListener(checkedListener);
		logoutText.setOnClickListener(logoutClickListener);
		logoutText.setEnabled(lastfmService != null);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadSettings();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStart() {
		// Registered before super.onStart, and only while attached. A host that does not implement
		// FragmentExtras fails the cast.
		if (getActivity() != null) {
			((MxmActivity) getActivity())
					.registerServiceConnection(serviceConnection);
		}
		super.onStart();
		AnalyticsHelper.trackView("view.settings.share.clicked.lastfm");
	}

	@Override
	public void onPause() {
		super.onPause();
		/*
		 * Save scrobbling status.
		 */
		MxmApplication.getPreferenceStore().save();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onStop() {
		if (getActivity() != null) {
			((MxmActivity) getActivity())
					.unregisterServiceConnection(serviceConnection);
		}
		super.onStop();
	}

	/**
	 * Bind the scrobbling checkbox to the stored preference.
	 */
	private void loadSettings() {
		// The stored value is unboxed, so preference 31 must hold a non-null Boolean or this
		// throws.
		enableCheckbox
				.setChecked((Boolean) MxmApplication
						.getPreferenceStore()
						.getSetting(31));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getActionBarTitle() {
		try {
			return getString(R.string.actionbar_title_lastfm_settings);
		} catch (final Exception e) {
			// getString throws when the fragment is detached, and the title is then null.
			return null;
		}
	}

	/**
	 * Prepare the Screen's standard options menu. This is called right before
	 * the menu is shown, every time it is shown. You can use this method to
	 * efficiently enable/disable items or otherwise dynamically modify the
	 * contents.
	 * 
	 * @param menu The options menu as last shown or first initialized by
	 *            onCreateOptionsMenu().
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		final MenuItem mediaRouteMenuItem = menu
				.findItem(R.id.menu_media_route);
		if (mediaRouteMenuItem != null) {
			mediaRouteMenuItem.setVisible(false);
			menu.removeItem(R.id.menu_media_route);
		}

		super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Get the TAG of the Fragment.
	 * 
	 * @return the TAG of the fragment
	 */
	public static String getTAG() {
		return getTAG(null);
	}

	/**
	 * Get the TAG of the Fragment.
	 * 
	 * @param id ID to append to tag.
	 * @return the TAG of the fragment
	 */
	public static String getTAG(final String id) {
		if (id != null) {
			return LastfmSettingsFragment.class.getName() + id;
		} else
			return LastfmSettingsFragment.class.getName();
	}

	/**
	 * {@inheritDoc}
	 * <p>
	 * This {@link ServiceConnection} will allow to connect with
	 * {@link PlaybackService}.
	 * </p>
	 */
	class ServiceConn implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			lastfmService = IMediaPlaybackService.Stub.asInterface(service);

			// When a LibraryStats instance exists and differs from the binder proxy, it replaces
			// the proxy, so logout talks to that instance.
			if (lastfmService != SpotifyHelper.getService()
					&& SpotifyHelper.getService() != null) {
				lastfmService = SpotifyHelper.getService();
			}
			if (logoutText != null) {
				logoutText.setEnabled(lastfmService != null);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// After a disconnect, the logout row is disabled until the service connects again.
			lastfmService = null;
			if (logoutText != null) {
				logoutText.setEnabled(false);
			}
		}

	}
}
