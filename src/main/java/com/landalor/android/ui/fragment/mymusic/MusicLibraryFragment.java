/*
 * Base for music library screens that can switch between the on-device library and a streaming
 * service, and that react to that service's login events. The change menu item subscribes to
 * bottom sheet item events, then shows a sheet with two entries; the check mark follows the
 * subclass's getSelectedItemId, and dismissing the sheet drops the subscription. Subclasses call
 * registerLoginListener to route StreamingManager login callbacks to their onSpotify* handlers,
 * and onDestroy removes that listener. showSpotifyTab and showMyMusicTab save the chosen tab in
 * shared preferences before switching content.
 */
package com.landalor.android.ui.fragment.mymusic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.landalor.android.ui.dialog.bottomsheet.MXMBottomSheetItem;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyTabFragment;

import app.ui.AnalyticsHelper2;
import app.ui.BaseBottomSheetDialog;
import app.ui.BottomSheetHolder;
import app.ui.BottomSheetMenuFragment;
import app.ui.TintedImageView;
import app.ui.UserAccountManager;
import app.ui.LoginActivity;
import app.ui.AppLogger;
import app.ui.NetworkUtils;
import app.ui.Observer;
import app.ui.ConfigManager;
import app.ui.SpotifyHelper3;
import app.ui.SpotifyPrefs;
import app.ui.StreamingControlListener;
import app.ui.StreamingManager;
import app.ui.R;

public abstract class MusicLibraryFragment extends MXMFragment implements BaseBottomSheetDialog.BottomSheetListener {

    /**
     * Passes the streaming service's login events on to the onSpotify* handlers.
     */
    public class LoginListener implements StreamingControlListener {
		@Override
		public void onLoggedIn() {
			AppLogger.debug(MXMFragment.getTAG(), "onLoggedIn");

			onSpotifyLoggedIn();
		}

		@Override
		public void onLoginFailed() {
			AppLogger.debug(MXMFragment.getTAG(), "onLoginFailed");

			onSpotifyLoginFailed();
		}

		@Override
		public void onLoggedOut() {
			AppLogger.debug(MXMFragment.getTAG(), "onLoggedOut");

			onSpotifyLoggedOut();
		}
	}

	/**
	 * Follows action bar visibility, not the lifecycle: false after hideActionBar and true after
	 * showActionBar.
	 */
	protected boolean resumed = true;

	boolean loginPending = false;

	/**
	 * Non-null only between registerLoginListener and onDestroy.
	 */
	protected LoginListener loginListener;

    public abstract int getSelectedItemId();

    public abstract int getMenuItemId();

    protected abstract void onSpotifyLoggedIn();

	protected abstract void onSpotifyLoginFailed();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * React to Menu Click Events.
		 */
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroy() {
		// Removed only if it was registered; it is then cleared so that a repeated destroy does
		// not remove it twice.
		if (loginListener != null) {
			StreamingManager.getInstance().removeListener(
					1, loginListener);
			loginListener = null;
		}

		super.onDestroy();
	}
	
	@Override
	public void hideActionBar() {
		super.hideActionBar();
		resumed = false;
	}
	
