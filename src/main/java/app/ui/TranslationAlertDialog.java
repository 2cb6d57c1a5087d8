/*
 * Fragment dialog that presents a track's translation state through a TranslationAlertView and
 * turns that view's actions into editor launches, draft submissions or clears, dismissals and
 * callbacks to a target fragment implementing TranslationDraftHandler. The translation and track
 * travel through the arguments and are restored from saved state under the same keys; the dialog
 * dismisses itself in onCreate if no translation arrived.
 */
package app.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landalor.android.model.MXMCoreModelTrack;
import com.landalor.android.model.MXMTranslationsList;
import com.landalor.android.model.ModelTrack;

public class TranslationAlertDialog extends DialogFragment {
    private ModelTrack track;
    private MXMTranslationsList.Translation translation;
    /**
     * Created with the fragment and handed to the view in onCreateView; it reaches the dialog's
     * track and target fragment as an inner class.
     */
    private TranslationActionListener actionListener = new TranslationActionListener();

    public static void show(
            FragmentManager fragmentManager,
            MXMTranslationsList.Translation translation,
            MXMCoreModelTrack modelTrack
    ) {
        // A null translation is still stored here; onCreate then dismisses the dialog.
        if (fragmentManager == null || modelTrack == null) {
            return;
        }

        Bundle arg = new Bundle();
        arg.putParcelable("TranslationAlertDialog.EXTRA_TRANSLATION", translation);
        arg.putParcelable("ModelTrackParam", modelTrack);

        TranslationAlertDialog dialog = new TranslationAlertDialog();
        dialog.setArguments(arg);
        dialog.show(fragmentManager, "TranslationAlertDialog");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            translation = savedInstanceState.getParcelable("TranslationAlertDialog.EXTRA_TRANSLATION");
            track = savedInstanceState.getParcelable("ModelTrackParam");
        } else if (getArguments() != null) {
            translation = getArguments().getParcelable("TranslationAlertDialog.EXTRA_TRANSLATION");
            track = getArguments().getParcelable("ModelTrackParam");

            // The show event is logged only on a fresh creation, not after restore; the percentage
            // is scaled and truncated, e.g. 0.756 becomes 75.
            if (translation != null) {
                Bundle extras = new Bundle();
                extras.putString("context", CrowdMenuHelper.ViewPlacement.PLAYER.string);
                extras.putInt("translation_modal", (int) (translation.percentage * 100));
                AnalyticsHelper.logEvent("modal_translation_show", extras);
            }
        }

        if (translation == null) {
            dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TranslationAlertView(getContext(), translation, actionListener, track.initFields());
    }

    @Override
    public void onStart() {
        super.onStart();

        // Full width with wrapped height; this runs in onStart, once the dialog's window exists.
        getDialog().getWindow().setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("TranslationAlertDialog.EXTRA_TRANSLATION", translation);
        outState.putParcelable("ModelTrackParam", track);
    }

    /**
     * Calls back only when the target fragment implements TranslationDraftHandler; otherwise
     * nothing happens.
     */
    private void notifyHostAccepted() {
        Fragment fragment = getTargetFragment();
        if (fragment != null && fragment instanceof TranslationDraftHandler) {
            ((TranslationDraftHandler) fragment).onDraftAccepted();
        }
    }

    private void notifyHostChanged() {
        Fragment fragment = getTargetFragment();
        if (fragment != null && fragment instanceof TranslationDraftHandler) {
            ((TranslationDraftHandler) fragment).onDraftChanged();
        }
    }

    /**
     * Inner class bridging the view's actions to the dialog; only onStartTranslating and
     * onEditDraft dismiss the dialog.
     */
    class TranslationActionListener implements TranslationAlertView.TranslationAlertListener {
        @Override
        public void onContributeTranslation(MXMTranslationsList.Translation translation) {
            try {
                // Opens the editor on the translation's target language, tagged as coming from the
                // modal in the player, then tells the host its draft state changed; any failure is
                // printed.
                CrowdMenuHelper.openTranslationEditorWithLanguage(
                        (MxmActivity) getActivity(),
                        track,
                        translation.toLanguage,
                        CrowdMenuHelper.TranslationEntrySource.MODAL,
                        CrowdMenuHelper.ViewPlacement.PLAYER
                );
                notifyHostChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTranslating() {
            try {
                dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onViewTranslation(MXMTranslationsList.Translation translation) {
            try {
                // The host is told the translation was accepted, but the dialog stays open here.
                notifyHostAccepted();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onCompleteDraft() {
            // The draft is sent before the host is notified, so the host sees the change after
            // submission.
            TranslationsHelper.sendDraftTranslation((MxmActivity) getActivity(), track);

            notifyHostChanged();
        }

        @Override
        public void onEditDraft() {
            // Clears the stored draft for this track and then dismisses the dialog.
            ShareUtils.clearTrackColumn(getContext(), track.initFields(), "track_draft_translation");
            dismiss();
        }
    }
}
