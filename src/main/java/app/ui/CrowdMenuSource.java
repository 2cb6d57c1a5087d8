package app.ui;

import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.ModelTrack;
import com.landalor.android.ui.fragment.mymusic.TrackEntry;
import com.landalor.android.ui.fragment.report.ReportFragment;
import com.landalor.android.ui.fragment.report.ReportInstrumentalMenuFragment;
import com.landalor.android.ui.fragment.report.ReportLyricsMenuFragment;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;

/**
 * The report tool: the screen SupportReportHelper opens (request 369) to report a mistake in a
 * track's lyrics, sync, translation or metadata. It hosts the report fragments one above the
 * other, gives them the track (extra_model_track), where the report comes from (extra_source,
 * extra_crowd_action_context), the title, icon and action views of its action bar, the local
 * player, and the Tracker that collects the report as the user goes through the screens.
 */
public class CrowdMenuSource extends MxmActivity {

    /**
     * Where the report tool was opened from; sent as the "extra_source" extra.
     */
    public enum TrackCallback {
        REVIEW("review"),
        SYNC("sync"),
        CROWD_MENU("crowd_menu");

        private final String name;

        TrackCallback(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The origins the player and the sync screen open the report tool from.
     */
    public static final class Origin {
        public static final TrackCallback SYNC = TrackCallback.SYNC;
        public static final TrackCallback CROWD_MENU = TrackCallback.CROWD_MENU;

        private Origin() {
        }
    }

    /**
     * The report being put together: the screens write the chosen category, mistake, lines and
     * comment into it, and the send screen reads them back.
     */
    public static class Tracker {
        private long trackId;
        private String trackName;
        private String artistName;
        private String category;
        private String feedbackType;
        private String mistakeType;
        private String mistake;
        private String description;
        private String comment;
        private int imageRes;
        private ArrayList<LyricsLine> selectedLines = new ArrayList<>();
        private final long startedAt = android.os.SystemClock.elapsedRealtime();

        /**
         * Milliseconds since the report was started.
         */
        public long getTimeSpent() {
            return android.os.SystemClock.elapsedRealtime() - startedAt;
        }


        public long getTrackId() {
            return trackId;
        }

        public void setTrackId(long trackId) {
            this.trackId = trackId;
        }

        public String getTrackName() {
            return trackName;
        }

        public void setTrackName(String trackName) {
            this.trackName = trackName;
        }

        public String getArtistName() {
            return artistName;
        }

        public void setArtistName(String artistName) {
            this.artistName = artistName;
        }

        /**
         * The part of the track reported: "lyrics", "sync", "translation", "metadata", ...
         */
        public String getCategory() {
            return category;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setSection(String section) {
            setCategory(section);
        }

        public void setEventLabel(String label) {
            setCategory(label);
        }

        /**
         * The feedback type sent to the API, e.g. "lyrics_report_offensive_words".
         */
        public String getFeedbackType() {
            return feedbackType;
        }

        public void setSource(String feedbackType) {
            this.feedbackType = feedbackType;
        }

        public void setTrackingName(String feedbackType) {
            this.feedbackType = feedbackType;
        }

        public void setFeedbackType(String feedbackType) {
            this.feedbackType = feedbackType;
        }

        /**
         * The kind of report, shown on the send screen (e.g. "Wrong lyrics").
         */
        public String getMistakeType() {
            return mistakeType;
        }

        public void setSendTitle(String mistakeType) {
            this.mistakeType = mistakeType;
        }

        public int getImageRes() {
            return imageRes;
        }

        public void setSendIcon(int imageRes) {
            this.imageRes = imageRes;
        }

        /**
         * The mistake chosen (e.g. "Incomplete lyrics").
         */
        public String getMistake() {
            return mistake;
        }

        public void setMistakeText(String mistake) {
            this.mistake = mistake;
        }

        public void setTitle(String mistake) {
            this.mistake = mistake;
        }

        public String getDescription() {
            return description;
        }

        public String getMistakeDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * What the user wrote about the mistake.
         */
        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public ArrayList<LyricsLine> getSelectedLines() {
            return selectedLines;
        }

        public void setSelectedLines(ArrayList<LyricsLine> lines) {
            this.selectedLines = lines != null ? lines : new ArrayList<LyricsLine>();
        }

        public void setLines(ArrayList<LyricsLine> lines) {
            setSelectedLines(lines);
        }
    }

    /**
     * What the local player is playing.
     */
    public static class LyricsData {
        private final TrackEntry trackEntry;

        LyricsData(TrackEntry trackEntry) {
            this.trackEntry = trackEntry;
        }

        public TrackEntry getTrackEntry() {
            return trackEntry;
        }
    }

    private Tracker tracker;
    private View actionBarView;
    private ImageView iconView;
    private SpacedTextView titleView;
    private SpacedTextView actionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ensureActionBarViews();
    }

    @Override
    public Fragment onCreatePane() {
        final ModelTrack track = getModelTrack();
        final MXMCoreLyrics lyrics = track != null ? track.getLyrics() : null;
        if (track != null && LyricsValidator.hasValidLyrics(track.getTrack(), lyrics) && lyrics.isInstrumental()) {
            return new ReportInstrumentalMenuFragment();
        }
        return new ReportLyricsMenuFragment();
    }

    @Override
    protected boolean hasStandardLyricsControllerLifecycle() {
        return false;
    }

    /**
     * Builds the action bar content: icon, title and the action that moves to the next screen.
     */
    private void ensureActionBarViews() {
        if (actionBarView != null) {
            return;
        }
        actionBarView = LayoutInflater.from(this).inflate(R.layout.view_report_actionbar, null);
        iconView = (ImageView) actionBarView.findViewById(R.id.report_actionbar_icon_iv);
        titleView = (SpacedTextView) actionBarView.findViewById(R.id.report_actionbar_title_tv);
        actionView = (SpacedTextView) actionBarView.findViewById(R.id.report_actionbar_action_tv);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ReportFragment fragment = getReportFragment();
                if (fragment != null && v.isEnabled()) {
                    fragment.onLayoutReady(v);
                }
            }
        });
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    private ReportFragment getReportFragment() {
        final Fragment fragment = getFragment();
        return fragment instanceof ReportFragment ? (ReportFragment) fragment : null;
    }

