/*
 * Reads the metadata object of a recognition result into plain public fields. It keeps the
 * top-level UTC timestamp, then reads only the first entry of the "music" array for offset,
 * release date, duration, title, album, first genre and a comma-joined artist list. Every field is
 * optional; a JSON error stops parsing and leaves the remaining fields at null or 0.
 */
package app.ui;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AcrCloudMetadata {
    public String timestampUtc;
    public long playOffsetMs;
    public long durationMs;
    public String releaseDate;
    public String title;
    public String artistNames;
    public String albumName;
    public String genre;

    /**
     * The string must hold the metadata object itself, not the whole result.
     */
    public AcrCloudMetadata(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            if (jsonObject.has("timestamp_utc")) {
                timestampUtc = jsonObject.getString("timestamp_utc");
            }
            // A missing or empty "music" array throws here, so only the timestamp can already be
            // set.
            jsonObject = jsonObject.getJSONArray("music").getJSONObject(0);
            if (jsonObject.has("play_offset_ms")) {
                playOffsetMs = jsonObject.getLong("play_offset_ms");
            }
            if (jsonObject.has("release_date")) {
                releaseDate = jsonObject.getString("release_date");
            }

            if (jsonObject.has("duration_ms")) {
                // Reads the value as a string first and falls back to reading it as a long when
                // that read fails.
                try {
                    durationMs = Long.valueOf(jsonObject.getString("duration_ms"));
                } catch (JSONException ex) {
                    durationMs = jsonObject.getLong("duration_ms");
                }
            }

            if (jsonObject.has("title")) {
                title = jsonObject.getString("title");
            }
            // Both the album object and its name must be present.
            if (jsonObject.has("album") && jsonObject.getJSONObject("album").has("name")) {
                albumName = jsonObject.getJSONObject("album").getString("name");
            }
            // Only the first genre is kept, and only when it has a name.
            if (jsonObject.has("genres") &&
                    jsonObject.getJSONArray("genres").length() > 0 &&
                    jsonObject.getJSONArray("genres").getJSONObject(0).has("name")) {
                genre = jsonObject.getJSONArray("genres").getJSONObject(0).getString("name");
            }
            if (jsonObject.has("artists")) {
                JSONArray artistsArray = jsonObject.getJSONArray("artists");
                StringBuilder builder = new StringBuilder();
                // For artists A and B the builder holds "A, B, " after this loop, and the trim
                // below leaves "A, B"; an empty array gives "".
                for (int i=0; i<artistsArray.length(); i++) {
                    JSONObject artistObject = artistsArray.getJSONObject(i);
                    String name = artistObject.getString("name");
                    builder.append(name);
                    builder.append(", ");
                }
                // drop the trailing separator, if any artist was appended
                int separatorIndex = builder.lastIndexOf(", ");
                if (separatorIndex >= 0) {
                    builder.delete(separatorIndex, builder.length());
                }

                artistNames = builder.toString();
            }

        } catch (JSONException e) {
            // The exception is only printed, so a caller gets a partly filled object rather than
            // an error.
            e.printStackTrace();
        }
    }
}
