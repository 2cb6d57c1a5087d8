package app.ui;

import android.support.v4.app.Fragment;

import com.landalor.android.ui.fragment.crowd.translation.TranslationEditFragment;

/**
 * Hosts TranslationEditFragment, which reads the "TranslationEditActivity.EXTRA_*" extras
 * (track, lyrics, translation, language, source and placement) that
 * CrowdMenuHelper.startTranslationEdit puts in the intent, and sets the result
 * ("TranslationEditActivity.EXTRA_RESULT_INVALIDATE") when a translation was sent.
 */
public class TranslationEditActivity extends MxmActivity {

    @Override
    public Fragment onCreatePane() {
        return new TranslationEditFragment();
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
