package app.ui;

import com.landalor.android.core.api.config.StatusCode;
import com.landalor.android.model.MXMAlbum;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A custom response used to parse a JSON containing album data.
 */
public class AlbumResponse extends BaseResponse {

    //region CONSTRUCTORS
    public AlbumResponse() {
        super();
    }

    public AlbumResponse(final StatusCode status) {
        super(status);
    }
    //endregion

    //region BaseResponse implementation
    @Override
    public Object getData() {
        return getAlbum();
    }

    @Override
    public void parse(String contents) throws JSONException {
        super.parse(contents);
        if (getStatusCode().isSuccess()) {
            // With an album_list array, every album is added to list, data ends up as the last
            // one, and dataAvailable is left unchanged. Without the array, the body itself is read
            // as one album.
            JSONArray array = JsonUtils.optJSONArray(getBody(), "album_list");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    data = new MXMAlbum(getStatusCode().getCode());
                    ((MXMAlbum) data).readFromJson(array.getJSONObject(i));
                    list.add(data);
                }
            } else {
                available = 1;
                data = new MXMAlbum(getStatusCode().getCode());
                ((MXMAlbum) data).readFromJson(getBody());
            }
        } else {
            // On failure, data holds an empty album that carries the failing status code.
            data = new MXMAlbum(getStatusCode().getCode());
            available = 0;
        }
    }
    //endregion

    //region GETTERS

    /**
     * Gets the album data obtained from the service. It may <b>NOT</b> return with
     * <code>null</code> since this class generates the data with a default constructor if
     * parsing didn't succeed.
     * @return The album.
     */
    // INFO This method always returns non null, because super#getData may or may not return
    //  properly. If super does not return, it has to send a status and then we assign it the
    //  one we received from the page.
    public MXMAlbum getAlbum() {
        MXMAlbum album = (MXMAlbum) super.getData();
        if (album == null) {
            album = new MXMAlbum(703);
        }
        if (getStatusCode() != null) {
            album.setStatus(getStatusCode());
        }
        return album;
    }

    /**
     * Unchecked cast: the list holds only MXMAlbum items when parse here filled it.
     */
    @Override  @SuppressWarnings("unchecked")
    public ArrayList<MXMAlbum> getList() {
        return super.getList();
    }
    //endregion
}
