/*
 * A Spotify configuration type with no fields of its own: all state and the parcel format come
 * from StreamingServiceConfiguration. Its own CREATOR makes unparceling produce a
 * SpotifyConfiguration rather than the base type.
 */
package com.landalor.spotify.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.streaming.model.StreamingServiceConfiguration;

public class SpotifyConfiguration extends StreamingServiceConfiguration {
    public SpotifyConfiguration() {
    }

    public SpotifyConfiguration(final Parcel in) {
        super(in);
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Delegates fully, so the bytes written match what super(in) reads back.
        super.writeToParcel(dest, flags);
    }

    /**
     * Both Creator overrides delegate to the named helper methods.
     */
    public static final Parcelable.Creator<SpotifyConfiguration> CREATOR = new Parcelable
            .Creator<SpotifyConfiguration>() {

        public SpotifyConfiguration createConfiguration(final Parcel in) {return new SpotifyConfiguration(in);}

        @Override
        public SpotifyConfiguration createFromParcel(final Parcel source) {
            return createConfiguration(source);
        }

        public SpotifyConfiguration[] newConfigurationArray(final int size) {return new SpotifyConfiguration[size];}

        @Override
        public SpotifyConfiguration[] newArray(final int size) {
            return newConfigurationArray(size);
        }
    };
}
