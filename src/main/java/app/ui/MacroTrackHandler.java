/*
 * Parses a macro response that bundles several API calls and picks which track and lyrics to
 * expose. parse hands macro_calls to parseMacro, which runs a sub-handler for each call (user
 * blob, matcher track, subtitles, lyrics, snippet), records which parts succeeded in the has flags
 * and stores the boolean outcome as the response data. The choice runs in order: an instrumental
 * match gets a synthetic lyrics body. Otherwise a usable user blob wins unless it is disabled or
 * older than protected server lyrics, then subtitles, then plain lyrics. The getters build
 * placeholders coded with the status when nothing was chosen.
 */
package app.ui;

import android.content.Context;
import android.util.Log;

import com.landalor.android.model.MXMBlobCrowdUser;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreSnippet;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.sync.MXMCoreSyncMetadata;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class MacroTrackHandler extends BaseResponse {

    protected MXMCoreTrack track;
    protected MXMCoreLyrics lyrics;
    protected MXMCoreSnippet snippet;
    protected MXMCoreArtist artist;
    /**
     * Held weakly so that the handler does not keep the Context alive. It is read only when
     * filling the artist, and may be null by then.
     */
    private WeakReference<Context> contextRef;
    public SnippetHandler snippetHandler;
    public LyricsResponse lyricsHandler;
    public LyricsResponse subtitlesHandler;
    public TrackResultHandler matcherHandler;
    public MessageResponse blobHandler;
    /**
     * Track and lyrics taken from a successful user blob. Both are reset to null at the start of
     * each parseMacro.
     */
    protected MXMCoreTrack blobTrack;
    protected MXMCoreLyrics blobLyrics;

    /**
     * These flags are set by parseMacro and its helpers but are not cleared when a parse starts,
     * so a reused handler can keep values from an earlier parse.
     */
    public boolean hasBlob;
    public boolean hasTrack;
    public boolean hasLyrics;
    public boolean hasSubtitles;
    public boolean instrumental;
    public boolean hasSnippet;

    /**
     * When true, the blob is never chosen, and subtitles are used only if there are no plain
     * lyrics.
     */
    protected boolean blobDisabled;


    @Override
    public Object getData() {
        return getBooleanResult();
    }

    public MacroTrackHandler(Context context) {
        super();
        contextRef = new WeakReference<Context>(context);
    }


    @Override
    public void parse(String rawContent) throws JSONException {
        super.parse(rawContent);
        // data starts as false, so getBooleanResult still has a Boolean if reading macro_calls
        // throws.
        data = new Boolean(false);
        if (getStatusCode().isSuccess()) {
            available = 1;
            data = parseMacro(getBody().getJSONObject("macro_calls"));
        } else {
            available = 0;
            data = false;
        }
    }

    protected Boolean parseMacro(JSONObject macroCalls) {
        JSONObject userBlob = JsonUtils.optJSONObject(macroCalls, "userblob.get");
        // A new blob handler is created on every parse, but it is parsed only when the
        // userblob.get call is present.
        blobHandler = new MessageResponse();
        blobTrack = null;
        blobLyrics = null;
        if (userBlob != null) {
            blobHandler.parse(userBlob.toString());
        }

        // The blob counts only if its call succeeded and its sync metadata status is success. The
        // blob lyrics then get no lyrics user and a blob crowd user as their subtitle user.
        if (userBlob != null && blobHandler.getStatusCode().isSuccess()) {
            try {
                JSONObject userBlobBody = blobHandler.getJson().getJSONObject("message").getJSONObject("body");
                if (userBlobBody != null) {
                    MXMCoreSyncMetadata syncMetadata = new MXMCoreSyncMetadata(userBlobBody);
                    if (syncMetadata.getStatus().isSuccess()) {
                        blobTrack = syncMetadata.getTrack();
                        blobLyrics = syncMetadata.getLyrics();
                        blobLyrics.setLyricsUser((MXMCrowdUser) null);
                        blobLyrics.setSubtitleUser(new MXMBlobCrowdUser());
                        try {
                            // A missing meta.last_updated is only logged, and the blob keeps no
                            // update time for the timestamp comparison below.
                            String lastUpdate = blobHandler.getJson().getJSONObject("meta").getString("last_updated");
                            blobLyrics.setUpdatedTime(lastUpdate);
                        } catch (Exception e) {
                            AppLogger.warn("MXMMacroTrackHandler", e.getMessage());
                        }
                        hasBlob = true;
                    }
                }
            } catch (Exception e) {
                hasBlob = false;
                AppLogger.warn("MXMMacroTrackHandler", e.getMessage());

            }
        }
        JSONObject matcherTrack = JsonUtils.optJSONObject(macroCalls, "matcher.track.get");
        // Any exception while parsing the matcher call clears hasTrack. matcherHandler still
        // exists for the steps that follow.
        matcherHandler = new TrackResultHandler();
        try {
            matcherHandler.parse(matcherTrack.toString());
            if (matcherHandler.getStatusCode().isSuccess()) {
                hasTrack = true;
                instrumental = matcherHandler.getTrack().isInstrumental();
            }
        } catch (Exception e) {
            hasTrack = false;
            if (e.getMessage() != null) {
                Log.w("MXMMacroTrackHandler", e.getMessage());
            } else {
                Log.w("MXMMacroTrackHandler", "Error parsing lyrics object with null message");
            }
        }

        // Artist embedded in the matched track
        try {
            // Reads matcher.track.get again to build the artist from message.body.track.artist and
            // stamp it with the matcher status. Errors only print a stack trace and leave artist
            // unset.
            JSONObject junkMessage = JsonUtils.optJSONObject(macroCalls, "matcher.track.get");
            JSONObject junkMessageSection = JsonUtils.optJSONObject(junkMessage, "message");
            JSONObject junkBody = JsonUtils.optJSONObject(junkMessageSection, "body");
            JSONObject junkTrack = JsonUtils.optJSONObject(junkBody, "track");

            if (junkTrack != null && junkTrack.has("artist")) {
                artist = new MXMCoreArtist(0);
                artist.fillFromJson(contextRef.get(), JsonUtils.optJSONObject(junkTrack, "artist"));

                artist.setStatus(matcherHandler.getStatusCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An instrumental match returns early with 200 lyrics whose body is INSTRUMENTAL. The
        // subtitle, lyrics and snippet calls are then never parsed.
        if (instrumental) {
            track = matcherHandler.getTrack();
            track.setTrackConfidence(confidence);
            lyrics = new MXMCoreLyrics(200);
            lyrics.setBody("INSTRUMENTAL");
            return true;
        } else {
            // Subtitles are parsed before lyrics so that a usable blob can take the subtitle body
            // as its own.
            parseSubtitles(macroCalls);
            if (hasBlob && hasSubtitles && subtitlesHandler.getCoreLyrics() != null) {
                blobLyrics.setBody(subtitlesHandler.getCoreLyrics().getBody());
            }
            parseLyrics(macroCalls);
            parseSnippet(macroCalls);
            if (hasSnippet) {
                snippet = snippetHandler.getCoreSnippet();
            }
            track = matcherHandler.getTrack();
            try {
                if (hasBlob) {
                    if (hasLyrics) {
                        MXMCoreLyrics fullLyrics = lyricsHandler.getCoreLyrics();
                        // Server lyrics that cannot be edited, are locked or are verified override
                        // the blob when they were updated later. Example: lyrics updated at 2000
                        // ms and the blob at 1500 ms clears hasBlob. With the blob at 2500 ms it
                        // is kept and takes the lyrics' edit, lock and verified flags.
                        if (!fullLyrics.isCanEdit() || fullLyrics.isLocked()
                                || fullLyrics.isVerified()) {
                            long currentLyricsUpdated = fullLyrics.getUpdatedTimeMillis();
                            long blobLyricsUpdated = blobLyrics.getUpdatedTimeMillis();
                            if (currentLyricsUpdated > blobLyricsUpdated) {
                                hasBlob = false;
                            } else {
                                blobLyrics.setCanEdit(fullLyrics.isCanEdit());
                                blobLyrics.setLocked(fullLyrics.isLocked());
                                blobLyrics.setVerified(fullLyrics.isVerified());
                            }
                        }
                        // The blob takes its language from the plain lyrics, or from the subtitles
                        // when there are no lyrics.
                        blobLyrics.setLanguage(fullLyrics.getLanguage());
                    } else if (hasSubtitles) {
                        blobLyrics.setLanguage(subtitlesHandler.getCoreLyrics().getLanguage());
                    }
                    // If the matched track is null, this throws, and the catch below ends the
                    // method with false.
                    blobTrack.setTranslations(track.getTranslations());
                }
                // A blob still valid after the comparison wins unless it is disabled. It takes the
                // tracking URLs of the subtitles if present, else of the lyrics.
                if (hasBlob && !blobDisabled) {
                    lyrics = blobLyrics;
                    track = blobTrack;
                    if (lyrics != null) {
                        // check for tracking urls
                        MXMCoreLyrics tracking = null;
                        if (hasSubtitles) {
                            tracking = subtitlesHandler.getCoreLyrics();
                        } else if (hasLyrics) {
                            tracking = lyricsHandler.getCoreLyrics();
                        }
                        if (tracking != null) {
                            lyrics.setHtmlTrackingUrl(tracking.getHtmlTrackingUrl());
                            lyrics.setPixelTrackingUrl(tracking.getPixelTrackingUrl());
                            lyrics.setScriptTrackingUrl(tracking.getScriptTrackingUrl());
                        }
                    }
                    if (lyrics != null && track != null) {
                        return true;
                    } else {
                        // An incomplete blob falls through to the subtitle and lyrics choice
                        // below.
                        AppLogger.warn("MXMMacroTrackHandler", "BLOB found but incomplete");
                    }
                }
                // Subtitles win unless the blob is disabled and plain lyrics exist. Example:
                // subtitles and lyrics present with the blob disabled fails both clauses, so the
                // plain lyrics are chosen.
                if ((hasSubtitles && !blobDisabled) || (hasSubtitles && blobDisabled && !hasLyrics)) {
                    lyrics = subtitlesHandler.getCoreLyrics();
                    // The track is marked as having subtitles and linked to their lyrics id. The
                    // user data of the plain lyrics is copied onto the subtitles when both exist.
                    track.setHasSubtitles(1);
                    track.setLyricsId(lyrics.getLyricsId());
                    if (hasLyrics) {
                        lyrics.setLyricsUser(lyricsHandler.getCoreLyrics().getLyricsUser());
                        lyrics.setVerifiedUser(lyricsHandler.getCoreLyrics().getVerifiedUser());
                    }
                    return true;
                } else if (hasLyrics) {
                    lyrics = lyricsHandler.getCoreLyrics();
                    track.setHasSubtitles(0);
                    track.setLyricsId(lyrics.getLyricsId());
                    return true;
                }
            } catch (Exception e) {
                // Any exception during the choice falls through to false, and track or lyrics may
                // already be partly assigned by then.
                AppLogger.warn("MXMMacroTrackHandler", "Problem setting result Lyrics");
            }

        }

        // Reached when no blob, subtitles or lyrics could be used.
        return false;
    }

    public Boolean getBooleanResult() {
        return (Boolean)data;
    }

    protected void parseSubtitles(JSONObject macroCalls) {
        JSONObject subtitleLyrics = JsonUtils.optJSONObject(macroCalls, "track.subtitles.get");

        // A fresh handler is created on each call. hasSubtitles is set only on success: a failed
        // status leaves the flag unchanged, while an exception clears it. parseLyrics and
        // parseSnippet follow the same rule.
        subtitlesHandler = new LyricsResponse();
        try {
            subtitlesHandler.parse(subtitleLyrics.toString());
            if (subtitlesHandler.getStatusCode().isSuccess()) {
                hasSubtitles = true;
            }
        } catch (Exception e) {
            hasSubtitles = false;

            if (e.getMessage() != null) {
                Log.w("MXMMacroTrackHandler", e.getMessage());
            } else {
                Log.w("MXMMacroTrackHandler", "Error parsing lyrics object with null message");
            }
        }
    }

    protected void parseLyrics(JSONObject macroCalls) {
        JSONObject lyricsJson = JsonUtils.optJSONObject(macroCalls, "track.lyrics.get");
        lyricsHandler = new LyricsResponse();
        try {
            lyricsHandler.parse(lyricsJson.toString());
            if (lyricsHandler.getStatusCode().isSuccess()) {
                hasLyrics = true;
            }
        } catch (Exception e) {
            hasLyrics = false;

            if (e.getMessage() != null) {
                Log.w("MXMMacroTrackHandler", e.getMessage());
            } else {
                Log.w("MXMMacroTrackHandler", "Error parsing lyrics object with null message");
            }
        }
    }

    protected void parseSnippet(JSONObject macroCalls) {
        JSONObject snippetJson = JsonUtils.optJSONObject(macroCalls, "track.snippet.get");
        snippetHandler = new SnippetHandler();
        try {
            snippetHandler.parse(snippetJson.toString());
            if (snippetHandler.getStatusCode().isSuccess()) {
                hasSnippet = true;
            }
        } catch (Exception e) {
            hasSnippet = false;

            if (e.getMessage() != null) {
                Log.w("MXMMacroTrackHandler", e.getMessage());
            } else {
                Log.w("MXMMacroTrackHandler", "Error parsing lyrics object with null message");
            }
        }
    }

    public MXMCoreTrack getTrack() {
        if (track == null) {
            // When nothing was chosen, a placeholder carrying the response status is cached. The
            // blocked flag is refreshed from isBlocked on every call.
            track = new MXMCoreTrack(getStatusCode());
        }
        track.setBlocked(isBlocked());
        return track;
    }

    public MXMCoreArtist getArtist() {
        if (artist == null) {
            // Placeholders here and in getLyrics and getSnippet are built once and cached in the
            // field, so later calls return the same object.
            artist = new MXMCoreArtist(getStatusCode());
        }
        return artist;
    }

    public MXMCoreLyrics getLyrics() {
        if (lyrics == null) {
            lyrics = new MXMCoreLyrics(getStatusCode());
        }
        return lyrics;
    }

    public MXMCoreSnippet getSnippet() {
        if (snippet == null) {
            snippet = new MXMCoreSnippet(getStatusCode());
        }
        return snippet;

    }

    /**
     * Takes effect only if set before parse, because parseMacro reads it while choosing the
     * result.
     */
    public void setBlobDisabled(boolean blobDisabled) {
        this.blobDisabled = blobDisabled;
    }

}
