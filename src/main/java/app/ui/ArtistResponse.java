/*
 * Turns a reply into artist objects after the shared header parse. On success, an artist_list
 * array yields one artist per entry in list, and a body without that array yields a single artist
 * read under its info key. A failure status yields an empty artist carrying the code. getArtist
 * returns data or a fresh artist, stamped with the current status.
 */
package app.ui;

import android.content.Context;

import com.landalor.android.model.MXMCoreArtist;

import org.json.JSONArray;
import org.json.JSONException;

public class ArtistResponse extends BaseResponse {
    private Context context;

    public ArtistResponse(Context ctx) {
        this.context = ctx;
    }

    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
        // On this path data ends up as the last entry parsed, and each entry is also appended to
        // list.
        if (getStatusCode().isSuccess()) {
            JSONArray bodyArray = JsonUtils.optJSONArray(getBody(), "artist_list");
            if (bodyArray != null) {
                for (int i = 0; i < bodyArray.length(); i++) {
                    this.data = new MXMCoreArtist(getStatusCode().getCode());
                    ((MXMCoreArtist) this.data).loadFromJson(this.context, bodyArray.getJSONObject(i), "artist");
                    this.list.add(this.data);
                }
            } else {
                // available 1 marks the single-object body case.
                this.available = 1;
                this.data = new MXMCoreArtist(getStatusCode().getCode());
                ((MXMCoreArtist) this.data).loadFromJson(this.context, getBody(), "info");
            }
        } else {
            this.data = new MXMCoreArtist(getStatusCode().getCode());
            this.available = 0;
        }
        // The Context is only used while parsing and is dropped afterwards, so a later parse hands
        // null to loadFromJson.
        this.context = null;
    }

    @Override
    public Object getData() {
        return getArtist();
    }

    public MXMCoreArtist getArtist() {
        MXMCoreArtist artist = (MXMCoreArtist) super.getData();
        if (artist == null) {
            // Fallback when data is still null, e.g. before parse or after an empty artist_list.
            artist = new MXMCoreArtist(703);
        }
        if (getStatusCode() != null) {
            artist.setStatus(getStatusCode());
        }
        return artist;
    }
}
