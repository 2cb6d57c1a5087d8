package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuItem;

import com.landalor.android.ui.fragment.mymusic.MyMusicFragment;
import com.landalor.android.ui.fragment.spotify.SpotifyOAuthFragment;

/**
 * The home screen (launcher): My Music, over which the detail screens are swapped in. An intent
 * may pick the tab to show (MXMActionCatcherActivity.EXTRA_MYMUSIC_SELECTED_TAB, -1 for none) or
 * ask for the streaming tab after Spotify was connected (EXTRA_OPEN_DASHBOARD_SPOTIFY).
 */
public class MainActivity extends MxmActivity {
	public static final String EXTRA_MYMUSIC_SELECTED_TAB = "MXMActionCatcherActivity.EXTRA_MYMUSIC_SELECTED_TAB";

	/** The My Music tab of the streaming service's playlists. */
	private static final int STREAMING_TAB = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		selectRequestedTab(getIntent());
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onNewIntent(Intent intent) {
		selectRequestedTab(intent);
		setIntent(intent);
		super.onNewIntent(intent);
	}

	/** The home's entries to the settings hub and the community hub, in My Music's overflow where it has one. */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (menu.findItem(R.id.menu_settings_hub) == null) {
			MenuItem overflow = menu.findItem(R.id.menu_overflow);
			getMenuInflater().inflate(R.menu.menu_home, overflow != null && overflow.hasSubMenu() ? overflow.getSubMenu() : menu);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_settings_hub) {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		} else if (item.getItemId() == R.id.menu_community) {
			startActivity(new Intent(this, CommunityActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public Fragment onCreatePane() {
		return new MyMusicFragment();
	}

	/** The home hosts the swapped-in fragments the interstitials follow (InterstitialManager). */
	@Override
	public boolean hasInterstitial() {
		return true;
	}

	/**
	 * Turns the tab request of an intent into the page MyMusicFragment reads (its arguments, copied
	 * from the intent, and the intent itself on resume).
	 */
	private static void selectRequestedTab(Intent intent) {
		if (intent == null) {
			return;
		}
		int page = intent.getIntExtra(EXTRA_MYMUSIC_SELECTED_TAB, -1);
		if (intent.getBooleanExtra(SpotifyOAuthFragment.EXTRA_OPEN_DASHBOARD_SPOTIFY, false)) {
			page = STREAMING_TAB;
		}
		if (page >= 0) {
			intent.putExtra(MyMusicFragment.EXTRA_PAGE, page);
		}
		intent.removeExtra(EXTRA_MYMUSIC_SELECTED_TAB);
		intent.removeExtra(SpotifyOAuthFragment.EXTRA_OPEN_DASHBOARD_SPOTIFY);
	}
}
