/*
 * Provides the shared behaviour of the report screens, each a fragment stacked inside a host
 * activity that supplies the title, action and icon views, the tracker and the track being
 * reported. onCreate stores the tracker in menuType and calls refresh, which pushes this screen's
 * title, action and icon visibility and action bar state to the host; onCreateView then inflates
 * the layout named by getRootLayoutId and hands it to bindViews. Subclasses move forward with
 * showFragment and end the flow with closeReport.
 */
package com.landalor.android.ui.fragment.report;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCoreTrack;
import com.landalor.android.model.MXMCoreTranslation;
import com.landalor.android.model.MXMCrowdLyrics;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;

import app.ui.R;
import app.ui.ColorUtils;
import app.ui.CrowdMenuSource;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import app.ui.LyricsParser;
import app.ui.SpacedTextView;
import app.ui.StringHelper;
import app.ui.ViewUtils;

/**
 * Base class for the report screens. The host activity must be a CrowdMenuSource, because
 * getReportActivity casts to it.
 */
public abstract class ReportFragment extends MXMFragment {

    protected View rootView;
    /**
     * Tracker from the host, assigned in onCreate; subclasses set the feedback type, lines and
     * event label on it.
     */
    protected CrowdMenuSource.Tracker menuType;

    /**
     * Pairs of colour resources, normal at index 0 and pressed at index 1, the shape
     * ReportActionFeedbackFragment's getButtonColors expects.
     */
    protected enum ActionStyle {
        EDIT(new int[] { R.color.lightish_blue,
                R.color.lightish_blue_pressed }),
        SYNC(new int[] { R.color.vivid_purple,
                R.color.vivid_purple_pressed }),
        TRANSLATION(new int[] { R.color.marigold,
                        R.color.marigold_pressed });

        private int[] colors;

        ActionStyle(int[] colors) {
            this.colors = colors;
        }

        public int[] getColors() {
            return colors;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle state) {
        // The host action starts disabled for each new view; refresh re-enables it with
        // isActionEnabled only when the action or icon is shown as VISIBLE.
        getReportActivity().setActionEnabled(false);
        rootView = new Builder().withLayout(getRootLayoutId()).build(
                getHostContext(), container);
        // A clickable root consumes touches, so taps do not fall through to the screen below,
        // which stays in place because showFragment adds rather than replaces.
        rootView.setClickable(true);
        applyBackground(R.color.white_F7F7F7);
        bindViews(rootView);
        return rootView;
    }

    private void applyBackground(int colorRes) {
        if (rootView != null) {
            rootView.setBackgroundColor(ColorUtils.getColorCompat(
                    getHostContext(), colorRes));
        }
    }

    protected boolean isActionEnabled() {
        return false;
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setAnimationEnabled(true);
        menuType = getReportTracker();
        refresh();
    }

    protected CrowdMenuSource.Tracker getReportTracker() {
        return getReportActivity().getTracker();
    }

    public void onRefresh() {
        refresh();
    }

    public void onLayoutReady(View layout) {
        // do nothing.
    }

    public void onSelectionChanged() {
        // do nothing.
    }

    public void refresh() {
        updateTitle();
        updateActionVisibility();
        updateIconVisibility();
        setupActionBar();
    }

