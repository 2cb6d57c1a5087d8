/*
 * Opens a web page inside AboutFragment, picked by startRankPage from the user it is given. With a
 * user, it formats a rank page address from the user's rank name, next-rank ratio, device
 * language, display name and moderator flag; without one, it uses a fixed community-rules page.
 * The fragment takes the address, an empty title, a white background and JavaScript enabled from
 * the intent extras. onCreate logs the view event only on a fresh start, not after recreation.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.settings.AboutFragment;

import java.util.Locale;

public class GamificationHelpActivity extends MxmActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (savedInstanceState == null) {
			AnalyticsHelper.logEvent("gamification_help_showed");
		}

	}

	@Override
	public Fragment onCreatePane() {
		return new AboutFragment();
	}

	@Override
	public boolean useTransparentStatusBar() {
		return true;
	}

	@Override
	public boolean useLightStatusBar() {
		return true;
	}

	public static void startRankPage(Context context, MXMCrowdUser user) {
		if (context == null)
			return;

		Intent intent = new Intent(context, GamificationHelpActivity.class);
		if (user != null) {
			boolean isCurator = false;
			isCurator = user.isModerator();
			// Text fields are URL-encoded, the ratio is cast to int for %2$d, Locale.US keeps
			// digits ASCII, and the moderator flag becomes 1 or 0 for %5$d.
			intent.putExtra(AboutFragment.EXTRA_URL,
					String.format(Locale.US,
							"https://about.lyrics.example/gamification_rank.html?version=2&rank_name=%1$s&ratio_to_next_rank=%2$d&language=%3$s&username=%4$s&curator=%5$d",
							Uri.encode(user.getRankName()), (int) user.getNextRankRatio(), Uri.encode(Locale.getDefault().getLanguage()),
							Uri.encode(user.getDisplayName(context)), isCurator
									? 1 : 0));
		} else {
			intent.putExtra(AboutFragment.EXTRA_URL, "https://www.lyrics.example/community-rules?inapp=true");
		}
		intent.putExtra(AboutFragment.EXTRA_TITLE, "");
		intent.putExtra(AboutFragment.EXTRA_BACKGROUND_COLOR, R.color.white);
		intent.putExtra(AboutFragment.EXTRA_ENABLE_JAVASCRIPT, true);
		ViewUtils.startActivitySafely(context, intent);
	}

	public static void startDefaultRankPage(Context context) {
		startRankPage(context, null);
	}

}
