package app.ui;

import android.content.Context;

import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.spotify.SpotifyTranslationPlaylist;

import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyHelper2 extends TranslationsHelper {


    /**
     * Null when either argument is null. The context is otherwise unused.
     */
    public static String getPlaylistName(Context context, SpotifyTranslationPlaylist playlist){
        if (context == null || playlist == null)
            return null;
        return playlist.subtitle;
    }

    public static void sendDraftTranslation(BaseActivity activity, ModelTrack track) {
        final JSONObject json = ShareUtils.getTrackJson(activity,
                track.initFields(),
                "track_draft_translation");
        // If the JSON has no "translation_language", the exception is only logged and the editor
        // is not opened.
        try {
            final String lang = json.getString("translation_language");
            CrowdMenuHelper.openTranslationEditorWithLanguage(activity, track, lang,
                                                CrowdMenuHelper.TranslationEntrySource.CTA,
                                                          CrowdMenuHelper.ViewPlacement.PLAYER);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
