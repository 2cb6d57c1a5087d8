/*
 * Collects one search session (query, best match, track results and artist results) and reports it
 * as a single analytics event when the user taps a result or cancels. Callers fill it with
 * setQuery, which wipes earlier state, then with setBestMatch, addTracks and addArtists. A call to
 * hitBestMatch, hitTrack, hitArtist or cancel then goes through commit, which builds a JSON
 * summary of the results and the hit and sends them. The tracked flag stops commit from sending
 * again until reset or setTracked(false) clears it. All fields round-trip through a Parcel, so the
 * session can be handed between Android components.
 */
package com.landalor.android.ui.fragment.search;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreTrack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.BaseApplication;
import app.ui.ConfigManager;
import app.ui.AppLogger;
import app.ui.AnalyticsHelper2;
import app.ui.UiUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchMacroTracker implements Parcelable {

    /**
     * Holds zero or one element: setBestMatch clears the list before adding, and readFromParcel
     * restores at most one item.
     */
    private ArrayList<Parcelable> bestMatches = null;
    /**
     * Results gathered across calls to addTracks, with duplicates skipped by equals; a track's
     * position here is the index that hitTrack records.
     */
    private ArrayList<MXMCoreTrack> tracks = null;
    /**
     * Same as tracks but for artists; a position here is the index that hitArtist records.
     */
    private ArrayList<MXMCoreArtist> artists = null;
    private String query;
    /**
     * Which list was tapped: 0 for the best match, 1 for a track, 2 for an artist, -1 for none
     * yet. buildHitJson emits nothing while it is -1.
     */
    private int hitType = -1;
    private int hitIndex = -1;

    /**
     * Set by commit just before it sends. While it is true, later commit calls return without
     * sending. It is also written to the parcel.
     */
    public boolean tracked;

    /**
     * Returns true unless UiUtils reports a pre-Ice Cream Sandwich platform.
     */
    public static boolean isEnabled() {
        if (!UiUtils.isPreIceCreamSandwich())
            return true;
        else
            return false;
    }

    public SearchMacroTracker() {
        AppLogger.debug("SearchMacroTracker", "CREATED NEW INSTANCE");
    }

    /**
     * Rebuilds the state written by writeToParcel. If reading throws, reset empties whatever lists
     * were already created.
     */
    public SearchMacroTracker(Parcel p) {
        AppLogger.debug("SearchMacroTracker", "CREATED NEW INSTANCE FROM PARCEL");

        try {
            readFromParcel(p);
        } catch (Exception e) {
            e.printStackTrace();
            reset();
        }
    }

    public void setTracked(boolean tracked) {
        this.tracked = tracked;
    }

    public void setQuery(String query) {
        // reset runs first so that the previous search's results, hit and tracked flag don't carry
        // over; the query itself is simply overwritten.
        reset();

        // setting search query
        AppLogger.debug("SearchMacroTracker", "setQuery");
        this.query = query;
    }

    public void setBestMatch(Parcelable bestMatch) {
        // A null argument is ignored and leaves any earlier best match in place; otherwise the
        // list is cleared so only the latest match is kept.
        if (bestMatch == null) {
            return;
        }

        if (bestMatches == null) {
            bestMatches = new ArrayList<Parcelable>();
        } else {
            bestMatches.clear();
        }

        // setting best match
        bestMatches.add(bestMatch);

        AppLogger.debug("SearchMacroTracker", "setBestMatch");
    }

    /**
     * Appends new tracks after those already held and skips any the list already contains, so
     * earlier tracks keep their indexes across repeated calls; each contains check scans the whole
     * list.
     */
    public void addTracks(ArrayList<MXMCoreTrack> tracks) {
        if (tracks == null) {
            return;
        }

        if (this.tracks == null) {
            this.tracks = new ArrayList<MXMCoreTrack>();
        }

        for (MXMCoreTrack t : tracks) {
            if (!this.tracks.contains(t)) {
                // adding data to the list
                this.tracks.add(t);
            }
        }

        AppLogger.debug("SearchMacroTracker", "addTracks");
    }

    /**
     * Works the same way as addTracks: artists are appended, duplicates are skipped, and existing
     * artists keep their indexes.
     */
    public void addArtists(ArrayList<MXMCoreArtist> artists) {
        if (artists == null) {
            return;
        }

        if (this.artists == null) {
            this.artists = new ArrayList<MXMCoreArtist>();
        }

        for (MXMCoreArtist a : artists) {
            if (!this.artists.contains(a)) {
                // adding data to the list
                this.artists.add(a);
            }
        }

        AppLogger.debug("SearchMacroTracker", "addArtists");
    }

    /**
     * The search screen was opened.
     */
    public void trackSearchOpened(Context context) {
        AnalyticsHelper2.logMxmEvent(context, "i:search.open");
    }

    /**
     * The user moved to another page of results (0 = all results, 1 = songs, 2 = artists).
     */
    public void trackPageChanged(Context context, int page) {
        // The page number is appended to the view name; for example, page 1 sends
        // view.search.page.1.
        AnalyticsHelper2.sendView("view.search.page." + page);
    }

    /**
     * The user picked the tab of a results page.
     */
    public void trackTabSelected(Context context, int page) {
        AnalyticsHelper2.sendView("view.search.tab." + page);
    }

    public void hitBestMatch(Context context) {
        AppLogger.debug("SearchMacroTracker", "hitBestMatch");

        // With no best match held, the whole session is reset and nothing is sent; otherwise the
        // hit is recorded as type 0, index 0.
        if (bestMatches == null || bestMatches.isEmpty()) {
            AppLogger.debug("SearchMacroTracker", "hitBestMatch wrong status");
            reset();
            return;
        }

        hitType = 0;
        hitIndex = 0;
        commit(context);
    }

    public void hitTrack(Context context, int index) {
        AppLogger.debug("SearchMacroTracker", "hitTrack");

        // An out-of-range index, such as 5 with only 3 tracks, resets the tracker instead of
        // committing, which discards the collected results too.
        if (tracks == null || index < 0 || index >= tracks.size()) {
            AppLogger.debug("SearchMacroTracker", "hitTrack wrong parameters");
            reset();
            return;
        }

        hitType = 1;
        hitIndex = index;
        commit(context);
    }

    public void hitArtist(Context context, int index) {
        AppLogger.debug("SearchMacroTracker", "hitArtist");

        // Same rule as hitTrack, applied to the artist list.
        if (artists == null || index < 0 || index >= artists.size()) {
            AppLogger.debug("SearchMacroTracker", "hitArtist wrong parameters");
            reset();
            return;
        }

        hitType = 2;
        hitIndex = index;
        commit(context);
    }

    public void cancel(Context context) {
        AppLogger.debug("SearchMacroTracker", "cancel");
        // Commits without recording a hit, so while hitType is -1 the event carries the result
        // lists but no hit field.
        commit(context);
    }

    /**
     * Empties the lists in place rather than nulling them, and clears the hit and the tracked
     * flag; the query is left unchanged.
     */
    public void reset() {
        if (bestMatches != null) {
            bestMatches.clear();
        }

        if (tracks != null) {
            tracks.clear();
        }

        if (artists != null) {
            artists.clear();
        }

        hitType = -1;
        hitIndex = -1;
        tracked = false;

        AppLogger.debug("SearchMacroTracker", "reset");
        AppLogger.debug("SearchMacroTracker", "-----------------------------------------");
    }

    /**
     * @return true - if the tracker is empty, otherwise false
     */
    public boolean isEmpty() {
        // checking for emptiness
        boolean isBestMatchEmpty = bestMatches == null || bestMatches.isEmpty();
        boolean isArtistsEmpty = artists == null || artists.isEmpty();
        // The query doesn't count: a tracker holding only a query is empty, and commit will not
        // send it.
        boolean isTracksEmpty = tracks == null || tracks.isEmpty();

        return isBestMatchEmpty && isArtistsEmpty && isTracksEmpty;
    }

    private void commit(Context context) {
        // Sends only when a context is given, this session hasn't been sent yet, and at least one
        // list has content.
        if (context == null) {
            return;
        }

        if (tracked) {
            AppLogger.debug("SearchMacroTracker", "no commit: search already tracked");
            return;
        }

        if (isEmpty()) {
            AppLogger.debug("SearchMacroTracker", "no commit: everything is empty");
            return;
        }

        AppLogger.debug("SearchMacroTracker", "commit");

        // marking the search as tracked
        setTracked(true);

        // tracked is already true at this point, so even if building or sending throws, later
        // commits for this session stay suppressed.
        try {
            HashMap<String, String> macro = new HashMap<String, String>();
            JSONArray res = buildResultJson();
            JSONArray hit = buildHitJson();

            // adding the parameters
            macro.put("sayt", ConfigManager.isSearchAsYouTypeEnabled() ? "1" : "0");
            macro.put("search_query", query);

            if (res != null) {
                // res is absent from the map only when buildResultJson failed and returned null.
                macro.put("res", res.toString());
            }

            if (hit != null) {
                macro.put("hit", hit.toString());
            }

            if (BaseApplication.isDebuggable()) {
                // just displaying the results
                AppLogger.debug("SearchMacroTracker", "-------------------- JSON ------------------------");
                if (hit != null) {
                    AppLogger.debug("SearchMacroTracker", "******************** HIT *************************");
                    AppLogger.debug("SearchMacroTracker", hit.toString());
                }

                if (res != null) {
                    AppLogger.debug("SearchMacroTracker", "******************** RES *************************");
                    AppLogger.debug("SearchMacroTracker", res.toString());
                }

                AppLogger.debug("SearchMacroTracker", "--------------------------------------------------");
            }

            // For example, a tap on the third track sends sayt, search_query, res and hit=[1,2].
            AnalyticsHelper2.sendMxmEvent(context.getApplicationContext(), "s:search_results",
                                          macro);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns [hitType, hitIndex], for example [1,2] for the third track, or null when no hit is
     * recorded, so that commit leaves out the hit field.
     */
    private JSONArray buildHitJson() {
        JSONArray json = null;

        try {
            if (hitType != -1) {
                json = new JSONArray();
                json.put(0, hitType);
                json.put(1, hitIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Produces three objects in a fixed order (best match, tracks, artists), each tagged under "t"
     * as o, t or a, with its items under "r". A null list leaves an empty object in its slot, so
     * the positions never shift. Returns null if building throws.
     */
    private JSONArray buildResultJson() {
        try {
            JSONObject best = new JSONObject();
            JSONObject track = new JSONObject();
            JSONObject artist = new JSONObject();

            if (bestMatches != null) {
                JSONArray bestItems = buildItemsJson(bestMatches);
                best.put("t", "o");
                best.put("r", bestItems);
            }

            if (tracks != null) {
                JSONArray trackItems = buildItemsJson(tracks);
                track.put("t", "t");
                track.put("r", trackItems);
            }

            if (artists != null) {
                JSONArray artistItems = buildItemsJson(artists);
                artist.put("t", "a");
                artist.put("r", artistItems);
            }

            JSONArray json = new JSONArray();
            json.put(best);
            json.put(track);
            json.put(artist);
            return json;

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Each item becomes a one-key object: a track maps to "c" with its track id, and an artist
     * maps to "a" with its id; for example, track 42 gives {"c":42}. An exception inside the loop
     * stops it and returns the items built so far.
     */
    private JSONArray buildItemsJson(List<? extends Parcelable> items)
            throws JSONException {
        JSONArray itemsJson = new JSONArray();

        try {
            long id;
            int type;

            for (Object o : items) {
                id = -1;
                type = -1;

                if (o instanceof MXMCoreArtist) {
                    id = ((MXMCoreArtist) o).getId();
                    type = 1;

                } else if (o instanceof MXMCoreTrack) {
                    id = ((MXMCoreTrack) o).getTrackId();
                    type = 0;
                }

                JSONObject item = new JSONObject();
                item.put(type == 0 ? "c" : "a", id);
                itemsJson.put(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return itemsJson;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            // writing query string
            out.writeString(query);

            // writing hit type
            out.writeInt(hitType);

            // writing hit index
            out.writeInt(hitIndex);

            // writing tracking state
            out.writeInt(tracked ? 1 : 0);

            // writing tracks list
            out.writeTypedList(tracks);

            // writing artists list
            out.writeTypedList(artists);

            // writing the best match
            if (bestMatches != null && !bestMatches.isEmpty()) {
                // The marker tells readFromParcel which class loader to use for the parcelable
                // that follows.
                if (bestMatches.get(0) instanceof MXMCoreTrack) {
                    out.writeInt(0);
                    out.writeParcelable(bestMatches.get(0), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else if (bestMatches.get(0) instanceof MXMCoreArtist) {
                    out.writeInt(1);
                    out.writeParcelable(bestMatches.get(0), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                }
            } else {
                out.writeInt(-1);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must read fields in exactly the order writeToParcel wrote them. The lists are replaced with
     * new instances, so the previous contents are discarded.
     */
    public void readFromParcel(Parcel p) {
        try {
            // reading query string
            query = p.readString();

            // reading hit type
            hitType = p.readInt();

            // reading hit index
            hitIndex = p.readInt();

            // reading tracking state
            tracked = p.readInt() == 1;

            // reading tracks list
            tracks = new ArrayList<MXMCoreTrack>();
            p.readTypedList(tracks, MXMCoreTrack.CREATOR);

            // reading artists list
            artists = new ArrayList<MXMCoreArtist>();
            p.readTypedList(artists, MXMCoreArtist.CREATOR);

            // reading the best match
            int type = p.readInt();
            Parcelable obj = null;
            bestMatches = new ArrayList<Parcelable>();

            // Marker 0 or 1 picks the class loader; any other value, such as -1, leaves
            // bestMatches empty.
            if (type == 0) {
                obj = p.readParcelable(MXMCoreTrack.class.getClassLoader());

            } else if (type == 1) {
                obj = p.readParcelable(MXMCoreArtist.class.getClassLoader());
            }

            if (obj != null) {
                bestMatches.add(obj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lets Android recreate trackers from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<SearchMacroTracker> CREATOR =
            new Parcelable.Creator<SearchMacroTracker>() {
                public SearchMacroTracker createFromParcel(Parcel p) {
                    return new SearchMacroTracker(p);
                }

                public SearchMacroTracker[] newArray(int size) {
                    return new SearchMacroTracker[size];
                }
            };
}
