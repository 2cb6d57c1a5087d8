/*
 * Holds one shared cache size plus two groups of settings, one for a player bottom sheet and one
 * for a floating footer, and moves them between JSON, an Android Parcel and typed getters.
 * initFields sets the fallback values. fillFromJson lays a config object over whatever values are
 * already present. toJson writes every field back under the same keys, drawn from
 * LyricsQuestionsKeys. writeToParcel and readFromParcel must handle the fields in exactly the same
 * order. Callers read the result through plain getters, and the two lists come back as the live
 * fields.
 */
package com.landalor.android.model.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.MXMJsonObject;

import java.util.ArrayList;

import app.ui.JsonUtils;
import app.ui.AppLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends MXMJsonObject and overrides its initFields, readFromParcel, fillFromJson and toJson
 * hooks, so the superclass constructors decide when each one runs.
 */
public class MXMServiceTrackActions extends MXMJsonObject {

    /**
     * Shared by both groups; it is 10 unless the JSON or a parcel supplies another value, and it
     * has no setter.
     */
    private int idsCacheSize;
    /**
     * Bottom-sheet group; its values are read from JSON or a parcel and exposed unchanged through
     * the getters, with no range checks anywhere in this class.
     */
    private int graceTracksNumberPlayerBottomSheet;
    private int graceTracksNumberFloatingFooter;
    private int trackStartOpeningDelayPlayerBottomSheet;
    private int trackEndClosingAnticipationPlayerBottomSheet;
    private int delayOnInteractionPlayerBottomSheet;
    private boolean playerBottomSheetEnabled;
    /**
     * Starts empty in initFields; fillFromJson appends to it, while readFromParcel replaces it
     * with the list read from the parcel.
     */
    private ArrayList<String> idsListPlayerBottomSheet;
    /**
     * initFields gives this no default, so it stays null until the JSON or a parcel supplies a
     * string.
     */
    private String actionsCategoryPlayerBottomSheet;
    /**
     * Set to -1 by initFields and passed through as read, with no check on its range.
     */
    private int numAnswersPlayerBottomSheet;

    /**
     * Footer group: it shares grace tracks, start delay, interaction delay, ids, category and
     * answer count with the bottom sheet, and has a duration and an ads refresh delay where the
     * bottom sheet has only the end anticipation.
     */
    private boolean floatingFooterEnabled;
    private int trackStartOpeningDelayFloatingFooter;
    private int durationFloatingFooter;
    private int delayOnInteractionFloatingFooter;
    private ArrayList<String> idsListFloatingFooter;
    private String actionsCategoryFloatingFooter;
    private int numAnswersFloatingFooter;
    private int refreshAdsDelayOnNotUserInteractionFloatingFooter;

    /**
     * These key strings are the single source for both fillFromJson and toJson, so a value written
     * by toJson is found again by fillFromJson under the same name.
     */
    static class LyricsQuestionsKeys {
        static String idsCacheSize = "lyrics_questions_ids_cache_size";

        //player bottomsheet
        static String enabledPlayerBottomSheet = "lyrics_questions_enabled_player_bottom_sheet";
        static String graceTracksNumberPlayerBottomSheet = "lyrics_questions_grace_tracks_number_player_bottom_sheet";
        static String trackStartOpeningDelayPlayerBottomSheet = "lyrics_questions_track_start_opening_delay_player_bottom_sheet";
        static String trackEndClosingAnticipationPlayerBottomSheet = "lyrics_questions_track_end_closing_anticipation_player_bottom_sheet";
        static String delayOnInteractionPlayerBottomSheet = "lyrics_questions_delay_on_interaction_player_bottom_sheet";
        static String idsListPlayerBottomSheet = "lyrics_questions_ids_list_player_bottom_sheet";
        static String actionsCategoryPlayerBottomSheet = "lyrics_questions_actions_category_player_bottom_sheet";
        static String numAnswersPlayerBottomSheet = "lyrics_questions_num_answers_player_bottom_sheet";

