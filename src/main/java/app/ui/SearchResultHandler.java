/*
 * Parses a search macro response into three result lists (tracks, the artist embedded in each
 * track and standalone artists) plus a best match picked by type and id. parse needs a live
 * Context because artists are built with it. Without one, the response is marked unavailable.
 * parseMacroResults adds the three lists to list in that order, stores the matching track or
 * artist as data, and then drops the Context reference, so later parse calls on the same handler
 * return unavailable.
 */
package app.ui;

import android.content.Context;
import android.os.Parcelable;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search Resuls Handler
 */
public class SearchResultHandler extends BaseResponse {
    private ArrayList<MXMCoreTrack> tracks;
    private ArrayList<MXMCoreArtist> artists;
    /**
     * Kept index-aligned with tracks. Entry i is the artist of track i, a 404 placeholder when the
     * track has no artist, or a 706 placeholder when building it failed.
     */
    private ArrayList<MXMCoreArtist> trackArtists;
    // -1 none, 0 track, 1 artist
    private int bestMatchType = -1;
    private WeakReference<Context> contextRef;

    public SearchResultHandler(Context context) {
        // A null Context leaves contextRef null, so every later parse marks the response
        // unavailable.
        if (context == null) {
            return;
        }
        contextRef = new WeakReference<Context>(context);
    }

    @Override
    protected boolean keepRaw() {
        return true;
    }

    @Override
    public void parse(String rawContent) throws JSONException {
        super.parse(rawContent);
        // Checked again here because the weak reference can be cleared by the time parse runs.
        if (contextRef == null || contextRef.get() == null) {
            available = 0;
            return;
        }
        if (getStatusCode().isSuccess()) {
            available = 1;
            parseMacroResults(getBody().getJSONObject("macro_result_list"));
        } else {
            available = 0;
        }

    }

    private void parseMacroResults(JSONObject bodyObj) {
        if (contextRef == null || contextRef.get() == null) {
            return;
        }
        // list is replaced on each call. A failure in one section only cuts that section short,
        // and all three lists are still added to list.
        list = new ArrayList<Object>();
        tracks = new ArrayList<MXMCoreTrack>();

        trackArtists = new ArrayList<MXMCoreArtist>();

        try {
            JSONArray trackList = bodyObj.getJSONArray("track_list");
            for (int i = 0; i < trackList.length(); i++) {
                JSONObject trackContainer = trackList.getJSONObject(i);

                MXMCoreTrack t = new MXMCoreTrack(trackContainer);
                t.setStatusCode(StatusCode.fromCode(200));
                tracks.add(t);

                try {
                    if (trackContainer.has("track")
                            && trackContainer.getJSONObject("track").has("artist")) {
                        MXMCoreArtist a = new MXMCoreArtist(contextRef.get(),
                                trackContainer.getJSONObject("track"),
                                "artist");
                        a.setStatus(StatusCode.fromCode(200));
                        trackArtists.add(a);
                    } else {
                        MXMCoreArtist a = new MXMCoreArtist(404);
                        trackArtists.add(a);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The placeholder is added only if this track has no artist yet, which keeps
                    // the two lists the same length.
                    if (tracks.size() > trackArtists.size()) {
                        MXMCoreArtist a = new MXMCoreArtist(706);
                        trackArtists.add(a);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The order in list is fixed: index 0 tracks, 1 track artists, 2 standalone artists.
        list.add(tracks);
        list.add(trackArtists);

        artists = new ArrayList<MXMCoreArtist>();
        try {
            JSONArray artistList = bodyObj.getJSONArray("artist_list");
            for (int i = 0; i < artistList.length(); i++) {
                MXMCoreArtist a = new MXMCoreArtist(contextRef.get(),
                        artistList.getJSONObject(i),
                        "artist");
                a.setStatus(StatusCode.fromCode(200));
                artists.add(a);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        list.add(artists);

        try {
            JSONObject bestMatchObject = bodyObj.getJSONObject("best_match");
            // Type track maps to 0 and artist to 1. Any other type leaves -1, so no best match is
            // searched.
            if (bestMatchObject.has("type")) {

                String bestMatchTypeString = bestMatchObject.getString("type");
                if (bestMatchTypeString.equals("track")) {
                    bestMatchType = 0;
                } else if (bestMatchTypeString.equals("artist")) {
                    bestMatchType = 1;
                }
            }
            if (bestMatchObject.has("id")) {
                long bestMatchId = bestMatchObject.getLong("id");
                if (isTrackBestMatch()) {
                    // The data == null condition stops the loop at the first matching id. Example:
                    // id 42 with track ids 7, 42 and 42 stores the second track and stops.
                    for (int i = 0; i < getTracks().size() && data == null; i++) {
                        if (getTracks().get(i).getTrackId() == bestMatchId) {
                            data = getTracks().get(i);
                        }
                    }
                } else if (isArtistBestMatch()) {
                    for (int i = 0; i < getArtists().size() && data == null; i++) {
                        if (getArtists().get(i).getId() == bestMatchId) {
                            data = getArtists().get(i);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Clearing the reference makes the next parse on this handler see no Context and return
        // unavailable.
        contextRef.clear();
        contextRef = null;
    }

    public boolean hasBestMatch() {
        return getBestMatch() != null;
    }

    public boolean isTrackBestMatch() {
        return bestMatchType == 0;
    }

    public boolean isArtistBestMatch() {
        return bestMatchType == 1;
    }

    public Parcelable getBestMatch() {
        Parcelable p = null;

        try {
            // If data is not Parcelable, the ClassCastException is caught and null is returned,
            // which hasBestMatch reports as no best match.
            p = (Parcelable)super.getData();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return p;
    }

    public ArrayList<MXMCoreTrack> getTracks() {
        return tracks;
    }

    public ArrayList<MXMCoreArtist> getArtists() {
        return artists;
    }

    public ArrayList<MXMCoreArtist> getTrackArtists() {
        return trackArtists;
    }

}
