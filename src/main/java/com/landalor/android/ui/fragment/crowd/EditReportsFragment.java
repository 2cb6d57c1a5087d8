/*
 * Shows the feedback reports attached to one lyrics line: the line's text on top, then one row per
 * feedback type with its count, a share bar and up to three reporter avatars, then a list of
 * written comments with author and age. A LineFeedbackDescriptor goes in through newInstance as a
 * parcelable argument under TAG. onCreate reads it back, and ensureContentView hands its feedbacks
 * list to both ReportsAdapter and CommentsAdapter. The action bar is switched to a reports title
 * while this screen shows and is switched back to edit mode when back is pressed.
 */
package com.landalor.android.ui.fragment.crowd;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.landalor.android.model.MXMCoreFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.ui.ActionBarCompat;
import app.ui.R;
import app.ui.CircleTransformOptions;
import app.ui.ColorUtils;
import app.ui.LetterAvatarDrawable;
import app.ui.RoundedButtonDrawable;
import app.ui.SectionAdapter;
import app.ui.SpacedTextView;
import app.ui.StringHelper;
import app.ui.TintedImageView;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.UiUtils;

public class EditReportsFragment extends MXMFragment {


    /**
     * Bundle key under which newInstance stores the descriptor and onCreate reads it back; both
     * sides must use this same constant for the descriptor to be found.
     */
    private static final String TAG = EditLyricsFragment.LineFeedbackDescriptor.class.getSimpleName();

    /**
     * Line being reported on; it stays null if the fragment has no arguments, and
     * ensureContentView reads its text and feedbacks directly, so the fragment needs to be built
     * through newInstance.
     */
    EditLyricsFragment.LineFeedbackDescriptor descriptor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            descriptor = getArguments().getParcelable(TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Builder()
                .withLayout(R.layout.fragment_edit_reports)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // Puts the action bar into its reports state while this screen is visible; onBackPressed
        // switches it back to edit mode.
        setActionBarMode(false);

        SpacedTextView lyricsSnippetText = (SpacedTextView) getContentView().findViewById(R.id.lyrics_snippet_tv);

        // A blank snippet hides the whole snippet container rather than leaving an empty text view
        // on screen.
        if (!StringHelper.isBlank(descriptor.text)) {
            lyricsSnippetText.setText(descriptor.text);
        } else {
            getContentView()
                    .findViewById(R.id.snippet_container)
                    .setVisibility(View.GONE);
        }

        RecyclerView reportsList = (RecyclerView) getContentView().findViewById(R.id.reports_rv);
        reportsList.setHasFixedSize(true);
        reportsList.setLayoutManager(new LinearLayoutManager(getContentView().getContext()));
        // Nested scrolling is turned off on both lists so they do not scroll on their own inside
        // the enclosing layout; each list gets its own adapter over the same feedbacks list.
        reportsList.setNestedScrollingEnabled(false);
        reportsList.setAdapter(new ReportsAdapter(descriptor.feedbacks));

        RecyclerView commentsList = (RecyclerView) getContentView().findViewById(R.id.comments_rv);
        commentsList.setHasFixedSize(true);
        commentsList.setLayoutManager(new LinearLayoutManager(getContentView().getContext()));
        commentsList.setNestedScrollingEnabled(false);
        commentsList.setAdapter(new CommentsAdapter(descriptor.feedbacks));
    }


    /* ACTION BAR */

