/*
 * Runs the lyrics editing screen: it loads the lyrics and their user reports in the background and
 * shows the text in an editor. Beside the editor it lays a list of report markers, one row per
 * wrapped text row. LyricsFeedbackAdapter maps each report's snippet and occurrence onto a line,
 * adds placeholder rows for wrapped lines, and passes the chosen line's reports to
 * EditReportsFragment. The text watcher callbacks keep the marker rows aligned as edits add or
 * remove rows; in sync mode they track the offsets of one current line so submission can detect
 * changed line breaks. Service results arrive in handlePostResult, which finishes with a reward
 * screen, pushes text-only changes into the existing timing, or asks about a resync through
 * ResyncDialogFragment.
 */
package com.landalor.android.ui.fragment.crowd;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;

import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCoreFeedbackSelectedText;
import com.landalor.android.model.MXMCoreLyrics;
import com.landalor.android.model.MXMCrowdPostFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.model.sync.MXMCoreSyncMetadata;
import com.landalor.android.util.lyrics.parser.LyricsLine;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.ui.R;
import app.ui.BottomSheetMenuFragment;
import app.ui.CrowdLyricsActivity;
import app.ui.CrowdLyricsDialog;
import app.ui.CrowdMenuHelper;
import app.ui.CrowdRewardActivity;
import app.ui.ColorUtils;
import app.ui.EditReportBottomSheet;
import app.ui.AnalyticsHelper;
import app.ui.AsyncTaskUtils;
import android.support.v4.app.FragmentTransaction;
import app.ui.AppLogger;
import app.ui.LyricsResponse;
import app.ui.LyricsParser;
import app.ui.LyricsTimeline;
import app.ui.MxmApplication;
import app.ui.RequestPriority;
import app.ui.RoundedButtonDrawable;
import app.ui.SectionAdapter;
import app.ui.SendSyncService;
import app.ui.ShareUtils;
import app.ui.SpacedTextView;
import app.ui.StringHelper;
import app.ui.ViewUtils;

/**
 * The editing screen for Crowd editing lyrics.
 * 
 */
public class EditLyricsFragment extends CrowdContributionFragment implements EditReportBottomSheet.EditReportListener {

    /**
     * Color for highlighting lines.
     */
    private static final int HIGHLIGHT_COLOR = R.color.reddish_pink;

    /**
     * Position of the last touch down.
     */
    private float touchDownX, touchDownY;

    /**
     * Dialog asking whether the edited lyrics should be resynced.
     *
     */
    public static class ResyncDialogFragment extends CrowdLyricsDialog {
        /**
         * For ASK_FOR_RESYNC, declining still completes the edit. It finishes without forcing a
         * resync, passes on the user and feedback the fragment kept from the post result, and
         * clears them so they are not reused. For ASK_FOR_VOTE it only cancels the activity.
         */
        @Override
        protected void onNegativeClicked() {
            // contributionFragment is set by showResyncDialog; without it there is nothing to
            // finish, so the click is ignored.
            if (this.contributionFragment == null) {
                return;
            }
            final EditLyricsFragment fragmentExtended = (EditLyricsFragment) this.contributionFragment;
            if (CrowdAction.ASK_FOR_RESYNC.equals(this.listener)) {
                fragmentExtended.finishWithFeedback(false, fragmentExtended.oldCrowdUser, fragmentExtended.crowdFeedback);
                fragmentExtended.oldCrowdUser = null;
                fragmentExtended.crowdFeedback = null;
            } else if (CrowdAction.ASK_FOR_VOTE.equals(this.listener)) {
                fragmentExtended.finishWithResult(Activity.RESULT_CANCELED);
            }
        }

        /**
         * Dismissing by back or by an outside touch acts like the negative button for
         * ASK_FOR_RESYNC. For every other listener value, NOT_ALLOWED included, it cancels the
         * activity with RESULT_CANCELED.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            if (this.contributionFragment == null) {
                return;
            }
            final EditLyricsFragment fragmentExtended = (EditLyricsFragment) this.contributionFragment;
            if (CrowdAction.ASK_FOR_RESYNC.equals(this.listener)) {
                fragmentExtended.finishWithFeedback(false, fragmentExtended.oldCrowdUser, fragmentExtended.crowdFeedback);
                fragmentExtended.crowdFeedback = null;
                fragmentExtended.oldCrowdUser = null;
            } else {
                fragmentExtended.finishWithResult(Activity.RESULT_CANCELED);
            }
        }

        /**
         * Accepting a resync finishes with forceSync true, which makes finishWithFeedback use
         * result code 504, and passes no user or feedback to the reward screen. NOT_ALLOWED
         * finishes normally. The dialog is dismissed after either branch, and also when the
         * listener matches neither.
         */
        @Override
        protected void onPositiveClicked() {
            if (this.contributionFragment == null) {
                return;
            }
            final EditLyricsFragment fragmentExtended = (EditLyricsFragment) this.contributionFragment;
            if (CrowdAction.ASK_FOR_RESYNC.equals(this.listener)) {
                fragmentExtended.finishWithFeedback(true, null, null);
            } else if (CrowdAction.NOT_ALLOWED.equals(this.listener)) {
                fragmentExtended.finishWithFeedback(false, null, null);
            }
            getDialog().dismiss();
        }
    }

    /**
     * Report data for a lyrics line that has been marked as erroneous.
     *
     */
    protected static class LineFeedbackDescriptor implements Parcelable {
        /**
         * Standard Parcelable factory; it delegates to the Parcel constructor, so the reading
         * logic lives in one place.
         */
        public final static Parcelable.Creator<LineFeedbackDescriptor> CREATOR = new Parcelable.Creator<LineFeedbackDescriptor>() {
            @Override
            public LineFeedbackDescriptor createFromParcel(Parcel in) {
                return new LineFeedbackDescriptor(in);
            }

            @Override
            public LineFeedbackDescriptor[] newArray(int size) {
                return new LineFeedbackDescriptor[size];
            }
        };
        /**
         * The count for this line
         */
        int feedbackCount;
        /**
         * The feedbacks belong to this line.
         */
        ArrayList<MXMCoreFeedback> feedbacks = new ArrayList<MXMCoreFeedback>();
        /**
         * The line is selected or not.
         */
        boolean selected = true;
        /**
         * Occurrence index of the line text among identical lines.
         */
        int position;

        /**
         * The line text.
         */
        String text;

        /**
         * Constructor for parcelable.
         *
         * @param in
         *            Parcel
         */
        LineFeedbackDescriptor(Parcel in) {
            // Fields are read in exactly the order writeToParcel writes them: count, selected flag
            // as a byte, feedback list, text, position. Changing one side without the other
            // corrupts every field that follows.
            feedbackCount = in.readInt();
            selected = in.readByte() != 0;
            feedbacks = in.createTypedArrayList(MXMCoreFeedback.CREATOR);
            text = in.readString();
            position = in.readInt();

        }

        /**
         * Base constructor
         */
        LineFeedbackDescriptor() {

        }

        /**
         * No file descriptors are written, so the content flags are 0.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(feedbackCount);
            // The boolean travels as a byte, 1 for selected and 0 otherwise, and the constructor
            // treats any nonzero byte as selected.
            dest.writeByte((byte) (selected ? 1 : 0));
            dest.writeTypedList(feedbacks);
            dest.writeString(text);
            dest.writeInt(position);
        }
    }

    /**
     * Adapter showing the report markers next to the lyrics lines.
     *
     */
    protected static class LyricsFeedbackAdapter extends SectionAdapter {

        /**
         * Holds the badge view that shows how many reports point at a line.
         */
        public class FeedbackLineViewHolder extends RecyclerView.ViewHolder {
            SpacedTextView countView;

            public FeedbackLineViewHolder(View itemView) {
                super(itemView);
                countView = (SpacedTextView) itemView.findViewById(R.id.feedback_count_tv);
            }
        }

