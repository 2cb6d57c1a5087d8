/*
 * Reads the lyrics text and the needs_resync value from the response header when the status is a
 * success; getData returns the lyrics string.
 */
package app.ui;

import org.json.JSONException;

public class LyricsResponseHandler extends BaseResponse {
    private String lyricsBody;
    /**
     * Stays -1 until a successful parse; needs_resync then defaults to 0 when the header lacks it.
     */
    private int needsResync = -1;

    @Override
    public Object getData() {
        return getLyricsBody();
    }

    /** Parses the given JSON response. */
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);

        if (getStatusCode().isSuccess()) {
            lyricsBody = JsonUtils.optString(header, "lyrics_body");
            needsResync = JsonUtils.optIntFlexible(header, "needs_resync", 0);
        }
    }

    /**
     * @return The lyrics body content
     */
    public String getLyricsBody() {
        return lyricsBody;
    }

    /**
     * @return The needs_resync value
     */
    public int getNeedsResync() {
        return needsResync;
    }
}
