/*
 * Hosts a market fragment with an overlaid, fully transparent action bar and status bar, and
 * passes the launching intent's extras to the fragment as arguments. The two enums pair each mode
 * or entry source with an event string, and several entry sources share "player". Activity results
 * are forwarded to the pane only when it is a MarketFragment.
 */
package app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Menu;

import com.landalor.android.ui.fragment.MarketFragment;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

public class MarketActivity extends MxmActivity {

    public enum MarketMode {
        FLOATING("floating"),
        PLAYER("player");

        public String event;

        MarketMode(String event) {
            this.event = event;
        }
    }

    public enum MarketEntrySource {
        SAVE_OFFLINE("save_offline"),
        SIDEBAR("sidebar"),
        SETTINGS("settings"),
        FLOATING_BUBBLE("floating_bubble"),
        DEEPLINK("deeplink"),
        MENU("menu"),
        INAPPMESSAGE_DIALOG("inappmessage_dialog"),
        MYMUSIC_TIP("mymusic_tip"),
        FLOATING_FOOTER("floating_footer"),

        PLAYER("player"),
        /**
         * CLOSE_AD and GET_REWARD reuse the PLAYER label, so the event string alone does not
         * distinguish these three sources.
         */
        CLOSE_AD("player"),
        GET_REWARD("player"),
        FIX_COVERART("fix_coverart"),
        HOME("home"),
        MYMUSIC_ACTIONBAR("mymusic_actionbar"),
        SPOTIFY_ACTIONBAR("spotify_actionbar");

        public String event;

        MarketEntrySource(String event) {
            this.event = event;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarOverlay(true);
        // The action bar background and the status bar placeholder are both set to zero alpha, so
        // content shows beneath them.
        setActionBarBackgroundAlpha(0);
        setStatusBarPlaceholderAlpha(0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /*
     * Event - Pane
     */
    @Override
    public Fragment onCreatePane() {
        MXMFragment f = new MarketFragment();
        // Extras are copied only when the pane is created. A later intent only replaces what
        // getIntent returns, through onNewIntent.
        if (getIntent() != null)
            f.setArguments(getIntent().getExtras());
        return f;
    }

    /*
     * Utils - Intent
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent rather than the one that
        // created the activity.
        setIntent(intent);
    }

    /*
     * Event - When the menu is created
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing the menu and returning true shows an empty menu, removing any items added
        // before this call.
        menu.clear();
        return true;
    }

    /*
     * Customizations
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("MarketActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        try {
            // Results are forwarded only when the current pane is a MarketFragment.
            if (getFragment() instanceof MarketFragment)
                getFragment().onActivityResult(requestCode, resultCode, data);
        } catch (NullPointerException npe) {
        }

    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

}
