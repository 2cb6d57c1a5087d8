/*
 * Lets the user pick lyric lines to report while controlling playback of the track from the same
 * screen. While the fragment is resumed and the host's player service is connected, startTracking
 * registers a receiver for play-state broadcasts and starts a thread that polls the playback
 * position into the seek bar; stopTracking undoes both. The bottom view's seek bar and play button
 * send seek and play or pause calls to the service. Tapping a row toggles its line in
 * selectedLines, which decides whether the action is enabled. onLayoutReady hands the selection to
 * menuType and opens the subclass's next fragment.
 */
package com.landalor.android.ui.fragment.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.SeekBar;

import com.landalor.android.MediaPlaybackService;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.util.ArrayList;

import app.ui.R;
import app.ui.TintedImageView;
import app.ui.ColorUtils;
import app.ui.CustomTextView;
import app.ui.TypefaceHelper.FontAsset;
import app.ui.AppLogger;
import app.ui.IMediaPlaybackService;
import app.ui.ViewUtils;

public abstract class ReportLyricsLinesFragment extends ReportListFragment {
    /**
     * Polls the position about twice a second until requestStop is called; any exception is logged
     * and the loop carries on.
     */
    class ProgressUpdateThread extends Thread {
        /**
         * Volatile so that a stop written on the UI thread is seen by the polling loop.
         */
        private volatile boolean stopRequested;

        ProgressUpdateThread() {
            super("Thread - " + ProgressUpdateThread.class.getName());
        }

        public void requestStop() {
            stopRequested = true;
        }

        @Override
        public void run() {
            // The flag is only checked between rounds, so one more update can run after a stop
            // request, up to 500 ms later.
            while (!stopRequested) {
                try {
                    updateSeekProgress();
                    Thread.sleep(500);
                } catch (Exception e) {
                    AppLogger.errorWithThrowable(MXMFragment.getTAG(), e.getMessage(), e);
                }
            }

        }

    }

    /**
     * Keeps the play or pause icon in step with PLAYSTATE_CHANGED broadcasts; it is registered
     * only between startTracking and stopTracking.
     */
    class PlaybackStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            final String action = intent.getAction();
            if (action != null) {
                if (action
                        .equals(MediaPlaybackService.PLAYSTATE_CHANGED)) {
                    try {
                        if (getPlaybackService() != null)
                            updatePlayButton(getPlaybackService().isPlayingNow());
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * Cached in the row view's tag so each row view looks up its children once.
     */
    protected static class LyricsLineHolder {
        CustomTextView lyricsTv;
        CustomTextView translationTv;
        View selectionCover;
    }

    /**
     * Built once in onCreate by buildLyricsLines; getRowCount and every row position index into
     * it.
     */
    protected ArrayList<LyricsLine> lyricsLines;
    private ProgressUpdateThread progressThread;
    /**
     * Also serves as the "tracking is on" flag: startTracking does nothing while it is non-null.
     */
    private PlaybackStateReceiver playbackReceiver;
    private TintedImageView playButton;
    private SeekBar seekBar;
    /**
     * Lines picked by the user, in tap order; row binding and isActionEnabled both read it.
     */
    private ArrayList<LyricsLine> selectedLines = new ArrayList<LyricsLine>();

    @Override
    protected int getRowCount() {
        return lyricsLines.size();
    }

    /**
     * onServiceConnected starts tracking only while resumed; outside that window onResume starts
     * it instead.
     */
    private final android.content.ServiceConnection serviceConnection = new android.content.ServiceConnection() {
        @Override
        public void onServiceConnected(android.content.ComponentName name, android.os.IBinder binder) {
            if (isResumed()) {
                startTracking();
            }
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName name) {
            stopTracking();
        }
    };

    /**
     * Tracking follows the resumed state; the host calls back once its player service is bound,
     * at once when it already is.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getReportActivity() != null) {
            getReportActivity().registerServiceConnection(serviceConnection);
        }
        // Also called directly; when the connection callback then calls it again, the
        // playbackReceiver guard makes that second call do nothing.
        startTracking();
    }

    @Override
    public void onPause() {
        // Stops the receiver and the polling thread before the host drops this connection.
        stopTracking();
        if (getReportActivity() != null) {
            getReportActivity().unregisterServiceConnection(serviceConnection);
        }
        super.onPause();
    }

    public void startTracking() {

        // Needs a connected service, and skips the whole block when a receiver already exists, so
        // two calls never start two receivers or two threads.
        if (isServiceConnected() && playbackReceiver == null) {
            playbackReceiver = new PlaybackStateReceiver();
            getReportActivity().registerReceiver(
                    playbackReceiver,

                    new IntentFilter(
                            MediaPlaybackService.PLAYSTATE_CHANGED));
            progressThread = new ProgressUpdateThread();
            try {
                if (getPlaybackService() != null)
                    updatePlayButton(getPlaybackService().isPlayingNow());
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            // Paints the current position at once instead of waiting for the first poll.
            updateSeekProgress();
            // The thread is created just above and started last, after the button and seek bar
            // show the current state.
            if (progressThread != null && !progressThread.isAlive()) {
                progressThread.start();
            }
        }
    }

    /**
     * Works when tracking is already off, since each step checks for null first. The thread is
     * only signalled, not joined, and exits after its current sleep.
     */
    public void stopTracking() {
        if (playbackReceiver != null && getReportActivity() != null) {
            getReportActivity().unregisterReceiver(playbackReceiver);
        }
        playbackReceiver = null;
        if (progressThread != null) {
            progressThread.requestStop();
            progressThread = null;
        }
    }


    @Override
    protected View createTopView() {
        final View topView = inflateLayout(R.layout.view_report_lyrics_lines_top);
        ((CustomTextView) topView.findViewById(R.id.top_hint_tv))
                .setText(getString(getTopHintResId()));
        return topView;
    }

    @Override
    protected View createHeaderView() {
        // A blank 30 dp spacer used as the list header.
        final View v = new View(getContext());
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) ViewUtils.dpToPx(30, getContext())));
        return v;
    }

