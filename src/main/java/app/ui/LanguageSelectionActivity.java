/*
 * Hosts LanguageSelectionFragment as its single pane with a transparent, light status bar and an
 * action-bar drop shadow. A static launcher starts it for a result from a fragment, passing the
 * original language, current language and track as intent extras.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.crowd.translation.LanguageSelectionFragment;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

public class LanguageSelectionActivity extends MxmActivity {

    /**
     * Returns without launching when there is no caller or host activity. Request code 562 is the
     * value the caller's onActivityResult receives back, and the fade transition is applied right
     * after the start.
     */
    public static void startLanguageSelection(MXMFragment caller, String originalLanguage, String currentLanguage, ModelTrack desiredTrack) {
        if (caller == null || caller.getHostActivity() == null) {
            return;
        }
        caller.startActivityForResult(createLanguageSelectionIntent(caller.getHostActivity(), originalLanguage, currentLanguage, desiredTrack), 562);
        caller.getHostActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * Each of the three values is put into the bundle as given, including null, under fixed keys
     * the receiving screen reads.
     */
    private static Intent createLanguageSelectionIntent(Activity context, String originalLanguage, String currentLanguage, ModelTrack desiredTrack) {
        Bundle extras = new Bundle();
        extras.putString("LanguageSelectionActivityEXTRA_ORIGINAL_LANGUAGE", originalLanguage);
        extras.putString("LanguageSelectionActivityEXTRA_CURRENT_LANGUAGE", currentLanguage);
        extras.putParcelable("LanguageSelectionActivityEXTRA_MODEL_TRACK", desiredTrack);

        Intent intent = new Intent(context, LanguageSelectionActivity.class);
        intent.putExtras(extras);
        return intent;
    }

    @Override
    public Fragment onCreatePane() {
        return new LanguageSelectionFragment();
    }

    @Override
    public boolean useTransparentStatusBar() {
        return true;
    }

    @Override
    public boolean useLightStatusBar() {
        return true;
    }

    @Override
    public boolean hasToShowActionBarDropshadow() {
        return true;
    }
}
