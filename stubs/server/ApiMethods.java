/*
 * Replacement for the app's REST API server, for tests and the start example: the API methods.
 * Each method reads its parameters as MXMApi/CoreApiClient send them, works on the ApiStore, and
 * answers in the JSON shape that the app's parser for that method (ConfigResponse,
 * CredentialResponseHandler, MacroTrackHandler, LyricsResponse, TrackResultHandler, the Crowd*
 * handlers, ...) reads.
 */
package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import server.ApiStore.Album;
import server.ApiStore.Artist;
import server.ApiStore.Blob;
import server.ApiStore.Favourite;
import server.ApiStore.Feedback;
import server.ApiStore.Lyrics;
import server.ApiStore.Notification;
import server.ApiStore.Session;
import server.ApiStore.Subtitle;
import server.ApiStore.Track;
import server.ApiStore.Translation;
import server.ApiStore.User;

/**
 * Holds one handler per API method name, built in the constructor and reached through find. Each
 * handler reads a Request, reads or changes the shared ApiStore and returns a Reply. The JSON
 * builders further down are shared by several handlers, so a track, user or lyrics object has the
 * same shape in every reply that carries it. Handlers report failures by throwing Unauthorized,
 * NotFound or Request.BadInput rather than by returning an error Reply.
 */
final class ApiMethods {
    /** The matcher answers only above this confidence (also sent as mxm_api_min_confidence). */
    static final int MIN_CONFIDENCE = 50;
    /**
     * Sent as lyrics_copyright in both the lyrics and the subtitle objects, so the two stay alike.
     */
    private static final String COPYRIGHT = "Lyrics contributed by the users of this server";
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * A two-character code that starts with a lowercase letter: "fr" passes, while "fra" and "f_"
     * fail. translationsPost lowercases the language before matching, so a sent "FR" is accepted
     * as "fr".
     */
    private static final Pattern LANGUAGE = Pattern.compile("^[a-z][a-z0-9]$");

    /**
     * JSONException may leave a handler, because the JSON builders below declare it.
     */
    interface Method {
        Reply call(Request request) throws JSONException;
    }

    private final ApiStore store;
    private final ApiServer server;
    /**
     * Filled once by the constructor and never changed afterwards. Lookups should go through find,
     * which also covers the OAuth names that have no entry here.
     */
    final Map<String, Method> methods = new HashMap<>();
    /** Methods that go out before the app holds a user token. */
    static final List<String> WITHOUT_TOKEN = java.util.Arrays.asList("token.get", "captcha.post");

    /**
     * Several names share one handler. artist.info.get and artist.get both answer with artistGet,
     * the favourite post and delete calls both go to favouriteSet with a flag, and the four
     * suggestion calls go to suggestions with the kind to list.
     */
    ApiMethods(ApiStore store, ApiServer server) {
        this.store = store;
        this.server = server;
        methods.put("token.get", this::tokenGet);
        methods.put("config.get", this::configGet);
        methods.put("captcha.post", this::captchaPost);
        methods.put("credential.post", this::credentialPost);
        methods.put("user.get", this::userGet);
        methods.put("user.authorizations.post", this::userAuthorizationsPost);
        methods.put("track.search", this::trackSearch);
        methods.put("macro.search", this::macroSearch);
        methods.put("matcher.track.get", r -> matcher(r));
        methods.put("macro.subtitles.get", this::macroSubtitles);
        // track(r) can also pick the track from q_track through the fuzzy matcher, so this call
        // works with either an id or a title.
        methods.put("track.lyrics.get", r -> lyricsReply(r, track(r), r.parts()));
        methods.put("track.subtitles.get", r -> subtitlesReply(r, track(r)));
        methods.put("track.snippet.get", r -> snippetReply(track(r)));
        methods.put("track.lyrics.post", this::lyricsPost);
        methods.put("track.lyrics.validate", this::lyricsValidate);
        methods.put("track.subtitle.post", this::subtitlePost);
        methods.put("track.lyrics.feedback.post", this::lyricsFeedbackPost);
        methods.put("crowd.lyrics.poll.get", this::pollGet);
        methods.put("crowd.vote.get", this::voteGet);
        methods.put("crowd.vote.post", this::votePost);
        methods.put("crowd.track.translations.get", this::translationsGet);
        methods.put("crowd.track.translations.post", this::translationsPost);
        methods.put("track.translation.search", this::translationSearch);
        // The kind string picks the filter in the switch inside suggestions; "translations" also
        // takes the default branch there.
        methods.put("crowd.user.suggestion.lyrics.get", r -> suggestions(r, "lyrics"));
        methods.put("crowd.user.suggestion.subtitles.get", r -> suggestions(r, "subtitles"));
        methods.put("crowd.user.suggestion.votes.get", r -> suggestions(r, "votes"));
        methods.put("crowd.user.suggestion.translations.get", r -> suggestions(r, "translations"));
        methods.put("crowd.user.notifications.get", this::notificationsGet);
        methods.put("crowd.user.notifications.set.read", this::notificationsRead);
        methods.put("crowd.score.get", this::scoreGet);
        methods.put("crowd.user.badges.get", this::badgesGet);
        methods.put("crowd.chart.users.get", this::chartUsers);
        methods.put("crowd.artists.chart.get", this::chartArtists);
        methods.put("crowd.user.feedback.get", this::userFeedbackGet);
        methods.put("crowd.track.feedback.get", this::trackFeedbackGet);
        methods.put("crowd.feedback.delete", this::feedbackDelete);
        methods.put("crowd.track.report.post", this::reportPost);
        methods.put("crowd.track.reports.post", this::reportsPost);
        methods.put("crowd.user.track.favourite.get", this::favouritesGet);
        methods.put("crowd.user.track.favourite.post", r -> favouriteSet(r, true));
        methods.put("crowd.user.track.favourite.delete", r -> favouriteSet(r, false));
        methods.put("crowd.track.actions.get", this::actionsGet);
        methods.put("crowd.ai.question.post", this::questionPost);
        methods.put("artist.info.get", this::artistGet);
        methods.put("artist.get", this::artistGet);
        methods.put("artist.related.get", this::artistRelated);
        methods.put("artist.images.get", this::artistImages);
        methods.put("artist.albums.get", this::artistAlbums);
        methods.put("album.get", this::albumGet);
        methods.put("album.tracks.get", this::albumTracks);
        methods.put("track.albums.get", this::trackAlbums);
        methods.put("macro.chart.get", this::chart);
        methods.put("track.stores.get", this::stores);
        methods.put("track.videos.get", this::videos);
        methods.put("pairing.code.post", this::pairingPost);
        methods.put("events.post", this::eventsPost);
        methods.put("event.post", this::eventPost);
        methods.put("tokendata.post", this::tokenDataPost);
        methods.put("userblob.post", this::blobPost);
        methods.put("userblob.get", this::blobGet);
        // Purchases, redeem codes and operator receipts: this replacement never grants them.
        methods.put("token.receipt.post", r -> Reply.status(Reply.FORBIDDEN));
        methods.put("code.receipt.post", r -> Reply.status(Reply.FORBIDDEN));
        // Unlike the two calls above, this one answers with status 200 and reports the refusal
        // inside the body, as v false plus an error object holding the status code.
        methods.put("code.post", r -> Reply.ok(obj("v", false, "error", obj("status_code", Reply.FORBIDDEN))));
    }

    /** The method for a name; "<service>.oauthtoken.get/post/delete" for any service. */
    Method find(String name) {
        // An exact name is looked up first. Only if that fails is the OAuth pattern tried:
        // "spotify.oauthtoken.get" matches it, while "a.b.oauthtoken.get" does not, since the
        // service part allows no dot. Any other unknown name gives null.
        Method method = methods.get(name);
        if (method == null && name.matches("[a-z0-9_]+\\.oauthtoken\\.(get|post|delete)")) {
            return this::oauth;
        }
        return method;
    }

    // ------------------------------------------------------------------ JSON helpers

