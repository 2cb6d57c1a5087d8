/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): SpotifyCallback, a retrofit Callback whose failures arrive as SpotifyError. */
package kaaes.spotify.webapi.android;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class SpotifyCallback<T> implements Callback<T> {
    public abstract void success(T t, Response response);

    public abstract void failure(SpotifyError error);

    @Override
    public void failure(RetrofitError error) {
        failure(SpotifyError.fromRetrofitError(error));
    }
}