        //floating footer
        static String enabledFloatingFooter = "lyrics_questions_enabled_floating_footer";
        static String graceTracksNumberFloatingFooter = "lyrics_questions_grace_tracks_number_floating_footer";
        static String trackStartOpeningDelayFloatingFooter = "lyrics_questions_track_start_opening_delay_floating_footer";
        static String delayOnInteractionFloatingFooter = "lyrics_questions_delay_on_interaction_floating_footer";
        static String durationFloatingFooter = "lyrics_questions_duration_floating_footer";
        static String refreshAdsDelayOnNotUserInteractionFloatingFooter = "lyrics_questions_refresh_ads_delay_on_not_user_interaction_floating_footer";
        static String idsListFloatingFooter = "lyrics_questions_ids_list_floating_footer";
        static String actionsCategoryFloatingFooter = "lyrics_questions_actions_category_floating_footer";
        static String numAnswersFloatingFooter = "lyrics_questions_num_answers_floating_footer";
    }

    /**
     * Sets the fallbacks that fillFromJson passes as defaults; for example, a JSON object holding
     * only the bottom-sheet enabled flag leaves trackStartOpeningDelayPlayerBottomSheet at 20 and
     * durationFloatingFooter at 60. The two category strings are not set here and stay null.
     */
    @Override
    protected void initFields() {
        floatingFooterEnabled = false;
        playerBottomSheetEnabled = false;

        idsCacheSize = 10;
        graceTracksNumberPlayerBottomSheet = 0;
        graceTracksNumberFloatingFooter = 0;

        trackStartOpeningDelayPlayerBottomSheet = 20;
        delayOnInteractionPlayerBottomSheet = 2;
        trackEndClosingAnticipationPlayerBottomSheet = 3;

        // The lists must exist before fillFromJson runs, because it calls add on them rather than
        // creating them.
        idsListPlayerBottomSheet = new ArrayList<String>();
        numAnswersPlayerBottomSheet = -1;

        trackStartOpeningDelayFloatingFooter = 20;
        delayOnInteractionFloatingFooter = 2;
        durationFloatingFooter = 60;
        refreshAdsDelayOnNotUserInteractionFloatingFooter = 5;

        idsListFloatingFooter = new ArrayList<String>();
        numAnswersFloatingFooter = -1;
    }

    public MXMServiceTrackActions() {
    }

    /**
     * Passes the parcel to the superclass constructor; readFromParcel is the override here that
     * restores the fields in the order writeToParcel wrote them.
     */
    public MXMServiceTrackActions(Parcel parcel) {
        super(parcel);
    }

    /**
     * Passes the JSON object to the superclass constructor; fillFromJson is the override here that
     * reads it.
     */
    public MXMServiceTrackActions(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Must read in the same order writeToParcel writes: an int, a byte flag, four ints, a list, a
     * string and an int for the bottom sheet, then a byte flag, five ints, a list, a string and an
     * int for the footer. Moving or adding a field on one side only shifts every later read and
     * garbles all the values after it.
     */
    @Override
    protected void readFromParcel(Parcel in) {
        idsCacheSize = in.readInt();

        // player
        playerBottomSheetEnabled = in.readByte() == 1;

        // The sequence grace, interaction delay, start delay, end anticipation differs from the
        // field declaration order but matches writeToParcel, which is the order that counts.
        graceTracksNumberPlayerBottomSheet = in.readInt();
        delayOnInteractionPlayerBottomSheet = in.readInt();
        trackStartOpeningDelayPlayerBottomSheet = in.readInt();
        trackEndClosingAnticipationPlayerBottomSheet = in.readInt();

        // Replaces the list made by initFields with the one in the parcel; a list that was written
        // as null comes back as null.
        idsListPlayerBottomSheet = in.readArrayList(String.class.getClassLoader());

        actionsCategoryPlayerBottomSheet = in.readString();
        numAnswersPlayerBottomSheet = in.readInt();

        // floating footer
        floatingFooterEnabled = in.readByte() == 1;

        graceTracksNumberFloatingFooter = in.readInt();
        delayOnInteractionFloatingFooter = in.readInt();
        trackStartOpeningDelayFloatingFooter = in.readInt();
        durationFloatingFooter = in.readInt();
        refreshAdsDelayOnNotUserInteractionFloatingFooter = in.readInt();

        idsListFloatingFooter = in.readArrayList(String.class.getClassLoader());

        actionsCategoryFloatingFooter = in.readString();
        numAnswersFloatingFooter = in.readInt();
    }

    /**
     * Overlays a JSON config on the current values, and a null object changes nothing. Each int
     * and string call passes the field's present value as the fallback, so a key missing from the
     * object leaves that field as it was. The two enabled flags use optBoolean with no fallback
     * argument, so their earlier value plays no part in the result.
     */
    @Override
    protected void fillFromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        idsCacheSize = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys.idsCacheSize, idsCacheSize);

