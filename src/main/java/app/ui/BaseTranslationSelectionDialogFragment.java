/*
 * Bottom-sheet dialog that lists a track's translations and hands the view's callbacks back to
 * overridable hooks. onCreate takes the track from saved state, or else from the arguments that
 * openDraft attaches before showing, and onSaveInstanceState writes it back under the same key.
 * onViewCreated passes the translation list and the lyrics language to the view. A selection goes
 * to onTranslationSelected, while an incomplete translation takes the cancel path, which sends a
 * result through setResult and then dismisses.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landalor.android.model.MXMCoreModelTrack;
import com.landalor.android.model.MXMTranslationsList;

/**
 * Dialog listing a track's translations. Subclasses override onTranslationSelected; cancellation
 * reaches the target fragment or host activity as request 198. Shown by openDraft.

 */
public class BaseTranslationSelectionDialogFragment extends BottomSheetDialogFragment {


    protected MXMCoreModelTrack track;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Saved state comes first, so a recreated dialog keeps the track it was showing even if
        // the arguments differ.
        if(savedInstanceState != null){
            track = savedInstanceState.getParcelable("ModelTrackParam");
        } else if(getArguments() != null) {
            track = getArguments().getParcelable("ModelTrackParam");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.dialog_translation_selection_layout,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Initialize view references
        TranslationSelectionView translations = (TranslationSelectionView) view.findViewById(R.id.dialog_translation_selection_view);
        // Each value falls back to null on its own: the list when the track, its inner track or
        // its translations are missing, and the language unless LyricsValidator accepts the
        // track's lyrics; the short-circuit checks keep a missing link from being dereferenced.
        translations.setTranslationsList(
                track != null && track.getTrack() != null && track.getTrack().getTranslations() != null ?
                        track.getTrack().getTranslations().getTranslations() :
                        null,
                track != null && LyricsValidator.hasValidLyrics(track.getTrack(), track.getLyrics()) ?
                        track.getLyrics().getLanguage() :
                        null
        );

        translations.setCallback(new TranslationSelectionView.TranslationSelectionListener() {
            @Override
            public void onTranslationSelected(MXMTranslationsList.Translation translation) {
                BaseTranslationSelectionDialogFragment.this.onTranslationSelected(translation);
            }

            @Override
            public void onIncompleteTranslationClick(MXMTranslationsList.Translation translation) {
                // Tapping an incomplete translation selects nothing; it reports a cancellation and
                // closes the dialog.
                BaseTranslationSelectionDialogFragment.this.onSelectionCancelled();
            }
        });
	}

    public void openDraft(FragmentManager manager, MXMCoreModelTrack track) {
        // A null manager or track returns silently without showing anything.
        if(manager == null || track == null) return;
        // While a fragment with this tag is already in the manager, the call does nothing, so a
        // second tap neither replaces the arguments nor opens a second sheet.
        if(manager.findFragmentByTag("BaseTranslationSelectionDialogFragment") == null){
            Bundle arguments = new Bundle();
            arguments.putParcelable("ModelTrackParam", track);
            // The arguments must be in place before show, because onCreate reads the track from
            // them on a fresh start.
            setArguments(arguments);
            show(manager, "BaseTranslationSelectionDialogFragment");
        }
    }

    /**
     * Empty hook: unless a subclass overrides it, a selection neither sends a result nor
     * dismisses.
     */
    public void onTranslationSelected(MXMTranslationsList.Translation translation) {
    }

	public void onSelectionCancelled() {
        // Cancellation is reported as RESULT_CANCELED with null data, then the dialog closes.
        setResult(Activity.RESULT_CANCELED, null);
        dismiss();
    }

    public void setResult(int resultCode, Intent data) {
        try {
            // The target fragment takes priority over the host activity; if there is no target and
            // the activity is not an MxmBaseActivity, the result is dropped.
            Fragment target = getTargetFragment();

            if (target != null) {
                target.onActivityResult(198, resultCode, data);
            } else if (getActivity() instanceof MxmBaseActivity) {
                ((MxmBaseActivity) getActivity()).dispatchOnActivityResult(198, resultCode, data);
            }

        } catch( Exception e ) {
        	// Any exception from the receiver is printed and swallowed, so onSelectionCancelled
        	// still goes on to dismiss.
        	e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Same key that onCreate reads first, so the track survives recreation even without
        // arguments.
        outState.putParcelable("ModelTrackParam", track);
    }



}