        /**
         * Set on the first setContent call and cleared by detach from onDestroyView; row clicks
         * reach openFeedbackReports through it.
         */
        private EditLyricsFragment fragment;

        /**
         * Time of the last marker row click, which the editor's long-click listener compares
         * against a 500 ms window.
         */
        private long lastClickMillis;

        /**
         * One entry per visual row of the editor: the parsed lyrics lines, a placeholder line for
         * each extra row a wrapped line takes, and blank rows inserted while editing. This keeps
         * adapter position i lined up with editor row i.
         */
        private List<LyricsLine> lines = new ArrayList<LyricsLine>();

        /**
         * Rows carrying a marker, in text order, with each reported line followed directly by its
         * own placeholder rows. The click handler relies on this order to walk from a placeholder
         * back to its owner line.
         */
        private List<LyricsLine> feedbackLines = new ArrayList<LyricsLine>();

        /**
         * Per-row report data. Placeholder rows get an empty descriptor whose count stays 0, which
         * is how the code tells them apart from the reported line itself.
         */
        private HashMap<LyricsLine, LineFeedbackDescriptor> descriptors = new HashMap<LyricsLine, LineFeedbackDescriptor>();

        /**
         * Holders are recycled, so the badge is hidden and the background reset before anything
         * else; otherwise a row could keep the marker of another line.
         */
        protected void bindItem(FeedbackLineViewHolder feedbackLineViewHolder, int position) {
            final Context ctx = feedbackLineViewHolder.itemView.getContext();
            final LyricsLine line = lines.get(position);
            feedbackLineViewHolder.countView.setVisibility(View.GONE);
            feedbackLineViewHolder.itemView.setBackgroundColor(ColorUtils.getColor(ctx, android.R.color.transparent));

            if (this.feedbackLines.contains(line)) {
                final int count = getFeedbackCount(line);
                // Only the reported line itself shows a count badge; its placeholder rows have
                // count 0 and get only the tinted background and click handling. A selected line
                // uses the full highlight color, a deselected one the same color at 30 percent
                // alpha.
                if (count > 0) {
                    feedbackLineViewHolder.countView.setText(String.valueOf(count));
                    final RoundedButtonDrawable.Builder builder = new RoundedButtonDrawable.Builder(ctx)
                        .setCornerRadius(ViewUtils.dpToPx(30f / 2, ctx));
                    if (isSelected(line)) {
                        builder.setNormalColorRes(HIGHLIGHT_COLOR);
                    } else {
                        builder.setNormalColor(ViewUtils.withAlpha(ColorUtils.getColor(ctx, HIGHLIGHT_COLOR), 0.3f));
                    }
                    ViewUtils.setBackground(feedbackLineViewHolder.countView, builder.build());
                    feedbackLineViewHolder.countView.setVisibility(View.VISIBLE);
                }

                feedbackLineViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking a selected row deselects the whole group it belongs to. On a
                        // placeholder row (count 0), the walk goes backward through feedbackLines,
                        // deselecting each row until it reaches the reported line, whose
                        // descriptor is then opened. On the reported line, the walk goes forward
                        // deselecting its placeholders and stops at the next reported line. A row
                        // that was already deselected just opens its own descriptor.
                        LineFeedbackDescriptor descriptor = null;
                        if (isSelected(line)) {
                            setSelected(line, false);
                            // Example: feedbackLines [A, P1, P2, B], where A has count 2 and B
                            // count 1. Clicking P2 deselects P2, then P1, then A, and opens A's
                            // descriptor. Clicking A deselects A, P1 and P2 and stops at B.
                            int index = feedbackLines.indexOf(line);
                            notifyItemChanged(lines.indexOf(line));
                            if (getFeedbackCount(line) == 0) {
                                index--;
                                boolean found = false;
                                while (index > -1 && feedbackLines.get(index) != null && !found) {
                                    final LyricsLine l = feedbackLines.get(index);
                                    if (getFeedbackCount(l) != 0) {
                                        found = true;
                                        descriptor = descriptors.get(l);
                                    }
                                    setSelected(l, false);
                                    notifyItemChanged(lines.indexOf(l));
                                    index--;
                                }
                            } else {
                                index++;
                                while (feedbackLines.size() > index && feedbackLines.get(index) != null) {
                                    final LyricsLine l = feedbackLines.get(index);
                                    if (getFeedbackCount(l) != 0) {
                                        break;
                                    }
                                    setSelected(l, false);
                                    notifyItemChanged(lines.indexOf(l));
                                    index++;
                                }
                            }
                        }
                        // Recorded before the reports open, so a long press that arrives right
                        // after this tap is swallowed by the editor's long-click listener.
                        lastClickMillis = System.currentTimeMillis();
                        fragment.openFeedbackReports(descriptor == null ? descriptors.get(line) : descriptor);
                    }
                });