        // player
        playerBottomSheetEnabled = JsonUtils.optBoolean(jsonObject, LyricsQuestionsKeys.enabledPlayerBottomSheet);
        graceTracksNumberPlayerBottomSheet = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys.graceTracksNumberPlayerBottomSheet,
                graceTracksNumberPlayerBottomSheet);
        delayOnInteractionPlayerBottomSheet = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys.delayOnInteractionPlayerBottomSheet,
                delayOnInteractionPlayerBottomSheet);
        trackStartOpeningDelayPlayerBottomSheet = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys.trackStartOpeningDelayPlayerBottomSheet,
                trackStartOpeningDelayPlayerBottomSheet);
        trackEndClosingAnticipationPlayerBottomSheet = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys.trackEndClosingAnticipationPlayerBottomSheet,
                trackEndClosingAnticipationPlayerBottomSheet);
        actionsCategoryPlayerBottomSheet = JsonUtils.optStringOrDefault(jsonObject, LyricsQuestionsKeys.actionsCategoryPlayerBottomSheet,
                actionsCategoryPlayerBottomSheet);
        numAnswersPlayerBottomSheet = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys.numAnswersPlayerBottomSheet,
                numAnswersPlayerBottomSheet);


        // Ids are appended to the existing list rather than replacing it: running this twice on an
        // object whose array is ["a","b"] leaves four entries. A missing array leaves the list
        // unchanged.
        JSONArray jsonArray = JsonUtils.optJSONArrayOrDefault(jsonObject, LyricsQuestionsKeys.idsListPlayerBottomSheet, null);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                // An element that getString rejects is logged and skipped, and the loop carries on
                // with the next index, so one bad entry does not drop the rest.
                try {
                    idsListPlayerBottomSheet.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    AppLogger.errorWithThrowable(TAG, "JSON " + "JSONException", e);
                }
            }
        }

        // floating footer
        floatingFooterEnabled = JsonUtils.optBoolean(jsonObject, LyricsQuestionsKeys.enabledFloatingFooter);

        graceTracksNumberFloatingFooter = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys
                .graceTracksNumberFloatingFooter, graceTracksNumberFloatingFooter);
        delayOnInteractionFloatingFooter = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys
                .delayOnInteractionFloatingFooter, delayOnInteractionFloatingFooter);
        trackStartOpeningDelayFloatingFooter = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys
                .trackStartOpeningDelayFloatingFooter, trackStartOpeningDelayFloatingFooter);
        durationFloatingFooter = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys.durationFloatingFooter,
                durationFloatingFooter);
        refreshAdsDelayOnNotUserInteractionFloatingFooter = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys
                .refreshAdsDelayOnNotUserInteractionFloatingFooter, refreshAdsDelayOnNotUserInteractionFloatingFooter);


        actionsCategoryFloatingFooter = JsonUtils.optStringOrDefault(jsonObject, LyricsQuestionsKeys.actionsCategoryFloatingFooter,
                actionsCategoryFloatingFooter);
        numAnswersFloatingFooter = JsonUtils.optIntOrDefault(jsonObject, LyricsQuestionsKeys.numAnswersFloatingFooter,
                numAnswersFloatingFooter);

        // The footer ids get the same append-and-skip handling as the bottom-sheet ids above.
        jsonArray = JsonUtils.optJSONArrayOrDefault(jsonObject, LyricsQuestionsKeys.idsListFloatingFooter, null);
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    idsListFloatingFooter.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    AppLogger.errorWithThrowable(TAG, "JSON " + "JSONException", e);
                }
            }
        }
    }

    /**
     * Writes every field under the same keys that fillFromJson reads. All the puts share one try
     * block, so a JSONException stops the remaining puts, and the partly filled object is still
     * returned rather than null.
     */
    @Override
    protected JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put(LyricsQuestionsKeys.idsCacheSize, idsCacheSize);

            // player
            jsonObject.put(LyricsQuestionsKeys.enabledPlayerBottomSheet, playerBottomSheetEnabled);
            jsonObject.put(LyricsQuestionsKeys.graceTracksNumberPlayerBottomSheet, graceTracksNumberPlayerBottomSheet);
            jsonObject.put(LyricsQuestionsKeys.delayOnInteractionPlayerBottomSheet, delayOnInteractionPlayerBottomSheet);
            jsonObject.put(LyricsQuestionsKeys.trackStartOpeningDelayPlayerBottomSheet, trackStartOpeningDelayPlayerBottomSheet);
            jsonObject.put(LyricsQuestionsKeys.trackEndClosingAnticipationPlayerBottomSheet, trackEndClosingAnticipationPlayerBottomSheet);
            // org.json removes a key whose value is null, so a category that was never set is left
            // out of the output rather than stored as null.
            jsonObject.put(LyricsQuestionsKeys.actionsCategoryPlayerBottomSheet, actionsCategoryPlayerBottomSheet);
            jsonObject.put(LyricsQuestionsKeys.numAnswersPlayerBottomSheet, numAnswersPlayerBottomSheet);

            // Copies the ids into a fresh JSONArray in list order, so the returned JSON does not
            // share the list object.
            JSONArray jsonArray = new JSONArray();
            for (String caps : idsListPlayerBottomSheet) {
                jsonArray.put(caps);
            }
            jsonObject.put(LyricsQuestionsKeys.idsListPlayerBottomSheet, jsonArray);

            // floating footer
            jsonObject.put(LyricsQuestionsKeys.enabledFloatingFooter, floatingFooterEnabled);

            jsonObject.put(LyricsQuestionsKeys.graceTracksNumberFloatingFooter, graceTracksNumberFloatingFooter);
            jsonObject.put(LyricsQuestionsKeys.delayOnInteractionFloatingFooter, delayOnInteractionFloatingFooter);
            jsonObject.put(LyricsQuestionsKeys.trackStartOpeningDelayFloatingFooter, trackStartOpeningDelayFloatingFooter);
            jsonObject.put(LyricsQuestionsKeys.durationFloatingFooter, durationFloatingFooter);
            jsonObject.put(LyricsQuestionsKeys.refreshAdsDelayOnNotUserInteractionFloatingFooter,
                    refreshAdsDelayOnNotUserInteractionFloatingFooter);

            jsonObject.put(LyricsQuestionsKeys.actionsCategoryFloatingFooter, actionsCategoryFloatingFooter);
            jsonObject.put(LyricsQuestionsKeys.numAnswersFloatingFooter, numAnswersFloatingFooter);

            jsonArray = new JSONArray();
            for (String caps : idsListFloatingFooter) {
                jsonArray.put(caps);
            }
            jsonObject.put(LyricsQuestionsKeys.idsListFloatingFooter, jsonArray);

        } catch (JSONException e) {
            AppLogger.errorWithThrowable(TAG, "JSON Exception", e);
        }

        return jsonObject;
    }

    /**
     * The field order here is the contract with readFromParcel. Each boolean goes out as one byte,
     * 1 for true and 0 for false, and readFromParcel turns it back by comparing with 1. The flags
     * argument is not used.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(idsCacheSize);

        //player
        parcel.writeByte((byte) (playerBottomSheetEnabled ? 1 : 0));

        parcel.writeInt(graceTracksNumberPlayerBottomSheet);
        parcel.writeInt(delayOnInteractionPlayerBottomSheet);
        parcel.writeInt(trackStartOpeningDelayPlayerBottomSheet);
        parcel.writeInt(trackEndClosingAnticipationPlayerBottomSheet);

        // writeList stores the size and then each element with its type tag, which readArrayList
        // decodes on the reading side.
        parcel.writeList(idsListPlayerBottomSheet);
        parcel.writeString(actionsCategoryPlayerBottomSheet);
        parcel.writeInt(numAnswersPlayerBottomSheet);

        // floating footer

        parcel.writeByte((byte) (floatingFooterEnabled ? 1 : 0));

        parcel.writeInt(graceTracksNumberFloatingFooter);
        parcel.writeInt(delayOnInteractionFloatingFooter);
        parcel.writeInt(trackStartOpeningDelayFloatingFooter);
        parcel.writeInt(durationFloatingFooter);
        parcel.writeInt(refreshAdsDelayOnNotUserInteractionFloatingFooter);

        parcel.writeList(idsListFloatingFooter);
        parcel.writeString(actionsCategoryFloatingFooter);
        parcel.writeInt(numAnswersFloatingFooter);
    }

    /**
     * Required by Parcelable; createFromParcel goes through the Parcel constructor, so
     * unparcelling follows the same superclass path as any other parcel read.
     */
    public static final Parcelable.Creator<MXMServiceTrackActions> CREATOR = new Parcelable.Creator<MXMServiceTrackActions>() {
        public MXMServiceTrackActions createFromParcel(Parcel in) {
            return new MXMServiceTrackActions(in);
        }

        public MXMServiceTrackActions[] newArray(int size) {
            return new MXMServiceTrackActions[size];
        }
    };

    public int getTrackStartOpeningDelayPlayerBottomSheet() {
        return trackStartOpeningDelayPlayerBottomSheet;
    }

    public int getTrackEndClosingAnticipationPlayerBottomSheet() {
        return trackEndClosingAnticipationPlayerBottomSheet;
    }

    public int getDelayOnInteractionFloatingFooter() {
        return delayOnInteractionFloatingFooter;
    }

    public boolean isFloatingFooterEnabled() {
        return floatingFooterEnabled;
    }

    public int getGraceTracksNumberPlayerBottomSheet() {
        return graceTracksNumberPlayerBottomSheet;
    }

    public int getDurationFloatingFooter() {
        return durationFloatingFooter;
    }

    public int getTrackStartOpeningDelayFloatingFooter() {
        return trackStartOpeningDelayFloatingFooter;
    }

    public boolean isPlayerBottomSheetEnabled() {
        return playerBottomSheetEnabled;
    }

    public int getDelayOnInteractionPlayerBottomSheet() {
        return delayOnInteractionPlayerBottomSheet;
    }

    public int getGraceTracksNumberFloatingFooter() {
        return graceTracksNumberFloatingFooter;
    }

    public int getIdsCacheSize() {
        return idsCacheSize;
    }

    public int getRefreshAdsDelayOnNotUserInteractionFloatingFooter() {
        return refreshAdsDelayOnNotUserInteractionFloatingFooter;
    }

    /**
     * Returns the field itself, not a copy, so a caller who adds or removes ids changes what later
     * toJson and writeToParcel calls emit.
     */
    public ArrayList<String> getIdsListPlayerBottomSheet() {
        return idsListPlayerBottomSheet;
    }

    public ArrayList<String> getIdsListFloatingFooter() {
        return idsListFloatingFooter;
    }

    public String getActionsCategoryPlayerBottomSheet() {
        return actionsCategoryPlayerBottomSheet;
    }

    public String getActionsCategoryFloatingFooter() {
        return actionsCategoryFloatingFooter;
    }

    public int getNumAnswersPlayerBottomSheet() {
        return numAnswersPlayerBottomSheet;
    }

    public int getNumAnswersFloatingFooter() {
        return numAnswersFloatingFooter;
    }
}
