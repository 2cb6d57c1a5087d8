/*
 * Holds one lyric line being edited for a translation: its position and key, the server
 * translation line, the original lyrics line, and mutable edit state. Editing starts from the
 * translation line's description. isChanged compares the current text against that description
 * with all whitespace removed, and getErrorMessage turns a posted line's errorCode into a
 * localized message. Instances are passed between components as a Parcelable and compare equal by
 * lineKey and translationLine.
 */
package com.landalor.android.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.landalor.android.util.lyrics.parser.LyricsLine;

import app.ui.R;

public class EditTranslationLineWrapper implements Parcelable
{
    
    public final int lineIndex;
    
    public final String lineKey;
    
    public final MXMCoreTranslation.TranslationLine translationLine;
    
    public final LyricsLine originalLine;
    
    /**
     * text is the user's working copy. translatedText replaces it in isChanged once translated is
     * true, and getErrorMessage reads errorCode only when translated is set.
     */
    public String text,
            errorCode, translatedText;
    
    public boolean edited, translated;

    /**
     * The line argument must not be null, because its description seeds the editable text.
     */
    public EditTranslationLineWrapper(int lineIndex, String lineKey,
            MXMCoreTranslation.TranslationLine line, LyricsLine originalLine)
    {
        this.lineIndex = lineIndex;
        this.lineKey = lineKey;
        this.translationLine = line;
        this.originalLine = originalLine;
        // initialize text
        this.text = line.description;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: lineKey, text, lineIndex,
     * translationLine, originalLine. Changing one side without the other misaligns every later
     * read.
     */
    protected EditTranslationLineWrapper(Parcel in)
    {
        lineKey = in.readString();
        text = in.readString();
        lineIndex = in.readInt();
        translationLine = in.readParcelable(MXMCoreTranslation.TranslationLine.class
                .getClassLoader());
        originalLine = in.readParcelable(LyricsLine.class.getClassLoader());
    }

    public static final Creator<EditTranslationLineWrapper> CREATOR = new Creator<EditTranslationLineWrapper>()
    {
        @Override
        public EditTranslationLineWrapper createFromParcel(Parcel in)
        {
            return new EditTranslationLineWrapper(in);
        }

        @Override
        public EditTranslationLineWrapper[] newArray(int size)
        {
            return new EditTranslationLineWrapper[size];
        }
    };

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.lineKey);
        dest.writeString(this.text);
        dest.writeInt(this.lineIndex);
        dest.writeParcelable(this.translationLine, flags);
        dest.writeParcelable(this.originalLine, flags);
    }

    /**
     * Identity rests only on lineKey and translationLine, so two wrappers with different text or
     * flags are still equal. hashCode uses the same two fields to stay consistent.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        EditTranslationLineWrapper that = (EditTranslationLineWrapper) o;

        if (lineKey != null ? !lineKey.equals(that.lineKey)
                : that.lineKey != null)
            return false;
        return translationLine != null ? translationLine
                .equals(that.translationLine) : that.translationLine == null;

    }

    @Override
    public int hashCode()
    {
        int result = lineKey != null ? lineKey.hashCode() : 0;
        result = 31 * result
                + (translationLine != null ? translationLine.hashCode() : 0);
        return result;
    }

    public String getErrorMessage(Context context)
    {
        // An entry that has not been translated has no error to show, so it gets an empty string
        // rather than the generic message.
        if (!translated)
        {
            return "";
        }
        if ("tooshort".equals(errorCode))
        {
            return context.getResources().getString(
                    R.string.translation_post_error_too_short);
        }
        else if ("empty".equals(errorCode))
        {
            return context.getResources().getString(
                    R.string.translation_post_error_empty);
        }
        else if ("incompatible_translation".equals(errorCode))
        {
            return context.getResources().getString(
                    R.string.translation_post_error_incompatible_translation);
        }
        else if ("encoding".equals(errorCode))
        {
            return context.getResources().getString(
                    R.string.translation_post_error_encoding);
        }
        else if ("invalid_pattern".equals(errorCode))
        {
            return context.getResources().getString(
                    R.string.translation_post_error_invalid_pattern);
        }
        else if ("too_many_bad_words".equals(errorCode))
        {
            return context.getResources().getString(
                    R.string.translation_post_error_bad_words);
        }
        else if ("unknown_language".equals(errorCode))
        {
            return context.getResources().getString(
                    R.string.translation_post_error_unkown_language);
        }
        else if ("we already have this translation".equals(errorCode))
        {
            return context.getResources().getString(
                    R.string.translation_post_error_already_have);
        }
        else if ("notreadable".equals(errorCode))
        {
            return context.getResources().getString(
                    R.string.translation_post_error_not_readable);
        }
        // Any errorCode not matched above, including null, falls back to the generic 400 message.
        return context.getResources().getString(
                R.string.translation_post_error_400);
    }

    public boolean isChanged()
    {
        // After translation the comparison uses translatedText instead of the edited text.
        String currText = translated ? translatedText : text;
        String origPlainText = translationLine.description;
        String currTextPlain = "";
        String origPlainTextPlain = "";
        try
        {
            // The \\s pass alone already strips newlines and carriage returns. A null current text
            // throws here, is caught, and leaves an empty string. Example: "Hello world\n" and
            // "Hello  world" both become "Helloworld", so the line counts as unchanged.
            currTextPlain = currText.replaceAll("\\n", "")
                    .replaceAll("\\s", "")
                    .replaceAll("\\r", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            origPlainTextPlain = origPlainText.replaceAll("\\n", "")
                    .replaceAll("\\s", "")
                    .replaceAll("\\r", "");
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // An original description that is null, empty or all whitespace never counts as changed,
        // whatever the current text holds.
        return !TextUtils.isEmpty(origPlainTextPlain)
                && !TextUtils.equals(currTextPlain, origPlainTextPlain);
    }

}
