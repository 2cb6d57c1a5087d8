/*
 * Endless paged list of crowd users ranked for one artist. onCreate reads the artist from the
 * arguments and the current user from preferences. Each loadPage requests the next page of 20,
 * adds the results to pendingItems and advances currentPage. Each row shows an avatar, a name, a
 * rank, a score and a position badge. Swipe refresh, long clicks and menu items are turned off;
 * user clicks go to a hook that subclasses override.
 */
package com.landalor.android.ui.fragment.profile;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreArtist;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.model.MXMTurkey;
import com.landalor.android.ui.fragment.plbl.EndlessListFragment;
import com.squareup.picasso.Picasso;

import app.ui.BaseApplication;
import app.ui.BaseResponse;
import app.ui.CircleTransformOptions;
import app.ui.ColorUtils;
import app.ui.CrowdUserHandler;
import app.ui.LetterAvatarDrawable;
import app.ui.R;
import app.ui.RecyclerHelper;
import app.ui.RequestPriority;
import app.ui.StringHelper;

public class BaseArtistLeaderboardFragment extends EndlessListFragment {

    protected MXMCrowdUser currentUser;
    protected MXMCoreArtist artist;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        if (args != null) {
            artist = args.getParcelable("MXMCoreArtist.PARAM_NAME_OBJECT");
            currentUser = MXMCrowdUser.loadFromPreferences(getActivity());
        }
        // Turns off swipe-to-refresh for this list.
        swipeEnabled = false;
    }

    private static final int PAGE_SIZE = 20;

    @Override
    protected BaseResponse loadPage() {
        return loadLeaderboard();
    }

    protected CrowdUserHandler loadLeaderboard() {
        // Load the next page of the leaderboard
        CrowdUserHandler res = BaseApplication.getUserSession().getCrowdUserHandler(getContext(), artist.getId(), currentPage, PAGE_SIZE, new MXMTurkey(RequestPriority.REFRESH));

        // A null list adds no rows, but the page number still advances below.
        if (res.getList() != null) {
            pendingItems.addAll(res.getList());
        }

        currentPage++;
        queryValue = System.currentTimeMillis();
        return res;
    }

    @Override
    protected ItemViewHolder createItemViewHolder(LayoutInflater inflater, ViewGroup paret) {
        View view = inflater.inflate(R.layout.fragment_profile_gamification_users_chart_list_item, paret, false);
        return new LeaderboardUserHolder(view);
    }

    @Override
    protected void bindItem(ItemViewHolder itemHolder, Parcelable item, int position) {
        bindUserRow(itemHolder, (MXMCrowdUser) item, position);
    }

    protected void bindUserRow(ItemViewHolder itemHolder, final MXMCrowdUser user, int position) {
        LeaderboardUserHolder holder = (LeaderboardUserHolder) itemHolder;
        // A letter avatar built from the user's initials on their rank colour serves as the first
        // image, the placeholder and the error image.
        LetterAvatarDrawable defaultDrawable = LetterAvatarDrawable.builder(getContext())
                .withLetters(user.getInitials())
                .withBackgroundColor(user.getRankColor())
                .build();
        holder.avatarView.setImageDrawable(defaultDrawable);
        // The user's own row reads as the "you" string and gets a highlighted background.
        holder.nameView.setText(user.isMine() ? getString(R.string.crowd_you) : user.getDisplayName(getContext()));
        holder.rankView.setText(user.getRankName() != null ? StringHelper.capitalize(user.getRankName()) : "");
        holder.scoreView.setText(String.valueOf(user.getLocalScore()));

        // Other rows have their background reset to transparent because row views are recycled and
        // may still carry the highlight.
        if (user.isMine()) {
            holder.itemView.setBackgroundColor(ColorUtils.getColor(getContext(), R.color.profile_gamification_user_background));
        } else {
            holder.itemView.setBackgroundColor(Color.TRANSPARENT);
        }

        // A crown for the first place, a numbered badge up to the tenth, plain text after that
        Drawable badge = null;
        if (position == 0) {
            badge = ColorUtils.getDrawable(holder.badgeView.getContext(), R.drawable.crown);
        } else if (position <= 9) {
            int accent;
            if (position == 1) {
                accent = ColorUtils.getColor(holder.avatarView.getContext(), R.color.profile_gamification_second_place);
            } else if (position == 2) {
                accent = ColorUtils.getColor(holder.avatarView.getContext(), R.color.profile_gamification_third_place);
            } else {
                accent = ColorUtils.getColor(holder.avatarView.getContext(), R.color.profile_gamification_other_place);
            }
            badge = LetterAvatarDrawable.builder(getContext())
                    .withLetters(String.valueOf(position + 1))
                    .withBackgroundColor(accent)
                    .withTextScale(position == 9 ? 0.6f : 1f)
                    .build();
        } else {
            holder.positionView.setText(String.valueOf(position + 1));
        }
        // Exactly one of the badge and the position text is visible, whichever the branch above
        // chose.
        if (badge != null) {
            holder.badgeView.setImageDrawable(badge);
            holder.badgeView.setVisibility(View.VISIBLE);
            holder.positionView.setVisibility(View.GONE);
        } else {
            holder.badgeView.setVisibility(View.GONE);
            holder.positionView.setVisibility(View.VISIBLE);
        }

        // The profile photo is centre-cropped into a bordered circle, and the letter avatar stays
        // if the load fails.
        Picasso.with(holder.avatarView.getContext())
                .load(user.getProfilePhotoUrl())
                .placeholder(defaultDrawable)
                .error(defaultDrawable)
                .fit()
                .centerCrop()
                .transform(new CircleTransformOptions().withBorder(true).build())
                .into(holder.avatarView);

        // Clicks on the row area are passed to onUserClicked, which does nothing in this class.
        holder.clickArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUserClicked(v, user);
            }
        });
    }

    protected void onUserClicked(View view, MXMCrowdUser user) {

    }

    @Override
    protected String getGeneralErrorMessage() {
        return null;
    }

    @Override
    protected void onItemClicked(int index) {

    }

    @Override
    public String getActionBarTitle() {
        return null;
    }

    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // The list is reset only when nothing has been loaded yet, so coming back to the screen
        // keeps the rows already fetched.
        if (!hasLoadedItems()) {
            resetList();
        }

        recyclerView.setLongClickable(false);
        // Clears the scroll listener through RecyclerHelper, and the drop shadow is then updated
        // once from the current scroll position.
        RecyclerHelper.create(recyclerView)
                .setOnScrollListener(null);

        updateDropshadowForScroll(recyclerView);

        // A fresh query timestamp and a scroll listener reset let endless loading start again from
        // the top.
        queryValue = System.currentTimeMillis();
        scrollListener.reset();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes every item from the options menu this fragment asked for.
        menu.clear();
    }

    @Override
    protected void onPullToRefresh() {
        super.onPullToRefresh();
        // A refresh clears the list, restamps the query, resets the scroll listener and shows the
        // loader.
        resetList();

        queryValue = System.currentTimeMillis();
        scrollListener.reset();
        showLoader();
    }

    /**
     * Row holder whose views are all looked up once from contentView when the holder is created.
     */
    public static class LeaderboardUserHolder extends ItemViewHolder {
        ImageView avatarView;
        ImageView badgeView;
        TextView nameView;
        TextView rankView;
        public TextView scoreView;
        TextView pointsView;
        TextView positionView;
        public View clickArea;

        LeaderboardUserHolder(View itemView) {
            super(itemView);

            avatarView = (ImageView) contentView.findViewById(R.id.profile_gamification_user_image);
            badgeView = (ImageView) contentView.findViewById(R.id.profile_gamification_user_image_badge);
            nameView = (TextView) contentView.findViewById(R.id.profile_gamification_user_name);
            rankView = (TextView) contentView.findViewById(R.id.profile_gamification_user_rank);
            scoreView = (TextView) contentView.findViewById(R.id.profile_gamification_user_score);
            pointsView = (TextView) contentView.findViewById(R.id.profile_gamification_user_points);
            positionView = (TextView) contentView.findViewById(R.id.profile_gamification_user_position_text);
            clickArea = contentView.findViewById(R.id.clickable_area);

        }
    }
}