    static JSONObject obj(Object... pairs) {
        // Arguments alternate key and value, and an odd last element is dropped by the loop bound.
        // putOpt skips null values, so a missing field is left out rather than written as JSON
        // null. The checked JSONException is rethrown unchecked, so handlers that declare no
        // exception can still use this.
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                json.putOpt((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    /**
     * Pages are numbered from 1. With 25 items and a page size of 10, page 3 covers items 20 to
     * 24, and page 5 starts at the clamped index 25 and comes back empty. The result is a subList
     * view of the given list.
     */
    private static <T> List<T> page(List<T> list, Request r, int fallbackSize) {
        int size = r.pageSize(fallbackSize);
        int from = Math.min(list.size(), (r.page() - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    /**
     * Each track is wrapped as {"track": ...}, the element shape of every track_list in these
     * replies.
     */
    private JSONArray trackList(List<Track> tracks, Request r) throws JSONException {
        JSONArray array = new JSONArray();
        for (Track track : tracks) {
            array.put(obj("track", trackJson(track, r)));
        }
        return array;
    }

    /**
     * The "available" header counts every match before paging, so the client learns the total
     * while track_list holds only the requested page.
     */
    private Reply trackListReply(List<Track> all, Request r, int fallbackSize) throws JSONException {
        return Reply.ok(obj("track_list", trackList(page(all, r, fallbackSize), r))).header("available", all.size());
    }

    // ------------------------------------------------------------------ lookups

    private User me(Request r) {
        // Null both when the request has no session and when its session has no signed-in user.
        return r.session != null ? r.session.user : null;
    }

    /**
     * Makes a method need a signed-in user. Unauthorized aborts the handler before it changes
     * anything.
     */
    private User requireUser(Request r) {
        User user = me(r);
        if (user == null) {
            throw new Unauthorized();
        }
        return user;
    }

    /** Answered with 401 (no hint): the call needs a signed-in user. */
    static final class Unauthorized extends RuntimeException {
    }

    /** Answered with 404. */
    static final class NotFound extends RuntimeException {
        /**
         * The message names what was missing, such as "track 12" or "artist".
         */
        NotFound(String what) {
            super(what);
        }
    }

    /**
     * The track is taken from track_id, then from commontrack_id (the same number, since trackJson
     * sends the track id for both), then from a fuzzy q_track match. A missing or non-positive id
     * counts as absent. A positive id that is not stored gives NotFound at once, even when q_track
     * is also given.
     */
    private Track track(Request r) {
        long id = r.longParam("track_id", -1);
        if (id <= 0) {
            id = r.longParam("commontrack_id", -1);
        }
        if (id <= 0) {
            if (r.param("q_track") != null) {
                Object[] match = match(r);
                if (match != null) {
                    return (Track) match[0];
                }
                throw new NotFound("track");
            }
            throw new Request.BadInput("track_id is missing");
        }
        Track track = store.tracks.get(id);
        if (track == null) {
            throw new NotFound("track " + id);
        }
        return track;
    }

    /**
     * Callers read fields of the result directly, so every stored track's artistId is expected to
     * name a stored artist.
     */
    private Artist artistOf(Track track) {
        return store.artists.get(track.artistId);
    }

    /**
     * Counts the favourite owners whose map holds this track, which means a scan over every owner
     * on each call. Since rating calls this, artistRating's scan of all tracks costs owners ×
     * tracks.
     */
    private int favouriteCount(Track track) {
        int count = 0;
        for (Map<Long, Favourite> favs : store.favourites.values()) {
            if (favs.containsKey(track.id)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Views plus five per favourite plus ten when lyrics exist, capped at 100. For example, 12
     * views, 3 favourites and lyrics give 12 + 15 + 10 = 37, while 90 views with 4 favourites and
     * lyrics give 120 and are capped to 100. lyricsReply raises views, so reading lyrics raises
     * the rating.
     */
    private int rating(Track track) {
        return Math.min(100, track.views + 5 * favouriteCount(track) + (track.lyrics != null ? 10 : 0));
    }

    private Map<Long, Favourite> favouritesOf(String owner) {
        // Stores an empty map for a new owner even on a read. The LinkedHashMap keeps the order in
        // which tracks were starred.
        return store.favourites.computeIfAbsent(owner, k -> new LinkedHashMap<>());
    }

    // ------------------------------------------------------------------ JSON of the entities

    JSONObject trackJson(Track t, Request r) throws JSONException {
        // r may be null, in which case the starred fields and the artist part are left out.
        Artist artist = artistOf(t);
        Album album = store.albums.get(t.albumId);
        // Instrumental is read from the lyrics, so a track without lyrics is reported as not
        // instrumental.
        boolean instrumental = t.lyrics != null && t.lyrics.instrumental();
        JSONObject json = obj("track_id", t.id, "track_name", t.name, "track_length", t.length,
                "artist_id", artist.id, "artist_name", artist.name,
                "album_id", album.id, "album_name", album.name, "album_local_name", album.name,
                "commontrack_id", t.id, "commontrack_vanity_id", vanity(artist.name) + "/" + vanity(t.name),
                "track_share_url", "https://www.songlyrics.example/lyrics/" + vanity(artist.name) + "/" + vanity(t.name),
                "has_lyrics", t.lyrics != null ? 1 : 0, "lyrics_id", t.lyrics != null ? t.lyrics.id : 0,
                "has_subtitles", t.subtitle != null ? 1 : 0, "subtitle_id", t.subtitle != null ? t.subtitle.id : 0,
                "instrumental", instrumental ? 1 : 0, "explicit", 0, "restricted", 0,
                "track_rating", rating(t), "num_favourite", favouriteCount(t),
                "updated_time", ApiStore.timestamp(t.updated));
        // translationStatus returns an array on every path, so this key is always sent, holding an
        // empty array when no line is translated.
        JSONArray status = translationStatus(t);
        if (status != null) {
            json.put("track_lyrics_translation_status", status);
        }
        // Favourites are keyed by the session owner rather than the user, so a session without a
        // signed-in user still gets starred marks.
        if (r != null && r.session != null) {
            Favourite favourite = favouritesOf(r.session.owner()).get(t.id);
            json.put("starred", favourite != null ? 1 : 0);
            if (favourite != null) {
                json.put("starred_timestamp", favourite.time);
            }
        }
        // The nested artist object is added only when the request's parts include track_artist.
        if (r != null && r.parts().contains("track_artist")) {
            json.put("artist", artistJson(artist));
        }
        return json;
    }

    static String vanity(String name) {
        // Normalizes the name, turns spaces into hyphens and uppercases the first character; a
        // normalized "hello world" becomes "Hello-world". match rebuilds the same slug to find a
        // track by commontrack_vanity_id, so both uses must keep this format.
        String slug = ApiStore.normalize(name).replace(' ', '-');
        // An empty slug becomes "-" so the two-part vanity id never has an empty half.
        return slug.isEmpty() ? "-" : Character.toUpperCase(slug.charAt(0)) + slug.substring(1);
    }

    private JSONArray translationStatus(Track t) throws JSONException {
        // Reports, per target language, the share of distinct normalized lyrics lines that have a
        // translation, rounded to three decimals. With 8 distinct lines and 3 translated into
        // "fr", perc is 0.375; with 1 of 3 it is round(333.3) / 1000 = 0.333. Languages with no
        // translated line are left out, and "from" is the lyrics language.
        JSONArray array = new JSONArray();
        if (t.lyrics == null || t.lyrics.instrumental() || t.translations.isEmpty()) {
            return array;
        }
        // The guard for total == 0 below covers lyrics whose lines all normalize to empty.
        int total = distinctLines(t.lyrics.body).size();
        for (Map.Entry<String, Map<String, Translation>> entry : t.translations.entrySet()) {
            int done = 0;
            for (String line : distinctLines(t.lyrics.body)) {
                if (entry.getValue().containsKey(line)) {
                    done++;
                }
            }
            if (done > 0) {
                array.put(obj("from", t.lyrics.language, "to", entry.getKey(),
                        "perc", total == 0 ? 0d : Math.round(1000d * done / total) / 1000d));
            }
        }
        return array;
    }

    /** The normalized distinct lines of a body, in order. */
    private static List<String> distinctLines(String body) {
        // Empty normalized lines are skipped and repeats are kept once, in order of first
        // appearance; "Hey", "", "hey" gives one entry if both forms normalize alike. The
        // translation maps use these strings as keys, so their lookups only work with the same
        // normalization.
        List<String> lines = new ArrayList<>();
        for (String line : ApiStore.lines(body)) {
            String key = ApiStore.normalize(line);
            if (!key.isEmpty() && !lines.contains(key)) {
                lines.add(key);
            }
        }
        return lines;
    }

    JSONObject artistJson(Artist a) throws JSONException {
        // The image, genre and credit lists are always empty. The biography object is added only
        // when the artist has one.
        JSONObject json = obj("artist_id", a.id, "artist_name", a.name, "artist_country", a.country,
                "artist_rating", artistRating(a), "restricted", 0, "image_list", new JSONArray(),
                "primary_genres", obj("music_genre_list", new JSONArray()),
                "artist_credits", obj("artist_list", new JSONArray()));
        if (a.biography != null) {
            json.put("biography", obj("text", a.biography));
        }
        return json;
    }

    private int artistRating(Artist a) {
        // Sums the ratings of the artist's tracks, capped at 100: tracks rated 40, 35 and 30 give
        // 105, which is sent as 100.
        int sum = 0;
        for (Track t : store.tracks.values()) {
            if (t.artistId == a.id) {
                sum += rating(t);
            }
        }
        return Math.min(100, sum);
    }

    private JSONObject albumJson(Album a) throws JSONException {
        Artist artist = store.artists.get(a.artistId);
        // The track count is found by scanning every track, since albums keep no count of their
        // own.
        int count = 0;
        for (Track t : store.tracks.values()) {
            if (t.albumId == a.id) {
                count++;
            }
        }
        // The covers are images this server makes (ApiServer.sendCover).
        String cover = server.getBaseUrl() + ApiServer.COVERS_PREFIX + a.id + "-";
        return obj("album_id", a.id, "album_name", a.name, "artist_id", artist.id, "artist_name", artist.name,
                "album_release_date", a.releaseDate, "album_release_type", a.releaseType,
                "album_track_count", count, "restricted", 0,
                "album_coverart_100x100", cover + "100.png", "album_coverart_350x350", cover + "350.png",
                "album_coverart_500x500", cover + "500.png", "album_coverart_800x800", cover + "800.png");
    }

    /** A crowd user as MXMCrowdUser reads it (the object under its "user" key). */
    JSONObject crowdUser(User u, Request r, boolean withBadges) throws JSONException {
        // The profile name is replaced by "Private user" for everyone except its owner. position
        // is the user's index in the score ranking plus one, so a user missing from that list gets
        // 0. rank_level is the level index plus one.
        User me = me(r);
        boolean mine = me != null && me.id == u.id;
        int level = ApiStore.level(u.score);
        // At the highest level there is no next floor: next is set to the user's own score, so
        // points_to_next_level comes out as 0 and the ratio is fixed at "1".
        boolean top = level == ApiStore.LEVEL_SCORES.length - 1;
        int next = top ? u.score : ApiStore.LEVEL_SCORES[level + 1];
        // The share of the way from the current floor to the next. With floors of 100 and 250 and
        // a score of 160 it is 60 / 150, written as "0.40". Locale.US keeps a dot as the decimal
        // mark whatever the machine's locale.
        String ratio = top ? "1" : String.format(Locale.US, "%.2f",
                (u.score - ApiStore.LEVEL_SCORES[level]) / (double) (next - ApiStore.LEVEL_SCORES[level]));
        JSONObject counters = new JSONObject();
        // Exactly these five counters are sent, and each counter the user has never hit is sent as
        // 0.
        for (String name : new String[]{"lyrics_missing", "lyrics_changed", "lyrics_subtitle_added",
                "lyrics_generic_ko", "lyrics_favourite_added"}) {
            counters.put(name, u.counters.getOrDefault(name, 0));
        }
        JSONObject json = obj("uaid", u.uaid(), "key", u.uaid(), "is_mine", mine ? 1 : 0,
                "user_name", u.privateProfile && !mine ? "Private user" : u.displayName(),
                "has_private_profile", u.privateProfile ? 1 : 0, "score", u.score,
                "position", store.usersByScore().indexOf(u) + 1, "weekly_score", store.weeklyScore(u),
                "counters", counters, "rank_level", level + 1, "points_to_next_level", Math.max(0, next - u.score),
                "ratio_to_next_level", ratio, "rank_name", ApiStore.LEVEL_NAMES[level],
                "rank_color", ApiStore.LEVEL_COLORS[level],
                "next_rank_name", ApiStore.LEVEL_NAMES[top ? level : level + 1],
                "next_rank_color", ApiStore.LEVEL_COLORS[top ? level : level + 1],
                "ratio_to_next_rank", ratio, "moderator", false);
        // Badges are added only on request, because list entries such as notification senders and
        // chart rows omit them.
        if (withBadges) {
            JSONArray badges = new JSONArray();
            for (Map.Entry<String, Long> badge : u.badges.entrySet()) {
                badges.put(badgeJson(badge.getKey(), badge.getValue(), u));
            }
            json.put("badges", badges);
        }
        return json;
    }

    /**
     * Values hold the name, description, instructions and color, read by index 0 to 3 in
     * badgeJson. Every badge type stored on a user needs an entry here, since badgeJson reads the
     * array without a check.
     */
    private static final Map<String, String[]> BADGES = new LinkedHashMap<>();

    static {
        BADGES.put("first_lyrics", new String[]{"First words", "You added lyrics for the first time", "Add the lyrics of a song", "#4caf50"});
        BADGES.put("first_sync", new String[]{"On the beat", "You synced lyrics for the first time", "Sync the lines of a song", "#03a9f4"});
        BADGES.put("first_translation", new String[]{"Bridge builder", "You translated lyrics for the first time", "Translate the lines of a song", "#9c27b0"});
        BADGES.put("first_review", new String[]{"Second pair of eyes", "You reviewed lyrics for the first time", "Vote on lyrics waiting for review", "#ff9800"});
        BADGES.put("ten_lyrics", new String[]{"Ten songs deep", "You added or edited the lyrics of ten songs", "Add or edit ten lyrics", "#f44336"});
    }

    private JSONObject badgeJson(String type, long time, User u) throws JSONException {
        // The badge key joins type and uaid, so each user has one key per badge type. last_updated
        // is the time the badge was given.
        String[] info = BADGES.get(type);
        return obj("badge", obj("type_id", type, "key", type + ":" + u.uaid(), "name", info[0],
                "description", info[1], "instructions", info[2], "color", info[3],
                "last_updated", ApiStore.timestamp(time), "user_id", u.uaid()));
    }

    /** The header of a contribution reply (MXMCrowdPostFeedback): the new score, bonuses, new badges. */
    private Reply feedbackReply(Reply reply, Request r, User u, String bonusType, int points, String description,
                                List<String> newBadges) throws JSONException {
        // Call this after store.award, so that the user_score header already shows the new score
        // and level.
        reply.header("user_score", obj("user", crowdUser(u, r, true)));
        JSONArray bonuses = new JSONArray();
        // A contribution worth no points, such as unchanged lyrics, sends an empty bonus list
        // instead of a zero bonus.
        if (points > 0) {
            bonuses.put(obj("bonus", obj("type_id", bonusType, "score", points, "description", description)));
        }
        reply.header("feedback_bonuses", bonuses);
        JSONArray badges = new JSONArray();
        // New badges are stamped with the current time, since the award has just happened.
        for (String badge : newBadges) {
            badges.put(badgeJson(badge, System.currentTimeMillis(), u));
        }
        reply.header("badges", badges);
        return reply;
    }

    private JSONObject pollJson(Lyrics l) throws JSONException {
        // Percentages use integer division. Three ok votes out of four give 75 positive and 25
        // negative; two out of three give 66 and 34. With no votes, positive is 100 for verified
        // lyrics and 0 otherwise. Progress is votes × 100 / POLL_SIZE, capped at 100, and
        // verification forces it to 100.
        int votes = l.votes.size();
        int ok = 0;
        for (boolean vote : l.votes.values()) {
            if (vote) {
                ok++;
            }
        }
        int positive = votes == 0 ? (l.verified ? 100 : 0) : ok * 100 / votes;
        int negative = votes == 0 ? 0 : 100 - positive;
        int progress = l.verified ? 100 : Math.min(100, votes * 100 / ApiStore.POLL_SIZE);
        return obj("poll_progress_ratio", progress, "positive_votes_ratio", positive, "negative_votes_ratio", negative);
    }

    private JSONObject lyricsJson(Lyrics l, Request r, Set<String> parts) throws JSONException {
        // Several parts add extra fields to the lyrics object. lyrics_crowd or user adds the
        // author, either of those or lyrics_verified_by adds the verifier, lyrics_poll or
        // lyrics_crowd adds the poll, and lyrics_vote or lyrics_crowd adds the caller's own vote
        // when one exists.
        User me = me(r);
        JSONObject json = obj("lyrics_id", l.id, "lyrics_body", l.body, "lyrics_language", l.language,
                "lyrics_copyright", COPYRIGHT, "updated_time", ApiStore.timestamp(l.updated),
                "can_edit", 1, "verified", l.verified ? 1 : 0, "locked", 0, "restricted", 0,
                "instrumental", l.instrumental() ? 1 : 0, "explicit", 0);
        json.put("pixel_tracking_url", pixelUrl("lyrics", l.id));
        boolean crowd = parts.contains("lyrics_crowd") || parts.contains("user");
        if (crowd && l.author != null) {
            json.put("lyrics_user", obj("user", crowdUser(l.author, r, false)));
        }
        // The verifier is sent as a one-element array, and only once the lyrics are verified.
        if ((crowd || parts.contains("lyrics_verified_by")) && l.verified && l.verifiedBy != null) {
            json.put("lyrics_verified_by", new JSONArray().put(obj("user", crowdUser(l.verifiedBy, r, false))));
        }
        if (parts.contains("lyrics_poll") || parts.contains("lyrics_crowd")) {
            json.put("poll", pollJson(l));
        }
        Boolean vote = me != null ? l.votes.get(me.id) : null;
        if (vote != null && (parts.contains("lyrics_vote") || parts.contains("lyrics_crowd"))) {
            json.put("vote", obj("voting", "lyrics", "vote", vote ? "ok" : "ko"));
        }
        // Asks the caller to vote only when they are signed in, have not voted, did not write the
        // lyrics and the poll is still open.
        if (me != null && vote == null && l.pollOpen() && l.author.id != me.id) {
            json.put("action_requested", "vote");
        }
        return json;
    }

    /** The tracking pixel of shown lyrics or subtitles, on this server (ApiServer counts its hits). */
    private String pixelUrl(String kind, long id) {
        // For example, lyrics 42 give the base URL plus PIXEL_PREFIX plus "lyrics/42".
        return server.getBaseUrl() + ApiServer.PIXEL_PREFIX + kind + "/" + id;
    }

    private JSONObject subtitleJson(Subtitle s, Track t, Request r) throws JSONException {
        // The body is the synced lines' JSON array sent as text. Subtitles have no poll of their
        // own, so verified is taken from the track's current lyrics.
        JSONObject json = obj("subtitle_id", s.id, "subtitle_body", s.lines.toString(),
                "subtitle_language", s.language, "subtitle_length", s.length, "restricted", 0,
                "lyrics_copyright", COPYRIGHT, "updated_time", ApiStore.timestamp(s.updated),
                "can_edit", 1, "verified", t.lyrics != null && t.lyrics.verified ? 1 : 0, "locked", 0);
        json.put("pixel_tracking_url", pixelUrl("subtitle", s.id));
        if (s.author != null) {
            json.put("subtitle_user", obj("user", crowdUser(s.author, r, false)));
        }
        return json;
    }

    private JSONObject feedbackJson(Feedback f, Request r, boolean withTrack, boolean withUser) throws JSONException {
        // The track may since have been removed, so artist_id falls back to 0 and the track part
        // is skipped. app_id comes from the session of the caller, not from the feedback.
        Track track = store.tracks.get(f.trackId);
        // Each time field carries the creation time, and created_date is the first ten characters
        // of that timestamp. group_key repeats the type.
        JSONObject json = obj("key", f.key, "group_key", f.type, "app_id", r.session != null ? r.session.appId : null,
                "type_id", f.type, "lyrics_id", f.lyricsId, "subtitle_id", f.subtitleId,
                "commontrack_id", f.trackId, "artist_id", track != null ? track.artistId : 0,
                "description", f.description, "selected_text", f.selectedText,
                "original_title", f.originalTitle, "original_artist", f.originalArtist,
                "last_updated", ApiStore.timestamp(f.created), "create_timestamp", ApiStore.timestamp(f.created),
                "updated_time", ApiStore.timestamp(f.created), "created_date", ApiStore.timestamp(f.created).substring(0, 10),
                "is_expired", 0);
        if (withTrack && track != null) {
            json.put("track", trackJson(track, r));
        }
        if (withUser && f.user != null) {
            json.put("user", crowdUser(f.user, r, false));
        }
        return json;
    }

    // ------------------------------------------------------------------ session and account

    private JSONObject configBody(Request r) throws JSONException {
        // The caller must have set r.session; tokenGet does so before calling this. All four
        // endpoint roles point at this server, so every later call the app makes comes back here.
        Session session = r.session;
        String base = server.getBaseUrl();
        JSONArray endpoints = new JSONArray();
        for (String role : new String[]{"foreground", "background", "refresh", "default"}) {
            endpoints.put(obj("endpoint", obj("name", role, "url", base)));
        }
        JSONObject config = obj("endpoint_list", endpoints, "cluster", "local", "config_name", "local-api",
                "mxm_api_min_confidence", MIN_CONFIDENCE);
        // The music ID provider the app uses (its recognition SDK is a stand-in in stubs/).
        config.put("service_list", new JSONArray().put(obj("service", obj("name", "acrcloud", "type", "musicid",
                "musicid", obj("enabled", true, "timeout", 10000), "config", obj("name", "europe"))))
                // The quick questions about the lyrics under the player (crowd.track.actions.get).
                .put(obj("service", obj("name", "track_actions", "type", "track_actions", "track_actions",
                        obj("lyrics_questions_enabled_player_bottom_sheet", true))))
                // The floating lyrics' ads (its native ad and ad footer, each its placement), with
                // their retry limit: the app default (-1) retries a no-fill without end.
                .put(obj("service", obj("name", "bubbleserver", "type", "adserver", "bubble",
                        obj("enabled", true, "fb_ad_placement_id", "floating-bubble", "footer_ads_fb_placement_id",
                                "floating-footer", "max_retry_after_no_fill", 1, "footer_ads_refresh_time", 30))))
                // Ads on (MxmApplication.isAdsEnabled reads config.enabled, MXMServiceAppAds the
                // rest) for the lyrics footer, the lock screen and the interstitial at open. The
                // retry limit and the footer refresh time (seconds) are set: their app defaults
                // (-1) retry a no-fill and refresh the footer without end.
                .put(obj("service", obj("name", "appads", "type", "adserver", "config", obj("enabled", true),
                        "appads", obj("enabled", true, "max_retry_after_no_fill", 1, "footer_ads_refresh_time", 30,
                                "lyrics_enabled", true, "lockscreen_enabled", true, "interstitial_open_enabled", true)))));
        // The app's events go in batches (events.post) of three, or 30 s after the first.
        config.getJSONArray("service_list").put(obj("service", obj("name", "mxmevents", "type", "mxmevents",
                "mxmevents", obj("events_post_enabled", true, "block_size", 3, "max_expiration_time", 30, "max_retry_count", 3))));
        // The user object is added only for a signed-in session.
        JSONObject body = obj("user_token", session.token, "app_config", config);
        if (session.user != null) {
            User u = session.user;
            body.put("user", obj("user_id", u.uaid(), "id", u.uaid(), "name", u.displayName(), "email", u.email));
        }
        // The user's stored country takes precedence; otherwise the country part of the session
        // language is used, and without either no location is sent.
        String country = session.user != null && session.user.country != null ? session.user.country : countryOf(session.lang);
        if (country != null) {
            body.put("location", obj("GEOIP_CITY_COUNTRY_CODE", country));
        }
        return body;
    }

    /** "en_GB" → "GB"; null without a country. */
    static String countryOf(String lang) {
        // Examples: "en" has no underscore and gives null, "pt_br" gives "BR", and "es_419" gives
        // null because the part after the underscore is not two letters.
        if (lang == null) {
            return null;
        }
        int cut = lang.indexOf('_');
        String country = cut < 0 ? "" : lang.substring(cut + 1).trim().toUpperCase(Locale.ROOT);
        return country.matches("[A-Z]{2}") ? country : null;
    }

    private void readDevice(Request r, Session session) {
        // Only parameters that are present replace the stored values, so a call without lang keeps
        // the one sent earlier.
        if (r.param("lang") != null) {
            session.lang = r.param("lang");
        }
        if (r.param("model") != null) {
            session.model = r.param("model");
        }
        if (r.param("build_number") != null) {
            session.buildNumber = r.param("build_number");
        }
    }

    private Reply tokenGet(Request r) throws JSONException {
        // Both guid and app_id are required. This call runs before the app holds a user token, as
        // WITHOUT_TOKEN lists.
        String guid = r.require("guid");
        Session session = store.openSession(guid, r.require("app_id"));
        String captcha = r.param("captcha_id");
        // A captcha id from captchaPost can be used only once, since the set remove succeeds only
        // once. Using it lifts the captcha requirement and resets the failed logins of the new
        // session.
        if (captcha != null && store.captchaIds.remove(captcha)) {
            session.captchaRequired = false;
            session.failedLogins = 0;
        }
        readDevice(r, session);
        // configBody reads the session from the request, and this request arrived without one, so
        // it must be set first.
        r.session = session;
        return Reply.ok(configBody(r));
    }

    private Reply configGet(Request r) throws JSONException {
        readDevice(r, r.session);
        return Reply.ok(configBody(r));
    }

    private Reply captchaPost(Request r) throws JSONException {
        // The answer is compared without regard to case. A wrong answer, or a session without an
        // open challenge, gets success false and keeps the challenge, so the user can try again.
        JSONObject body = jsonBody(r);
        String answer = body.optString("response", "").trim();
        if (answer.isEmpty()) {
            throw new Request.BadInput("response is missing");
        }
        Session session = r.session;
        if (session == null || session.captchaChallenge == null || !session.captchaChallenge.equalsIgnoreCase(answer)) {
            return Reply.ok(obj("success", false));
        }
        session.captchaChallenge = null;
        // The new id is what tokenGet takes as captcha_id, which closes the loop that
        // credentialPost opened by setting captchaRequired.
        String id = store.newToken();
        store.captchaIds.add(id);
        return Reply.ok(obj("captcha_id", id, "success", true));
    }

    private static JSONObject jsonBody(Request r) {
        // A body that is a JSON array, or no JSON at all, is rejected as bad input.
        try {
            return new JSONObject(r.bodyText());
        } catch (JSONException e) {
            throw new Request.BadInput("the body is not a JSON object");
        }
    }

    private JSONObject credentialAccount(User u) {
        return obj("id", u.uaid(), "user_id", u.uaid(), "name", u.displayName(), "email", u.email,
                "first_name", u.firstName, "last_name", u.lastName, "user_type", "mxm", "verified", true,
                "last_updated", ApiStore.timestamp(u.created));
    }

    private Reply credentialPost(Request r) throws JSONException {
        // While a captcha is required, every credential call gets 401 "captcha", even one with a
        // correct password, until token.get brings a solved captcha id.
        Session session = r.session;
        if (session.captchaRequired) {
            return Reply.error(Reply.UNAUTHORIZED, "captcha");
        }
        JSONArray list = jsonBody(r).optJSONArray("credential_list");
        if (list == null) {
            throw new Request.BadInput("credential_list is missing");
        }
        JSONArray results = new JSONArray();
        // An empty credential list signs the session out.
        if (list.length() == 0) {
            session.user = null; // sign out
        }
        // Results follow the order of the list. A malformed item throws only when it is reached,
        // so earlier items have already been applied, including a sign-in.
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            JSONObject credential = item != null ? item.optJSONObject("credential") : null;
            if (credential == null) {
                throw new Request.BadInput("credential " + i + " is malformed");
            }
            results.put(obj("credential", credential(session, credential)));
        }
        // The failed count covers every login item of this call. An existing challenge is kept, so
        // a user already solving one is not given a new one.
        if (session.failedLogins >= ApiStore.MAX_FAILED_LOGINS) {
            session.captchaRequired = true;
            if (session.captchaChallenge == null) {
                // The challenge is the first six characters of a fresh token.
                session.captchaChallenge = store.newToken().substring(0, 6);
            }
        }
        return Reply.ok(results);
    }

    private JSONObject credential(Session session, JSONObject c) throws JSONException {
        // optString turns a missing type or action into "", so the switch below gets no null, and
        // an empty action ends in the default branch.
        String type = c.optString("type"), action = c.optString("action");
        String email = c.optString("email", "").trim();
        JSONObject result = obj("type", type, "action", action, "email", email);
        // Only "mxm" accounts are served. Other types answer with code 4008 and leave the session
        // unchanged.
        if (!"mxm".equals(type)) {
            // Sign-in through other services needs those services; this replacement has none.
            return result.put("error", obj("status_code", 4008, "description", "unsupported credential type"));
        }
        User user = store.findUserByEmail(email);
        switch (action) {
            case "login":
                // An unknown email and a wrong password get the same 4004 result. Only this branch
                // counts toward the captcha limit, and a success resets the count.
                if (user == null || !store.checkPassword(user, c.optString("password", null))) {
                    session.failedLogins++;
                    return result.put("error", obj("status_code", 4004, "description", "wrong email or password"));
                }
                session.failedLogins = 0;
                break;
            case "signup": {
                String password = c.optString("password", "");
                // Checked in order: the email's format (4007), then whether the email is taken
                // (4002), then a password of at least six characters (4003). The new user's
                // country comes from the session language.
                if (!EMAIL.matcher(email).matches()) {
                    return result.put("error", obj("status_code", 4007, "description", "invalid email"));
                }
                if (user != null) {
                    return result.put("error", obj("status_code", 4002, "description", "email already in use"));
                }
                if (password.length() < 6) {
                    return result.put("error", obj("status_code", 4003, "description", "password too short"));
                }
                user = store.createUser(email, password, c.optString("first_name", "").trim(),
                        c.optString("last_name", "").trim(), countryOf(session.lang));
                break;
            }
            case "forgotpassword":
                // The session user is not changed, since this branch returns before the assignment
                // at the end.
                if (user == null) {
                    return result.put("error", obj("status_code", 4004, "description", "unknown email"));
                }
                // No mail leaves this machine: the request is only acknowledged.
                return result.put("account", credentialAccount(user)).put("error", new JSONObject());
            case "changepassword":
            case "update": {
                User current = session.user;
                if (current == null) {
                    return result.put("error", obj("status_code", 4005, "description", "sign in first"));
                }
                // The email must belong to the signed-in user, so a password change cannot target
                // another account. The new password follows the same six-character minimum as
                // signup.
                if (action.equals("changepassword")) {
                    if (user == null || user.id != current.id) {
                        return result.put("error", obj("status_code", 4004, "description", "wrong email"));
                    }
                    String password = c.optString("new_password", "");
                    if (password.length() < 6) {
                        return result.put("error", obj("status_code", 4003, "description", "password too short"));
                    }
                    store.setPassword(current, password);
                } else {
                    // The email may stay the user's own, since that lookup finds the same id.
                    // Names left out of the request keep their current values through the
                    // optString defaults.
                    if (!EMAIL.matcher(email).matches()) {
                        return result.put("error", obj("status_code", 4007, "description", "invalid email"));
                    }
                    if (user != null && user.id != current.id) {
                        return result.put("error", obj("status_code", 4002, "description", "email already in use"));
                    }
                    current.email = email;
                    current.firstName = c.optString("first_name", current.firstName);
                    current.lastName = c.optString("last_name", current.lastName);
                }
                user = current;
                break;
            }
            default:
                return result.put("error", obj("status_code", 4008, "description", "unknown action"));
        }
        // Only the success paths that end with break reach this point, so every error result
        // leaves the session's user as it was.
        session.user = user;
        return result.put("id", user.uaid()).put("account", credentialAccount(user)).put("error", new JSONObject());
    }

    private Reply userGet(Request r) throws JSONException {
        // Without a signed-in user this answers 404, not 401.
        User u = me(r);
        if (u == null) {
            return Reply.status(Reply.NOT_FOUND);
        }
        Session s = r.session;
        String model = s.model != null ? s.model : "";
        JSONObject device = obj("guid", s.guid, "build_number", s.buildNumber,
                "manufacturer", modelPart(model, "manufacturer/"), "brand", modelPart(model, "brand/"),
                "model", modelPart(model, "model/"));
        JSONObject profile = obj("first_name", u.firstName, "last_name", u.lastName, "email", u.email,
                "user_type", "mxm", "user_id", u.uaid(), "name", u.displayName(), "user_nickname", u.firstName);
        JSONObject user = obj("id", u.uaid(), "user_id", u.uaid(), "name", u.displayName(), "profile", profile,
                "authorizations", obj("active", true, "private", u.privateProfile));
        return Reply.ok(obj("user", user, "device", device, "oauthtoken_list", new JSONArray()));
    }

    /** "manufacturer/A brand/B model/C" → the value after the given prefix. */
    private static String modelPart(String model, String prefix) {
        // For "manufacturer/A brand/B model/C D", the prefix "model/" gives "C D" and "brand/"
        // gives "B". A value ends where the nearest following " manufacturer/", " brand/" or "
        // model/" begins, and otherwise at the end of the string; an absent prefix gives null.
        int start = model.indexOf(prefix);
        if (start < 0) {
            return null;
        }
        start += prefix.length();
        int end = model.length();
        for (String other : new String[]{" manufacturer/", " brand/", " model/"}) {
            int at = model.indexOf(other, start);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        return model.substring(start, end);
    }

    private Reply userAuthorizationsPost(Request r) {
        User u = requireUser(r);
        JSONObject authorizations = jsonBody(r).optJSONObject("authorizations");
        // The key must be present. optBoolean then reads any value that is not a boolean as false.
        if (authorizations == null || !authorizations.has("private")) {
            throw new Request.BadInput("authorizations.private is missing");
        }
        u.privateProfile = authorizations.optBoolean("private");
        return Reply.ok(null);
    }

    private Reply oauth(Request r) {
        // A signed-in user is needed even for the get and delete calls.
        requireUser(r);
        if (r.method.endsWith(".post")) {
            // The code would be exchanged with the outside service, which this server cannot reach.
            return Reply.status(Reply.SERVER_ERROR);
        }
        return Reply.status(Reply.NOT_FOUND); // no token of that service is stored
    }

    // ------------------------------------------------------------------ matching and search

    /** The best track for the request's q_* (or id) parameters: {track, confidence, mode}; null when none. */
    private Object[] match(Request r) {
        // The steps run in order. A stored q_track_id or track_id gives confidence 100 and mode
        // "db", and so does a vanity id matched without regard to case. Otherwise every track is
        // scored against q_track, with q_artist, q_album and q_duration refining the score.
        long id = r.longParam("q_track_id", -1);
        if (id <= 0) {
            id = r.longParam("track_id", -1);
        }
        if (id > 0 && store.tracks.containsKey(id)) {
            return new Object[]{store.tracks.get(id), 100, "db"};
        }
        String vanity = r.param("commontrack_vanity_id");
        if (vanity != null) {
            for (Track t : store.tracks.values()) {
                if ((vanity(artistOf(t).name) + "/" + vanity(t.name)).equalsIgnoreCase(vanity)) {
                    return new Object[]{t, 100, "db"};
                }
            }
        }
        String qTrack = r.param("q_track");
        // Without q_track, an id or vanity id that found nothing simply gives no match; a request
        // with none of them is rejected as bad input.
        if (qTrack == null) {
            if (id > 0 || vanity != null) {
                return null;
            }
            throw new Request.BadInput("q_track or track_id is needed");
        }
        // q_album_artist is used only when q_artist is missing or a placeholder. With no usable
        // artist, every track gets the neutral artist score of 50 below.
        String qArtist = known(r.param("q_artist")) != null ? r.param("q_artist") : known(r.param("q_album_artist"));
        String qAlbum = known(r.param("q_album"));
        long duration = r.longParam("q_duration", -1);
        Track best = null;
        int bestScore = -1;
        for (Track t : store.tracks.values()) {
            int titleScore = ApiStore.similarity(qTrack, t.name);
            // A title scoring under 50 rules the track out, and so does an artist scoring under 40
            // when an artist was asked for.
            if (titleScore < 50) {
                continue;
            }
            int artistScore = 50;
            if (qArtist != null) {
                artistScore = ApiStore.similarity(qArtist, artistOf(t).name);
                if (artistScore < 40) {
                    continue;
                }
            }
            // The title weighs 60% and the artist 40%. Title 90 with artist 80 gives (540 + 320) /
            // 10 = 86; title 90 with no artist given gives (540 + 200) / 10 = 74.
            int score = (titleScore * 6 + artistScore * 4) / 10;
            // An album name scoring at least 85 adds 5, which can push a close score over the
            // threshold.
            if (qAlbum != null && ApiStore.similarity(qAlbum, store.albums.get(t.albumId).name) >= 85) {
                score += 5;
            }
            // A length difference of up to 5 costs nothing. A larger one is subtracted up to 30:
            // 200 against 212 costs 12, and a difference of 300 costs 30.
            if (duration > 0 && t.length > 0 && Math.abs(t.length - duration) > 5) {
                score -= (int) Math.min(30, Math.abs(t.length - duration));
            }
            score = Math.max(0, Math.min(100, score));
            // Only a strictly higher score replaces the best, so on a tie the track met first in
            // the store's iteration order wins.
            if (score > bestScore) {
                best = t;
                bestScore = score;
            }
        }
        // For example, min_confidence 30 leaves the floor at 50, while 70 raises it to 70.
        int minimum = Math.max(MIN_CONFIDENCE, r.intParam("min_confidence", 0));
        if (best == null || bestScore < minimum) {
            return null;
        }
        return new Object[]{best, bestScore, "search"};
    }

    /** Null for a missing name or a player's placeholder such as "<unknown>". */
    private static String known(String name) {
        // The name is returned as given, not in normalized form; only the test uses the normalized
        // text.
        String plain = ApiStore.normalize(name);
        return plain.isEmpty() || plain.equals("unknown") ? null : name;
    }

    private Reply matcher(Request r) throws JSONException {
        // With no match, "available" is 0 and the status is 404. With a match, the confidence and
        // mode from match go out as headers.
        Object[] match = match(r);
        if (match == null) {
            return Reply.status(Reply.NOT_FOUND).header("available", 0);
        }
        return Reply.ok(obj("track", trackJson((Track) match[0], r)))
                .header("confidence", match[1]).header("mode", match[2]).header("available", 1);
    }

    private Reply lyricsReply(Request r, Track t, Set<String> parts) throws JSONException {
        if (t.lyrics == null) {
            return Reply.status(Reply.NOT_FOUND).header("available", 0);
        }
        // Each served lyrics raises the track's views, and so its rating, including lyrics served
        // inside macro.subtitles.get.
        t.views++;
        JSONObject body = obj("lyrics", lyricsJson(t.lyrics, r, parts));
        // With lyrics_crowd the crowd list repeats the lyrics while their poll is open, marking
        // them as awaiting review; otherwise the list is empty.
        if (parts.contains("lyrics_crowd")) {
            JSONArray crowd = new JSONArray();
            if (t.lyrics.pollOpen()) {
                crowd.put(obj("lyrics", lyricsJson(t.lyrics, r, parts)));
            }
            body.put("crowd_lyrics_list", crowd);
        }
        return Reply.ok(body).header("available", 1);
    }

    private Reply subtitlesReply(Request r, Track t) throws JSONException {
        Subtitle s = t.subtitle;
        // With f_subtitle_length 180 and a deviation of 2, a subtitle 183 long is 3 away and gives
        // 404. The deviation defaults to 0, so a length given without a deviation must match
        // exactly.
        long wanted = r.longParam("f_subtitle_length", -1);
        long deviation = r.longParam("f_subtitle_length_max_deviation", 0);
        if (s == null || (wanted > 0 && Math.abs(s.length - wanted) > deviation)) {
            return Reply.status(Reply.NOT_FOUND).header("available", 0);
        }
        JSONArray list = new JSONArray().put(obj("subtitle", subtitleJson(s, t, r)));
        return Reply.ok(obj("subtitle_list", list)).header("available", 1);
    }

    private Reply snippetReply(Track t) throws JSONException {
        if (t.lyrics == null || t.lyrics.instrumental()) {
            return Reply.status(Reply.NOT_FOUND);
        }
        // The snippet is the most repeated line (the chorus), else the first one.
        Map<String, Integer> counts = new LinkedHashMap<>();
        Map<String, String> original = new HashMap<>();
        // Lines are counted in normalized form, and the first spelling of each is kept for the
        // reply.
        for (String line : ApiStore.lines(t.lyrics.body)) {
            String key = ApiStore.normalize(line);
            counts.put(key, counts.getOrDefault(key, 0) + 1);
            original.putIfAbsent(key, line);
        }
        String best = null;
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            // Only a strictly higher count replaces the best, so among equal counts the earliest
            // line wins. Lines A, B, A, C give A; when every line is unique, the first line is the
            // snippet.
            if (best == null || entry.getValue() > counts.get(best)) {
                best = entry.getKey();
            }
        }
        return Reply.ok(obj("snippet", obj("snippet_id", t.lyrics.id, "snippet_language", t.lyrics.language,
                "restricted", 0, "instrumental", 0, "snippet_body", original.get(best),
                "updated_time", ApiStore.timestamp(t.lyrics.updated))));
    }

    private Reply macroSubtitles(Request r) throws JSONException {
        // Bundles the five sub-calls, each as its own envelope under its method name, and answers
        // 200 at the top level even when nothing matched. With a match the same handlers run as
        // for the single calls, so their side effects, such as the view count, happen here too.
        Object[] match = match(r);
        JSONObject calls = new JSONObject();
        Reply top;
        if (match == null) {
            // An empty body: MacroTrackHandler reads matcher.track.get's message.body.track unguarded.
            Reply noMatch = Reply.status(Reply.NOT_FOUND);
            noMatch.body = new JSONObject();
            calls.put("matcher.track.get", noMatch.toEnvelope(0));
            for (String call : new String[]{"track.lyrics.get", "track.subtitles.get", "track.snippet.get", "userblob.get"}) {
                calls.put(call, Reply.status(Reply.NOT_FOUND).toEnvelope(0));
            }
            top = Reply.ok(obj("macro_calls", calls));
        } else {
            Track t = (Track) match[0];
            calls.put("matcher.track.get", Reply.ok(obj("track", trackJson(t, r)))
                    .header("confidence", match[1]).header("mode", match[2]).toEnvelope(0));
            calls.put("track.lyrics.get", lyricsReply(r, t, r.parts()).toEnvelope(0));
            calls.put("track.subtitles.get", subtitlesReply(r, t).toEnvelope(0));
            calls.put("track.snippet.get", snippetReply(t).toEnvelope(0));
            calls.put("userblob.get", blobForTrack(r, t));
            top = Reply.ok(obj("macro_calls", calls)).header("confidence", match[1]).header("mode", match[2]);
        }
        return top;
    }

    private Reply trackSearch(Request r) throws JSONException {
        // Every filter given must pass. Both f_artist_id and f_artist_id_extended are compared
        // with the track's artist, and q searches the title, artist, album and lyrics together.
        String q = r.param("q"), qTrack = r.param("q_track"), qArtist = r.param("q_artist");
        String qLyrics = r.param("q_lyrics"), qTrackArtist = r.param("q_track_artist");
        long artistId = r.longParam("f_artist_id", -1);
        long extended = r.longParam("f_artist_id_extended", -1);
        boolean hasLyrics = r.flag("f_has_lyrics");
        List<Object[]> hits = new ArrayList<>();
        for (Track t : store.tracks.values()) {
            Artist a = artistOf(t);
            String lyrics = t.lyrics != null ? t.lyrics.body : "";
            if ((artistId > 0 && t.artistId != artistId) || (extended > 0 && t.artistId != extended)
                    || (hasLyrics && t.lyrics == null)
                    || (qTrack != null && !ApiStore.containsWords(t.name, qTrack))
                    || (qArtist != null && !ApiStore.containsWords(a.name, qArtist))
                    || (qLyrics != null && !ApiStore.containsWords(lyrics, qLyrics))
                    || (qTrackArtist != null && !ApiStore.containsWords(t.name + " " + a.name, qTrackArtist))
                    || (q != null && !ApiStore.containsWords(t.name + " " + a.name + " "
                    + store.albums.get(t.albumId).name + " " + lyrics, q))) {
                continue;
            }
            // The score starts from the rating, adds 200 when q's words are in the title, and adds
            // twice the title similarity when q_track is given.
            int score = rating(t);
            if (q != null && ApiStore.containsWords(t.name, q)) {
                score += 200;
            }
            if (qTrack != null) {
                score += ApiStore.similarity(qTrack, t.name) * 2;
            }
            hits.add(new Object[]{t, score});
        }
        // List.sort is stable, so tracks with equal scores keep the store's iteration order.
        hits.sort((x, y) -> Integer.compare((Integer) y[1], (Integer) x[1]));
        List<Track> result = new ArrayList<>();
        for (Object[] hit : hits) {
            result.add((Track) hit[0]);
        }
        return trackListReply(result, r, 10);
    }

    private Reply macroSearch(Request r) throws JSONException {
        // The tiers are an exact title 1000, words in the title 800, in the title and artist 600,
        // in the artist and album 400, and in the lyrics 200. The rating (at most 100) is added to
        // the tier, so tiers never cross: 800 + 100 = 900 still ranks below 1000.
        String q = r.require("q");
        List<Object[]> trackHits = new ArrayList<>();
        for (Track t : store.tracks.values()) {
            Artist a = artistOf(t);
            int score;
            if (ApiStore.similarity(q, t.name) == 100) {
                score = 1000;
            } else if (ApiStore.containsWords(t.name, q)) {
                score = 800;
            } else if (ApiStore.containsWords(t.name + " " + a.name, q)) {
                score = 600;
            } else if (ApiStore.containsWords(a.name + " " + store.albums.get(t.albumId).name, q)) {
                score = 400;
            } else if (t.lyrics != null && ApiStore.containsWords(t.lyrics.body, q)) {
                score = 200;
            } else {
                continue;
            }
            trackHits.add(new Object[]{t, score + rating(t)});
        }
        trackHits.sort((x, y) -> Integer.compare((Integer) y[1], (Integer) x[1]));
        List<Artist> artistHits = new ArrayList<>();
        for (Artist a : store.artists.values()) {
            if (ApiStore.containsWords(a.name, q)) {
                artistHits.add(a);
            }
        }
        // Artists are ordered by how closely their name matches the query, most similar first.
        artistHits.sort(Comparator.comparingInt((Artist a) -> -ApiStore.similarity(q, a.name)));
        // Both lists take their first "size" hits, with no page offset, so this reply always holds
        // the first page.
        int size = r.pageSize(10);
        JSONArray tracks = new JSONArray();
        for (int i = 0; i < Math.min(size, trackHits.size()); i++) {
            tracks.put(obj("track", trackJson((Track) trackHits.get(i)[0], r)));
        }
        JSONArray artists = new JSONArray();
        for (int i = 0; i < Math.min(size, artistHits.size()); i++) {
            artists.put(obj("artist", artistJson(artistHits.get(i))));
        }
        JSONObject best = new JSONObject();
        // The artist is the best match only when its name matches the query exactly and no track
        // reached the exact-title tier of 1000. When neither list has hits, best_match is an empty
        // object.
        boolean artistFirst = !artistHits.isEmpty() && ApiStore.similarity(q, artistHits.get(0).name) == 100
                && (trackHits.isEmpty() || (Integer) trackHits.get(0)[1] < 1000);
        if (artistFirst) {
            best = obj("type", "artist", "id", artistHits.get(0).id);
        } else if (!trackHits.isEmpty()) {
            best = obj("type", "track", "id", ((Track) trackHits.get(0)[0]).id);
        }
        JSONObject results = obj("track_list", tracks, "artist_list", artists, "best_match", best);
        // The count adds track hits and artist hits before either list is cut to the page size.
        return Reply.ok(obj("macro_result_list", results)).header("available", trackHits.size() + artistHits.size());
    }

    // ------------------------------------------------------------------ contributions

    private Reply lyricsPost(Request r) throws JSONException {
        // The body is cleaned before any comparison, so a repost that differs from the stored
        // lyrics only in spacing counts as unchanged.
        User u = requireUser(r);
        Map<String, String> form = r.form();
        String body = form.get("lyrics_body");
        if (body == null || body.trim().isEmpty()) {
            throw new Request.BadInput("lyrics_body is empty");
        }
        body = cleanLyrics(body);
        Track t;
        // With an explicit track_id the track must exist. Otherwise a fuzzy match is tried, and
        // when none is found a track is created from q_track, q_artist and q_album, so a new song
        // can enter the catalogue with its lyrics.
        if (r.longParam("track_id", -1) > 0) {
            t = track(r);
        } else {
            // A track the catalogue lacks (a song of the user's library) is added with the lyrics.
            Object[] match = match(r);
            t = match != null ? (Track) match[0]
                    : store.findOrCreateTrack(r.require("q_track"), r.require("q_artist"), r.param("q_album"), 0);
        }
        Lyrics old = t.lyrics;
        Reply reply;
        // Identical lyrics earn no points and leave the stored lyrics, their votes and their sync
        // untouched.
        if (old != null && old.body.equals(body)) {
            reply = Reply.ok(obj("lyrics", lyricsJson(old, r, r.parts())));
            return feedbackReply(reply, r, u, "lyrics_unchanged", 0, "The lyrics are the same", new ArrayList<>());
        }
        // The language falls back to the old lyrics' language and then to "en".
        String language = r.param("lyrics_language") != null ? r.param("lyrics_language")
                : old != null ? old.language : "en";
        Lyrics lyrics = store.newLyrics(body, language, u);
        t.lyrics = lyrics;
        t.updated = lyrics.updated;
        // The sync survives an edit only when its non-empty lines still match the new body line
        // for line in normalized form; otherwise the track is left without a subtitle.
        if (t.subtitle != null && !sameLines(t.subtitle.lines, body)) {
            t.subtitle = null; // the synced lines no longer match the words: the track waits for a new sync
        }
        // Instrumental lyrics earn 5 points, new lyrics 20 and an edit 10.
        int points = lyrics.instrumental() ? 5 : old == null ? 20 : 10;
        List<String> badges = store.award(u, points, "lyrics_changed");
        store.addFeedback("lyrics_changed", u.owner(), u, t, lyrics.id, 0, null, points);
        if (old != null && old.author != null) {
            store.notifyUser(old.author, u, t, "lyrics_edited", "lyrics",
                    u.displayName() + " edited your lyrics of " + t.name, 0);
        }
        reply = Reply.ok(obj("lyrics", lyricsJson(lyrics, r, r.parts()), "track", trackJson(t, r)));
        return feedbackReply(reply, r, u, old == null ? "lyrics_added" : "lyrics_edited", points,
                old == null ? "Lyrics added" : "Lyrics edited", badges);
    }

    /** Trims the lines, drops trailing blanks and keeps at most one empty line in a row. */
    static String cleanLyrics(String body) {
        // For example, "  Hello   world \r\n\r\n\r\nSecond\n\n" becomes "Hello world\n\nSecond".
        // Leading blank lines never set the blank flag, trailing ones never reach an append, and
        // runs of spaces and tabs inside a line become a single space.
        StringBuilder out = new StringBuilder();
        boolean blank = false;
        for (String line : body.replace("\r\n", "\n").split("\n")) {
            String trimmed = line.trim().replaceAll("[ \\t]+", " ");
            if (trimmed.isEmpty()) {
                blank = out.length() > 0;
                continue;
            }
            if (out.length() > 0) {
                out.append(blank ? "\n\n" : "\n");
            }
            out.append(trimmed);
            blank = false;
        }
        return out.toString();
    }

    private static boolean sameLines(JSONArray synced, String body) {
        // Empty synced texts, the timed gaps between lines, are skipped. Both lists are then
        // compared in order, so a changed order or a repeated line makes them differ.
        List<String> a = new ArrayList<>();
        for (int i = 0; i < synced.length(); i++) {
            String text = ApiStore.normalize(synced.optJSONObject(i).optString("text"));
            if (!text.isEmpty()) {
                a.add(text);
            }
        }
        List<String> b = new ArrayList<>();
        for (String line : ApiStore.lines(body)) {
            b.add(ApiStore.normalize(line));
        }
        return a.equals(b);
    }

    private Reply lyricsValidate(Request r) {
        // Changes nothing and needs no sign-in: it returns the cleaned body and a resync hint as
        // headers.
        String body = r.form().get("lyrics_body");
        if (body == null || body.trim().isEmpty()) {
            throw new Request.BadInput("lyrics_body is empty");
        }
        String clean = cleanLyrics(body);
        Track t = r.longParam("track_id", -1) > 0 ? store.tracks.get(r.longParam("track_id", -1)) : null;
        // -1: no synced lines to keep; 0: the synced lines stay, their text is updated; 1: resync.
        int resync = t == null || t.subtitle == null ? -1 : !sameLines(t.subtitle.lines, clean) ? 1 : 0;
        return Reply.ok(null).header("lyrics_body", clean).header("needs_resync", resync);
    }

    private Reply subtitlePost(Request r) throws JSONException {
        // Each posted line needs "text" or "x", and a time taken from "t" or from time.total.
        // Times must not go below zero or decrease, and with a known length they may reach at most
        // one past it: for a length of 200, 200.8 passes and 201.5 fails. Equal times are allowed.
        User u = requireUser(r);
        Track t = track(r);
        String raw = r.form().get("subtitle_body");
        JSONArray posted;
        try {
            posted = new JSONArray(raw == null ? "" : raw);
        } catch (JSONException e) {
            throw new Request.BadInput("subtitle_body is not a JSON array");
        }
        // A missing or non-positive length falls back to the track's length.
        int length = r.intParam("length", 0);
        if (length <= 0) {
            length = t.length;
        }
        JSONArray lines = new JSONArray();
        List<String> texts = new ArrayList<>();
        double last = -1;
        for (int i = 0; i < posted.length(); i++) {
            JSONObject line = posted.optJSONObject(i);
            if (line == null || (!line.has("text") && !line.has("x"))) { // "x": the app's compact sync format
                throw new Request.BadInput("line " + i + " has no text");
            }
            double seconds = line.optDouble("t", -1);
            if (seconds < 0 && line.optJSONObject("time") != null) {
                seconds = line.optJSONObject("time").optDouble("total", -1);
            }
            if (seconds < 0 || seconds < last || (length > 0 && seconds > length + 1)) {
                throw new Request.BadInput("line " + i + " has a wrong time");
            }
            last = seconds;
            // "text" is preferred, and "x" is used only when "text" is absent.
            String text = line.optString("text", line.optString("x")).trim();
            lines.put(ApiStore.lineJson(text, seconds));
            // Lines with empty text stay in the stored sync as gaps but are left out of the text
            // list used to build lyrics.
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        if (texts.isEmpty()) {
            throw new Request.BadInput("no synced line has text");
        }
        // Synced lines must match the track's lyrics unless these are instrumental. A track
        // without lyrics gets them from the synced texts, joined by newlines, in "en", with the
        // syncer as author.
        if (t.lyrics != null && !t.lyrics.instrumental() && !sameLines(lines, t.lyrics.body)) {
            throw new Request.BadInput("the synced lines are not the lyrics of the track");
        }
        if (t.lyrics == null) {
            t.lyrics = store.newLyrics(String.join("\n", texts), "en", u);
        }
        boolean first = t.subtitle == null;
        t.subtitle = store.newSubtitle(lines, length, t.lyrics.language, u);
        t.updated = t.subtitle.updated;
        // A first sync earns 15 points and a resync 8.
        int points = first ? 15 : 8;
        List<String> badges = store.award(u, points, "lyrics_subtitle_added");
        store.addFeedback("lyrics_subtitle_added", u.owner(), u, t, t.lyrics.id, t.subtitle.id, null, points);
        store.notifyUser(t.lyrics.author, u, t, "subtitle_added", "sync",
                u.displayName() + " synced your lyrics of " + t.name, 0);
        Reply reply = Reply.ok(obj("subtitle", subtitleJson(t.subtitle, t, r)));
        return feedbackReply(reply, r, u, "subtitle_added", points, first ? "Lyrics synced" : "Sync improved", badges);
    }

    private Reply lyricsFeedbackPost(Request r) {
        // Only the "lyrics_to_add" request is known. Anonymous sessions may send it too, since it
        // is keyed by the session owner.
        if (!"lyrics_to_add".equals(r.param("feedback"))) {
            throw new Request.BadInput("unknown feedback");
        }
        Track t = track(r);
        String owner = r.session.owner();
        // Each owner counts once per track: a repeated request changes nothing and only reports
        // the current count.
        for (Feedback f : store.feedback.values()) {
            if (f.owner.equals(owner) && f.trackId == t.id && f.type.equals("lyrics_missing")) {
                return Reply.ok(null).header("available", t.lyricsRequests); // asked already
            }
        }
        t.lyricsRequests++;
        store.addFeedback("lyrics_missing", owner, me(r), t, 0, 0, null, 0);
        if (me(r) != null) {
            // Awards no points, only the lyrics_missing counter kind, and only to a signed-in
            // user.
            store.award(me(r), 0, "lyrics_missing");
        }
        return Reply.ok(null).header("available", t.lyricsRequests);
    }

    private Lyrics lyricsOf(Request r, Track t) {
        // Only the track's current lyrics id is accepted; the id of lyrics replaced by an edit
        // gives 404.
        long lyricsId = r.requireLong("lyrics_id");
        if (t.lyrics == null || t.lyrics.id != lyricsId) {
            throw new NotFound("lyrics " + lyricsId);
        }
        return t.lyrics;
    }

    private Reply pollGet(Request r) throws JSONException {
        Track t = track(r);
        return Reply.ok(obj("poll", pollJson(lyricsOf(r, t))));
    }

    private Reply voteGet(Request r) throws JSONException {
        // The track and lyrics are checked before sign-in, so an unknown id answers 404 even to an
        // anonymous caller.
        Track t = track(r);
        Lyrics l = lyricsOf(r, t);
        User u = requireUser(r);
        Boolean vote = l.votes.get(u.id);
        if (vote == null) {
            return Reply.status(Reply.NOT_FOUND);
        }
        return Reply.ok(obj("vote", obj("voting", "lyrics", "vote", vote ? "ok" : "ko")));
    }

    private Reply votePost(Request r) throws JSONException {
        // A user can change their vote. Only the first vote earns 2 points, files feedback and
        // notifies the author. Authors cannot vote on their own lyrics.
        User u = requireUser(r);
        Track t = track(r);
        Lyrics l = lyricsOf(r, t);
        String vote = r.require("vote");
        if (!vote.equals("ok") && !vote.equals("ko")) {
            throw new Request.BadInput("vote must be ok or ko");
        }
        if (l.author != null && l.author.id == u.id) {
            return Reply.error(Reply.FORBIDDEN, "own_lyrics");
        }
        boolean first = !l.votes.containsKey(u.id);
        // The poll state is read before the vote is stored, so verification or rejection happens
        // once, on the exact vote that closes the poll.
        boolean wasOpen = l.pollOpen();
        l.votes.put(u.id, vote.equals("ok"));
        int points = first ? 2 : 0;
        List<String> badges = store.award(u, points, first ? "vote" : null);
        if (first) {
            store.addFeedback(vote.equals("ok") ? "lyrics_ok" : "lyrics_ko", u.owner(), u, t, l.id, 0, null, points);
            store.notifyUser(l.author, u, t, "lyrics_vote", "review",
                    u.displayName() + " reviewed your lyrics of " + t.name, 0);
        }
        if (wasOpen && !l.pollOpen()) {
            JSONObject poll = pollJson(l);
            // Exactly 50% positive passes; 3 ok votes out of 5 give 60, which verifies the lyrics
            // and gives their author 10 points.
            if (poll.getInt("positive_votes_ratio") >= 50) {
                l.verified = true;
                l.verifiedBy = u;
                store.award(l.author, 10, null);
                store.addFeedback("lyrics_published", l.author.owner(), l.author, t, l.id, 0, null, 10);
                store.notifyUser(l.author, null, t, "lyrics_verified", "lyrics",
                        "Your lyrics of " + t.name + " passed the review", 10);
            } else {
                store.notifyUser(l.author, null, t, "lyrics_rejected", "review",
                        "Reviewers found mistakes in your lyrics of " + t.name, 0);
            }
        }
        Reply reply = Reply.ok(obj("poll", pollJson(l)));
        return feedbackReply(reply, r, u, "lyrics_reviewed", points, "Lyrics reviewed", badges);
    }

    // ------------------------------------------------------------------ translations

    private Reply translationsGet(Request r) throws JSONException {
        Track t = track(r);
        // Translations are listed in the order of the current lyrics' distinct lines, so
        // translations of lines an edit has removed are kept but no longer returned.
        String language = r.require("selected_language").toLowerCase(Locale.ROOT);
        if (t.lyrics == null || t.lyrics.instrumental()) {
            return Reply.status(Reply.NOT_FOUND);
        }
        Map<String, Translation> lines = t.translations.getOrDefault(language, Collections.emptyMap());
        JSONArray list = new JSONArray();
        for (String line : distinctLines(t.lyrics.body)) {
            Translation tr = lines.get(line);
            if (tr == null) {
                continue;
            }
            JSONObject json = obj("key", tr.key, "snippet", tr.snippet, "description", tr.text,
                    "matched_line", tr.snippet, "language", language, "selected_language", language,
                    "last_updated", ApiStore.timestamp(tr.updated), "can_translate", 1);
            if (t.subtitle != null) {
                json.put("subtitle_matched_line", tr.snippet);
            }
            if (tr.user != null) {
                json.put("user", crowdUser(tr.user, r, false));
            }
            list.put(obj("translation", json));
        }
        return Reply.ok(obj("translations_list", list)).header("available", list.length());
    }

    private Reply translationsPost(Request r) throws JSONException {
        // Bad entries do not fail the call. Each is sent back in not_saved with a hint,
        // wrong_language or line_not_found, while the others are saved.
        User u = requireUser(r);
        Track t = track(r);
        if (t.lyrics == null || t.lyrics.instrumental()) {
            return Reply.status(Reply.NOT_FOUND);
        }
        JSONArray list;
        try {
            list = new JSONArray(r.form().getOrDefault("translations_list", ""));
        } catch (JSONException e) {
            throw new Request.BadInput("translations_list is not a JSON array");
        }
        List<String> lyricsLines = distinctLines(t.lyrics.body);
        JSONArray notSaved = new JSONArray();
        int saved = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry == null) {
                throw new Request.BadInput("translation " + i + " is malformed");
            }
            String snippet = entry.optString("snippet", "");
            String text = entry.optString("description", "").trim();
            String language = entry.optString("selected_language", "").toLowerCase(Locale.ROOT);
            String hint = null;
            // The target language must differ from the lyrics' own language.
            if (!LANGUAGE.matcher(language).matches() || language.equals(t.lyrics.language)) {
                hint = "wrong_language";
            } else if (!lyricsLines.contains(ApiStore.normalize(snippet))) {
                hint = "line_not_found";
            }
            if (hint != null) {
                notSaved.put(obj("ids", entry.optString("ids", "0"), "snippet", snippet, "description", text, "hint", hint));
                continue;
            }
            Map<String, Translation> lines = t.translations.computeIfAbsent(language, k -> new LinkedHashMap<>());
            String key = ApiStore.normalize(snippet);
            Translation old = lines.get(key);
            // An empty description deletes an existing translation and counts as saved; an empty
            // description for an untranslated line is skipped without a trace.
            if (text.isEmpty()) {
                if (old != null) {
                    lines.remove(key);
                    saved++;
                }
                continue;
            }
            Translation tr = new Translation();
            // An edit keeps the old key, so clients that stored the key still find the line.
            tr.key = old != null ? old.key : store.newTranslationKey();
            tr.snippet = snippet.trim();
            tr.text = text;
            tr.user = u;
            tr.updated = System.currentTimeMillis();
            lines.put(key, tr);
            saved++;
            if (old != null && old.user != null) {
                store.notifyUser(old.user, u, t, "translation_edited", "translation",
                        u.displayName() + " changed your translation of " + t.name, 0);
            }
        }
        // One point per saved or deleted line, capped at 20: 35 lines earn 20.
        int points = Math.min(20, saved);
        List<String> badges = store.award(u, points, saved > 0 ? "translation" : null);
        Reply reply = Reply.ok(null).header("available", saved);
        if (notSaved.length() > 0) {
            reply.header("not_saved", notSaved);
        }
        return feedbackReply(reply, r, u, "translation_added", points, "Lines translated", badges);
    }

    private double translatedShare(Track t, String language) {
        // Measured over distinct normalized lines: 4 of 10 lines translated give 0.4. Missing or
        // instrumental lyrics and empty line lists give 0.
        if (t.lyrics == null || t.lyrics.instrumental()) {
            return 0;
        }
        List<String> lines = distinctLines(t.lyrics.body);
        Map<String, Translation> done = t.translations.getOrDefault(language, Collections.emptyMap());
        int count = 0;
        for (String line : lines) {
            if (done.containsKey(line)) {
                count++;
            }
        }
        return lines.isEmpty() ? 0 : count / (double) lines.size();
    }

    private Reply translationSearch(Request r) throws JSONException {
        String language = r.require("language_to").toLowerCase(Locale.ROOT);
        double minimum;
        try {
            // Read from the raw parameters because this value is fractional.
            minimum = Double.parseDouble(r.params.getOrDefault("min_completed", "0"));
        } catch (NumberFormatException e) {
            throw new Request.BadInput("min_completed is not a number");
        }
        List<Track> result = new ArrayList<>();
        for (Track t : store.tracks.values()) {
            double share = translatedShare(t, language);
            // A track needs at least one translated line, even with min_completed 0. With
            // min_completed 0.5, a track at 0.4 is left out.
            if (share > 0 && share >= minimum) {
                result.add(t);
            }
        }
        boolean ascending = "asc".equalsIgnoreCase(r.param("s_track_rating"));
        // Highest rating first unless s_track_rating is "asc".
        result.sort(Comparator.comparingInt((Track t) -> ascending ? rating(t) : -rating(t)));
        return trackListReply(result, r, 30);
    }

    private Reply suggestions(Request r, String kind) throws JSONException {
        User u = me(r);
        // Only the translations kind requires a language. For the other kinds f_lyrics_language is
        // optional and only the votes filter reads it.
        String language = kind.equals("translations") ? r.require("language").toLowerCase(Locale.ROOT)
                : r.param("f_lyrics_language");
        List<Track> result = new ArrayList<>();
        for (Track t : store.tracks.values()) {
            Lyrics l = t.lyrics;
            boolean wanted;
            switch (kind) {
                case "lyrics":
                    wanted = l == null;
                    break;
                case "subtitles":
                    wanted = l != null && !l.instrumental() && t.subtitle == null;
                    break;
                case "votes":
                    // Anonymous callers see every open poll; signed-in users do not see their own
                    // lyrics or polls they have already voted in.
                    wanted = l != null && l.pollOpen() && (u == null || (l.author.id != u.id && !l.votes.containsKey(u.id)))
                            && (language == null || language.equals(l.language));
                    break;
                default:
                    // Listed when the lyrics are in another language and the target language is
                    // not yet complete.
                    wanted = l != null && !l.instrumental() && !language.equals(l.language)
                            && translatedShare(t, language) < 1;
            }
            if (wanted) {
                result.add(t);
            }
        }
        // Requests weigh ten times a rating point: 3 requests and a rating of 20 give 50, which
        // ranks above 0 requests and a rating of 45.
        result.sort(Comparator.comparingInt((Track t) -> -(t.lyricsRequests * 10 + rating(t))));
        return trackListReply(result, r, 30);
    }

    // ------------------------------------------------------------------ community: profile, charts, notifications

    private Reply notificationsGet(Request r) throws JSONException {
        User u = requireUser(r);
        // The unread count covers every notification, not just the page sent, and the list keeps
        // the order stored on the user.
        int unread = 0;
        for (Notification n : u.notifications) {
            if (!n.read) {
                unread++;
            }
        }
        JSONArray list = new JSONArray();
        for (Notification n : page(u.notifications, r, 20)) {
            JSONArray users = new JSONArray();
            for (User from : n.users) {
                users.put(obj("user", crowdUser(from, r, false)));
            }
            Track t = store.tracks.get(n.trackId);
            JSONObject json = obj("notification_type", n.type, "notification_group", n.group, "msg", n.message,
                    "deep_link", t != null ? "mxm://lyrics/" + t.id : null, "last_updated", ApiStore.timestamp(n.updated),
                    "read", n.read ? 1 : 0, "score", n.score, "user_list", users);
            if (t != null) {
                json.put("track", trackJson(t, r));
            }
            list.put(obj("notification", json));
        }
        return Reply.ok(obj("notification_list", list)).header("unread", unread).header("available", u.notifications.size());
    }

    private Reply notificationsRead(Request r) {
        User u = requireUser(r);
        // Marks every notification read, not just the ones already shown.
        for (Notification n : u.notifications) {
            n.read = true;
        }
        return Reply.ok(null).header("unread", 0);
    }

    private Reply scoreGet(Request r) throws JSONException {
        User u = requireUser(r);
        // Badges are added only when the badges part is requested.
        return Reply.ok(obj("user", crowdUser(u, r, r.parts().contains("badges"))));
    }

    /**
     * A linear scan over all users, comparing each user's uaid with the given one.
     */
    private User userByUaid(String uaid) {
        for (User u : store.users.values()) {
            if (u.uaid().equals(uaid)) {
                return u;
            }
        }
        throw new NotFound("user " + uaid);
    }

    private Reply badgesGet(Request r) throws JSONException {
        // With uaid set, any user's badges can be read without sign-in; without it the caller must
        // be signed in.
        User u = r.param("uaid") != null ? userByUaid(r.param("uaid")) : requireUser(r);
        JSONArray badges = new JSONArray();
        for (Map.Entry<String, Long> badge : u.badges.entrySet()) {
            badges.put(badgeJson(badge.getKey(), badge.getValue(), u));
        }
        return Reply.ok(obj("badges", badges)).header("available", badges.length());
    }

    /** Points a user earned on the tracks of each artist. */
    private Map<Long, Integer> pointsByArtist(User u) {
        // Only feedback by this user, with positive points, on tracks still stored, is counted.
        // Two edits worth 10 on one artist's songs and a 15-point sync give that artist 35.
        Map<Long, Integer> points = new LinkedHashMap<>();
        for (Feedback f : store.feedback.values()) {
            Track t = store.tracks.get(f.trackId);
            if (f.user != null && f.user.id == u.id && t != null && f.points > 0) {
                points.put(t.artistId, points.getOrDefault(t.artistId, 0) + f.points);
            }
        }
        return points;
    }

    private Reply chartUsers(Request r) throws JSONException {
        long artistId = r.longParam("artist_id", -1);
        String country = r.param("country");
        // Anything other than two letters is dropped, so the chart then covers every country.
        if (country != null && !country.matches("[A-Za-z]{2}")) {
            country = null; // "geoip:country" and the like: this server knows no client location
        }
        List<Object[]> chart = new ArrayList<>();
        for (User u : store.users.values()) {
            // An artist chart ranks users by their points on that artist, otherwise by weekly
            // score. Users at 0 or below are left out.
            int score = artistId > 0 ? pointsByArtist(u).getOrDefault(artistId, 0) : store.weeklyScore(u);
            if (score <= 0 || (country != null && !country.equalsIgnoreCase(u.country))) {
                continue;
            }
            chart.add(new Object[]{u, score});
        }
        chart.sort((x, y) -> Integer.compare((Integer) y[1], (Integer) x[1]));
        JSONArray list = new JSONArray();
        List<Object[]> shown = page(chart, r, 10);
        // Positions continue across pages: page 2 of size 10 starts at 11, replacing the overall
        // position that crowdUser sends.
        int position = (r.page() - 1) * r.pageSize(10);
        for (Object[] entry : shown) {
            JSONObject user = crowdUser((User) entry[0], r, false);
            user.put("position", ++position);
            if (artistId > 0) {
                user.put("local_score", entry[1]);
            }
            list.put(obj("user", user));
        }
        return Reply.ok(obj("user_chart_list", list)).header("available", chart.size());
    }

    private Reply chartArtists(Request r) throws JSONException {
        // Ranks every artist before paging, so position is the rank over the whole list. The sort
        // is stable, so ties keep the order in which feedback first reached each artist.
        User u = r.param("uaid") != null ? userByUaid(r.param("uaid")) : requireUser(r);
        Map<Long, Integer> points = pointsByArtist(u);
        List<Long> ids = new ArrayList<>(points.keySet());
        ids.sort((a, b) -> Integer.compare(points.get(b), points.get(a)));
        JSONArray list = new JSONArray();
        int position = 0;
        for (long id : ids) {
            position++;
            JSONObject artist = artistJson(store.artists.get(id));
            artist.put("user_score", obj("score", points.get(id), "position", position));
            list.put(obj("artist", artist));
        }
        JSONArray shown = new JSONArray();
        int size = r.pageSize(10), from = (r.page() - 1) * size;
        for (int i = from; i < Math.min(list.length(), from + size); i++) {
            shown.put(list.get(i));
        }
        return Reply.ok(obj("artist_list", shown)).header("available", list.length()).header("computing_status", "ready");
    }

    // ------------------------------------------------------------------ feedback and reports

    private Reply feedbackList(List<Feedback> all, Request r, String snapshot) throws JSONException {
        // Sorts the caller's list in place, newest first, then sends one page of it, 100 items by
        // default.
        all.sort((a, b) -> Long.compare(b.created, a.created));
        boolean withTrack = r.parts().contains("track"), withUser = r.parts().contains("user");
        JSONArray list = new JSONArray();
        for (Feedback f : page(all, r, 100)) {
            list.put(obj("feedback", feedbackJson(f, r, withTrack, withUser)));
        }
        return Reply.ok(obj("feedback_list", list)).header("available", all.size()).header("snapshot_id", snapshot);
    }

    private static Set<String> typeSet(String types) {
        // "a, b,,c" gives {a, b, c}. A null or empty string gives an empty set, which the callers
        // read as every type.
        Set<String> set = new java.util.HashSet<>();
        if (types != null) {
            for (String type : types.split(",")) {
                if (!type.trim().isEmpty()) {
                    set.add(type.trim());
                }
            }
        }
        return set;
    }

    private Reply userFeedbackGet(Request r) throws JSONException {
        // Feedback is matched by session owner, so anonymous sessions see their own reports too.
        // The snapshot id changes whenever the count or the newest creation time changes.
        Set<String> types = typeSet(r.param("feedback_type"));
        String owner = r.session.owner();
        List<Feedback> mine = new ArrayList<>();
        long newest = 0;
        for (Feedback f : store.feedback.values()) {
            if (f.owner.equals(owner) && (types.isEmpty() || types.contains(f.type))) {
                mine.add(f);
                newest = Math.max(newest, f.created);
            }
        }
        return feedbackList(mine, r, "fb-" + mine.size() + "-" + newest);
    }

    private Reply trackFeedbackGet(Request r) throws JSONException {
        Track t = track(r);
        long lyricsId = r.longParam("lyrics_id", -1);
        String wanted = r.param("feedback_type");
        Set<String> types = typeSet(wanted);
        List<Feedback> list = new ArrayList<>();
        for (Feedback f : store.feedback.values()) {
            // The value "reports" selects every type containing "_report_". A positive lyrics_id
            // also limits the list to feedback on that lyrics.
            boolean typeOk = "reports".equals(wanted) ? f.type.contains("_report_") : types.isEmpty() || types.contains(f.type);
            if (f.trackId == t.id && typeOk && (lyricsId <= 0 || f.lyricsId == lyricsId)) {
                list.add(f);
            }
        }
        return feedbackList(list, r, null);
    }

    private Reply feedbackDelete(Request r) {
        // Feedback owned by someone else answers 404 exactly like a missing key.
        Feedback f = store.feedback.get(r.require("key"));
        if (f == null || !f.owner.equals(r.session.owner())) {
            return Reply.status(Reply.NOT_FOUND);
        }
        store.feedback.remove(f.key);
        return Reply.ok(null);
    }

    private Feedback report(Request r, Track t, String type, String description, String selected) {
        // The type must be a known feedback type and a report. lyrics_id defaults to the track's
        // current lyrics, and a signed-in reporter earns 2 points, with instrumental reports also
        // counted as lyrics_generic_ko.
        if (!ApiStore.FEEDBACK_TYPES.contains(type) || !type.contains("_report_")) {
            throw new Request.BadInput("unknown feedback_type " + type);
        }
        User u = me(r);
        long lyricsId = r.longParam("lyrics_id", t.lyrics != null ? t.lyrics.id : 0);
        long subtitleId = r.longParam("subtitle_id", 0);
        Feedback f = store.addFeedback(type, r.session.owner(), u, t, lyricsId, subtitleId, description, u != null ? 2 : 0);
        f.selectedText = selected;
        f.originalTitle = r.param("original_title");
        f.originalArtist = r.param("original_artist");
        if (u != null) {
            store.award(u, 2, type.startsWith("lyrics_report_instrumental") ? "lyrics_generic_ko" : null);
        }
        return f;
    }

    private Reply reportPost(Request r) {
        Track t = track(r);
        // selected_text is read from the form body, while the other fields come from the request
        // parameters.
        String selected = r.form().get("selected_text");
        report(r, t, r.require("feedback_type"), r.param("description"), selected);
        return Reply.ok(null);
    }

    private Reply reportsPost(Request r) throws JSONException {
        // Every entry is checked before any report is filed, so one bad entry rejects the whole
        // batch and nothing is stored.
        JSONArray list;
        try {
            list = new JSONArray(r.form().getOrDefault("reports_list", ""));
        } catch (JSONException e) {
            throw new Request.BadInput("reports_list is not a JSON array");
        }
        // Grouped per track and type, each group one report holding its selected lines.
        Map<String, JSONArray> groups = new LinkedHashMap<>();
        Map<String, JSONObject> firsts = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (entry == null || !entry.has("feedback_type") || !entry.has("track_id")) {
                throw new Request.BadInput("report " + i + " is malformed");
            }
            String type = entry.getString("feedback_type");
            if (!ApiStore.FEEDBACK_TYPES.contains(type) || !type.contains("_report_")) {
                throw new Request.BadInput("unknown feedback_type " + type);
            }
            if (!store.tracks.containsKey(entry.getLong("track_id"))) {
                throw new NotFound("track " + entry.getLong("track_id"));
            }
            // Entries group by "trackId/type". Three entries of one type on track 5 and one of
            // another type give two reports and available 2. The first entry of each group
            // supplies the description, and the group's snippets go in as a JSON array text in
            // selected_text.
            String group = entry.getLong("track_id") + "/" + type;
            groups.computeIfAbsent(group, k -> new JSONArray()).put(obj("snippet", entry.optString("snippet"),
                    "translation", entry.opt("translation"), "selected_language", entry.opt("selected_language")));
            firsts.putIfAbsent(group, entry);
        }
        for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
            JSONObject first = firsts.get(group.getKey());
            report(r, store.tracks.get(first.getLong("track_id")), first.getString("feedback_type"),
                    first.optString("description", null), group.getValue().toString());
        }
        return Reply.ok(null).header("available", groups.size());
    }

    // ------------------------------------------------------------------ favourites

    private Reply favouritesGet(Request r) throws JSONException {
        // Newest favourites come first. The snapshot id comes from a version counter that
        // favouriteSet raises on every change.
        String owner = r.session.owner();
        List<Favourite> all = new ArrayList<>(favouritesOf(owner).values());
        all.sort((a, b) -> Long.compare(b.time, a.time));
        JSONArray list = new JSONArray();
        for (Favourite f : page(all, r, 100)) {
            list.put(obj("favourite_track", obj("track", trackJson(store.tracks.get(f.trackId), r),
                    "last_updated", ApiStore.timestamp(f.time))));
        }
        return Reply.ok(obj("favourite_track_list", list)).header("available", all.size())
                .header("snapshot_id", "fav-" + store.favouriteVersions.getOrDefault(owner, 0));
    }

    private Reply favouriteSet(Request r, boolean add) {
        // Adding again replaces the entry with a new time and tag and files another feedback
        // record. The "fingerprint" tag is filed as lyrics_music_id and earns no counter.
        Track t = track(r);
        String owner = r.session.owner();
        Map<Long, Favourite> favs = favouritesOf(owner);
        if (add) {
            Favourite f = new Favourite();
            f.trackId = t.id;
            f.time = System.currentTimeMillis();
            f.tag = r.param("favourite_tag");
            favs.put(t.id, f);
            String type = "fingerprint".equals(f.tag) ? "lyrics_music_id" : "lyrics_favourite_added";
            store.addFeedback(type, owner, me(r), t, t.lyrics != null ? t.lyrics.id : 0, 0, null, 0);
            if (me(r) != null && type.equals("lyrics_favourite_added")) {
                store.award(me(r), 0, type);
            }
        } else if (favs.remove(t.id) == null) {
            return Reply.status(Reply.NOT_FOUND);
        }
        store.favouriteVersions.put(owner, store.favouriteVersions.getOrDefault(owner, 0) + 1);
        return Reply.ok(null);
    }

    // ------------------------------------------------------------------ quick questions

    private static final String[][] QUESTIONS = {
            {"lyrics_quality", "Are these lyrics right?", "lyrics_ok", "Yes, they are right", "lyrics_ko", "No, something is wrong"},
            {"sync_quality", "Do the lines follow the song?", "sync_ok", "Yes, they follow it", "sync_ko", "No, they run early or late"}};

    /**
     * Each QUESTIONS row holds the question id, its text, the first answer id and label, and the
     * second answer id and label; this method and questionPost read them by index. An answer is
     * remembered per owner, question and lyrics or subtitle id, so new lyrics bring the question
     * back. just_one stops after the first question asked.
     */
    private Reply actionsGet(Request r) throws JSONException {
        Track t = track(r);
        String owner = r.session.owner();
        Set<String> asked = typeSet(r.param("questions_id_list"));
        JSONArray actions = new JSONArray();
        for (String[] q : QUESTIONS) {
            // The lyrics question needs non-instrumental lyrics, and the sync question needs a
            // subtitle.
            boolean applies = q[0].equals("lyrics_quality") ? t.lyrics != null && !t.lyrics.instrumental() : t.subtitle != null;
            long taskId = q[0].equals("lyrics_quality") ? (t.lyrics != null ? t.lyrics.id : 0) : (t.subtitle != null ? t.subtitle.id : 0);
            if (!applies || store.answers.containsKey(owner + "/" + q[0] + "/" + taskId)
                    || (!asked.isEmpty() && !asked.contains(q[0]))) {
                continue;
            }
            JSONObject types = obj(q[2], obj("text", q[3], "color", "#2e7d32"), q[4], obj("text", q[5], "color", "#c62828"));
            actions.put(obj("action", obj("question_id", q[0], "text", q[1], "help_text", "One tap is enough",
                    "single_answer", true, "skip_intro", false, "type_id_list", types)));
            if (r.flag("just_one")) {
                break;
            }
        }
        return Reply.ok(obj("requested_actions_list", actions)).header("available", actions.length());
    }

    private Reply questionPost(Request r) throws JSONException {
        Track t = track(r);
        // The answer must be one of the question's two answer ids.
        String question = r.require("question_id"), answer = r.require("answer_id");
        String[] q = null;
        for (String[] candidate : QUESTIONS) {
            if (candidate[0].equals(question)) {
                q = candidate;
            }
        }
        if (q == null || (!answer.equals(q[2]) && !answer.equals(q[4]))) {
            throw new Request.BadInput("unknown question or answer");
        }
        // Stored under the lyrics_id or subtitle_id the client sends, default 0. It hides the
        // question in actionsGet only when it equals the id used there.
        long taskId = r.longParam(question.equals("lyrics_quality") ? "lyrics_id" : "subtitle_id", 0);
        store.answers.put(r.session.owner() + "/" + question + "/" + taskId, answer);
        Reply reply = Reply.ok(null);
        User u = me(r);
        JSONArray bonuses = new JSONArray();
        // One point goes to a signed-in user; anonymous answers are stored but earn no bonus.
        if (u != null) {
            store.award(u, 1, null);
            bonuses.put(obj("bonus", obj("type_id", "question_answered", "score", 1, "description", "Question answered")));
        }
        return reply.header("feedback_bonuses", bonuses).header("track_id", t.id);
    }

    // ------------------------------------------------------------------ catalogue

    private Artist artist(Request r) {
        // A missing artist_id is rejected by requireLong, and an unknown id gives 404.
        Artist a = store.artists.get(r.requireLong("artist_id"));
        if (a == null) {
            throw new NotFound("artist");
        }
        return a;
    }

    private Reply artistGet(Request r) throws JSONException {
        return Reply.ok(obj("info", artistJson(artist(r))));
    }

    private Reply artistRelated(Request r) throws JSONException {
        Artist a = artist(r);
        List<Artist> related = new ArrayList<>();
        // Related artists keep the order of the artist's related list and are paged with 10 per
        // page by default.
        for (long id : a.related) {
            related.add(store.artists.get(id));
        }
        JSONArray list = new JSONArray();
        for (Artist other : page(related, r, 10)) {
            list.put(obj("artist", artistJson(other)));
        }
        return Reply.ok(obj("artist_list", list)).header("available", related.size());
    }

    private Reply artistImages(Request r) {
        // Checks only that the artist exists, then answers with an empty list.
        artist(r);
        return Reply.ok(obj("image_list", new JSONArray())).header("available", 0);
    }

    /** Sorts by the request's s_release_date / s_track_rating / s_album_name / s_track_name parameter. */
    private static <T> void sortBy(List<T> list, Request r, Map<String, Comparator<T>> orders) {
        // The first parameter present, in the map's order, decides the sort. "desc" reverses it
        // and any other value sorts ascending. Given both s_release_date=desc and
        // s_album_name=asc, the release date wins because it comes first; with none given the
        // order is left as is.
        for (Map.Entry<String, Comparator<T>> order : orders.entrySet()) {
            String direction = r.param(order.getKey());
            if (direction != null) {
                list.sort("desc".equalsIgnoreCase(direction) ? order.getValue().reversed() : order.getValue());
                return;
            }
        }
    }

    private Reply albumListReply(List<Album> albums, Request r, String typeFilter) throws JSONException {
        // Release types are matched case-insensitively against a comma list. Non-matching albums
        // are removed from the caller's list itself.
        if (typeFilter != null) {
            Set<String> types = typeSet(typeFilter.toLowerCase(Locale.ROOT));
            albums.removeIf(a -> !types.contains(a.releaseType.toLowerCase(Locale.ROOT)));
        }
        Map<String, Comparator<Album>> orders = new LinkedHashMap<>();
        // Dates are compared as strings, and a missing date counts as "", so it sorts first in
        // ascending order.
        orders.put("s_release_date", Comparator.comparing((Album a) -> a.releaseDate == null ? "" : a.releaseDate));
        orders.put("s_album_name", Comparator.comparing((Album a) -> a.name.toLowerCase(Locale.ROOT)));
        sortBy(albums, r, orders);
        JSONArray list = new JSONArray();
        for (Album a : page(albums, r, 10)) {
            list.put(obj("album", albumJson(a)));
        }
        return Reply.ok(obj("album_list", list)).header("available", albums.size());
    }

    private Reply artistAlbums(Request r) throws JSONException {
        Artist artist = artist(r);
        List<Album> albums = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Album a : store.albums.values()) {
            String name = ApiStore.normalize(a.name);
            // With g_album_name only the first album of each normalized name is kept, in the
            // store's iteration order.
            if (a.artistId == artist.id && !(r.flag("g_album_name") && names.contains(name))) {
                albums.add(a);
                names.add(name);
            }
        }
        return albumListReply(albums, r, r.param("f_album_release_type"));
    }

    private Reply trackAlbums(Request r) throws JSONException {
        // A track belongs to exactly one album, so the list holds that album unless the type
        // filter removes it.
        Track t = track(r);
        List<Album> albums = new ArrayList<>();
        albums.add(store.albums.get(t.albumId));
        return albumListReply(albums, r, r.param("f_release_type"));
    }

    private Album album(Request r) {
        Album a = store.albums.get(r.requireLong("album_id"));
        if (a == null) {
            throw new NotFound("album");
        }
        return a;
    }

    private Reply albumGet(Request r) throws JSONException {
        return Reply.ok(obj("album", albumJson(album(r))));
    }

    private Reply albumTracks(Request r) throws JSONException {
        Album album = album(r);
        List<Track> list = new ArrayList<>();
        for (Track t : store.tracks.values()) {
            // With f_has_lyrics, tracks without lyrics are left out. s_track_rating sorts
            // ascending unless its value is "desc".
            if (t.albumId == album.id && (!r.flag("f_has_lyrics") || t.lyrics != null)) {
                list.add(t);
            }
        }
        Map<String, Comparator<Track>> orders = new LinkedHashMap<>();
        orders.put("s_track_rating", Comparator.comparingInt(this::rating));
        orders.put("s_track_name", Comparator.comparing((Track t) -> t.name.toLowerCase(Locale.ROOT)));
        sortBy(list, r, orders);
        return trackListReply(list, r, 10);
    }

    private Reply chart(Request r) throws JSONException {
        // Every track, highest rating first, with 30 per page by default.
        List<Track> list = new ArrayList<>(store.tracks.values());
        if (r.flag("f_has_lyrics")) {
            list.removeIf(t -> t.lyrics == null);
        }
        list.sort(Comparator.comparingInt((Track t) -> -rating(t)));
        return trackListReply(list, r, 30);
    }

    /** The track's video, for the tracks the catalogue gives one. */
    private Reply videos(Request r) throws JSONException {
        // video_id repeats the track id, and the stored identifier builds the watch URL.
        Track t = track(r);
        if (t.video == null) {
            return Reply.status(Reply.NOT_FOUND).header("available", 0);
        }
        JSONObject video = obj("video_id", t.id, "video_identifier", t.video, "video_url", "https://www.youtube.com/watch?v=" + t.video,
                "video_title", t.name, "video_artist", artistOf(t).name, "video_length", t.length, "mobile_embeddable", 1);
        return Reply.ok(obj("video_list", new JSONArray().put(obj("video", video)))).header("available", 1);
    }

    private Reply stores(Request r) {
        // Checks that the track exists before answering with the empty list.
        track(r);
        // The catalogue holds no shop links.
        return Reply.ok(obj("store_list", new JSONArray())).header("available", 0);
    }

    // ------------------------------------------------------------------ devices, events, stored data

    private Reply pairingPost(Request r) throws JSONException {
        // The code is the raw body, trimmed and uppercased. A code works only once, since remove
        // succeeds once, and is then linked to the user's uaid; an unknown or spent code gives
        // 404.
        User u = requireUser(r);
        String code = r.bodyText().trim().toUpperCase(Locale.ROOT);
        if (code.isEmpty()) {
            throw new Request.BadInput("the code is empty");
        }
        if (!store.pairingCodes.remove(code)) {
            return Reply.status(Reply.NOT_FOUND);
        }
        store.pairedDevices.put(code, u.uaid());
        return Reply.ok(obj("code", code));
    }

    private void storeEvent(String id, JSONObject event) {
        // The first event stored under an id is kept, and later copies are dropped.
        store.events.putIfAbsent(id, event);
    }

    private Reply eventsPost(Request r) throws JSONException {
        JSONObject body = jsonBody(r);
        JSONArray list = body.optJSONArray("event_list");
        if (list == null) {
            throw new Request.BadInput("event_list is missing");
        }
        int stored = 0;
        for (int i = 0; i < list.length(); i++) {
            JSONObject event = list.optJSONObject(i);
            if (event == null || event.optString("api_method").isEmpty()) {
                throw new Request.BadInput("event " + i + " is malformed");
            }
            // Without its own transaction_id, an event's id is the batch's transaction_id plus its
            // index, such as "abc2". A batch with no ids at all yields "0", "1" and so on, which a
            // later such batch repeats, so its events count as already stored.
            String id = event.optString("transaction_id", body.optString("transaction_id") + i);
            // Only ids not seen before are counted, and a repeated id within one batch counts
            // once.
            if (!store.events.containsKey(id)) {
                stored++;
            }
            storeEvent(id, event);
        }
        return Reply.ok(null).header("available", stored);
    }

    private Reply eventPost(Request r) throws JSONException {
        // The body is optional. The api_method parameter overrides the same field in the body, and
        // each event gets a fresh token as id, so these events are never merged.
        JSONObject event = r.body.length > 0 ? jsonBody(r) : new JSONObject();
        event.put("api_method", r.require("api_method"));
        event.put("timestamp", ApiStore.timestamp(System.currentTimeMillis()));
        storeEvent(store.newToken(), event);
        return Reply.ok(null);
    }

    private Reply tokenDataPost(Request r) {
        JSONObject data = jsonBody(r);
        // Keyed by session token, namespace and id, so a later post with the same key replaces the
        // earlier one.
        store.tokenData.put(r.session.token + "/" + r.require("namespace") + "/" + r.require("tokendata_id"), data.toString());
        return Reply.ok(null);
    }

    private Reply blobPost(Request r) {
        // Parsed only to reject a body that is not a JSON object. The raw bytes are what get
        // stored.
        jsonBody(r);
        Blob blob = new Blob();
        blob.owner = r.session.owner();
        blob.namespace = r.require("namespace");
        blob.id = r.require("userblob_id");
        blob.data = r.body;
        blob.updated = System.currentTimeMillis();
        // Keyed by owner, namespace and id; a new post replaces the blob under the same key.
        store.blobs.put(blob.owner + "/" + blob.namespace + "/" + blob.id, blob);
        return Reply.ok(null);
    }

    private Reply blobReply(Blob blob) throws JSONException {
        if (blob == null) {
            return Reply.status(Reply.NOT_FOUND);
        }
        Reply reply = Reply.ok(new JSONObject(new String(blob.data, java.nio.charset.StandardCharsets.UTF_8)));
        // The update time goes in the reply's meta rather than in the body, which is the stored
        // JSON itself.
        reply.meta = obj("last_updated", ApiStore.timestamp(blob.updated));
        return reply;
    }

    private Reply blobGet(Request r) throws JSONException {
        return blobReply(store.blobs.get(r.session.owner() + "/" + r.require("namespace") + "/" + r.require("userblob_id")));
    }

    /** The user's newest sync blob for a track (its metadata names the track), as a macro sub-call. */
    private JSONObject blobForTrack(Request r, Track t) throws JSONException {
        // Parses each of the owner's blobs and keeps those whose metadata.track_id is this track.
        // Because the time test is ">=", the later blob in iteration order wins a tie. With no
        // blob the sub-call is a 404 envelope.
        Blob found = null;
        for (Blob blob : store.blobs.values()) {
            if (!blob.owner.equals(r.session.owner())) {
                continue;
            }
            JSONObject metadata = new JSONObject(new String(blob.data, java.nio.charset.StandardCharsets.UTF_8))
                    .optJSONObject("metadata");
            if (metadata != null && metadata.optLong("track_id") == t.id && (found == null || blob.updated >= found.updated)) {
                found = blob;
            }
        }
        return blobReply(found).toEnvelope(0);
    }
}
