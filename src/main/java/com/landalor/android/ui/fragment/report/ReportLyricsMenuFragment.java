/*
 * Builds the lyrics report menu. There are always two rows, wrong lyrics and wrong metadata, plus
 * one row each when the track has synced lines or translation lines. createFragment and
 * getItemLabel map a position to the same category through matching fall-through switches, and
 * metadata always comes last.
 */
package com.landalor.android.ui.fragment.report;

import android.view.View;

import com.squareup.picasso.Picasso;

import app.ui.R;
import app.ui.TranslationsHelper;

public class ReportLyricsMenuFragment extends ReportMenuFragment {

    @Override
    protected ReportFragment createFragment(int position) {
        ReportFragment fragment = null;
        String category = null;
        // Example: with translation lines but no synced lines there are 3 rows. Position 1 skips
        // sync and takes translation because position == 1; position 2 fails the translation test
        // and falls through to metadata.
        switch (position) {
        case 0:
            category = "lyrics";
            fragment = new ReportWrongLyricsFragment();
            break;
        case 1:
            if (hasSyncedLines()) {
                category = "sync";
                // With a connected player the user picks wrong-timing lines from a list; without
                // one, a send screen opens directly.
                fragment = getReportActivity().isConnected() ? new ReportWrongTimingListFragment()
                        : new ReportWrongTimingSendFragment();
                break;
            }
            // missing items shift the following ones up by one position
        case 2:
            if (hasTranslationLines() && (position == 1 || hasSyncedLines())) {
                category = "translation";
                fragment = new ReportWrongTranslationFragment();
                break;
            }
        case 3:
            category = "metadata";
            fragment = new ReportWrongMetadataSendFragment();
            break;
        default:
            break;
        }
        // category stays null for a position outside the switch, and it is still passed to
        // setSection.
        menuType.setSection(category);
        return fragment;
    }

    @Override
    protected int getRowCount() {
        int totalLayouts = 2;
        if (hasSyncedLines()) {
            ++totalLayouts;
        }
        if (hasTranslationLines()) {
            ++totalLayouts;
        }
        return totalLayouts;
    }

    @Override
    protected String getItemLabel(int position, MenuItemHolder holder) {
        String label = null;
        switch (position) {
        case 0:
            label = getResources().getString(
                    R.string.report_dialog_wrong_lyrics);
            break;
        case 1:
            if (hasSyncedLines()) {
                label = getResources().getString(R.string.wrong_sync);
                break;
            }
            // missing items shift the following ones up by one position
        case 2:
            // The translation row also shows the language name and its flag, loaded with Picasso
            // into the row holder.
            if (hasTranslationLines() && (position == 1 || hasSyncedLines())) {
                label = getResources().getString(
                        R.string.wrong_translation);
                holder.languageTv
                        .setText(TranslationsHelper.getLanguageName(getContext(),
                (getTrack().getTranslation().getLanguage())));
                Picasso.with(getHostContext())
                        .load(TranslationsHelper.getFlagUrl(getTrack()
                .getTranslation().getLanguage()))
                        .into(holder.languageFlag);
                holder.languageLayout.setVisibility(View.VISIBLE);
                break;
            }
        case 3:
            label = getResources().getString(
                    R.string.report_lyrics_wrong_metadata);
            break;
        default:
            break;
        }
        return label;
    }
}