    /**
     * The screen shown again after Back gets its title and actions back.
     */
    @Override
    public void onBackStackChanged() {
        super.onBackStackChanged();
        final ReportFragment fragment = getReportFragment();
        if (fragment != null) {
            fragment.onRefresh();
        }
    }

    public Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
            final ModelTrack track = getModelTrack();
            if (track != null && track.getTrack() != null) {
                tracker.setTrackId(track.getTrack().getTrackId());
            }
        }
        return tracker;
    }

    /**
     * Goes back to the first screen and starts a new report.
     */
    public void clearBackStack() {
        final FragmentManager manager = getSupportFragmentManager();
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        tracker = null;
    }

    public ImageView getIconView() {
        ensureActionBarViews();
        return iconView;
    }

    /**
     * The image next to the title (a translation's flag); the same view as the icon.
     */
    public ImageView getCoverImage() {
        return getIconView();
    }

    public SpacedTextView getTitleView() {
        ensureActionBarViews();
        return titleView;
    }

    public SpacedTextView getActionView() {
        ensureActionBarViews();
        return actionView;
    }

    public void setActionEnabled(boolean enabled) {
        ensureActionBarViews();
        actionView.setEnabled(enabled);
        actionView.setAlpha(enabled ? 1f : 0.4f);
    }

    public ModelTrack getModelTrack() {
        return getIntent() != null ? (ModelTrack) getIntent().getParcelableExtra("extra_model_track") : null;
    }

    private TrackCallback getTrackCallback() {
        return getIntent() != null ? (TrackCallback) getIntent().getSerializableExtra("extra_source") : null;
    }

    public String getSourceName() {
        final TrackCallback source = getTrackCallback();
        return source != null ? source.getName() : null;
    }

    public String getSource() {
        return getSourceName();
    }

    /**
     * "floating" or "player": where the track was shown when the report started.
     */
    public String getContextName() {
        final Object placement = getIntent() != null ? getIntent().getSerializableExtra("extra_crowd_action_context") : null;
        return placement instanceof CrowdMenuHelper.ViewPlacement
                ? ((CrowdMenuHelper.ViewPlacement) placement).string
                : CrowdMenuHelper.ViewPlacement.PLAYER.string;
    }

    /**
     * What the floating view knew of the track as the other player sent it (original_title,
     * original_artist, original_uri, scrobbling_package); null from the app's own screens.
     */
    public Bundle getExtras() {
        return getIntent() != null ? getIntent().getBundleExtra("extra_floating_report_bundle") : null;
    }

    public Bundle getArguments() {
        return getExtras();
    }

    /**
     * The lyrics are locked against changes, so no correction is offered.
     */
    public boolean isLocked() {
        final ModelTrack track = getModelTrack();
        return track != null && track.getLyrics() != null && track.getLyrics().isLocked();
    }

    /**
     * The track is the one the app's own player plays.
     */
    public boolean isPlayingInApp() {
        return getIntent() != null && getIntent().getBooleanExtra("extra_from_floating_view", false);
    }

    /**
     * The track plays in the app's player and the player service is bound.
     */
    public boolean isConnected() {
        return isPlayingInApp() && getPlaybackService() != null;
    }

    public IMediaPlaybackService getPlaybackService() {
        return mService;
    }

    public LyricsData getLyricsData() {
        final IMediaPlaybackService service = isConnected() ? getPlaybackService() : null;
        if (service == null) {
            return null;
        }
        try {
            return new LyricsData(service.getCurrentEntry());
        } catch (RemoteException e) {
            AppLogger.warnWithThrowable("CrowdMenuSource", "Cannot read the playing track", e);
            return null;
        }
    }

}
