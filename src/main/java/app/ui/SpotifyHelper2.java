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

    /** The name a translation playlist is shown with: its title, or null for none. */
    public static String getPlaylistName(Context context, String title) {
        if (context == null || title == null || title.trim().isEmpty())
            return null;
        return title.trim();
    }

    /** A translation playlist was opened: counted in the analytics with its title. */
    public static void sendDraftTranslation(String title, Context context) {
        android.os.Bundle params = new android.os.Bundle();
        params.putString("playlist", title);
        AnalyticsHelper.logEventWithBundle("i:translations.playlist.open", params);
    }

    public static void sendDraftTranslation(MxmActivity activity, ModelTrack track) {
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
