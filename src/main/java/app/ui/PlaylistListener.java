package app.ui;

import com.landalor.android.streaming.model.StreamingPlaylist;

import java.util.List;

/**
 * Streaming playlist retrieving Listener
 */
public interface PlaylistListener {

    /**
     * onPlaylists will be called when a new list of {@link StreamingPlaylist} has been succesfully retrieved
     *
     * @param streaming the streaming
     * @param oPlaylists the o playlists
     */
    public void onPlaylists(final String streaming, final List<StreamingPlaylist> oPlaylists);

    /**
     * onPlaylistError will be called when the a new {@link StreamingPlaylist} retrieving encountered an error
     *
     * @param errorCode the error code
     * @param errorMessage the error message
     */
    public void onPlaylistError(final int errorCode, final String errorMessage);

}
