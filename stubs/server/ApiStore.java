/*
 * Replacement for the app's REST API server, for tests and the start example: the data that server
 * keeps in memory. It is built at start from a small made-up catalogue (invented artists, albums,
 * tracks, lyrics, synced lines and translations; no real song or artist) and grows with what the
 * app posts: users who sign up, contributions, votes, translations, favourites, reports, events.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiStore {
    /** Tokens live this long; a call with an older token is told to renew it. */
    static final long TOKEN_LIFETIME_MS = 24L * 3600_000L;
    /** Failed sign-ins in one session before a captcha is asked for. */
    static final int MAX_FAILED_LOGINS = 5;
    /** Votes that close a lyrics poll. */
    static final int POLL_SIZE = 3;
    /** Level thresholds (score needed for level i+1) and their names. */
    static final int[] LEVEL_SCORES = {0, 100, 300, 700, 1500, 3000, 6000};
    static final String[] LEVEL_NAMES = {"Listener", "Scribe", "Curator", "Specialist", "Maestro", "Luminary", "Legend"};
    static final String[] LEVEL_COLORS = {"#9e9e9e", "#4caf50", "#03a9f4", "#3f51b5", "#9c27b0", "#ff9800", "#f44336"};
    /** The feedback type ids the app's MXMCoreFeedback can read. */
    static final Set<String> FEEDBACK_TYPES = new HashSet<>(Arrays.asList(
            "lyrics_missing", "lyrics_ok", "lyrics_ko", "lyrics_generic_ko", "lyrics_changed",
            "lyrics_favourite_added", "lyrics_music_id", "lyrics_published", "lyrics_subtitle_added",
            "track_annotation", "lyrics_report_offensive_words", "lyrics_report_incomplete_lyrics",
            "lyrics_report_contain_mistakes", "lyrics_report_instrumental", "lyrics_report_not_instrumental",
            "lyrics_report_completely_wrong", "subtitle_report_wrong_sync", "translation_report_offensive_word",
            "translation_report_wrong_language", "translation_report_contain_mistakes",
            "translation_report_completely_wrong_translation", "track_report_wrong_metadata"));

    final Map<Long, Artist> artists = new LinkedHashMap<>();
    final Map<Long, Album> albums = new LinkedHashMap<>();
    final Map<Long, Track> tracks = new LinkedHashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new LinkedHashMap<>();
    final Map<String, Feedback> feedback = new LinkedHashMap<>();
    final Map<String, Map<Long, Favourite>> favourites = new LinkedHashMap<>();
    final Map<String, Integer> favouriteVersions = new LinkedHashMap<>();
    final Map<String, JSONObject> events = new LinkedHashMap<>();
    final Map<String, String> tokenData = new LinkedHashMap<>();
    final Map<String, Blob> blobs = new LinkedHashMap<>();
    final Set<String> captchaIds = new HashSet<>();
    final Set<String> pairingCodes = new HashSet<>();
    final Map<String, String> pairedDevices = new LinkedHashMap<>();
    final Map<String, String> answers = new LinkedHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private long nextTrackId = 10101, nextArtistId = 2101, nextAlbumId = 3101, nextLyricsId = 50101,
            nextSubtitleId = 60101, nextUserId = 601, nextNotificationId = 1, nextFeedback = 1, nextTranslation = 1;

    // --- entities ---

    static final class Artist {
        long id;
        String name, country, biography;
        final List<Long> related = new ArrayList<>();
    }

    static final class Album {
        long id, artistId;
        String name, releaseDate, releaseType;
    }

    static final class Track {
        long id, artistId, albumId;
        String name;
        int length;
        Lyrics lyrics;
        Subtitle subtitle;
        /** The video's identifier on the video site, or null. */
        String video;
        /** language → (normalized original line → translation) */
        final Map<String, Map<String, Translation>> translations = new LinkedHashMap<>();
        int views, lyricsRequests;
        long updated;
    }

    static final class Lyrics {
        long id;
        String body, language;
        User author, verifiedBy;
        long updated;
        boolean verified;
        /** user id → true for "ok", false for "ko" */
        final Map<Long, Boolean> votes = new LinkedHashMap<>();

        boolean instrumental() {
            return "INSTRUMENTAL".equalsIgnoreCase(body.trim());
        }

        boolean pollOpen() {
            return !verified && author != null && votes.size() < POLL_SIZE;
        }
    }

    static final class Subtitle {
        long id;
        JSONArray lines;
        int length;
        String language;
        User author;
        long updated;
    }

    static final class Translation {
        String key, snippet, text;
        User user;
        long updated;
    }

    static final class User {
        long id;
        String email, passwordHash, salt, firstName, lastName, country;
        long created;
        int score;
        boolean privateProfile;
        final Map<String, Integer> counters = new LinkedHashMap<>();
        final List<long[]> pointLog = new ArrayList<>();
        final List<Notification> notifications = new ArrayList<>();
        final Map<String, Long> badges = new LinkedHashMap<>();

        String uaid() {
            return "mxm:" + id;
        }

        String displayName() {
            String name = ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
            return name.isEmpty() ? email : name;
        }

        String owner() {
            return "user:" + id;
        }
    }

    static final class Session {
        String token, guid, appId, lang, model, buildNumber;
        User user;
        long created;
        int failedLogins;
        boolean captchaRequired;
        /** The challenge issued with the captcha (its page shows it); captcha.post checks the answer against it. */
        String captchaChallenge;

        String owner() {
            return user != null ? user.owner() : "device:" + guid;
        }
    }

    static final class Feedback {
        String key, type, owner, description, selectedText, originalTitle, originalArtist;
        User user;
        long trackId, lyricsId, subtitleId, created;
        int points;
    }

    static final class Favourite {
        long trackId, time;
        String tag;
    }

    static final class Notification {
        long id, trackId, updated;
        String type, group, message;
        final List<User> users = new ArrayList<>();
        boolean read;
        int score;
    }

    static final class Blob {
        String owner, namespace, id;
        byte[] data;
        long updated;
    }

    // --- time and text helpers ---

    static String timestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** Lower case, accents and punctuation dropped, single spaces: the form queries are matched in. */
    static String normalize(String text) {
        if (text == null) {
            return "";
        }
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return plain.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /** How well a query matches a text, 0..100. */
    static int similarity(String query, String text) {
        String q = normalize(query), t = normalize(text);
        if (q.isEmpty() || t.isEmpty()) {
            return 0;
        }
        if (q.equals(t)) {
            return 100;
        }
        if ((" " + t + " ").contains(" " + q + " ") || (" " + q + " ").contains(" " + t + " ")) {
            return 85;
        }
        List<String> qWords = Arrays.asList(q.split(" "));
        Set<String> tWords = new HashSet<>(Arrays.asList(t.split(" ")));
        int found = 0;
        for (String word : qWords) {
            if (tWords.contains(word)) {
                found++;
            }
        }
        return found * 70 / Math.max(qWords.size(), tWords.size());
    }

    /** True when every word of the query is a word (or word start) of the text. */
    static boolean containsWords(String text, String query) {
        String t = " " + normalize(text) + " ";
        String q = normalize(query);
        if (q.isEmpty()) {
            return false;
        }
        for (String word : q.split(" ")) {
            if (!t.contains(" " + word)) {
                return false;
            }
        }
        return true;
    }

    /** The non-empty lines of a lyrics body. */
    static List<String> lines(String body) {
        List<String> lines = new ArrayList<>();
        if (body != null) {
            for (String line : body.split("\r?\n")) {
                if (!line.trim().isEmpty()) {
                    lines.add(line.trim());
                }
            }
        }
        return lines;
    }

    String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] out = digest.digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : out) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- users and sessions ---

    User findUserByEmail(String email) {
        for (User user : users.values()) {
            if (user.email != null && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    User createUser(String email, String password, String first, String last, String country) {
        User user = new User();
        user.id = nextUserId++;
        user.email = email;
        setPassword(user, password);
        user.firstName = first;
        user.lastName = last;
        user.country = country;
        user.created = System.currentTimeMillis();
        users.put(user.id, user);
        return user;
    }

    void setPassword(User user, String password) {
        user.salt = newToken().substring(0, 16);
        user.passwordHash = hash(user.salt, password);
    }

    boolean checkPassword(User user, String password) {
        return password != null && user.passwordHash.equals(hash(user.salt, password));
    }

    Session openSession(String guid, String appId) {
        Session session = new Session();
        session.token = newToken();
        session.guid = guid;
        session.appId = appId;
        session.created = System.currentTimeMillis();
        // A renewed token keeps the device's signed-in user.
        Session previous = null;
        for (Session s : sessions.values()) {
            if (guid.equals(s.guid) && (previous == null || s.created >= previous.created)) {
                previous = s;
            }
        }
        if (previous != null) {
            session.user = previous.user;
            session.failedLogins = previous.failedLogins;
            session.captchaRequired = previous.captchaRequired;
            session.captchaChallenge = previous.captchaChallenge;
        }
        sessions.put(session.token, session);
        return session;
    }

    boolean expired(Session session) {
        return System.currentTimeMillis() - session.created > TOKEN_LIFETIME_MS;
    }

    // --- scores, levels, badges, notifications ---

    /** Credits points to a user, records the contribution and returns the badges it earned. */
    List<String> award(User user, int points, String counter) {
        List<String> newBadges = new ArrayList<>();
        if (user == null) {
            return newBadges;
        }
        long now = System.currentTimeMillis();
        user.score += points;
        user.pointLog.add(new long[]{now, points});
        if (counter != null) {
            user.counters.put(counter, user.counters.getOrDefault(counter, 0) + 1);
        }
        String[][] rules = {
                {"first_lyrics", "lyrics_changed", "1"}, {"first_sync", "lyrics_subtitle_added", "1"},
                {"first_translation", "translation", "1"}, {"first_review", "vote", "1"},
                {"ten_lyrics", "lyrics_changed", "10"}};
        for (String[] rule : rules) {
            if (!user.badges.containsKey(rule[0]) && user.counters.getOrDefault(rule[1], 0) >= Integer.parseInt(rule[2])) {
                user.badges.put(rule[0], now);
                newBadges.add(rule[0]);
            }
        }
        return newBadges;
    }

    static int level(int score) {
        int level = 0;
        for (int i = 0; i < LEVEL_SCORES.length; i++) {
            if (score >= LEVEL_SCORES[i]) {
                level = i;
            }
        }
        return level;
    }

    int weeklyScore(User user) {
        long since = System.currentTimeMillis() - 7L * 86400_000L;
        int sum = 0;
        for (long[] entry : user.pointLog) {
            if (entry[0] >= since) {
                sum += (int) entry[1];
            }
        }
        return sum;
    }

    /** Users by score, highest first. */
    List<User> usersByScore() {
        List<User> list = new ArrayList<>(users.values());
        list.sort((a, b) -> b.score != a.score ? Integer.compare(b.score, a.score) : Long.compare(a.id, b.id));
        return list;
    }

    void notifyUser(User to, User from, Track track, String type, String group, String message, int score) {
        if (to == null || (from != null && to.id == from.id)) {
            return;
        }
        Notification n = new Notification();
        n.id = nextNotificationId++;
        n.type = type;
        n.group = group;
        n.message = message;
        n.trackId = track != null ? track.id : 0;
        if (from != null) {
            n.users.add(from);
        }
        n.updated = System.currentTimeMillis();
        n.score = score;
        to.notifications.add(0, n);
    }

    Feedback addFeedback(String type, String owner, User user, Track track, long lyricsId, long subtitleId,
                         String description, int points) {
        Feedback f = new Feedback();
        f.key = "fb" + (nextFeedback++);
        f.type = type;
        f.owner = owner;
        f.user = user;
        f.trackId = track != null ? track.id : 0;
        f.lyricsId = lyricsId;
        f.subtitleId = subtitleId;
        f.description = description;
        f.points = points;
        f.created = System.currentTimeMillis();
        feedback.put(f.key, f);
        return f;
    }

    // --- catalogue changes ---

    Lyrics newLyrics(String body, String language, User author) {
        Lyrics lyrics = new Lyrics();
        lyrics.id = nextLyricsId++;
        lyrics.body = body;
        lyrics.language = language;
        lyrics.author = author;
        lyrics.updated = System.currentTimeMillis();
        return lyrics;
    }

    Subtitle newSubtitle(JSONArray lines, int length, String language, User author) {
        Subtitle subtitle = new Subtitle();
        subtitle.id = nextSubtitleId++;
        subtitle.lines = lines;
        subtitle.length = length;
        subtitle.language = language;
        subtitle.author = author;
        subtitle.updated = System.currentTimeMillis();
        return subtitle;
    }

    String newTranslationKey() {
        return "tr" + (nextTranslation++);
    }

    /** The track with these names, made (with its artist and album) when the catalogue lacks it. */
    Track findOrCreateTrack(String name, String artistName, String albumName, int length) {
        Track best = null;
        for (Track track : tracks.values()) {
            if (normalize(track.name).equals(normalize(name))
                    && normalize(artists.get(track.artistId).name).equals(normalize(artistName))) {
                best = track;
            }
        }
        if (best != null) {
            return best;
        }
        Artist artist = null;
        for (Artist a : artists.values()) {
            if (normalize(a.name).equals(normalize(artistName))) {
                artist = a;
            }
        }
        if (artist == null) {
            artist = new Artist();
            artist.id = nextArtistId++;
            artist.name = artistName.trim();
            artists.put(artist.id, artist);
        }
        Album album = null;
        String wantedAlbum = albumName == null || albumName.trim().isEmpty() ? name : albumName;
        for (Album a : albums.values()) {
            if (a.artistId == artist.id && normalize(a.name).equals(normalize(wantedAlbum))) {
                album = a;
            }
        }
        if (album == null) {
            album = new Album();
            album.id = nextAlbumId++;
            album.artistId = artist.id;
            album.name = wantedAlbum.trim();
            album.releaseType = albumName == null || albumName.trim().isEmpty() ? "Single" : "Album";
            albums.put(album.id, album);
        }
        Track track = new Track();
        track.id = nextTrackId++;
        track.artistId = artist.id;
        track.albumId = album.id;
        track.name = name.trim();
        track.length = Math.max(0, length);
        track.updated = System.currentTimeMillis();
        tracks.put(track.id, track);
        return track;
    }

    /** Synced lines for a body: one line every few seconds across the track. */
    static JSONArray timeLines(List<String> lines, int length) {
        JSONArray array = new JSONArray();
        double start = 8.0, step = lines.isEmpty() ? 0 : Math.max(2.0, (length - 20.0) / lines.size());
        try {
            for (int i = 0; i < lines.size(); i++) {
                array.put(lineJson(lines.get(i), start + i * step));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return array;
    }

    /** One synced line in the app's "mxm" subtitle format. */
    static JSONObject lineJson(String text, double seconds) throws JSONException {
        double total = Math.round(seconds * 100d) / 100d;
        int whole = (int) Math.floor(total);
        JSONObject time = new JSONObject();
        time.put("total", total);
        time.put("minutes", whole / 60);
        time.put("seconds", whole % 60);
        time.put("hundredths", (int) Math.round((total - whole) * 100d));
        return new JSONObject().put("text", text).put("time", time);
    }

    // --- the data set built at start ---

    ApiStore() {
        User wren = seedUser("wren@example.test", "wren-pass-1", "Wren", "Halloway", "GB", 1840);
        User tomas = seedUser("tomas@example.test", "tomas-pass-1", "Tomas", "Elbury", "US", 960);
        User pia = seedUser("pia@example.test", "pia-pass-1", "Pia", "Marchetti", "IT", 420);

        Artist quill = seedArtist(2001, "Quillfeather Parade", "GB",
                "A four-piece that writes about tides, maps and small harbour towns.");
        Artist nova = seedArtist(2002, "Nova Tessaly", "US",
                "A singer who records at night and names her songs after the weather.");
        Artist brass = seedArtist(2003, "The Brass Orchard Quartet", "IT",
                "A horn quartet that plays mostly without words.");
        quill.related.add(brass.id);
        brass.related.add(quill.id);
        nova.related.add(quill.id);

        seedAlbum(3001, quill, "Lanterns Over Saltmarsh", "2019-04-12", "Album");
        seedAlbum(3002, quill, "Paper Compass", "2021-09-03", "EP");
        seedAlbum(3003, nova, "Glasshouse Weather", "2020-02-14", "Album");
        seedAlbum(3004, brass, "Orchard Hours", "2018-06-30", "Single");

        Track t1 = seedTrack(10001, "Saltmarsh Morning", quill, 3001, 212);
        t1.lyrics = seedLyrics(wren, true, "Gulls are drawing circles on the water\n"
                + "Grey light folding over every roof\n"
                + "I keep your letter in my coat pocket\n"
                + "Salt on the paper, salt on the proof\n\n"
                + "Oh, saltmarsh morning, carry me home\n"
                + "Over the reeds where the low winds roam\n"
                + "Oh, saltmarsh morning, carry me home");
        t1.subtitle = newSubtitle(timeLines(lines(t1.lyrics.body), t1.length), t1.length, "en", tomas);
        seedTranslation(t1, "it", pia, "Gulls are drawing circles on the water", "I gabbiani disegnano cerchi sull'acqua");
        seedTranslation(t1, "it", pia, "Oh, saltmarsh morning, carry me home", "Oh, mattina di palude, portami a casa");

        Track t2 = seedTrack(10002, "Kites Without Strings", quill, 3001, 198);
        t2.lyrics = seedLyrics(tomas, true, "We ran up the hill with our kites in the wind\n"
                + "Nobody told us where the sky would begin\n"
                + "Let them go, let them go\n"
                + "Kites without strings over the snow");
        t2.subtitle = newSubtitle(timeLines(lines(t2.lyrics.body), t2.length), t2.length, "en", wren);
        t2.video = "kWs10002ytb";

        Track t3 = seedTrack(10003, "The Cartographer's Dream", quill, 3002, 241);
        t3.lyrics = seedLyrics(tomas, false, "She drew the rivers before they were there\n"
                + "Ink on her fingers and chalk in her hair\n"
                + "Every island she named for a friend\n"
                + "Every road had a door at the end");
        t3.lyrics.votes.put(wren.id, true);

        Track t4 = seedTrack(10004, "Glasshouse Weather", nova, 3003, 225);
        t4.lyrics = seedLyrics(wren, true, "Rain on the glasshouse, a thousand small drums\n"
                + "I count every one till the morning comes\n"
                + "Tomatoes and thunder, the radio low\n"
                + "Glasshouse weather, don't let me go");
        t4.subtitle = newSubtitle(timeLines(lines(t4.lyrics.body), t4.length), t4.length, "en", wren);
        seedTranslation(t4, "es", tomas, "Glasshouse weather, don't let me go", "Tiempo de invernadero, no me dejes ir");

        seedTrack(10005, "Neon Tide", nova, 3003, 187).lyricsRequests = 3;

        Track t6 = seedTrack(10006, "Copper Leaves", brass, 3004, 176);
        t6.lyrics = seedLyrics(pia, true, "INSTRUMENTAL");

        Track t7 = seedTrack(10007, "Midnight Ferry Song", nova, 3003, 204);
        t7.lyrics = seedLyrics(pia, true, "The ferry hums a song nobody wrote\n"
                + "Lamps on the deck and a cat on a coat\n"
                + "Half of the city is still awake\n"
                + "Counting the lights on the silver lake");

        Track t8 = seedTrack(10008, "Harvest of Small Lights", brass, 3004, 233);
        t8.lyrics = seedLyrics(pia, false, "Fireflies gather where the apples fall\n"
                + "A brass bell rings from the old stone wall");

        t1.views = 40;
        t4.views = 31;
        t2.views = 12;
        t7.views = 8;
    }

    private User seedUser(String email, String password, String first, String last, String country, int score) {
        User user = createUser(email, password, first, last, country);
        user.created = System.currentTimeMillis() - 200L * 86400_000L;
        user.score = score;
        user.counters.put("lyrics_changed", score / 100);
        user.badges.put("first_lyrics", user.created);
        if (score / 100 >= 10) {
            user.badges.put("ten_lyrics", user.created);
        }
        return user;
    }

    private Artist seedArtist(long id, String name, String country, String biography) {
        Artist artist = new Artist();
        artist.id = id;
        artist.name = name;
        artist.country = country;
        artist.biography = biography;
        artists.put(id, artist);
        return artist;
    }

    private void seedAlbum(long id, Artist artist, String name, String date, String type) {
        Album album = new Album();
        album.id = id;
        album.artistId = artist.id;
        album.name = name;
        album.releaseDate = date;
        album.releaseType = type;
        albums.put(id, album);
    }

    private Track seedTrack(long id, String name, Artist artist, long albumId, int length) {
        Track track = new Track();
        track.id = id;
        track.name = name;
        track.artistId = artist.id;
        track.albumId = albumId;
        track.length = length;
        track.updated = System.currentTimeMillis() - 30L * 86400_000L;
        tracks.put(id, track);
        return track;
    }

    private Lyrics seedLyrics(User author, boolean verified, String body) {
        Lyrics lyrics = newLyrics(body, "en", author);
        lyrics.updated = System.currentTimeMillis() - 20L * 86400_000L;
        lyrics.verified = verified;
        if (verified) {
            lyrics.verifiedBy = usersByScore().get(0);
        }
        return lyrics;
    }

    private void seedTranslation(Track track, String language, User user, String line, String text) {
        Translation translation = new Translation();
        translation.key = newTranslationKey();
        translation.snippet = line;
        translation.text = text;
        translation.user = user;
        translation.updated = System.currentTimeMillis() - 10L * 86400_000L;
        track.translations.computeIfAbsent(language, k -> new LinkedHashMap<>()).put(normalize(line), translation);
    }

    /** The captcha challenge issued to the session of this user token (what the captcha page shows), or null. */
    public String captchaChallenge(String token) {
        Session session = sessions.get(token);
        return session != null ? session.captchaChallenge : null;
    }

    /** Lets a test (or a TV stand-in) offer a pairing code that pairing.code.post then accepts. */
    public void offerPairingCode(String code) {
        pairingCodes.add(code.trim().toUpperCase(Locale.ROOT));
    }
}
