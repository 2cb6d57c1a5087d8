/*
 * Shows the user's crowd notifications as a paged, refreshable list built on EndlessListFragment.
 * The base class calls loadPage, which fetches the page numbered by currentPage in blocks of
 * PAGE_SIZE, queues the results in pendingItems and advances currentPage; onPullToRefresh rewinds
 * paging to page 1. Each row is drawn by NotificationViewHolder, which shows read state, message
 * and time plus either a points badge or an image. Tapping a row logs analytics and opens the
 * notification's deep link. The general error view carries a call to action that opens the
 * community screen.
 */
package com.landalor.android.ui.fragment.crowd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCrowdNotification;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;

import java.util.ArrayList;
import java.util.Locale;

import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.BaseResponse;
import app.ui.ColorUtils;
import app.ui.CommunityActivity;
import app.ui.CrowdNotificationHandler;
import app.ui.CrowdNotificationsHelper;
import app.ui.CrowdNotificationsService;
import app.ui.FastScrollHelper;
import app.ui.ImageRoundingUtils;
import app.ui.MxmApplication;
import app.ui.RequestPriority;
import app.ui.RoundedButtonDrawable;
import app.ui.TintedImageView;
import app.ui.SpacedTextView;
import app.ui.ViewUtils;

public class NotificationsFragment extends EndlessListFragment {

    /**
     * Number of notifications requested per page.
     */
    private static final int PAGE_SIZE = 20;


    @Override
    protected int getGeneralErrorIconRes() {
        return R.drawable.fragment_notifications_empty;
    }

