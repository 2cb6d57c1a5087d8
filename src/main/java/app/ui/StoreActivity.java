/*
 * Opens the store screen, hosting StoreFragment under a transparent, overlaid action bar and
 * status bar. Callers use open or createIntent, which put where the store is shown (StoreContext)
 * and what led to it (StoreSource) into intent extras as enum ordinals. Each enum constant carries
 * an event string.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.StoreFragment;

public class StoreActivity extends MxmActivity {

    /**
     * Returns without doing anything on null input; the launch goes through
     * ViewUtils.startActivitySafely.
     */
    public static void open(Context context, StoreSource source) {
        if (context == null || source == null)
            return;

        Intent intent = createIntent(context, false, source);
        if (intent == null)
            return;

        ViewUtils.startActivitySafely(context, intent);
    }

    public static Intent createIntent(Context context, boolean isFloating, StoreSource source) {
        // isFloating selects FLOATING; otherwise PLAYER.
        StoreContext storeContext = isFloating? StoreContext.FLOATING : StoreContext.PLAYER;

        Intent intent = new Intent(context, StoreActivity.class);
        // Ordinals are stored rather than names, so reordering either enum changes what these
        // extras mean.
        intent.putExtra("StoreActivity.EXTRA_CONTEXT", storeContext.ordinal());
        intent.putExtra("StoreActivity.EXTRA_SOURCE", source.ordinal());

        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarOverlay(true);
        setActionBarBackgroundAlpha(0);
        setStatusBarPlaceholderAlpha(0);
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    public Fragment onCreatePane() {
        return new StoreFragment();
    }

    /**
     * Where the store is displayed; event holds its string label.
     */
    public enum StoreContext {
        FLOATING("floating"),
        PLAYER("player");

        public String event;

        StoreContext(String event) {
            this.event = event;
        }
    }

    public enum StoreSource {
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
         * CLOSE_AD and GET_REWARD reuse PLAYER's event string, so the event alone cannot tell
         * these three sources apart.
         */
        CLOSE_AD("player"),
        GET_REWARD("player"),
        FIX_COVERART("fix_coverart"),
        HOME("home"),
        MYMUSIC_ACTIONBAR("mymusic_actionbar"),
        SPOTIFY_ACTIONBAR("spotify_actionbar");

        public String event;

        StoreSource(String event) {
            this.event = event;
        }
    }

}
