/*
 * Parses favourite-track responses into MXMCoreFavouriteTrack objects: one per entry of
 * "favourite_track_list", or a single one built from the whole body, each stamped with status 200.
 * getData and getList both re-stamp their results with the response status code, so callers see
 * the overall status rather than the per-item 200. A failed response yields one empty track with
 * available 0.
 */
package app.ui;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMCoreFavouriteTrack;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handler for favourite track data.
 */
public class FavouriteTrackHandler extends BaseResponse {

    @Override
    public Object getData() {
        return getFavouriteTrack();
    }

    /** {@inheritDoc} */
    @Override
    public void parse(String json) throws JSONException {
        super.parse(json);
        if (getStatusCode().isSuccess()) {
            JSONArray array = JsonUtils.optJSONArray(getBody(), "favourite_track_list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // Each entry wraps its track under a "favourite_track" key, and data ends as
                    // the last track built; available is not changed in this branch.
                    data = new MXMCoreFavouriteTrack(array.getJSONObject(i).getJSONObject("favourite_track"));
                    ((MXMCoreFavouriteTrack)data).setStatus(StatusCode.fromCode(200));
                    list.add(data);
                }
            } else {
                available = 1;
                data = new MXMCoreFavouriteTrack(getBody());
                ((MXMCoreFavouriteTrack)data).setStatus(StatusCode.fromCode(200));
            }
        } else {
            data = new MXMCoreFavouriteTrack();
            available = 0;
        }
    }

    /**
     * @return The favourite track data returned in the response
     */
    public MXMCoreFavouriteTrack getFavouriteTrack() {
        // Base getData is used because this class's getData would call back here; a null result is
        // replaced by an empty track.
        MXMCoreFavouriteTrack favouriteTrack = (MXMCoreFavouriteTrack)super.getData();
        if (favouriteTrack == null)
            favouriteTrack = new MXMCoreFavouriteTrack();
        if (getStatusCode() != null)
            favouriteTrack.setStatus(getStatusCode());
        // The placeholder is not stored in data, so each call made while data is null returns a
        // new object.
        return favouriteTrack;
    }

    @Override
    public ArrayList<MXMCoreFavouriteTrack> getList() {
        // Every list item gets the response status, overwriting the 200 set during parsing.
        if (super.getList() != null && getStatusCode() != null) {
            for (MXMCoreFavouriteTrack favTrack : (ArrayList<MXMCoreFavouriteTrack>)super.getList())
                favTrack.setStatus(getStatusCode());
        }
        return super.getList();
    }
}
