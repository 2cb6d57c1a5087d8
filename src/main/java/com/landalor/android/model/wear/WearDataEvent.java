package com.landalor.android.model.wear;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;

import java.io.Serializable;

import app.ui.PlayerEvent;

/**
 * Object containing the Android Wear event information
 */
public class WearDataEvent
    implements
    Parcelable,
    Serializable {
    /**
     * type is not set by reset and starts null; writeToParcel calls ordinal() on it, so setType
     * must be called before parcelling.
     */
    private PlayerEvent type;
    private boolean ready;
    private boolean active;
    private long timestamp;
    private long offsetMs, durationMs;
    private String message;
    private MXMCoreTrack track;
    private MXMCoreLyrics lyrics;
    private MXMCoreArtist artist;
    /**
     * bitmap is never written to or read from the parcel; an event rebuilt from a parcel always
     * has it null.
     */
    private Bitmap bitmap;

    /**
     * Resets the object attributes
     */
    private void reset() {
        this.track = null;
        this.lyrics = null;
        this.artist = null;
        this.bitmap = null;
        // ready and active default to true; timestamp, offset and duration stay -1 until set.
        this.ready = true;
        this.active = true;
        this.timestamp = -1;
        this.offsetMs = -1;
        this.durationMs = -1;
        this.message = null;
    }

    /**
     * Class constructor
     */
    public WearDataEvent() {
        reset();
    }

    /**
     * Class constructor
     *
     * @param source
     * Parcel
     */
    public WearDataEvent(final Parcel source) {
        this();
        readFromParcel(source);
    }

    /**
     * Gets the event type
     *
     * @return PlayerEvent
     */
    public PlayerEvent getType() {
        return type;
    }

    /**
     * Gets the MXMCoreLyrics contained in this object
     *
     * @return MXMCoreLyrics
     */
    public MXMCoreLyrics getLyrics() {
        return this.lyrics;
    }

    /**
     * Sets the wear event type
     *
     * @param type
     * PlayerEvent
     */
    public void setType(final PlayerEvent type) {
        this.type = type;
    }

    /**
     * Sets the content of this object to include the passed MXMCoreTrack
     *
     * @param track
     * MXMCoreTrack
     */
    public void setTrack(final MXMCoreTrack track) {
        this.track = track;
    }

    /**
     * Sets the content of this object to include the passed MXMCoreLyrics
     *
     * @param lyrics
     * MXMCoreLyrics
     */
    public void setLyrics(final MXMCoreLyrics lyrics) {
        this.lyrics = lyrics;
    }

    /**
     * Sets the content of this object to include the passed MXMCoreArtist
     *
     * @param artist
     * MXMCoreArtist
     */
    public void setArtist(final MXMCoreArtist artist) {
        this.artist = artist;
    }

    /**
     * Sets the content of this object to include the passed
     * boolean value representing the active state
     *
     * @param active
     * boolean
     */
    public void setActive(final boolean active) {
        this.active = active;
    }

    /**
     * Sets the content of this object to include the passed timestamp
     *
     * @param timestamp
     * long
     */
    public void setTimestamp(final long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * Sets the content of this object to include the passed time offset,
     * expressed in milliseconds
     *
     * @param offsetMs
     * long
     */
    public void setOffsetMs(final long offsetMs) {
        this.offsetMs = offsetMs;
    }

    /**
     * Sets the content of this object to include the passed duration,
     * expressed in milliseconds
     *
     * @param durationMs
     * long
     */
    public void setDurationMs(final long durationMs) {
        this.durationMs = durationMs;
    }

    /**
     * Sets the content of this object to include the passed ready state
     *
     * @param ready
     * boolean
     */
    public void setReady(final boolean ready) {
        this.ready = ready;
    }

    /**
     * Sets a message for this event
     *
     * @param message
     * String
     */
    public void setMessage(final String message) {
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Field order here is the format readFromParcel reads back; both methods must change
        // together.
        dest.writeInt(this.type.ordinal());
        // Booleans are sent as one byte, 1 or 0; readFromParcel treats only 1 as true.
        dest.writeByte((byte) (this.ready ? 1 : 0));
        dest.writeByte((byte) (this.active ? 1 : 0));
        dest.writeLong(this.timestamp);
        dest.writeLong(this.offsetMs);
        dest.writeLong(this.durationMs);
        dest.writeString(this.message);
        // A null track, lyrics or artist is allowed: writeParcelable writes a null marker and
        // readParcelable returns null for it.
        dest.writeParcelable(this.track, flags);
        dest.writeParcelable(this.lyrics, flags);
        dest.writeParcelable(this.artist, flags);
    }

    public void readFromParcel(final Parcel source) {
        // PlayerEvent travels by ordinal, so both ends need the same constant order; an unknown
        // ordinal throws ArrayIndexOutOfBoundsException.
        this.type = PlayerEvent.values()[source.readInt()];
        this.ready = source.readByte() == 1;
        this.active = source.readByte() == 1;
        this.timestamp = source.readLong();
        this.offsetMs = source.readLong();
        this.durationMs = source.readLong();
        this.message = source.readString();
        this.track = source.readParcelable(MXMCoreTrack.class.getClassLoader());
        this.lyrics = source.readParcelable(MXMCoreLyrics.class.getClassLoader());
        this.artist = source.readParcelable(MXMCoreArtist.class.getClassLoader());
    }

    public static final Parcelable.Creator<WearDataEvent> CREATOR = new Creator<WearDataEvent>() {

        @Override
        public WearDataEvent createFromParcel(final Parcel source) {
            return new WearDataEvent(source);
        }

        @Override
        public WearDataEvent[] newArray(final int size) {
            return new WearDataEvent[size];
        }

    };

}
