package com.landalor.android.util.lyrics.parser;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One timed line of synced lyrics. startTime is the line's index in its list; the start and span
 * of the line are kept in four units (see LyricsTimeline): SECONDS endTime/wordStart, HUNDREDTHS
 * duration/wordEnd, MILLIS timestamp/wordTimestamp, SECOND_HUNDREDTHS confidence/wordConfidence.
 */
public class LyricsLine implements Parcelable
{
    public String text;
    /** The line's index in its list (the position callers look neighbours up by). */
    public int startTime;
    public int endTime;
    public int duration;
    public long timestamp;
    public float confidence;
    public int wordStart;
    public int wordEnd;
    public long wordTimestamp;
    public float wordConfidence;
    public String romanizedText;
    public String translation;
    public boolean isSynced;
    /** Extra rows the line takes when wrapped (set by the lyrics editor). */
    public int lineIndex;
    /** How many earlier lines have the same text: tells repeats apart in a report. */
    public int lineNumber;

    public LyricsLine()
    {
    }

    protected LyricsLine(Parcel in)
    {
        text = in.readString();
        startTime = in.readInt();
        endTime = in.readInt();
        duration = in.readInt();
        timestamp = in.readLong();
        confidence = in.readFloat();
        wordStart = in.readInt();
        wordEnd = in.readInt();
        wordTimestamp = in.readLong();
        wordConfidence = in.readFloat();
        romanizedText = in.readString();
        translation = in.readString();
        isSynced = in.readByte() != 0;
        lineIndex = in.readInt();
        lineNumber = in.readInt();
    }

    /** A new line with the same text, index, times and translation. */
    public LyricsLine copy()
    {
        LyricsLine line = new LyricsLine();
        line.text = text;
        line.startTime = startTime;
        line.romanizedText = romanizedText;
        line.translation = translation;
        line.isSynced = isSynced;
        line.lineIndex = lineIndex;
        line.lineNumber = lineNumber;
        line.copyTimingFrom(this);
        return line;
    }

    /** Takes the start and span of the other line, in every unit. */
    public void copyTimingFrom(LyricsLine other)
    {
        endTime = other.endTime;
        duration = other.duration;
        timestamp = other.timestamp;
        confidence = other.confidence;
        wordStart = other.wordStart;
        wordEnd = other.wordEnd;
        wordTimestamp = other.wordTimestamp;
        wordConfidence = other.wordConfidence;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(text);
        dest.writeInt(startTime);
        dest.writeInt(endTime);
        dest.writeInt(duration);
        dest.writeLong(timestamp);
        dest.writeFloat(confidence);
        dest.writeInt(wordStart);
        dest.writeInt(wordEnd);
        dest.writeLong(wordTimestamp);
        dest.writeFloat(wordConfidence);
        dest.writeString(romanizedText);
        dest.writeString(translation);
        dest.writeByte((byte) (isSynced ? 1 : 0));
        dest.writeInt(lineIndex);
        dest.writeInt(lineNumber);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<LyricsLine> CREATOR = new Creator<LyricsLine>()
    {
        @Override
        public LyricsLine createFromParcel(Parcel in)
        {
            return new LyricsLine(in);
        }

        @Override
        public LyricsLine[] newArray(int size)
        {
            return new LyricsLine[size];
        }
    };
}