                // The tag tells the editor's touch listener whether a tap anywhere on this row,
                // and not only on the badge, should trigger the row click; rows without reports
                // are tagged false.
                final boolean isSelected = isSelected(line);
                if (isSelected) {
                    feedbackLineViewHolder.itemView.setBackgroundColor(ViewUtils.withAlpha(ColorUtils.getColor(ctx, HIGHLIGHT_COLOR), 0.1f));
                }
                feedbackLineViewHolder.itemView.setTag(isSelected);
            } else {
                feedbackLineViewHolder.itemView.setTag(false);
            }
        }

        /**
         * A row with no descriptor counts as unselected.
         */
        private boolean isSelected(LyricsLine line) {
            final LineFeedbackDescriptor desc = descriptors.get(line);
            return desc != null && desc.selected;
        }

        /**
         * A missing descriptor yields 0, the same as a placeholder row.
         */
        private int getFeedbackCount(LyricsLine line) {
            final LineFeedbackDescriptor desc = descriptors.get(line);
            return desc != null ? desc.feedbackCount : 0;
        }

        @Override
        protected int getDataCount() {
            return this.lines.size();
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.item_lyrics_feedback_line_layout;
        }

        /**
         * Builds or refreshes the row list for the given wrap width. The first call parses the
         * text and keeps the fragment. Later calls, such as after a configuration change, keep the
         * existing LyricsLine objects and their descriptors, strip and recompute the placeholder
         * rows for the new width, and do not recount reports.
         */
        public void setContent(List<MXMCoreFeedback> feedbacks, String lyricsText, Paint paint, int textWidth, EditLyricsFragment fragment) {
            List<Integer> blankLineIndices = new ArrayList<Integer>();
            final List<Integer> placeholderIndices = new ArrayList<Integer>();
            boolean reuse = false;
            // first call: parse the lyrics into lines
            if (this.lines.size() == 0) {
                final LyricsParser parser = new LyricsParser();
                parser.parseTextLines(lyricsText, false, true, true);
                this.lines = parser.getLines();
                this.fragment = fragment;
            } else {
                reuse = true;
                for (LyricsLine line : this.lines) {
                    // Placeholder rows are recognized only by their marker text. Their indices are
                    // collected first and looked up last-to-first, so each removal does not shift
                    // the indices still to be used.
                    if (line.text.equals("mxm_empty_line_placeholder")) {
                        placeholderIndices.add(this.lines.indexOf(line));
                    }
                }
                for (int index = placeholderIndices.size() - 1; index > -1; index--) {
                    final LyricsLine line = this.lines.get(placeholderIndices.get(index));
                    this.feedbackLines.remove(line);
                    this.descriptors.remove(line);
                    this.lines.remove(line);
                }
            }
            // count the extra rows each line needs when wrapped
            for (LyricsLine l : this.lines) {
                // lineIndex becomes the number of extra rows the line needs. A line wrapping to 3
                // rows gets 2 and adds its own index twice to blankLineIndices; a line that fits
                // gets 0.
                final List<String> wrapped = StringHelper.wrapText(l.text, textWidth, paint);
                final int points = wrapped.size();
                if (points - 1 > 0) {
                    final int indexOf = this.lines.indexOf(l);
                    for (int i = 0; i < points - 1; i++) {
                        blankLineIndices.add(indexOf);
                    }
                }
                l.lineIndex = points - 1;
            }

            // add a placeholder line for each wrapped row
            int count = 0;
            // count shifts each stored index by the placeholders already inserted. Example: A
            // wraps to 2 rows and B (index 1) to 3, giving [0, 1, 1]. Inserts land at 1, 3 and 4,
            // producing A, P, B, P, P, so every placeholder follows its owner.
            for (int i = 0; i < blankLineIndices.size(); i++) {
                final LyricsLine line = new LyricsLine();
                line.text = "mxm_empty_line_placeholder";
                final int index = blankLineIndices.get(i);
                // An index past the end appends, which covers the placeholders of the last line.
                if (this.lines.size() > index + count + 1) {
                    this.lines.add(index + count + 1, line);
                } else {
                    this.lines.add(line);
                }
                count++;
            }

            // initialize descriptors
            for (MXMCoreFeedback feedback : feedbacks) {
                // A report points at a line by snippet and occurrence: index counts only the lines
                // whose text equals the snippet, and the line where it equals position is chosen.
                // With three lines holding the same chorus text and position 1, the second of them
                // is used. The snippet must equal the whole line text.
                for (MXMCoreFeedbackSelectedText selectedText : feedback.getSelectedTexts()) {
                    final String snippet = selectedText.getSnippet();
                    int position = selectedText.getPosition();
                    int index = 0;
                    for (LyricsLine line : this.lines) {
                        // contain the same string
                        if (line.text.equals(snippet)) {
                            if (index == position) {
                                // The first report on a line adds the line plus the lineIndex rows
                                // that follow it, which are the placeholders inserted above, each
                                // with a fresh selected descriptor.
                                if (!this.feedbackLines.contains(line)) {
                                    this.feedbackLines.add(line);
                                    if (line.lineIndex > 0) {
                                        for (int i = 1; i <= line.lineIndex; i++) {
                                            final LyricsLine l = this.lines.get((this.lines.indexOf(line) + i));
                                            this.feedbackLines.add(l);
                                            this.descriptors.put(l, new LineFeedbackDescriptor());
                                        }
                                    }
                                } else if (reuse && line.lineIndex > 0) {
                                    for (int i = 1; i <= line.lineIndex; i++) {
                                        final int indexOf = this.feedbackLines.indexOf(line);
                                        final LyricsLine l = this.lines.get((this.lines.indexOf(line) + i));
                                        if (this.feedbackLines.size() > indexOf + i) {
                                            this.feedbackLines.add(indexOf + i, l);
                                        } else {
                                            this.feedbackLines.add(l);
                                        }
                                        this.descriptors.put(l, new LineFeedbackDescriptor());
                                        setSelected(l, isSelected(line));
                                    }
                                }
                                // Counts, text, position and feedback lists are filled only on the
                                // first call, because a refresh would otherwise double every
                                // count. A line reported twice ends with count 2 and both
                                // feedbacks.
                                if (!reuse) {
                                    int newCount = 1;
                                    // set feedback count for the line
                                    if (this.descriptors.containsKey(line)) {
                                        newCount = getFeedbackCount(line) + 1;
                                    } else {
                                        this.descriptors.put(line, new LineFeedbackDescriptor());
                                    }
                                    setFeedbackCount(line, newCount);
                                    setDescriptorText(line);
                                    // set position for line
                                    setPosition(line, index);
                                    // add feedback
                                    addFeedback(line, feedback);
                                }
                            }
                            // Advanced on every line with matching text, whether or not it was the
                            // requested occurrence.
                            index++;
                        }
                    }
                }
            }
            notifyDataSetChanged();
        }

        /**
         * This setter and the three like it below ignore lines without a descriptor, so they never
         * create entries.
         */
        private void setPosition(LyricsLine line, int position) {
            final LineFeedbackDescriptor desc = this.descriptors.get(line);
            if (desc != null) {
                desc.position = position;
            }
        }

        private void setDescriptorText(LyricsLine line) {
            final LineFeedbackDescriptor desc = this.descriptors.get(line);
            if (desc != null) {
                desc.text = line.text;
            }
        }

        private void addFeedback(LyricsLine line, MXMCoreFeedback feedback) {
            final LineFeedbackDescriptor desc = this.descriptors.get(line);
            if (desc != null) {
                desc.feedbacks.add(feedback);
            }
        }

        private void setFeedbackCount(LyricsLine line, int count) {
            final LineFeedbackDescriptor desc = this.descriptors.get(line);
            if (desc != null) {
                desc.feedbackCount = count;
            }
        }

        /**
         * Drops one visual row from all three collections. An out-of-range index is ignored, so
         * callers can pass computed positions unchecked.
         */
        private void removeLine(int index) {
            if (index > -1 && this.lines.size() > index) {
                final LyricsLine lineToRemove = this.lines.get(index);
                this.feedbackLines.remove(lineToRemove);
                this.descriptors.remove(lineToRemove);
                this.lines.remove(lineToRemove);
                notifyDataSetChanged();
            }
        }

        /**
         * Adds a row with empty text rather than the placeholder marker, so a later setContent
         * refresh does not strip it; an index at or past the end appends.
         */
        private void insertBlankLine(int index) {
            final LyricsLine newLine = new LyricsLine();
            newLine.text = "";
            if (this.lines.size() > index) {
                this.lines.add(index, newLine);
            } else {
                this.lines.add(newLine);
            }
            notifyDataSetChanged();
        }

        @Override
        protected RecyclerView.ViewHolder createItemHolder(View itemView) {
            return createFeedbackHolder(itemView);
        }

        protected FeedbackLineViewHolder createFeedbackHolder(View itemView) {
            return new FeedbackLineViewHolder(itemView);
        }

        /**
         * Bridges the generic binding call to the typed overload above.
         */
        @Override
        protected void bindItem(RecyclerView.ViewHolder holder, int position) {
            bindItem((FeedbackLineViewHolder) holder, position);
        }

        /**
         * Only changes state; callers must notify the adapter themselves so the row redraws.
         */
        public void setSelected(LyricsLine line, boolean selected) {
            final LineFeedbackDescriptor desc = this.descriptors.get(line);
            if (desc != null) {
                desc.selected = selected;
            }
        }

        /**
         * Called from onDestroyView, so the adapter no longer holds the destroyed fragment.
         */
        public void detach() {
            this.fragment = null;

        }

    }

    /**
     * Fetches the lyrics off the main thread and hands them to the fragment on the main thread.
     * The fragment is held weakly: when it has gone away, the task returns null and delivers
     * nothing.
     */
    static class LyricsLoadTask extends AsyncTask<Void, Void, String> {

        WeakReference<EditLyricsFragment> fragmentRef;

        @Override
        protected String doInBackground(Void... params) {
            return loadLyrics(params);
        }

        @Override
        protected void onPostExecute(String lyrics) {
            deliverLyrics(lyrics);
        }

        LyricsLoadTask(WeakReference<EditLyricsFragment> fragment) {
            this.fragmentRef = fragment;
        }

        protected String loadLyrics(Void... params) {
            // Names the worker thread after this class, which makes it identifiable in thread
            // listings.
            Thread.currentThread().setName("AsyncTask - " + this.getClass().getName());
            String lyrics = null;
            if (this.fragmentRef != null && this.fragmentRef.get() != null) {
                lyrics = this.fragmentRef.get().loadLyricsBody();
            }
            return lyrics;
        }

        /**
         * Runs on the main thread through onPostExecute. A null result still reaches
         * updateLyricsText when the fragment is alive.
         */
        protected void deliverLyrics(String result) {
            super.onPostExecute(result);
            if (this.fragmentRef != null && this.fragmentRef.get() != null) {
                this.fragmentRef.get().updateLyricsText(result);
            }
        }

    }

    /**
     * Kept between a successful post and the user's answer to the resync dialog, then passed to
     * the reward screen and cleared.
     */
    private MXMCrowdUser oldCrowdUser;

    /**
     * Lyrics handed back to the calling activity as a result extra; set from the post result, or
     * from the editor text in sync mode.
     */
    private MXMCoreLyrics resultLyrics;

    private MXMCrowdPostFeedback crowdFeedback;

    /**
     * Pixel width used to wrap lines, computed by updateEditorLayout; 0 until then.
     */
    private int textWidth;

    private LyricsFeedbackAdapter feedbackAdapter;

    /**
     * All reports for the lyrics, filled by loadLyricsBody on the worker thread; stays empty when
     * lyricsText was already set.
     */
    private ArrayList<MXMCoreFeedback> feedbacks = new ArrayList<MXMCoreFeedback>();

    /**
     * The subset of feedbacks that mark the whole lyrics as wrong; these are shown on the header
     * rather than on a line.
     */
    private ArrayList<MXMCoreFeedback> wrongLyricsFeedbacks = new ArrayList<MXMCoreFeedback>();

    private CrowdLyricsDialog resyncDialog;

    /**
     * Visual row count before an edit; starting at 1 makes the first beforeTextChanged read the
     * real count.
     */
    private int previousLineCount = 1;

    /**
     * Cursor row captured before each edit; -1 until known, which disables marker updates in
     * onTextChanged.
     */
    private int lastCursorLine = -1;

    protected String lyricsText;

    private View headerDetailsContainer;

    private SpacedTextView feedbackCountView;

    /**
     * True until the first afterTextChanged run has waited one second, so the initial setText does
     * not deselect the marker at the cursor row.
     */
    private boolean suppressLineUpdates = true;

    /**
     * Whether the user opened the reports from the sheet; logged with the done event.
     */
    private boolean reportsShown = false;

    /**
     * Spans that dim the text after and before the current line in sync mode, kept so
     * clearHighlight can remove exactly these spans.
     */
    ForegroundColorSpan endSpan;

    ForegroundColorSpan startSpan;

    /**
     * Offsets of the current line as edits move it, shifted in onTextChanged.
     */
    private int newCurrentLineEnd;

    private int newCurrentLineStart;

    /**
     * Offsets of the current line in the unedited text, from getLineRange. The end is inclusive
     * and points at the last character before the newline; -1 means there is no current line.
     */
    private int currentLineEnd;

    private int currentLineStart;

    /**
     * Makes onTextChanged ignore exactly one call, the first one after the fragment is created.
     */
    private boolean skipTextChange = true;

    @Override
    protected String getCustomActionBarTitle() {
        return getString(R.string.edit_lyrics);
    }

    /**
     * Flagging is hidden while editing from the sync flow.
     */
    @Override
    protected int getFlagVisibility() {
        if (sourceType == CrowdLyricsActivity.LyricsEventType.SYNC) {
            return View.GONE;
        }
        return super.getFlagVisibility();
    }

    /**
     * Counts only edited text as input: an empty editor, or one still holding the loaded lyrics
     * unchanged, gives false.
     */
    @Override
    protected boolean hasText(Editable s) {
        return lyricsView != null && lyricsView.getText().length() > 0 && !lyricsView.getText().toString().equals(lyricsText);
    }

    /**
     * While the action bar title shows the reports string, the track details are hidden and the
     * title is shown; otherwise the superclass decides.
     */
    @Override
    protected void updateHeaderVisibility() {
        if (getActivity() != null && this.actionBarTitle != null && this.trackDetails != null
                && this.actionBarTitle.getText().equals(getActivity().getString(R.string.reports))) {
            this.trackDetails.setVisibility(View.INVISIBLE);
            this.actionBarTitle.setVisibility(View.VISIBLE);
        } else {
            super.updateHeaderVisibility();
        }
    }

    @Override
    protected boolean isFlagInstrumentalVisible() {
        // Flagging is only offered once the user has typed something.
        return super.isFlagInstrumentalVisible() && lyricsView.getKeyPressedCount() > 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The lyrics load started in ensureContentView needs the track of the intent extras.
        track = getActivity().getIntent().getParcelableExtra("EXTRA_CROWD_LYRICS_MXMTRACK");
    }

    /**
     * Wires the editor and the marker list and starts the lyrics load. The long-click listener
     * removes the sync highlight and consumes any long press that comes within 500 ms of a marker
     * click, so the tap that opened the reports does not also start text selection.
     */
    @Override
    public void ensureContentView() {
        super.ensureContentView();
        flagInstrumentalIcon.setOnClickListener(flagInstrumentalClickListener);
        lyricsView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                clearHighlight();
                return System.currentTimeMillis() - feedbackAdapter.lastClickMillis < 500;
            }
        });
        // The load runs on the thread pool; its result arrives through updateLyricsText, which
        // calls showLyrics.
        AsyncTaskUtils.executeOnThreadPool(new LyricsLoadTask(new WeakReference<EditLyricsFragment>(this)), new Void[0]);
        if (sourceType == CrowdLyricsActivity.LyricsEventType.SYNC) {
            optionButton.setText(R.string.done);
        }
        final RecyclerView recyclerView = (RecyclerView) getContentView().findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts empty; rows appear only once updateEditorLayout calls setContent.
        this.feedbackAdapter = new LyricsFeedbackAdapter();
        recyclerView.setAdapter(this.feedbackAdapter);
        // Taps on marker rows are detected here because the editor receives the touches. A touch
        // that ends within the slop of its down position counts as a tap; a matching row's click
        // is performed and the event is consumed.
        this.lyricsView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    return false;
                case MotionEvent.ACTION_UP:
                    final float x = event.getX();
                    final float y = event.getY();
                    // a tap on a report marker opens the reports of that line
                    if (ViewUtils.isWithinSlop(touchDownX, x, touchDownY, y)) {
                        // Only rows with an attached view can match. A row matches when its tag
                        // says selected and the tap lies inside it, or when the tap lies inside
                        // its badge. Because && binds tighter than ||, the badge test applies
                        // whatever the tag.
                        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
                            final View viewHolder = recyclerView.getLayoutManager().findViewByPosition(i);
                            if (viewHolder != null) {
                                final View childView = viewHolder.findViewById(R.id.feedback_count_tv);
                                if (((Boolean) viewHolder.getTag()) && ViewUtils.isTouchInside(viewHolder, event)
                                        || (childView != null && ViewUtils.isTouchInside(childView, event))) {
                                    viewHolder.callOnClick();
                                    return true;
                                }
                            }
                        }
                    }
                    break;
                }
                // Move events and up events that hit no marker reach this line, while down events
                // return earlier. It makes the cursor visible again after openFeedbackReports hid
                // it.
                lyricsView.setCursorVisible(true);
                return false;
            }
        });
    }

    /**
     * In sync mode the unedited text comes from the lyrics object and the current line from the
     * intent extra. After recreation the saved offsets are used instead, so edits already counted
     * into the new offsets are kept.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (sourceType == CrowdLyricsActivity.LyricsEventType.SYNC) {
            this.lyricsText = lyrics.getBody();
            final int lineNumber = getActivity().getIntent().getIntExtra("EXTRA_CURRENT_LINE", -1);
            if (savedInstanceState != null) {
                this.currentLineStart = savedInstanceState.getInt("currentLineStart", -1);
                this.currentLineEnd = savedInstanceState.getInt("currentLineEnd", -1);
                this.newCurrentLineStart = savedInstanceState.getInt("newCurrentLineStart", -1);
                this.newCurrentLineEnd = savedInstanceState.getInt("newCurrentLineEnd", -1);
            } else {
                // Both ranges start equal; onTextChanged then moves only the new one.
                final int[] range = getLineRange(lineNumber);
                this.currentLineStart = range[0];
                this.currentLineEnd = range[1];

                this.newCurrentLineStart = this.currentLineStart;
                this.newCurrentLineEnd = this.currentLineEnd;
            }
        }
    }

    /**
     * Adds the poll and sync service result actions to the result filter before the superclass
     * start runs; the sync result is handled in handlePostResult.
     */
    @Override
    public void onStart() {
        this.resultIntentFilter.addAction("CrowdLyricsService.ACTION_EDIT_GET_POLL_RESULT");
        this.resultIntentFilter.addAction("CrowdLyricsService.ACTION_SEND_POLL_VOTE_RESULT");
        this.resultIntentFilter.addAction(SendSyncService.ACTION_RESULT);
        super.onStart();
    }

    @Override
    protected boolean shouldSeekToStart() {
        return false;
    }

    /**
     * These four offsets are read back in onActivityCreated.
     */
    @Override
    public void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);
        b.putInt("currentLineStart", this.currentLineStart);
        b.putInt("currentLineEnd", this.currentLineEnd);
        b.putInt("newCurrentLineStart", this.newCurrentLineStart);
        b.putInt("newCurrentLineEnd", this.newCurrentLineEnd);
    }

    /**
     * Called on the main thread by the load task.
     */
    private void updateLyricsText(String lyrics) {
        this.lyricsText = lyrics;
        showLyrics(this.lyricsText);
    }

    /**
     * Runs on the worker thread. When lyricsText is already set, it is returned unchanged and
     * nothing is fetched. Otherwise it fetches the lyrics, then the reports for that lyrics id,
     * and sorts whole-lyrics reports into wrongLyricsFeedbacks. A missing response or lyrics
     * object yields null.
     */
    private String loadLyricsBody() {
        final String body;
        if (this.lyricsText == null) {

            final LyricsResponse response = MxmApplication.getUserSession().fetchLyrics(getContext(), this.track.getTrackId(),
                    this.track.getTrackLength(), false, true,
                    new MXMTurkey("playing", RequestPriority.FOREGROUND));

            if (response != null && response.getCoreLyrics() != null) {
                this.feedbacks = MxmApplication.getUserSession()
                        .fetchFeedbacks(getContext(), this.track.getTrackId(), response.getCoreLyrics().getLyricsId(),
                                new MXMTurkey("playing", RequestPriority.FOREGROUND)).getList();
                for (MXMCoreFeedback feedback : this.feedbacks) {
                    if (feedback.getFeedbackType().equals(MXMCoreFeedback.FeedbackType.LYRICS_REPORT_COMPLETELY_WRONG)) {
                        wrongLyricsFeedbacks.add(feedback);
                    }
                }

                body = response.getCoreLyrics().getBody();
            } else {
                body = null;
            }
        } else {
            body = this.lyricsText;
        }

        return body;
    }

    /**
     * Puts the text into the editor. 700 ms later it either places the cursor at the start or
     * highlights the current sync line, then focuses the editor and shows the content. When
     * reports exist, the report sheet is shown, and the shown event waits for the sheet's
     * callbacks.
     */
    protected void showLyrics(String lyrics) {
        // Outside of sync mode a restored draft is kept instead of the lyrics.
        if (sourceType != CrowdLyricsActivity.LyricsEventType.SYNC) {
            if (!restoreDraft()) {
                lyricsView.setText(lyrics);
            }
        } else {
            lyricsView.setText(lyrics);
        }
        lyricsView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // See if we can set up a selection from the cursor value.
                if (currentLineStart < 0) {
                    lyricsView.setSelection(0);
                } else {
                    highlightCurrentLine();
                }
                lyricsView.requestFocus();
                showContent();
            }
        }, 700);
        // With reports, the report sheet is shown and the shown event is logged from onReportClicked.

        // Otherwise it is logged here without reports.
        if (this.feedbacks.size() > 0 && getActivity() != null) {
            final EditReportBottomSheet edit = new EditReportBottomSheet();
            edit.show(getActivity(), feedbacks, this);
        } else {
            trackShown(false);
        }

    }

    /**
     * The screen width may have changed, so the marker rows are wrapped again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateEditorLayout();
    }

    /**
     * Called when the user picks reports in the sheet. It builds the marker rows. When
     * whole-lyrics reports exist, it marks the header and badge with the highlight color and makes
     * the badge, title and artist open those reports.
     */
    @Override
    public void onReportClicked() {
        updateEditorLayout();
        if (this.wrongLyricsFeedbacks.size() > 0) {
            headerDetailsContainer = getContentView().findViewById(R.id.header_track_details_container);
            headerDetailsContainer.setBackgroundColor(ViewUtils.withAlpha(ColorUtils.getColor(getContext(), HIGHLIGHT_COLOR), 0.1f));
            headerDetailsContainer.setTag(true);
            feedbackCountView = (SpacedTextView) getContentView().findViewById(R.id.feedback_count_tv);
            ViewUtils.setBackground(feedbackCountView,
                    new RoundedButtonDrawable.Builder(getContext()).setCornerRadius(ViewUtils.dpToPx(30f / 2, getContext())).setNormalColorRes(HIGHLIGHT_COLOR)
                            .setNormalStrokeColorRes(HIGHLIGHT_COLOR).build());
            feedbackCountView.setText(String.valueOf(wrongLyricsFeedbacks.size()));
            final View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The first click dims the header and badge to 30 percent and detaches the
                    // title and artist listeners, so afterwards only the badge opens the reports;
                    // the tag records that this happened.
                    if (headerDetailsContainer.getTag() != null && (Boolean) headerDetailsContainer.getTag()) {
                        headerDetailsContainer.setBackgroundColor(ColorUtils.getColor(getContext(), android.R.color.transparent));
                        final int color = ViewUtils.withAlpha(ColorUtils.getColor(getContext(), HIGHLIGHT_COLOR), 0.3f);
                        ViewUtils.setBackground(feedbackCountView, new RoundedButtonDrawable.Builder(getContext())
                                .setCornerRadius(ViewUtils.dpToPx(30f / 2, getContext())).setNormalColor(color).setNormalStrokeColor(color).build());
                        headerDetailsContainer.setTag(false);
                        headerTrackTitle.setOnClickListener(null);
                        headerTrackArtist.setOnClickListener(null);
                        headerTrackTitle.setOnFocusChangeListener(null);
                        headerTrackArtist.setOnFocusChangeListener(null);
                    }
                    // Whole-lyrics reports belong to no line, so the descriptor carries only the
                    // feedback list; text stays null and count 0.
                    final LineFeedbackDescriptor descriptor = new LineFeedbackDescriptor();
                    descriptor.feedbacks = wrongLyricsFeedbacks;
                    openFeedbackReports(descriptor);
                }
            };
            feedbackCountView.setOnClickListener(listener);
            headerTrackTitle.setOnClickListener(listener);
            headerTrackArtist.setOnClickListener(listener);
            // A focus change on the title or artist acts as a click, whether focus is gained or
            // lost.
            final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    listener.onClick(v);
                }
            };
            headerTrackTitle.setOnFocusChangeListener(focusChangeListener);
            headerTrackArtist.setOnFocusChangeListener(focusChangeListener);
        }
        reportsShown = true;
        trackShown(true);
    }

    @Override
    public void onKeepEditingClicked() {
        trackShown(false);
    }

    /**
     * Sets the editor padding to one dimen on the left and two on the right, and wraps lines at
     * the screen width minus all three. Example: a 1080 px screen with a 48 px dimen gives a 936
     * px text width. The adapter is then filled or refreshed from the current editor text.
     */
    private void updateEditorLayout() {
        final Paint paint = lyricsView.getPaint();
        final float dimen = getResources().getDimension(R.dimen.edit_lyrics_padding);
        this.lyricsView.setPadding((int) dimen, 0, (int) (2 * dimen), 0);
        this.textWidth = (int) (ViewUtils.getScreenWidth(getContext()) - 3 * dimen);
        this.feedbackAdapter.setContent(this.feedbacks, lyricsView.getText().toString(), paint, this.textWidth, this);
    }

    /**
     * Applies edited text to the existing timing without a resync. The old synced body is parsed
     * with the subtitle length, or with the track length when that is -1, and the new text is
     * parsed into lines. Only when both have the same number of lines does each old timed line
     * take the new text. Any failure finishes without a sync update.
     */
    private void sendUpdatedSyncLyrics(String body) {
        if (lyrics == null) {
            finishWithoutSyncUpdate();
            return;
        }
        final LyricsParser parser = new LyricsParser();
        int trackLength;
        if (this.lyrics.getSubtitleLength() != -1) {
            trackLength = this.lyrics.getSubtitleLength();
        } else {
            trackLength = this.track.getTrackLength();
        }
        if (!parser.parse(lyrics.getBody(), trackLength)) {
            finishWithoutSyncUpdate();
            return;
        }

        final ArrayList<LyricsLine> oldLines = parser.getLines();
        parser.reset();
        final ArrayList<LyricsLine> newLines = parser.parseText(body, true, false);
        if (oldLines == null || newLines == null || oldLines.size() != newLines.size()) {
            AppLogger.error(getTAG(), "Cannot send updated (automatic) synced lyrics, size mismatch");
            finishWithoutSyncUpdate();
            return;
        }

        for (int i = 0; i < oldLines.size(); i++) {
            // Timing stays with the old lines and only text is replaced by position, so line i of
            // the edit replaces line i of the sync.
            oldLines.get(i).text = newLines.get(i).text;
        }

        final LyricsTimeline timeline = new LyricsTimeline();
        timeline.setLines(oldLines);

        final String lyricsBody = timeline.toJson();
        lyrics.setBody(lyricsBody);

        final MXMCoreSyncMetadata syncMetadata = new MXMCoreSyncMetadata();
        syncMetadata.setTrack(track);
        syncMetadata.setLyrics(lyrics);

        // Player metadata is added only when a playback service is bound; a RemoteException leaves
        // it unset and the send continues.
        if (playbackService != null) {
            try {
                syncMetadata.setOriginalMetadata(playbackService.getTrackName(), playbackService.getArtistName(), playbackService.getAlbumName(),
                        "", playbackService.getPath(), playbackService.getDurationMillis());
            } catch (RemoteException e) {
            }
        }
        syncMetadata.setSubtitles(lyricsBody);
        syncMetadata.updateLyricsBody();
        if (TextUtils.isEmpty(syncMetadata.getLyrics().getCopyright())) {
            syncMetadata.getLyrics().setCopyright(MXMCoreSyncMetadata.copyright);
        }
        syncMetadata.getTrack().setHasSubtitles(1);
        syncMetadata.getTrack().setLyricsFlag(true);
        syncMetadata.getTrack().setTrackTtlToNow();
        // The result comes back as SendSyncService.ACTION_RESULT in handlePostResult, which
        // finishes the screen.
        final Intent serviceIntent = new Intent(getActivity(), SendSyncService.class);
        serviceIntent.setAction(SendSyncService.ACTION_SEND_SYNC);
        serviceIntent.putExtra("MXMSyncMetadata.PARAM_NAME_OBJECT", syncMetadata);
        getActivity().startService(serviceIntent);
    }

    /**
     * Finishes the normal way with the saved user and feedback, clears them and closes the dialog.
     */
    private void finishWithoutSyncUpdate() {
        finishWithFeedback(false, this.oldCrowdUser, this.crowdFeedback);
        this.oldCrowdUser = null;
        this.crowdFeedback = null;
        dismissDialog();
    }

    /**
     * Reuses one dialog instance. ASK_FOR_RESYNC makes its buttons and its cancel go through the
     * resync branches of ResyncDialogFragment.
     */
    private void showResyncDialog() {
        if (this.resyncDialog == null) {
            this.resyncDialog = new EditLyricsFragment.ResyncDialogFragment();
        }
        this.resyncDialog.setContributionFragment(this);
        this.resyncDialog.setButtons(getString(R.string.crowd_lyrics_dialog_resync_button),
                getString(R.string.crowd_lyrics_dialog_later_button));
        this.resyncDialog.setMessage(getString(R.string.crowd_lyrics_ask_resync_dialog_message));
        this.resyncDialog.setListener(CrowdLyricsDialog.CrowdAction.ASK_FOR_RESYNC);
        this.resyncDialog.show(getFragmentManager(), CrowdLyricsDialog.TAG);
    }

    /**
     * A click on the lyrics removes the sync highlight.
     */
    @Override
    public void onLyricsClicked() {
        super.onLyricsClicked();

        clearHighlight();
    }

    /**
     * Outside sync mode, submission is left to the superclass.
     */
    @Override
    protected void onSubmitClicked() {
        if (sourceType != CrowdLyricsActivity.LyricsEventType.SYNC) {
            super.onSubmitClicked();
        } else {
            // Changed line breaks: ask whether the sync has to be restarted.
            if (hasLineBreakChanged()) {
                showBottomSheetWithRequestCode(2);
            } else {
                finishSync(false);
            }
        }
    }

    /**
     * Request 2 is the restart-sync question from onSubmitClicked and gets a restart item and a
     * cancel item; other requests keep whatever the superclass added.
     */
    @Override
    public boolean onBottomSheetRequested(int request, BottomSheetMenuFragment.Builder builder) {
        super.onBottomSheetRequested(request, builder);
        switch (request) {
        case 2:
            builder.setTitleRes(getContext(), R.string.fragment_edit_menu_restart_resync_title);
            builder.setSubtitleRes(getContext(), R.string.fragment_edit_menu_restart_resync_subtitle);
            builder.addItem(createBottomSheetItem(R.id.edit_restart_resync, R.string.fragment_edit_menu_restart_resync_ok,
                    R.color.lightish_blue));
            builder.addItem(createBottomSheetItem(R.id.menu_cancel, R.string.cancel, R.color.orange_red));
            break;
        }
        return true;
    }

    /**
     * Only the restart choice finishes, with restart true; cancel leaves the editor open for
     * further changes.
     */
    @Override
    public void onBottomSheetResult(int requestCode, int resultCode, Parcelable data) {
        super.onBottomSheetResult(requestCode, resultCode, data);
        switch (requestCode) {
        case 2:
            if (resultCode == R.id.edit_restart_resync) {
                finishSync(true);
            }
            break;
        }
    }

    /**
     * Logs the shown event.
     * 
     * @param withReports
     */
    private void trackShown(boolean withReports) {
        // The same event is logged three ways; only the bundle variant carries source, context and
        // with_reports.
        final Bundle bundle = new Bundle();
        bundle.putString("source", this.sourceType.getEventString());
        bundle.putString("context", this.fromFloating ? "floating" : "player");
        bundle.putByte("with_reports", (byte) (withReports ? 1 : 0));
        AnalyticsHelper.logEvent(getActivity(), "i:edit_lyrics.showed");
        AnalyticsHelper.logGaEvent("edit_lyrics", "showed",
                !this.fromFloating ? "mxm_app" : "floating", null);
        AnalyticsHelper.logBundleEvent("i:edit_lyrics.showed", bundle);
    }

    /**
     * Detaching keeps the adapter from pointing at this fragment once its view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (this.feedbackAdapter != null) {
            this.feedbackAdapter.detach();
        }
    }

    /**
     * Logs the done event with the foreground time, whether the reports were opened and the key
     * press count.
     */
    @Override
    protected void trackLyricsSaved() {
        final Bundle bundle = new Bundle();
        bundle.putLong("time_spent", getForegroundTimeMillis(false));
        bundle.putByte("with_reports", (byte) (this.reportsShown ? 1 : 0));
        AnalyticsHelper.logEvent(getActivity(), "i:edit_lyrics.done");
        AnalyticsHelper.logGaEvent("edit_lyrics", "done",
                !this.fromFloating ? "mxm_app" : "floating", null);
        bundle.putInt("num_keypressed", lyricsView.getKeyPressedCount());
        AnalyticsHelper.logBundleEvent("i:edit_lyrics.done", bundle);
    }

    @Override
    protected void trackLyricsError(String errorCode) {
        AnalyticsHelper.logGaEvent("edit_lyrics", "error." + errorCode,
                !this.fromFloating ? "mxm_app" : "floating", null);
        final Bundle bundle = new Bundle();
        bundle.putString("error_code", errorCode);
        AnalyticsHelper.logBundleEvent("i:edit_lyrics.error", bundle);
    }

    /**
     * Handles service results. For a successful post, a missing resync flag (-1) finishes
     * directly. Flag 0 means text-only changes, which sendUpdatedSyncLyrics pushes into the
     * existing timing. Any other flag asks for a resync only when the track is playing locally. A
     * failed post logs the error, then either opens the spam reward screen or shows the message. A
     * SendSyncService result completes the text-only path.
     */
    @Override
    protected void handlePostResult(final Context ctx, final Intent data) {
        if (data == null) {
            return;
        }

        if ("CrowdLyricsService.ACTION_POST_LYRICS_RESULT".equals(data.getAction())) {
            final boolean successful = data.getBooleanExtra("CrowdLyricsService.RESULT_SUBMITTED_SUCCESSFULLY", false);
            final String errorMessage = data.getStringExtra("CrowdLyricsService.RESULT_SUBMITTED_DIRTY_ERROR_MESSAGE");
            this.resultLyrics = data.getParcelableExtra("CrowdLyricsService.EXTRA_MXM_CROWDLYRICS");
            final boolean spamError = data.getBooleanExtra("CrowdLyricsService.RESULT_SUBMITTED_SPAM_ERROR_FLAG", false);
            if (successful) {
                trackLyricsSaved();
                final String newLyricsBody = data.getStringExtra("CrowdLyricsService.EXTRA_LYRICS_BODY");
                boolean needsResync = false;
                final int resyncFlag = data.getIntExtra("CrowdLyricsService.EXTRA_NEEDS_RESYNC", -1);
                // Kept as fields because the resync dialog may finish the screen later and needs
                // them.
                this.oldCrowdUser = (MXMCrowdUser) data.getParcelableExtra("CrowdLyricsService.RESULT_OLD_CROWD_USER");
                this.crowdFeedback = (MXMCrowdPostFeedback) data.getParcelableExtra("CrowdLyricsService.RESULT_CROWD_FEEDBACK");
                if (resyncFlag != -1) {
                    if (resyncFlag == 0) {
                        sendUpdatedSyncLyrics(newLyricsBody);
                        // Returns before dismissDialog; the dialog closes either in
                        // finishWithoutSyncUpdate or when the sync result reaches this method.
                        return;
                    }
                    needsResync = this.isLocalPlayingTrack;

                }

                if (needsResync) {
                    showResyncDialog();
                } else {
                    // needsResync is false here, so this is the normal finish.
                    finishWithFeedback(needsResync, this.oldCrowdUser, this.crowdFeedback);
                    this.crowdFeedback = null;
                    this.oldCrowdUser = null;
                }
            } else {
                trackLyricsError(errorMessage);
                if (spamError) {
                    CrowdRewardActivity.startReward(getHostActivity(), CrowdMenuHelper.CrowdActionType.EDIT_SPAM);
                    finishWithResult(Activity.RESULT_OK);
                } else {
                    showErrorMessage(errorMessage);
                }
            }
        } else if (SendSyncService.ACTION_RESULT.equals(data.getAction())) {
            finishWithFeedback(false, this.oldCrowdUser, this.crowdFeedback);
            this.oldCrowdUser = null;
            this.crowdFeedback = null;
        }

        dismissDialog();
    }


    /**
     * Sync-mode counterpart of finishWithFeedback: it hands the edited text back to the sync
     * screen with a restart flag and finishes, with no post and no reward screen.
     */
    private void finishSync(boolean restart) {
        if (sourceType != CrowdLyricsActivity.LyricsEventType.SYNC) {
            // invalid state
            return;
        }

        // Logged before finishing, so the done event is recorded for sync edits too.
        this.trackLyricsSaved();

        this.resultLyrics = new MXMCoreLyrics();
        this.resultLyrics.setBody(lyricsView.getText().toString());

        final Intent data = new Intent();
        // Uses the same extra key as finishWithFeedback, so the caller reads the lyrics from one
        // key in both modes.
        data.putExtra("EXTRA_CROWD_LYRICS_MXMCROWDLYRICS", (Parcelable) this.resultLyrics);
        data.putExtra("EXTRA_RESTART", restart);

        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
    }

    /**
     * Finishes a normal edit. It uses result code 504 when forceSync asks the caller to resync and
     * RESULT_OK otherwise, then opens the reward screen with the given user and feedback and
     * clears the saved draft for the track. In sync mode it does nothing, because finishSync
     * handles that mode.
     */
    protected void finishWithFeedback(boolean forceSync, MXMCrowdUser oldCrowdUser, MXMCrowdPostFeedback crowdFeedback) {

        if (getActivity() == null || sourceType == CrowdLyricsActivity.LyricsEventType.SYNC) {
            // invalid state
            return;
        }
        final Intent result = new Intent();
        if (this.resultLyrics != null) {
            result.putExtra("EXTRA_CROWD_LYRICS_MXMCROWDLYRICS", (Parcelable) this.resultLyrics);
        }

        if (forceSync) {
            getActivity().setResult(504, result);
        } else {
            getActivity().setResult(Activity.RESULT_OK, result);
        }
        CrowdRewardActivity.startRewardWithFeedback(getActivity(), CrowdMenuHelper.CrowdActionType.EDIT, oldCrowdUser, crowdFeedback);
        ShareUtils.clearTrackColumn(getActivity(), this.track, "track_draft_lyrics");
        getActivity().finish();
    }

    /**
     * Dims everything before the current line and everything after its inclusive end, then puts
     * the cursor at the line start. Example: range {3, 7} dims offsets 0 to 2 and 8 to the end. A
     * missing range, or one whose start is not below its end, leaves the text as it is.
     */
    private void highlightCurrentLine() {
        if (this.currentLineStart < 0 || this.currentLineStart >= currentLineEnd) {
            return;
        }
        // Dim the text outside the current line.
        final int color = ColorUtils.getColor(getContext(), R.color.black_30a);
        startSpan = new ForegroundColorSpan(color);
        endSpan = new ForegroundColorSpan(color);
        lyricsView.getText().setSpan(startSpan, 0, currentLineStart, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        lyricsView.getText().setSpan(endSpan, currentLineEnd + 1, lyricsView.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lyricsView.setSelection(currentLineStart);
    }

    /**
     * Removes only the two spans set by highlightCurrentLine; both are null when nothing is
     * highlighted.
     */
    private void clearHighlight() {
        if (startSpan != null) {
            lyricsView.getText().removeSpan(startSpan);
            startSpan = null;
        }
        if (endSpan != null) {
            lyricsView.getText().removeSpan(endSpan);
            endSpan = null;
        }
    }

    /**
     * Returns the indices of start and end of a line given the line number.
     * 
     * @param lineNumber
     * @return start index and end index of desired line, as an array, or
     *         {-1, -1} if indices not found
     */
    private int[] getLineRange(int lineNumber) {
        if (lyricsText == null || lineNumber < 0) {
            return new int[] { -1, -1 };
        }
        // Empty lines are not counted: meeting one increments lineNumber, so the target moves one
        // line further. Example: text "a\n\nb\n" with lineNumber 1 skips the empty second line and
        // returns {3, 3}, the range of b. The end is the index before the newline, or the last
        // index when the line has no newline.
        int start = 0, end = -1, nl = -1, lineCount = 0;
        while (start >= 0 && start < lyricsText.length()) {
            if (end < 0) {
                start = 0;
            } else {
                start = end + 1;
            }

            nl = lyricsText.indexOf('\n', start);
            if (start == nl) {
                lineNumber++;
            }

            if (lineCount == lineNumber) {
                return new int[] { start, nl > 0 ? nl - 1 : lyricsText.length() - 1 };
            }

            if (nl < 0) {
                break;
            }
            end = nl;
            lineCount++;
        }
        return new int[] { -1, -1 };
    }

    /**
     * Before each edit, records the visual row count and the cursor row, which onTextChanged uses
     * as the anchor for marker changes. The row count is read here only while it is 1 or less;
     * after that, onTextChanged keeps it current.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        super.beforeTextChanged(s, start, count, after);

        if (previousLineCount <= 1) {
            previousLineCount = lyricsView.getLineCount();
        }

        if (lyricsView.getCurrentLineIndex()
 != -1) {
            lastCursorLine = lyricsView.getCurrentLineIndex()
;
        }

        lyricsView.clearComposingText();
    }

    /**
     * Keeps the side structures in step with edits. In sync mode it shifts the tracked current
     * line; otherwise, when reports exist, it adds or removes marker rows so the adapter rows keep
     * matching the editor rows.
     */
    @Override
    public void onTextChanged(final CharSequence s, int start, final int before, final int count) {
        super.onTextChanged(s, start, before, count);

        // The first call comes from loading the text and is skipped.
        if (skipTextChange) {
            skipTextChange = false;
            return;
        }
        if (sourceType == CrowdLyricsActivity.LyricsEventType.SYNC) {
            if (currentLineStart < 0 || currentLineEnd < 0) {
                return;
            }
            // Edits after the current line do not move it. Otherwise each offset at or after the
            // edit start moves by the net change. Example: with range {10, 20}, replacing one
            // character at 5 by three gives {12, 22}; the same edit at 15 gives {10, 22}.
            if (start > newCurrentLineEnd) {
                return;
            }
            final int numInsertedChars = count - before;
            if (start <= newCurrentLineEnd) {
                newCurrentLineEnd += numInsertedChars;
            }

            if (start <= newCurrentLineStart) {
                newCurrentLineStart += numInsertedChars;
            }

            AppLogger.info("test_current_line", "[ " + currentLineStart + " --> " + newCurrentLineStart + " ]  [ " + currentLineEnd + " --> "
                    + newCurrentLineEnd + " ]");
        } else if (this.feedbacks.size() > 0 && lastCursorLine > -1) {
            // Row counts come from wrapping the whole text at textWidth, the same measure
            // setContent used to build the rows.
            final List<String> wrapped = StringHelper.wrapText(s.toString(), this.textWidth, lyricsView.getPaint());
            final int newLineCount = wrapped.size();
            if (previousLineCount > -1 && this.feedbackAdapter != null) {
                final int diff = newLineCount - previousLineCount;
                if (previousLineCount < newLineCount) {
                    // Each added row becomes a blank marker row right below the cursor row: with
                    // the cursor on row 4 and two rows gained, rows are inserted at 5 and 6.
                    for (int i = 1; i <= diff; i++) {
                        this.feedbackAdapter.insertBlankLine(lastCursorLine + i);
                    }
                } else if (previousLineCount > newLineCount) {
                    // Finds the text line that holds the edit start by walking back and forward to
                    // the nearest newlines, then wraps that line. If it still spans several rows,
                    // removal begins one row below the cursor row.
                    int startPos = start;
                    if (startPos >= s.length()) {
                        startPos = s.length() - 1;
                    }
                    while (startPos > 0 && s.charAt(startPos) != '\n') {
                        startPos--;
                    }
                    int endPos = start;
                    while (endPos < s.length() && s.charAt(endPos) != '\n') {
                        endPos++;
                    }

                    String checkSnippet;
                    if (startPos < endPos) {
                        checkSnippet = s.subSequence(startPos + 1, endPos).toString();
                    } else {
                        checkSnippet = "";
                    }

                    final List<String> wrap = StringHelper.wrapText(checkSnippet, this.textWidth, lyricsView.getPaint());
                    boolean sameLine = false;
                    if (wrap.size() > 1) {
                        sameLine = true;
                    }

                    // Removes one row per lost row, moving upward: with the cursor on row 5, two
                    // rows lost and a single-row line, rows 5 and then 4 are removed.
                    for (int i = 0; i < previousLineCount - newLineCount; i++) {
                        this.feedbackAdapter.removeLine(lastCursorLine + (sameLine ? 1 : 0) - i);
                    }
                }
            }
            previousLineCount = newLineCount;
        }
    }

    /**
     * After each change, deselects the marker row at the cursor's row once updates are allowed, so
     * editing a reported line dims its marker. The first run only schedules suppressLineUpdates to
     * clear after one second.
     */
    @Override
    public void afterTextChanged(Editable s) {
        super.afterTextChanged(s);
        lyricsView.post(new Runnable() {
            @Override
            public void run() {
                if (suppressLineUpdates) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            suppressLineUpdates = false;
                        }
                    }, 1000L);
                    return;
                }
                final int line = lyricsView.getCurrentLineIndex()
;
                // The cursor row is used directly as the adapter position, which relies on one
                // adapter row per editor row.
                if (line > -1 && feedbackAdapter.lines.size() > line) {
                    final LyricsLine lyricsLine = feedbackAdapter.lines.get(line);
                    if (lyricsLine != null) {
                        feedbackAdapter.setSelected(lyricsLine, false);
                        feedbackAdapter.notifyItemChanged(line);
                    }
                }
            }
        });
    }

    /**
     * Checks if line breaks have been changed.
     * 
     * @return true if the number of line breaks before the current line differs
     */
    public boolean hasLineBreakChanged() {
        // Counts runs of newlines, so several blank lines in a row count as one break. The
        // unedited text is scanned up to currentLineEnd and the edited text up to
        // newCurrentLineEnd; a different count means the current line now sits at another line
        // number. Example: "a\n\nb" and "a\nb" both give 1. Requires lyricsText to be set and both
        // ends to lie within their texts.
        int newline = 0;
        int oldline = 0;
        char lastOldChar = 0;
        char lastNewChar = 0;
        char oldChar;
        char newChar;
        final String newText = lyricsView.getText().toString();
        for (int i = 0; i < currentLineEnd || i < newCurrentLineEnd; ++i) {
            if (i < currentLineEnd) {
                oldChar = lyricsText.charAt(i);
                oldline += oldChar == '\n' && lastOldChar != '\n' ? 1 : 0;
                lastOldChar = oldChar;
            }
            if (i < newCurrentLineEnd) {
                newChar = newText.charAt(i);
                newline += newChar == '\n' && lastNewChar != '\n' ? 1 : 0;
                lastNewChar = newChar;
            }
        }
        return oldline != newline;
    }

    /**
     * Opens Edit Reports screen with feedbacks' of the relevant line as a
     * parameter.
     * 
     * @param lineFeedbackDescriptor
     */
    private void openFeedbackReports(LineFeedbackDescriptor lineFeedbackDescriptor) {
        // Does nothing without an activity. The editor loses focus, cursor and keyboard before the
        // reports screen replaces the root container. The transaction joins the back stack, so
        // Back returns to the editor.
        if (getActivity() != null) {
            final EditReportsFragment fragment = EditReportsFragment.newInstance(lineFeedbackDescriptor);
            if (lyricsView != null) {
                lyricsView.clearFocus();
                lyricsView.setCursorVisible(false);
            }
            hideKeyboard();
            final FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right, R.anim.slide_in_right,
                    R.anim.slide_out_right);
            ft.replace(R.id.music_root_container, fragment);
            ft.addToBackStack((String) null);
            ft.commit();
        }
    }
}