    /**
     * Tints the host's back icon grey and enables the up arrow when the host and its action bar
     * exist.
     */
    protected void setupActionBar() {
        if (getReportActivity() != null) {
            ViewUtils
                    .tintActionBarBackIcon(
                            getReportActivity(),
                            ColorUtils.getColorCompat(getReportActivity(),
                                    R.color.cool_grey));
            if (getReportActivity().getSupportActionBar() != null) {
                getReportActivity().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    private void updateIconVisibility() {
        ImageView view = getReportActivity().getIconView();
        if (view != null) {
            int state;
            // Maps the three View visibility constants to themselves and any other value to GONE;
            // for example, a getter returning 5 hides the icon.
            switch (getIconVisibility()) {
            case View.VISIBLE:
                state = View.VISIBLE;
                // Only the VISIBLE case touches the enabled state, so a hidden icon leaves
                // whatever state was set last.
                getReportActivity().setActionEnabled(isActionEnabled());
                break;
            case View.INVISIBLE:
                state = View.INVISIBLE;
                break;
            case View.GONE:
                state = View.GONE;
                break;

            default:
                state = View.GONE;
                break;
            }
            view.setVisibility(state);
        }
    }

    protected int getIconVisibility() {
        return View.GONE;
    }

    private void updateActionVisibility() {
        SpacedTextView view = getReportActivity().getActionView();
        if (view != null) {
            int state;
            // Same mapping as for the icon: VISIBLE also applies isActionEnabled, and unknown
            // values fall back to GONE.
            switch (getActionVisibility()) {
            case View.VISIBLE:
                state = View.VISIBLE;
                getReportActivity().setActionEnabled(isActionEnabled());
                break;
            case View.INVISIBLE:
                state = View.INVISIBLE;
                break;
            case View.GONE:
                state = View.GONE;
                break;

            default:
                state = View.GONE;
                break;
            }
            view.setVisibility(state);
        }
    }

    protected int getActionVisibility() {
        return View.GONE;
    }

    protected void updateTitle() {
        SpacedTextView titleView = getReportActivity().getTitleView();
        if (titleView != null) {
            titleView.setText(StringHelper.toTitleCase(getTitle()));
        }
    }

    protected abstract String getTitle();

    protected abstract int getRootLayoutId();

    protected abstract void bindViews(View layout);

    /**
     * Pushes the next report step on top of the current one with slide animations and a back stack
     * entry, so back returns to this screen.
     */
    protected void showFragment(ReportFragment fragment) {
        if (getHostContext() != null) {
            FragmentManager fragmentManager = getHostContext()
                    .getSupportFragmentManager();
            Fragment current = getHostActivity().getFragment();
            // Nothing happens without a fragment currently shown by the host or without a fragment
            // to show.
            if (current == null || fragment == null) {
                return;
            }
            // Skips a screen of the same class as the one shown, so a repeated tap does not stack
            // a duplicate.
            if (current.getClass().equals(fragment.getClass())) {
                return;
            }
            FragmentTransaction t = fragmentManager.beginTransaction();
            t.setCustomAnimations(R.anim.slide_in_right,
                    R.anim.slide_out_right,
                    R.anim.slide_in_right,
                    R.anim.slide_out_right);
            t.add(getHostActivity().getFragmentContainerId(), fragment);
            t.addToBackStack(null);
            t.commit();
        }
    }

    protected CrowdMenuSource getReportActivity() {
        return ((CrowdMenuSource) getHostActivity());
    }

    protected ModelTrack getTrack() {
        return getReportActivity().getModelTrack();
    }

    protected MXMCoreTrack getCoreTrack() {
        // Null when the host has no model track; getCoreLyrics and getCrowdLyrics follow the same
        // rule.
        return getTrack() != null ? getTrack().getTrack()
                : null;
    }

    protected MXMCoreLyrics getCoreLyrics() {
        return getTrack() != null ? getTrack().getLyrics()
                : null;
    }

    protected MXMCrowdLyrics getCrowdLyrics() {
        return getTrack() != null ? getTrack().getCrowdLyrics() : null;
    }

    protected void closeReport() {
        getReportActivity().finish();
    }

    /**
     * Builds the lyrics lines for the current track.
     *
     * @return the lyrics lines.
     */
    protected ArrayList<LyricsLine> buildLyricsLines() {
        LyricsParser parser = new LyricsParser();
        // in review mode the crowd lyrics are used
        String sourceName = getReportActivity().getSourceName();
        // Review sources parse the crowd lyrics as plain text and return at once, ignoring
        // translations and subtitles.
        if (sourceName != null
                && sourceName.equals(CrowdMenuSource.TrackCallback.REVIEW.getName())) {
            parser.parseText(getCrowdLyrics().getBody(), false, true);
            return parser.getLines();
        }
        // Returns an empty list, not null, when the core track or lyrics are missing.
        if (getCoreTrack() == null || getCoreLyrics() == null) {
            return new ArrayList<>();
        }
        if (useTranslations() && getTrack().getTranslation() != null) {
            // if there is a translation available, make sure it is used at this point
            ArrayList<MXMCoreTranslation.TranslationLine> translationLines = getTrack()
                    .getTranslation().getTranslationLines();
            // A null translation line list becomes an empty one, so the parser always receives a
            // list.
            parser.setTranslations(translationLines == null
                    ? new ArrayList<MXMCoreTranslation.TranslationLine>()
                    : translationLines);
        }
        // determine the type of text to be used
        if (getCoreTrack().hasSubtitles()
                && getCoreLyrics().getSubtitleLength() != -1) {
            // build lyrics on a synced basis
            int len = getCoreLyrics().getSubtitleLength();
            // Synced parsing needs both subtitles on the track and a known length; a length of -1
            // falls back to plain text parsing. For example, a length of 120 yields
            // parseLyrics(body, 120, false).
            parser.parseLyrics(getCoreLyrics().getBody(), len, false);
        } else {
            // build lyrics on a simple text basis
            parser.parseText(getCoreLyrics().getBody(), false, true);
        }
        return parser.getLines();
    }

    protected boolean useTranslations() {
        return false;
    }

    protected boolean hasTranslationLines() {
        // True only when the whole chain exists and the translation line list holds at least one
        // entry.
        return getTrack() != null
                && getTrack().getTranslation() != null
                && getTrack().getTranslation().getTranslationLines() != null
                && !getTrack().getTranslation().getTranslationLines()
                        .isEmpty();
    }

    protected boolean hasSyncedLines() {
        // Checks only the subtitles flag, not the subtitle length that buildLyricsLines also
        // requires.
        return getCoreTrack() != null && getCoreTrack().hasSubtitles();
    }

}