    @Override
    protected int getActionVisibility() {
        return View.VISIBLE;
    }

    @Override
    protected View createRow(int position, View v, ViewGroup parent) {
        LyricsLineHolder holder = (LyricsLineHolder) v.getTag();
        if (holder == null) {
            holder = new LyricsLineHolder();
            holder.lyricsTv = (CustomTextView) v
                    .findViewById(R.id.lyrics_line_tv);
            holder.translationTv = (CustomTextView) v
                    .findViewById(R.id.translation_line_tv);
            holder.selectionCover = v.findViewById(R.id.selection_cover_layout);
            v.setTag(holder);
        }
        final LyricsLine line = lyricsLines.get(position);
        holder.lyricsTv.setText(line.text);
        // Selection is worked out again from selectedLines on every bind, so a recycled row view
        // shows the cover and font for its new line.
        final boolean selected = selectedLines.contains(line);
        if (shouldUseBoldFont()) {
            holder.lyricsTv.setTypeface(selected ? FontAsset.ROBOTO_MEDIUM
                    : FontAsset.ROBOTO_REGULAR
);
        }
        holder.selectionCover.setVisibility(selected ? View.VISIBLE : View.GONE);
        return v;
    }

    @Override
    protected View createBottomView() {
        // Without a connected service there are no playback controls and no bottom view.
        if (!isServiceConnected())
            return null;
        final View bottomView = inflateLayout(R.layout.view_report_lyrics_lines_bottom);
        seekBar = (SeekBar) bottomView.findViewById(R.id.seek_bar);
        try {
            long playbackStart = getPlaybackService().duration();
            // The seek bar counts whole seconds: a duration of 185400 ms gives a max of 185, and a
            // progress of 42 seeks to 42000 ms.
            seekBar.setMax((int) playbackStart / 1000);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public void onProgressChanged(SeekBar seekbar, int progress,
                        boolean fromUser) {
                    // Only user drags seek; setProgress from updateSeekProgress reports fromUser
                    // as false, so polling does not feed back into seekTo.
                    if (fromUser && getPlaybackService() != null)
                        try {
                            getPlaybackService()
                                    .seekTo((long) (progress * 1000));
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                }

                public void onStartTrackingTouch(SeekBar seekbar) {
                }

                public void onStopTrackingTouch(SeekBar seekbar) {
                }
            });
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
        playButton = (TintedImageView) bottomView.findViewById(R.id.play_iv);
        // The tap only asks the service to play or pause; the icon changes later, when the
        // PLAYSTATE_CHANGED receiver calls updatePlayButton.
        playButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v1) {
                try {
                    if (getPlaybackService() != null)
                        if (getPlaybackService().isPlayingNow())
                            getPlaybackService().pause();
                        else
                            getPlaybackService().play();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
        return bottomView;
    }

    protected abstract ReportFragment createNextFragment();

    @Override
    protected boolean isActionEnabled() {
        return !selectedLines.isEmpty();
    }

    private boolean isServiceConnected() {
        return getReportActivity() != null && getReportActivity().isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records the subclass's feedback type as the report source, then builds the lines the
        // list shows.
        menuType.setSource(getReportFeedbackType());
        lyricsLines = buildLyricsLines();
    }

    @Override
    protected void onItemSelected(View v, int position) {
        final View selectionCover = v
                .findViewById(R.id.selection_cover_layout);
        final CustomTextView lyricsTextView = (CustomTextView) v
                .findViewById(R.id.lyrics_line_tv);
        if (selectionCover != null) {
            final LyricsLine line = lyricsLines.get(position);
            // A selected line is removed whatever canSelectLine says; an unselected line is added
            // only when canSelectLine allows it.
            if (selectedLines.contains(line)) {
                selectionCover.setVisibility(View.GONE);
                if (shouldUseBoldFont())
                    lyricsTextView.setTypeface(FontAsset.ROBOTO_REGULAR
);
                selectedLines.remove(line);
            } else if (canSelectLine(line)) {
                final View leftBorderView = selectionCover
                        .findViewById(R.id.left_border_view);
                final View overlayView = selectionCover
                        .findViewById(R.id.overlay_view);
                // When the cover's border or overlay has no height yet, both are sized to the
                // row's height so the cover spans the whole row.
                if (leftBorderView.getHeight() == 0
                        || overlayView.getHeight() == 0) {
                    leftBorderView.getLayoutParams().height = v.getHeight();
                    overlayView.getLayoutParams().height = v.getHeight();
                }
                selectionCover.setVisibility(View.VISIBLE);
                if (shouldUseBoldFont())
                    lyricsTextView.setTypeface(FontAsset.ROBOTO_MEDIUM);
                // count the earlier lines that have the same text
                line.lineNumber = 0;
                // The bound is the index indexOf returns for this line; for lines A, B, A with
                // that index at 2, lineNumber ends as 1.
                for (int i = 0; i < lyricsLines.indexOf(line); i++) {
                    if (lyricsLines.get(i).text.equals(line.text))
                        ++line.lineNumber;
                }
                selectedLines.add(line);
            }
        }
        // Runs after every tap, whether a line was added or removed, so the action turns off once
        // the last line is deselected.
        getReportActivity().setActionEnabled(isActionEnabled());
    }

    /**
     * Hook for subclasses to refuse a line; the default accepts every line.
     */
    protected boolean canSelectLine(LyricsLine line) {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        // Clears the selection on menuType when going back.
        menuType.setSelectedLines(new ArrayList<LyricsLine>());
        return super.onBackPressed();
    }

    @Override
    public void onLayoutReady(View view) {
        // Passes the selectedLines list to menuType before opening the next step.
        menuType.setSelectedLines(selectedLines);
        showFragment(createNextFragment());
    }

    @Override
    protected void setupExtras(View view) {
    }

    @Override
    protected int getItemLayoutId() {
        return R.layout.view_report_lyrics_lines_item;
    }

    /**
     * Calls getReportActivity without a null check, so the fragment must be attached to its host.
     */
    private IMediaPlaybackService getPlaybackService() {
        return getReportActivity().getPlaybackService();
    }

    protected abstract String getReportFeedbackType();

    protected abstract int getTopHintResId();

    protected abstract boolean shouldUseBoldFont();

    /**
     * Relies on createBottomView having set playButton; the icon is tinted with a multiply filter.
     */
    private void updatePlayButton(boolean playing) {
        playButton.setImageResource(playing ? R.drawable.pause_button
                : R.drawable.play_button);
        playButton
                .setColorFilter(new PorterDuffColorFilter(ColorUtils.getColor(
                        getReportActivity(),
                        R.color.dark_grey_blue_two),
                        android.graphics.PorterDuff.Mode.MULTIPLY));

    }

    /**
     * Relies on createBottomView having set seekBar. It runs on the polling thread and also from
     * startTracking.
     */
    private void updateSeekProgress() {
        try {
            if (getPlaybackService() != null) {
                final long playbackPosition = getPlaybackService()
                        .position();
                // Converts milliseconds to whole seconds to match the seek bar's scale, so 42999
                // ms shows as 42.
                int progress = (int) (playbackPosition / 1000);
                seekBar.setProgress(progress);
            }
        } catch (Exception e) {
            AppLogger.errorWithThrowable(getTAG(), e.getMessage(), e);
        }
    }

}
