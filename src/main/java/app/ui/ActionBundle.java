/*
 * Holds the parameters of an action that arrive in an Android Bundle and answers questions about
 * them. The constructor clears every field. readBundle then copies each value whose short key is
 * present, and absent ones stay null or 0. The view and type checks compare those strings against
 * fixed codes. isCodeValid passes a non-empty code to MXMActionCatcherActivity for the deeplink
 * check.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;

import com.landalor.android.ui.phone.MXMActionCatcherActivity;

public class ActionBundle {

    /**
     * The Bundle last passed to readBundle, kept so callers can reach extras that are not mapped
     * to a field.
     */
    @JsonKey(value = "bundle")
    private Bundle bundle;

    @JsonKey(value = "v")
    private String version;

    @JsonKey(value = "tr")
    private String track;
    @JsonKey(value = "al")
    private String album;
    @JsonKey(value = "ar")
    private String artist;

    @JsonKey(value = "s")
    private String source;
    @JsonKey(value = "d")
    private String data;
    /**
     * Read with getInt, so it stays 0 when the key is absent; only the value 1 makes isBitrateOne
     * true.
     */
    @JsonKey(value = "br")
    private int bitrate;
    @JsonKey(value = "c")
    private String code;

    @JsonKey(value = "ty")
    private String type;
    @JsonKey(value = "nt")
    private String notifyType;
    @JsonKey(value = "t")
    private String title;
    @JsonKey(value = "view")
    private String view;

    public ActionBundle() {
        clear();
    }

    /**
     * Calls equals on version, so version must have been set from key "v" by readBundle before
     * this is used.
     */
    public boolean isVersionTwo(){
        return version.equals("2");
    }

    public String getNotifyType()
    {
        return notifyType;
    }

    public String getTitle() {
        return title;
    }

    public String getSource() {
        return source;
    }

    public String getData() {
        return data;
    }

    public boolean isBitrateOne() {
        return bitrate == 1;
    }

    public String getTrack() {
        return track;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getCode() {
       return code;
    }

    /*
     * Check if the Code sent by the notification is legal
     */
    public boolean isCodeValid(){

        // Null and empty codes are rejected here, before the deeplink check is asked.
        if(TextUtils.isEmpty(this.getCode())){
            return false;
        }
        return MXMActionCatcherActivity.isNotificationListenerDeeplink(
                this.getCode());
    }

    /**
     * Each view check calls equals on view, so view must have been read from key "view" first.
     */
    public boolean isFavoritesView(){
        return view.equals("favorites");
    }
    public boolean isMusicIdView(){
        return view.equals("musicid");
    }
    public boolean isNowPlayingView(){
        return view.equals("nowplaying");
    }
    public boolean isFeedbackView(){
        return view.equals("feedback");
    }

    /**
     * Each type check needs type set from key "ty"; call hasType first when the key may be absent.
     */
    public boolean isNewLyricsType(){
        return type.equals("nl");
    }

    public boolean isNewKeywordType(){
        return type.equals("nk");
    }

    public boolean isNewVoiceType(){
        return type.equals("nv");
    }

    public boolean isNewMusicType(){
        return type.equals("nm");
    }

    public boolean isNewArtistType(){
        return type.equals("nar");
    }

    public boolean isNewAlbumType(){
        return type.equals("nal");
    }

    public boolean hasType() {
        return !StringHelper.isBlank(this.type);
    }

    /**
     * Resets every field, the stored Bundle included. Only the constructor calls it, so readBundle
     * never clears earlier values.
     */
    private void clear() {
        type = null;
        notifyType = null;
        title = null;
        source = null;
        data = null;
        bitrate = 0;
        track = null;
        artist = null;
        album = null;
        code = null;

        view = null;

        version = null;
        bundle = null;
    }

    /**
     * Copies only the keys present, so a second call merges onto earlier values instead of
     * replacing them. A null bundle changes nothing, not even the stored Bundle. For example, a
     * Bundle holding only "ty" = "nl" sets type and leaves view null.
     */
    public void readBundle(final Bundle bundle) {

        if (bundle == null)
            return;

        this.bundle = bundle;

        if(bundle.containsKey("v")){
            version = bundle.getString("v");
        }

        if (bundle.containsKey("ty")) {
            type = bundle.getString("ty");
        }

        if (bundle.containsKey("nt")) {
            notifyType = bundle.getString("nt");
        }

        if (bundle.containsKey("t")) {
            title = bundle.getString("t");
        }

        if (bundle.containsKey("s")) {
            source = bundle.getString("s");
        }

        if (bundle.containsKey("d")) {
            data = bundle.getString("d");
        }

        if (bundle.containsKey("br")) {
            bitrate = bundle.getInt("br");
        }

        if (bundle.containsKey("tr")) {
            track = bundle.getString("tr");
        }

        if (bundle.containsKey("ar")) {
            artist = bundle.getString("ar");
        }

        if (bundle.containsKey("al")) {
            album = bundle.getString("al");
        }

        if (bundle.containsKey("c")) {
            code = bundle.getString("c");
        }

        if (bundle.containsKey("view")) {
            view = bundle.getString("view");
        }

    }

    public Bundle getBundle() {
        return bundle;
    }

}