	@Override
	public void showActionBar() {
		super.showActionBar();
		resumed = true;
	}
	



	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Logs the same analytics event for either request and result pair; the second pair also
        // needs a stored access token.
        if (requestCode == 207
                && resultCode == 113) {
            Bundle args = new Bundle();
            args.putString("context", "player");
            args.putString("source", "tabbar_showed");
            AnalyticsHelper2.logEvent("permission_spotify_enabled", args);
        } else if (requestCode == 206
                && resultCode == Activity.RESULT_OK
                && SpotifyPrefs.hasAccessToken(getActivity())) {

            Bundle args = new Bundle();
            args.putString("context", "player");
            args.putString("source", "tabbar_showed");
            AnalyticsHelper2.logEvent("permission_spotify_enabled", args);
        }

	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The subclass's item may be absent from this menu or have no icon, so both are checked
        // before tinting it black with MULTIPLY.
        MenuItem item = menu.findItem(getMenuItemId());
        if (item != null && item.getIcon() != null)
            item.getIcon().setColorFilter(0xff000000, PorterDuff.Mode.MULTIPLY);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_change) {
            // The subscription is made before the sheet is shown so that every item the sheet
            // builds is seen by updateBottomSheetItem; onDismissed drops it.
            subscribeRxBus(BottomSheetMenuFragment.class.getSimpleName(), new Observer<Object>() {
                @Override
                public void accept(Object o) throws Exception {
                    if (o instanceof BottomSheetHolder) {
                        BottomSheetHolder holder = (BottomSheetHolder) o;
                        updateBottomSheetItem(holder);
                    }
                }
            });
            showBottomSheetWithListenerAndCode(this, 0);
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	protected void updateBottomSheetItem(BottomSheetHolder holder) {
		// The check mark is visible only on the entry whose id equals the subclass's
		// getSelectedItemId; the other entry has it hidden.
		int id = holder.getItem().getItemId();

		View contentCheck = holder.getContainer().findViewById(R.id.bottom_sheet_item_text_check);

		if (contentCheck != null) {
			if (id == getSelectedItemId()) {
				contentCheck.setVisibility(View.VISIBLE);
			} else {
				contentCheck.setVisibility(View.GONE);
			}
		}
		
		if (id == R.id.my_music_change) {
			TintedImageView img = (TintedImageView) holder.getContainer().findViewById(R.id.bottom_sheet_item_icon);
			if (img != null) {
				img.setSrcColor(0xff000000);
			}
		}
	}

	@Override
	public boolean onBottomSheetRequested(int code, BottomSheetMenuFragment.Builder builder) {
		// The sheet always offers exactly two entries: the device library and the streaming
		// service.
		builder.setTopPadding(true);
		builder.addItem(createBottomSheetItem(R.id.my_music_change, R.string.my_music_library, R.drawable.ic_music_library));
		builder.addItem(createBottomSheetItem(R.id.spotify_change, R.string.spinner_spotify, R.drawable.spotify_logo));
		return true;
	}

	private MXMBottomSheetItem createBottomSheetItem(int id, int text, int icon) {
		MXMBottomSheetItem item = new MXMBottomSheetItem(id, text, icon);
		// This layout holds the check and icon views that updateBottomSheetItem looks up by id.
		item.setLayout(R.layout.my_music_bottomsheet_item);
		return item;
	}

	@Override
	public void onShown(BaseBottomSheetDialog.MenuType menuType) {}

	@Override
	public void onDismissed(BaseBottomSheetDialog.MenuType menuType) {
		unregisterRxBus();
	}

	public void onSpotifyLoggedOut() {
	}
	
	protected void registerLoginListener() {
		// Each call creates a new listener and replaces the stored one, which is the only one
		// onDestroy removes.
		loginListener = new LoginListener();

		StreamingManager.getInstance().addListener(
				1, loginListener);
	}
	
	protected void setupSpotifyButton(final View v) {
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // Offline, only a toast is shown. Online, a user with no account is sent to login;
			    // a user whose streaming service is unsupported gets its login. The click event is
			    // logged in every case.
			    if (!NetworkUtils.isNetworkConnected(getActivity())) {
			        Toast.makeText(getActivity(),
                            ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection),
                            Toast.LENGTH_SHORT).show();
                } else if (getActivity() != null) {
                    AnalyticsHelper2.logEvent("view.spotify.signin.clicked");
                    if (!UserAccountManager.hasSelectedAccount(getActivity())) {
                        LoginActivity.startLogin(
                                getActivity(), null, LoginActivity.DialogType.LOG_IN, 9, "spotify_connect");
                    } else if (!StreamingManager.getInstance().isServiceSupported(1, getActivity())) {
                        SpotifyHelper3.launchLogin(getActivity());
                    }

                    // Applies the slide transition to whatever was started above, or to nothing
                    // when neither branch ran.
                    getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                }

                Bundle args = new Bundle();
                args.putString("context", "player");
                args.putString("source", "tabbar_showed");
                AnalyticsHelper2.logEvent("permission_spotify_clicked", args);
			}
		});
		v.setVisibility(View.VISIBLE);
		onConfigureView(v);
	}
	
	public void onConfigureView(final View v) {}

	/**
	 * The same service check that setupSpotifyButton uses to decide whether to launch the
	 * streaming login.
	 */
	protected boolean isSpotifyActive() {
		return StreamingManager.getInstance().isServiceSupported(1,
				getActivity());
	}
	
	protected void showSpotifyTab() {
		if (getActivity() != null) {
			// Stores 1 for the streaming tab, while showMyMusicTab stores 0.
			saveLastSelectedFragment(getActivity(), 1);
			getHostActivity().switchContent(SpotifyTabFragment.class);
		}
	}
	
	protected void showMyMusicTab() {
		if (getActivity() != null) {
			saveLastSelectedFragment(getActivity(), 0);
			getHostActivity().switchContent(MyMusicFragment.class);
		}
	}
	
	private static final String PREFS_NAME = "MusicLibraryFragment.PREFS";
	private static final String PREF_LAST_SELECTED_FRAGMENT = PREFS_NAME + ".PREF_LAST_SELECTED_FRAGMENT";
	
	/**
	 * apply writes asynchronously; any failure while opening or editing the preferences is only
	 * printed.
	 */
	public static void saveLastSelectedFragment(Context context, int fragmentId) {
		try {
			SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();

			editor.putInt(PREF_LAST_SELECTED_FRAGMENT, fragmentId);
            editor.apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	
}