    @Override
    protected String getGeneralErrorMessage() {
        return getResources().getString(R.string.fragment_notifications_empty);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logged only on first creation and not when restoring from saved state, so a recreated
        // screen is not counted as a new showing.
        if (savedInstanceState == null) {
            trackShown();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLayout(getLayoutId())
                .withGeneralErrorRes(R.layout.fragment_notifications_empty)
                .withConnectionError()
                .withLoaderVisible(true)
                .build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();
        // Long clicks are turned off and fast scroll is attached without a scroll listener. The
        // base-class paging state is then primed: swipeEnabled is set, queryValue takes the
        // current time and the scroll listener is reset.
        recyclerView.setLongClickable(false);
        FastScrollHelper.attach(recyclerView).setOnScrollListener(null);

        swipeEnabled = true;

        queryValue = System.currentTimeMillis();

        scrollListener.reset();
    }

    @Override
    public void ensureGeneralErrorView() {
        super.ensureGeneralErrorView();

        TextView callToAction = (TextView) generalErrorView.findViewById(R.id.mxm_fragment_general_error_cta);

        ViewUtils.setBackgroundCompat(callToAction, new RoundedButtonDrawable
                .Builder(getContext())
                .setNormalColor(ColorUtils.getColor(getContext(), R.color.mxm_orange))
                .build());

        callToAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                CommunityActivity.startCommunity(getActivity(), CommunityActivity.CommunitySource.NOTIFICATION_CENTER);
            }
        });
    }

    @Override
    protected void onPullToRefresh() {
        // Same reset as ensureContentView, plus rewinding currentPage to 1 so the next loadPage
        // fetches the first page again.
        currentPage = 1;
        queryValue = System.currentTimeMillis();
        scrollListener.reset();
    }

    protected CrowdNotificationHandler loadNotifications() {

        // The call returns the handler directly, so this blocks until the request finishes; it
        // runs with foreground priority, and a null response is returned as is without adding
        // items.
        final CrowdNotificationHandler response = MxmApplication
                .getUserSession()
                .requestNotifications(
                        getContext(),
                        currentPage,
                        PAGE_SIZE,
                        new MXMTurkey(RequestPriority.FOREGROUND)
                );

        if (response != null && response.getStatusCode().isOk()) {
            // Only the first page of a successful response marks notifications as read, and only
            // when unread ones are reported, so loading further pages does not repeat it.
            if (currentPage == 1 && response.getUnreadCount() > 0) {
                CrowdNotificationsService.setNotificationsRead(getContext());
            }
        }

        if (response != null) {
            // Items are queued in pendingItems for the base class to append. The page only
            // advances when a list came back, so otherwise the next call asks for the same page
            // again. This step looks only at the list, not at the status code.
            final ArrayList list = response.getList();

            if (list != null) {
                pendingItems.addAll(list);

                currentPage++;

                suppressEmptyState = false;

                queryValue = System.currentTimeMillis();
            }
        }

        return response;
    }

    @Override
    protected void bindItem(ItemViewHolder generalViewHolder, Parcelable item, int itemPosition) {
        bindNotification(generalViewHolder, (MXMCrowdNotification) item, itemPosition);
    }

    @Override
    protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup parent) {
        return NotificationViewHolder.create(getContext(), parent);
    }


    @Override
    protected BaseResponse loadPage() {
        return loadNotifications();
    }

    protected void bindNotification(ItemViewHolder viewHolder, MXMCrowdNotification notification, int position) {
        NotificationViewHolder notificationViewHolder = (NotificationViewHolder) viewHolder;
        notificationViewHolder.bind(notification);
    }

    static class NotificationViewHolder extends ItemViewHolder {
        /**
         * The last notification bound; bind returns early when the new one equals it, which leaves
         * the row as it was drawn.
         */
        MXMCrowdNotification notification;

        View rootView;
        View unreadIndicator;
        ImageView iconImage;
        TextView messageText;
        TextView timeText;

        SpacedTextView titleText;
        View scoreBadgeContainer;
        TintedImageView scoreBadgeImage;
        SpacedTextView scoreText;

        public static NotificationViewHolder create(final Context context, final ViewGroup parent) {
            // Inflates the row without attaching it to the parent, as RecyclerView requires for
            // item views.
            return new NotificationViewHolder(
                    LayoutInflater.from(context).inflate(
                            R.layout.fragment_notifications_item,
                            parent,
                            false
                    )
            );
        }

        private NotificationViewHolder(final View rootView) {
            super(rootView);

            final Context context = rootView.getContext();

            this.rootView = rootView;
            unreadIndicator = this.rootView.findViewById(R.id.fragment_notification_item_unread);
            iconImage = (ImageView) this.rootView.findViewById(R.id.fragment_notification_item_image);
            messageText = (TextView) this.rootView.findViewById(R.id.fragment_notification_item_msg);
            timeText = (TextView) this.rootView.findViewById(R.id.fragment_notification_item_when);
            titleText = (SpacedTextView) this.rootView.findViewById(R.id.fragment_notification_item_title);
            scoreBadgeContainer = this.rootView.findViewById(R.id.fragment_notification_item_score_badge_container);
            scoreBadgeImage = (TintedImageView) this.rootView.findViewById(R.id.fragment_notification_item_score_badge_img);
            scoreText = (SpacedTextView) this.rootView.findViewById(R.id.fragment_notification_item_score_tv);

            // The unread marker is an orange oval built once per holder; bind only toggles its
            // visibility.
            final GradientDrawable unreadContainerDrawable = new GradientDrawable();
            unreadContainerDrawable.setShape(GradientDrawable.OVAL);
            unreadContainerDrawable.setColor(ColorUtils.getColor(context, R.color.mxm_orange));

            ImageRoundingUtils.setBackground(unreadIndicator, unreadContainerDrawable);
        }

        private Context getContext() {
            if (rootView == null) {
                return null;
            }

            return rootView.getContext();
        }

        private void bind(final MXMCrowdNotification notification) {
            // An equal notification means there is nothing to redraw; this depends on
            // MXMCrowdNotification.equals.
            if (this.notification != null && this.notification.equals(notification)) {
                return;
            }

            final Context context = getContext();

            if (context == null) {
                return;
            }

            unreadIndicator.setVisibility(notification.isRead() ? View.INVISIBLE : View.VISIBLE);

            messageText.setText(CrowdNotificationsHelper.buildMessage(context, notification));

            final Drawable icon = CrowdNotificationsHelper.getIcon(context, notification);

            if (icon != null) {
                // setCompoundDrawables draws the icon within its own bounds, and a drawable
                // without bounds has zero size, so the icon is sized here to 17dp square. A null
                // icon clears the left drawable.
                final int size = (int) ViewUtils.dpToPx(17, context);

                icon.setBounds(0, 0, size, size);
            }

            timeText.setCompoundDrawables(icon, null, null, null);
            timeText.setText(CrowdNotificationsHelper.formatTimestamp(context, notification));

            // Unread rows get a fixed light background and read rows get white; both cases are set
            // on every bind because holders are recycled.
            rootView.setBackgroundColor(notification.isRead() ? Color.WHITE : Color.parseColor("#f6f7f8"));

            final int score = notification.getScore();

            // A non-zero score swaps the image for a points badge and a title in the accent color.
            // "%+d" always prints the sign, so 5 gives "+5" and -3 gives "-3". The lost-points
            // plural receives -score, so a score of -3 selects the quantity 3 and prints 3.
            if (score != 0) {
                iconImage.setVisibility(View.GONE);
                titleText.setVisibility(View.VISIBLE);
                scoreBadgeContainer.setVisibility(View.VISIBLE);

                final int color = CrowdNotificationsHelper.getAccentColor(notification, context);

                scoreBadgeImage.setSrcColor(color);

                scoreText.setText(String.format(Locale.getDefault(), "%+d", score));
                titleText.setTextColor(color);

                final String title = score > 0 ?
                        context.getResources().getQuantityString(R.plurals.notification_you_earned_x_points, score, score) :
                        context.getResources().getQuantityString(R.plurals.notification_you_lost_x_points, -score, -score);

                titleText.setText(title.toUpperCase());
            } else {
                // A score of 0 hides the badge and title and shows the notification image instead.
                titleText.setVisibility(View.GONE);
                iconImage.setVisibility(View.VISIBLE);
                scoreBadgeContainer.setVisibility(View.GONE);

                CrowdNotificationsHelper.loadNotificationImage(notification, iconImage);
            }

            // Recorded last, so a bind that returned early for a missing context leaves the
            // previous notification stored.
            this.notification = notification;
        }
    }

    @Override
    protected void onItemClicked(int position) {
        final MXMCrowdNotification notification = (MXMCrowdNotification) getAllItems().get(position);

        // Rows without a deep link ignore the click.
        if (notification == null || TextUtils.isEmpty(notification.getDeepLink())) {
            return;
        }

        final Context context = getContext();

        if (context == null) {
            return;
        }

        // Any exception while logging, building or starting the intent is printed and swallowed,
        // so a bad link does not end the list screen.
        try {
            trackNotificationClick(notification);

            final Intent intent = new Intent(Intent.ACTION_VIEW);

            // A valid track is added as a Parcelable extra under a fixed key, next to the deep
            // link set as the intent data.
            if (notification.getTrack() != null && notification.getTrack().isValid()) {
                intent.putExtra("MXMCoreTrack.PARAM_NAME_OBJECT", (Parcelable) notification.getTrack());
            }

            intent.setData(Uri.parse(notification.getDeepLink()));

            ViewUtils.startActivitySafely(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void trackShown() {
        // Sends the shown event through both analytics calls; it is skipped while the fragment has
        // no context.
        final Context context = getContext();

        if (context == null) {
            return;
        }

        AnalyticsHelper.logEventWithoutBundle("notification_center_showed");
        AnalyticsHelper.logEvent(context, "i:notification_center.showed");
    }

    private void trackNotificationClick(final MXMCrowdNotification notification) {
        if (notification == null) {
            return;
        }

        final Context context = getContext();

        if (context == null) {
            return;
        }

        // One event carries the notification type and the source in a bundle; the two plain events
        // that follow are logged without extra data.
        final Bundle bundle = new Bundle();

        bundle.putString("notification_type", notification.getType());
        bundle.putString("source", "notification_center");

        AnalyticsHelper.logEventWithBundle("notification_clicked", bundle);
        AnalyticsHelper.logEvent(context, "i:notification.clicked.notification_center");
        AnalyticsHelper.logEvent(context, "i:notification.clicked");
    }
}
