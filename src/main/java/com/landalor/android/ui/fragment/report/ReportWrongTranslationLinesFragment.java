/*
 * Provides the shared flow for reporting specific translation lines. It lists the lyrics lines and
 * shows each line's romanized text under it. Lines with blank romanized text are dimmed and cannot
 * be selected. The screen title is the translation's language name, and the flag image is loaded
 * into the activity's cover image. After selection, the flow continues to
 * ReportWrongTranslationSendFragment, while subclasses supply the feedback type and top hint.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landalor.android.util.lyrics.parser.LyricsLine;
import com.squareup.picasso.Picasso;

import com.squareup.picasso.Callback;
import app.ui.StringHelper;
import app.ui.TranslationsHelper;

public abstract class ReportWrongTranslationLinesFragment extends ReportLyricsLinesFragment {

    /**
     * This returns an empty title when the track or its translation is missing, which avoids
     * dereferencing null.
     */
    @Override protected String getTitle() {
        if (getTrack() != null
                && getTrack().getTranslation() != null) {
            return TranslationsHelper.getLanguageName(getAppContext(), getTrack().getTranslation().getLanguage());

        } else return "";

    }

    @Override protected int getIconVisibility() {
        return View.VISIBLE;
    }

    /**
     * The cover image is made visible only after Picasso loads the flag successfully. On error, it
     * keeps its previous visibility.
     */
    @Override protected void updateTitle() {
        super.updateTitle();
        final ImageView imageView = getReportActivity().getCoverImage();
        if (imageView != null && getTrack() != null && getTrack().getTranslation() != null) {
            final Callback callback = new Callback() {

                @Override public void onSuccess() {
                    imageView.setVisibility(View.VISIBLE);
                }

                @Override public void onError() {}
            };
            Picasso.with(getActivity()).load(TranslationsHelper.getFlagUrl(getTrack().getTranslation().getLanguage())).into(imageView, callback);

        }

    }


    @Override protected boolean useTranslations() {
        return true;
    }

    @Override protected boolean shouldUseBoldFont() {
        return false;
    }

    /**
     * For example, a line whose romanized text is blank gets alpha 0.5, and canSelectLine rejects
     * it. Both checks must change together.
     */
    @Override protected View createRow(int position, View rowView, ViewGroup parent) {
        final View v = super.createRow(position, rowView, parent);
        final LyricsLineHolder holder = (LyricsLineHolder) v.getTag();
        final LyricsLine line = lyricsLines.get(position);
        holder.translationTv.setText(line.romanizedText);
        holder.translationTv.setVisibility(View.VISIBLE);
        v.setAlpha(StringHelper.isBlank(line.romanizedText) ? 0.5f: 1f);
        return v;
    }

    @Override protected boolean canSelectLine(LyricsLine line) {
        return !StringHelper.isBlank(line.romanizedText);
    }

    @Override protected ReportFragment createNextFragment() {
        return new ReportWrongTranslationSendFragment();
    }
}
