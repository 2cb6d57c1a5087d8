/*
 * Parses subtitle data into lyrics objects. A subtitle_list array yields one lyrics object per
 * entry in list, and a body without it yields one object parsed from the whole body. A failure
 * yields an empty lyrics object carrying the status code. hasLyrics keeps the result of the last
 * parseJson call. Every lyrics object here comes from createLyrics, so a subclass overriding it
 * changes them all.
 */
package app.ui;

import com.landalor.android.core.model.MXMSDKLyrics;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SdkLyricsResponse extends BaseResponse {
    private boolean hasLyrics = false;

    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
        if (getStatusCode().isSuccess()) {
            JSONArray bodyArray = JsonUtils.optJSONArray(getBody(), "subtitle_list");
            if (bodyArray != null) {
                for (int i = 0; i < bodyArray.length(); i++) {
                    this.data = createLyrics(getStatusCode().getCode());
                    // Overwritten for each entry, so only the last entry decides hasLyrics.
                    this.hasLyrics = ((MXMSDKLyrics) this.data).parseJson(bodyArray.getJSONObject(i));
                    this.list.add(this.data);
                }
            } else {
                this.available = 1;
                this.data = createLyrics(getStatusCode().getCode());
                this.hasLyrics = ((MXMSDKLyrics) this.data).parseJson(getBody());
            }
        } else {
            this.data = createLyrics(getStatusCodeValue());
        }
    }

    @Override
    public int getAvailable() {
        return this.available;
    }

    /**
     * Unchecked view of the raw list as lyrics; it holds only what parse added unless setList
     * replaced it.
     */
    @Override
    public ArrayList<MXMSDKLyrics> getList() {
        return this.list;
    }

    public MXMSDKLyrics getLyrics() {
        MXMSDKLyrics lyrics = (MXMSDKLyrics) super.getData();
        if (lyrics == null) {
            // Covers data still being null, e.g. before parse or after an empty subtitle_list.
            lyrics = createLyrics(703);
        }
        if (getStatusCode() != null) {
            lyrics.setStatusCode(getStatusCode());
        }
        return lyrics;
    }

    protected MXMSDKLyrics createLyrics(int code) {
        return new MXMSDKLyrics(code);
    }

    @Override
    public Object getData() {
        return getLyrics();
    }
}
