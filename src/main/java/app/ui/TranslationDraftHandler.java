package app.ui;

import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMTranslationsList;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationDraftHandler extends BaseTranslationSelectionDialogFragment {

    private MXMTranslationsList.Translation selectedTranslation;

    /**
     * The user chose to read the translation picked last: it becomes the current one and the
     * caller reloads (request 198).
     */
    public void onDraftAccepted() {
        if (selectedTranslation != null) {
            TranslationsHelper.selectTranslation(getContext(), selectedTranslation);
        }
        setResult(android.app.Activity.RESULT_OK, null);
        // The alert that asked closes with this list.
        android.support.v4.app.Fragment alert = getFragmentManager().findFragmentByTag("TranslationAlertDialog");
        if (alert != null) ((android.support.v4.app.DialogFragment) alert).dismissAllowingStateLoss();
        dismissAllowingStateLoss();
    }

    /**
     * The translation editor took over (opened, or the draft was sent): this list closes.
     */
    public void onDraftChanged() {
        dismissAllowingStateLoss();
    }

    @Override
    public void onTranslationSelected(MXMTranslationsList.Translation translation) {
        selectedTranslation = translation;
        // Stays null when no draft is stored or its JSON lacks the language. That leads to the
        // alert dialog.
        String draftLanguage = null;

        MXMCoreTrack coreTrack = track.getTrack();

        if (ShareUtils.hasTrackValue
                (getContext(), coreTrack, "track_draft_translation")) {
            JSONObject json = ShareUtils.getTrackJson
                    (getContext(), coreTrack, "track_draft_translation");
            try {
                draftLanguage = json.getString("translation_language");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A saved draft in the selected language opens the editor directly
        String selectedLanguage = translation.toLanguage;
        if (draftLanguage != null && draftLanguage.equals(selectedLanguage)) {
            CrowdMenuHelper.openTranslationEditorWithLanguage
                    ((MxmActivity) getActivity(), track, selectedLanguage,
                    CrowdMenuHelper.TranslationEntrySource.MODAL, CrowdMenuHelper.ViewPlacement.PLAYER);
            // The activity closes only after the editor is opened. The dialog branch keeps it
            // open.
            getActivity().finish();
        } else {
            TranslationAlertDialog.show(getFragmentManager(), translation, track);
            // The alert reports the user's choice (view the translation) back to this list.
            getFragmentManager().executePendingTransactions();
            getFragmentManager().findFragmentByTag("TranslationAlertDialog").setTargetFragment(this, 0);
        }
    }
}
