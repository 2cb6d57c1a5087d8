/* Stand-in for the Spotify Web API client (kaaes spotify-web-api-android): SpotifyError, a failed Web API call, wrapping retrofit's error. */
package kaaes.spotify.webapi.android;

import retrofit.RetrofitError;

public class SpotifyError extends Exception {
    private final RetrofitError retrofitError;

    public SpotifyError(RetrofitError retrofitError) {
        super(retrofitError != null ? retrofitError.getMessage() : null, retrofitError);
        this.retrofitError = retrofitError;
    }

    public static SpotifyError fromRetrofitError(RetrofitError error) {
        return new SpotifyError(error);
    }

    public RetrofitError getRetrofitError() {
        return retrofitError;
    }
}
