/*
 * Builds image objects from a successful reply's image_list array. Each is appended to list and
 * counted in available, and the raw array is kept for getImageList.
 */
package app.ui;

import com.landalor.android.model.MXMCoreImage;

import org.json.JSONArray;
import org.json.JSONException;

public class ImageListResponse extends BaseResponse<MXMCoreImage> {
    private JSONArray imageList = null;

    @Override
    public void parse(String response) throws JSONException {
        super.parse(response);
        // Reset first so available counts only the entries from this parse; it stays 0 on failure
        // or without image_list.
        this.available = 0;
        if (getStatusCode().isSuccess()) {
            this.imageList = JsonUtils.optJSONArray(getBody(), "image_list");
            if (this.imageList != null) {
                int i = 0;
                while (i < this.imageList.length()) {
                    // An entry that is not a JSON object, or that makes MXMCoreImage throw
                    // JSONException, is skipped, e.g. three entries with one bad give available 2.
                    try {
                        this.data = new MXMCoreImage(this.imageList.getJSONObject(i));
                        this.list.add(this.data);
                        this.available++;
                        i++;
                    } catch (JSONException e) {
                        // malformed entries are skipped
                        i++;
                    }
                }
            }
        }
    }

    public JSONArray getImageList() {
        return this.imageList;
    }
}