    private void setActionBarMode(boolean edit) {
        // With edit false the bar is titled with the reports string and the buttons container is
        // removed; with edit true it is titled with edit lyrics and the buttons are shown. In both
        // modes the title is made visible and the track details are made invisible but keep their
        // space. Nothing changes if the host has no action bar.
        ActionBarCompat actionBar = getHostActivity().getSupportActionBar();
        if (actionBar != null) {
            SpacedTextView actionBarTitle = (SpacedTextView) actionBar
                    .getCustomView()
                    .findViewById(R.id.action_bar_title_tv);

            if (!edit) {
                actionBarTitle.setText(getHostActivity().getString(R.string.reports));
            } else {
                actionBarTitle.setText(getHostActivity().getString(R.string.edit_lyrics));
            }

            actionBarTitle.setVisibility(View.VISIBLE);

            actionBar.getCustomView().findViewById(R.id.track_details_ll).setVisibility(View.INVISIBLE);
            actionBar.getCustomView().findViewById(R.id.buttons_container).setVisibility(edit ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Restores the edit-mode bar before the base class handles the back press.
        setActionBarMode(true);
        return super.onBackPressed();
    }

    /**
     * The only place that puts the descriptor into the arguments; creating the fragment any other
     * way leaves descriptor null.
     */
    public static EditReportsFragment newInstance(EditLyricsFragment.LineFeedbackDescriptor descriptor) {
        EditReportsFragment fragment = new EditReportsFragment();
        Bundle args = new Bundle();

        args.putParcelable(TAG, descriptor);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * One row per feedback type, ordered from most to least reported. The constructor counts
     * feedbacks per type into entries and collects their reporters in feedbackUsers, both keyed by
     * the same types. Feedbacks with a null type are left out of both, but they still count toward
     * the progress bar maximum.
     */
    static class ReportsAdapter extends SectionAdapter {

        /**
         * Reporters per type, in feedback order. Every list here holds at least one user, because
         * a type only gets a list when a feedback of that type adds its user.
         */
        HashMap<MXMCoreFeedback.FeedbackType, List<MXMCrowdUser>> feedbackUsers = new HashMap<>();


        public class ReportViewHolder extends RecyclerView.ViewHolder {

            SpacedTextView feedbackTypeText;
            ProgressBar feedbackProgress;
            TintedImageView userOneImage;
            TintedImageView userTwoImage;
            TintedImageView userThreeImage;
            View userOneContainer;
            View userTwoContainer;


            public ReportViewHolder(View itemView) {
                super(itemView);

                feedbackTypeText = (SpacedTextView) itemView.findViewById(R.id.feedback_type_tv);
                feedbackProgress = (ProgressBar) itemView.findViewById(R.id.feedback_count_pb);
                userOneImage = (TintedImageView) itemView.findViewById(R.id.user_one_iv);
                userTwoImage = (TintedImageView) itemView.findViewById(R.id.user_two_iv);
                userThreeImage = (TintedImageView) itemView.findViewById(R.id.user_three_iv);
                userOneContainer = itemView.findViewById(R.id.user_one_container);
                userTwoContainer = itemView.findViewById(R.id.user_two_container);
            }
        }

        private List<MXMCoreFeedback> feedbacks;
        /**
         * Map.Entry pairs of type and count, sorted by count in descending order; the adapter
         * position indexes this array directly.
         */
        Object[] entries;

        public ReportsAdapter(List<MXMCoreFeedback> feedbacks) {
            this.feedbacks = feedbacks;

            Map<MXMCoreFeedback.FeedbackType, Integer> feedbackMap = new HashMap<>();

            // Example: feedbacks of types A, B, A give counts {A=2, B=1} and users {A=[u1, u3],
            // B=[u2]}.
            for (MXMCoreFeedback feedback : feedbacks) {
                MXMCoreFeedback.FeedbackType feedbackType = feedback.getFeedbackType();

                if (feedbackType != null) {
                    Integer count = feedbackMap.get(feedbackType);

                    if (count == null) {
                        count = 0;
                    }

                    feedbackMap.put(feedbackType, count + 1);

                    List<MXMCrowdUser> users = feedbackUsers.get(feedbackType);

                    if (users == null) {
                        users = new ArrayList<>();
                    }

                    users.add(feedback.getCrowdUser());

                    // Putting the list back only matters the first time, when it was just created;
                    // after that the same list is already in the map.
                    feedbackUsers.put(feedbackType, users);
                }
            }

            entries = feedbackMap.entrySet().toArray();

            // The comparator reverses the natural order of the counts, so the most reported type
            // comes first and gets the highlighted style in bindReport.
            Arrays.sort(entries, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    Map.Entry first = (Map.Entry) lhs;
                    Map.Entry second = (Map.Entry) rhs;

                    return ((Integer) second.getValue()).compareTo((Integer) first.getValue());
                }
            });
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.item_edit_report_layout;
        }

        @Override
        protected RecyclerView.ViewHolder createItemHolder(View itemView) {
            return createReportHolder(itemView);
        }

        protected ReportViewHolder createReportHolder(View itemView) {
            return new ReportViewHolder(itemView);
        }

        @Override
        protected int getDataCount() {
            return entries == null ? 0 : entries.length;
        }

        @Override
        protected void bindItem(RecyclerView.ViewHolder holder, int position) {
            bindReport((ReportViewHolder) holder, position);
        }

        protected void bindReport(ReportViewHolder holder, int position) {
            Context context = holder.itemView.getContext();
            Map.Entry feedbackEntry = (Map.Entry) entries[position];

            // Row text is the count followed by the type's label, for example "3 " followed by the
            // string for that type.
            holder.feedbackTypeText.setText(feedbackEntry.getValue() + " " +
                    context.getString(((MXMCoreFeedback.FeedbackType) feedbackEntry.getKey()).getFeedbackTypeStringId()));

            // The bar maximum is the total number of feedbacks, untyped ones included, so 3
            // reports of one type out of 5 feedbacks fill 60% of the bar.
            holder.feedbackProgress.setMax(feedbacks.size());
            holder.feedbackProgress.setProgress((Integer) feedbackEntry.getValue());

            int mainColor;
            int secondaryColor;

            // Only the first, most reported row is drawn in medium weight and pink; every other
            // row uses regular weight and grey.
            if (position == 0) {
                holder.feedbackTypeText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
                mainColor = ColorUtils.getColor(context, R.color.reddish_pink);
            } else {
                holder.feedbackTypeText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR);
                mainColor = ColorUtils.getColor(context, R.color.greyish);
            }

            // The track color is the row's main color at 10% alpha. The drawable is rebuilt on
            // every bind because its colors depend on the position.
            secondaryColor = ViewUtils.withAlpha(mainColor, 0.1f);

            Drawable drawable = ViewUtils.createProgressDrawable(
                    context,
                    holder.feedbackProgress.getLayoutParams().height,
                    secondaryColor, mainColor, mainColor);
            holder.feedbackProgress.setProgressDrawable(drawable);

            // Rows are recycled, so the third image and the first two containers are hidden first;
            // only the slots this row fills are made visible again below.
            holder.userThreeImage.setVisibility(View.GONE);
            holder.userTwoContainer.setVisibility(View.GONE);
            holder.userOneContainer.setVisibility(View.GONE);

            List<MXMCrowdUser> users = feedbackUsers.get(feedbackEntry.getKey());

            // Avatar slots are filled from the last one, depending on how many users reported
            for (int u = 2; u > -1; u--) {

                // Slot mapping by user count: one user goes to the third image. Two users put
                // index 0 in the second slot and index 1 in the third image. Three or more fill
                // slots one, two and three with users 0 to 2, and any further users are not shown.
                // Case 0 cannot occur, since every list in feedbackUsers holds a user.
                TintedImageView iv = null;
                View container = null;

                switch (users.size()) {
                    case 0:
                        break;
                    case 1:
                        iv = holder.userThreeImage;
                        break;
                    case 2:
                        switch (u) {
                            case 0:
                                iv = holder.userTwoImage;
                                container = holder.userTwoContainer;
                                break;
                            case 1:
                                iv = holder.userThreeImage;
                                break;
                        }
                        break;
                    default:
                        switch (u) {
                            case 0:
                                iv = holder.userOneImage;
                                container = holder.userOneContainer;
                                break;
                            case 1:
                                iv = holder.userTwoImage;
                                container = holder.userTwoContainer;
                                break;
                            case 2:
                                iv = holder.userThreeImage;
                                break;
                        }
                        break;
                }

                // Skips indexes past the end of the list. For example, with one user only u=0
                // passes this check, which places users[0] in the third image.
                if (users.size() > u) {
                    MXMCrowdUser user = users.get(u);

                    LetterAvatarDrawable placeholder = LetterAvatarDrawable.builder(context)
                            .letters(user.getInitials())
                            .color(user.getRankColor())
                            .build();

                    if (iv != null) {
                        // The letter avatar is set at once and also passed to Picasso as the
                        // placeholder, so the initials in the rank color show until the circular
                        // profile photo arrives.
                        iv.setImageDrawable(placeholder);


                        Picasso.with(context)
                                .load(user.getProfilePhotoUrl())
                                .placeholder(placeholder)
                                .fit()
                                .centerCrop()
                                .transform(new CircleTransformOptions()
                                        .circle(true)
                                        .build())
                                .into(iv);

                        iv.setVisibility(View.VISIBLE);
                    }

                    if (container != null) {
                        // The containers around the first two avatars get a white rounded
                        // background with a 17dp corner radius; the third image has no container
                        // here.
                        Drawable buttonDrawable = new RoundedButtonDrawable.Builder(context)
                                .setNormalColorRes(R.color.white)
                                .setCornerRadius(ViewUtils.dpToPx(17, context))
                                .build();

                        ViewUtils.setBackgroundCompat(container, buttonDrawable);
                        container.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    /**
     * Lists the written comments, one per distinct description, with the author, their rank level
     * and badge, and how long ago the feedback was last updated. A header sits above the rows and
     * a footer spacer below them.
     */
    static class CommentsAdapter extends SectionAdapter {

        public class CommentViewHolder extends RecyclerView.ViewHolder {

            SpacedTextView commentText;
            TintedImageView userImage;
            TintedImageView rankBadgeImage;
            SpacedTextView userNameText;
            SpacedTextView userLevelText;
            SpacedTextView timeAgoText;

            public CommentViewHolder(View itemView) {
                super(itemView);

                commentText = (SpacedTextView) itemView.findViewById(R.id.comment_tv);
                userImage = (TintedImageView) itemView.findViewById(R.id.user_iv);
                rankBadgeImage = (TintedImageView) itemView.findViewById(R.id.rank_badge_iv);
                userNameText = (SpacedTextView) itemView.findViewById(R.id.user_name_tv);
                userLevelText = (SpacedTextView) itemView.findViewById(R.id.user_level_tv);
                timeAgoText = (SpacedTextView) itemView.findViewById(R.id.time_ago_tv);
            }
        }

        /**
         * Parallel arrays: commentEntries holds description-to-user entries and timeEntries holds
         * description-to-timestamp entries. They are built in the same order, so one position
         * indexes both.
         */
        private final Object[] commentEntries;
        private final Object[] timeEntries;

        public CommentsAdapter(List<MXMCoreFeedback> feedbacks) {
            Map<String, MXMCrowdUser> commentMap = new LinkedHashMap<>();
            Map<String, Long> timesMap = new LinkedHashMap<>();

            // Both maps are keyed by the description text. Two feedbacks with the same text
            // collapse into one row, which keeps the first one's position but takes the last one's
            // user and time. Blank descriptions are skipped.
            for (MXMCoreFeedback feedback : feedbacks) {

                if (!StringHelper.isBlank(feedback.getDescription())) {
                    commentMap.put(feedback.getDescription(), feedback.getCrowdUser());
                    timesMap.put(feedback.getDescription(), feedback.getLastUpdatedDate().getTime());
                }
            }

            commentEntries = commentMap.entrySet().toArray();
            timeEntries = timesMap.entrySet().toArray();
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.item_edit_reports_comment_layout;
        }

        @Override
        protected RecyclerView.ViewHolder createItemHolder(View itemView) {
            return createCommentHolder(itemView);
        }

        protected CommentViewHolder createCommentHolder(View itemView) {
            return new CommentViewHolder(itemView);
        }

        @Override
        protected int getDataCount() {
            return commentEntries == null ? 0 : commentEntries.length;
        }

        @Override
        protected void bindItem(RecyclerView.ViewHolder holder, int position) {
            bindComment((CommentViewHolder) holder, position);
        }

        protected void bindComment(CommentViewHolder holder, int position) {

            Context context = holder.itemView.getContext();

            // The entry key is the comment text and the value is its author, as built in the
            // constructor.
            Map.Entry<String, MXMCrowdUser> commentEntry = (Map.Entry) commentEntries[position];

            holder.commentText.setText(commentEntry.getKey());

            MXMCrowdUser user = commentEntry.getValue();

            holder.userNameText.setText(user.getDisplayName(context));
            holder.userLevelText.setText(context.getString(
                    R.string.crowd_reward_points_level,
                    user.getRankLevel()));

            LetterAvatarDrawable placeholder = LetterAvatarDrawable.builder(context)
                    .letters(user.getInitials())
                    .color(user.getRankColor())
                    .build();

            holder.userImage.setImageDrawable(placeholder);

            Picasso.with(context)
                    .load(user.getProfilePhotoUrl())
                    .placeholder(placeholder)
                    .fit()
                    .centerCrop()
                    .transform(new CircleTransformOptions()
                            .circle(true)
                            .build())
                    .into(holder.userImage);

            // The rank badge placeholder is a circle in the user's rank color, shown until the
            // rank image loads; centerInside keeps the whole badge visible instead of cropping it.
            Drawable rankDrawable = UiUtils.createCircleBitmapDrawable(context, user.getRankColor());

            Picasso.with(context)
                    .load(user.getRankImageUrl())
                    .placeholder(rankDrawable)
                    .fit()
                    .centerInside()
                    .into(holder.rankBadgeImage);


            // The same position in timeEntries gives this comment's timestamp, because both arrays
            // come from maps filled in step.
            Map.Entry<String, Long> timeEntry = (Map.Entry) timeEntries[position];

            holder.timeAgoText.setText(formatTimeAgo(timeEntry.getValue(), context));
        }

        private String formatTimeAgo(long millis, Context context) {
            // Picks the coarsest unit that fits. Over 30 days shows the date as dd/MM/yyyy, over a
            // day shows whole days, over an hour whole hours, over a minute whole minutes, and
            // anything else shows the now string. Units are truncated: 50 hours is 180,000,000 ms
            // and shows as 2 days. Exactly 24 hours fails the strict > test and shows as 24 hours.
            // A time in the future gives a negative difference and also shows now.
            long diffInMs = System.currentTimeMillis() - millis;

            if (diffInMs > DateUtils.DAY_IN_MILLIS * 30) {
                // The formatter uses the device's default locale and time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                return formatter.format(millis);
            } else if (diffInMs > DateUtils.DAY_IN_MILLIS) {
                int days = (int) (diffInMs / DateUtils.DAY_IN_MILLIS);
                return context.getResources().getQuantityString(R.plurals.days_string, days, days);
            } else if (diffInMs > DateUtils.HOUR_IN_MILLIS) {
                int hours = (int) (diffInMs / DateUtils.HOUR_IN_MILLIS);
                return context.getResources().getQuantityString(R.plurals.hours_string, hours, hours);
            } else if (diffInMs > DateUtils.MINUTE_IN_MILLIS) {
                int minutes = (int) (diffInMs / DateUtils.MINUTE_IN_MILLIS);
                return context.getResources().getQuantityString(R.plurals.minutes_string, minutes, minutes);
            } else {
                return context.getString(R.string.now);
            }
        }

        @Override
        protected boolean hasHeader() {
            return true;
        }

        @Override
        protected int getHeaderLayoutRes() {
            return R.layout.item_edit_report_comments_header_layout;
        }

        @Override
        protected void bindHeader(RecyclerView.ViewHolder holder) {
            bindCommentsHeader(holder);
        }

        protected void bindCommentsHeader(RecyclerView.ViewHolder holder) {
            super.bindHeader(holder);

            // The header is hidden when there are no comments, so an empty comments section takes
            // up no visible row.
            if (getDataCount() == 0) {
                holder.itemView.setVisibility(View.GONE);
            } else {
                holder.itemView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected boolean hasFooter() {
            return true;
        }

        @Override
        protected int getSpacerHeight(Context context) {
            // 20dp converted to pixels and truncated to an int.
            return (int) ViewUtils.dpToPx(20, context);
        }
    }
}
