/*
 * Hosts the crowd lyrics screens. The intent action picks an add, edit or review fragment, and the
 * window gets a tinted or transparent status bar by API level over a blue background. The action
 * bar hides while an action mode is active, and a RESULT_OK on request code 369 closes the
 * activity.
 */
package app.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.view.View;

import com.landalor.android.ui.fragment.crowd.AddLyricsFragment;
import com.landalor.android.ui.fragment.crowd.EditLyricsFragment;
import com.landalor.android.ui.fragment.crowd.ReviewLyricsFragment;

public class CrowdLyricsActivity extends MxmActivity {
    public enum LyricsEventType {

        /**
         * Each constant maps to a fixed string returned by getEventString(); for example
         * REPORT_TOOL gives "report_tool".
         */
        SYNC("sync"), CTA("action"), CROWD_MENU("crowd_menu"), ADD_DASHBOARD(
                "add_dashboard"), REVIEW_DASHBOARD("review_dashboard"), REPORT_TOOL(
                "report_tool"), NOTIFICATION_CENTER("notification_center");

        String eventString;

        private LyricsEventType(String event) {
            this.eventString = event;
        }

        public String getEventString() {
            return this.eventString;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tinted status bar with dark icons from API 23 on
        if(ViewUtils.isApiAtLeast(Build.VERSION_CODES.M) && getWindow() != null) {
            getWindow().setStatusBarColor(ColorUtils.getColor(this, R.color.black_10a));
            // The light-status-bar flag is OR-ed into the current visibility flags, so any system
            // UI flags already set are kept.
            getWindow().getDecorView().setSystemUiVisibility(getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        } else if(ViewUtils.isApiAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            // On API 21 and 22 the light icon flag does not exist yet, so only the placeholder
            // background is cleared; below 21 neither branch runs.
            setStatusBarPlaceholderBackground(R.color.transparent);
        }

        // The blue decor background is set on every API level, after the status bar styling.
        getWindow().getDecorView().setBackgroundColor(ColorUtils.getColor(this, R.color.lightish_blue));

    }

    @Override
    public Fragment onCreatePane() {
        Intent intent = getIntent();

        // Comparing with the literal first keeps this null-safe when the intent has no action. Any
        // other action, including none, falls through to the review screen.
        if("ACTION_POST_LYRICS".equals(intent.getAction())) {
            return new AddLyricsFragment();
        } else if("ACTION_EDIT_LYRICS".equals(intent.getAction())) {
            return new EditLyricsFragment();
        }

        return new ReviewLyricsFragment();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Finish activity on final results from other activities
        switch(requestCode) {
            case 369:
                if(resultCode == RESULT_OK) {
                    finish();
                    break;
                }
        }
    }

    @Override
    public void onSupportActionModeFinished(ActionMode mode) {
        super.onSupportActionModeFinished(mode);

        // Show the action bar after finishing an action mode
        getSupportActionBar().show();
    }

    @Override
    public void onSupportActionModeStarted(ActionMode mode) {
        super.onSupportActionModeStarted(mode);

        // Hide action bar when starting an action mode
        getSupportActionBar().hide();
    }
}
