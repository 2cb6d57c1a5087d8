/*
 * Binds the profile header row of a list, showing a user's avatar, rank badge, rank, score, level
 * progress and curator marker, all tinted with the user's rank color. setUser only stores the
 * user, and bindHeader reads it each time a holder is bound. HeaderHolder looks up its views once
 * and opens the rank page from the rank and progress areas.
 */
package app.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.profile.ProfileGamificationFragment;
import com.squareup.picasso.Picasso;

public class ProfileHeaderAdapter extends ItemBinder {
    private MXMCrowdUser user;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindHeader((HeaderHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createHeader(parent);
    }

    public HeaderHolder createHeader(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_profile_gamification_header, parent, false);
        return new HeaderHolder(view);
    }

    public void bindHeader(HeaderHolder holder) {
        // With no user the holder is left untouched, so a recycled holder keeps whatever it showed
        // before.
        if (user != null) {
            Context context = holder.profileImage.getContext();
            AccountType accountType = UserAccountManager.getSelectedAccount(context);
            // Stays null for other users; it is only read in the branch below, which also requires
            // isMine.
            String imageUrl = null;
            if(user.isMine()) {
                imageUrl = MXMCoreUser.getInstance(context).getPictureUrl();
            }
            int color = user.getRankColor();
            // The rank color at 20% alpha, used as the progress track behind the filled part.
            int shadowColor = ViewUtils.withAlpha(color, 0.2f);
            LetterAvatarDrawable placeholder = LetterAvatarDrawable.builder(context)
                    .setLetters(user.getInitials())
                    .setColor(color)
                    .build();
            // The letter avatar is set at once, so the view is not blank while a remote image
            // loads or if loading fails.
            holder.profileImage.setImageDrawable(placeholder);
            // The core user's picture, cropped to a bordered circle, is used only for the user's
            // own profile with an account type other than AccountType.MXM. All other cases go
            // through ViewUtils.loadUserImages.
            if(user.isMine() && !AccountType.MXM.equals(accountType)) {
                Picasso.with(context).load(imageUrl)
                        .placeholder(placeholder).fit().centerCrop().transform(new CircleTransformOptions().setDrawBorder(true).build())
                        .into(holder.profileImage);
            } else {
                ViewUtils.loadUserImages(context, user, holder.profileImage, null);
            }

            Drawable badgePlaceholder = ViewUtils.createPlaceholderDrawable(context, color);
            Picasso.with(context).load(user.getRankImageUrl())
                    .placeholder(badgePlaceholder).fit().centerCrop()
                    .into(holder.rankBadge);
            holder.rankView.setTextColor(color);
            holder.scoreView.setTextColor(color);
            holder.currentLevelView.setTextColor(color);
            holder.nextLevelView.setTextColor(color);
            // Takes the progress bar's layout height as declared in the layout, not its measured
            // height.
            Drawable progressDrawable = ViewUtils.createProgressDrawable(context, holder.levelProgress.getLayoutParams().height, shadowColor, color, color);
            holder.levelProgress.setProgressDrawable(progressDrawable);
            holder.usernameView.setText(user.getDisplayName(context));
            holder.rankView.setText(user.getRankName());
            holder.scoreView.setText(context.getString(R.string.profile_gamification_points, user.getScore()));
            holder.currentLevelView.setText(String.valueOf(user.getRankLevel()));
            // The ratio is truncated toward zero, e.g. 42.9 becomes 42.
            holder.levelProgress.setProgress((int) user.getRatioToNextLevel());
            // Shows the level after the current one, e.g. rank level 3 gives 4.
            holder.nextLevelView.setText(context.getString(R.string.profile_gamification_level, user.getRankLevel() + 1));
            // Progress toward the next level is shown only on the user's own profile.
            holder.progressLayout.setVisibility(user.isMine() ? View.VISIBLE : View.GONE);
            // The curator marker appears only for moderators, on a 4 dp rounded background in the
            // rank color.
            if (user.isModerator()) {
                Drawable curatorDrawable = new RoundedButtonDrawable.Builder(context)
                        .setNormalColor(user.getRankColor())
                        .setCornerRadius(ViewUtils.dpToPx(4.0f, context))
                        .build();
                ViewUtils.setBackgroundCompat(holder.curatorView, curatorDrawable);
                holder.curatorView.setVisibility(View.VISIBLE);
            } else {
                holder.curatorView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getViewType() {
        // Uses the ordinal of HEADER from the fragment's view type enum, so reordering that enum
        // changes this value.
        return ProfileGamificationFragment.ProfileViewType.HEADER.ordinal();
    }

    public void setUser(MXMCrowdUser user) {
        this.user = user;
    }

    /**
     * An inner class, so its click listener reads the adapter's user at click time rather than
     * when the holder is created.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView usernameView;
        ImageView profileImage;
        TextView rankView;
        TextView scoreView;
        TextView nextLevelView;
        TextView currentLevelView;
        ImageView rankBadge;
        ProgressBar levelProgress;
        View progressLayout;
        SpacedTextView curatorView;
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GamificationHelpActivity.startRankPage(v.getContext(), user);
            }
        };

        public HeaderHolder(View itemView) {
            super(itemView);
            profileImage = (ImageView) itemView.findViewById(R.id.profile_header_image);
            rankBadge = (ImageView) itemView.findViewById(R.id.profile_header_rank_badge);
            levelProgress = (ProgressBar) itemView.findViewById(R.id.profile_header_level_progress);
            usernameView = (TextView) itemView.findViewById(R.id.profile_header_username);
            rankView = (TextView) itemView.findViewById(R.id.profile_header_rank);
            scoreView = (TextView) itemView.findViewById(R.id.profile_header_score);
            currentLevelView = (TextView) itemView.findViewById(R.id.profile_header_current_level);
            nextLevelView = (TextView) itemView.findViewById(R.id.profile_header_next_level);
            progressLayout = itemView.findViewById(R.id.profile_header_progress_layout);
            curatorView = (SpacedTextView) itemView.findViewById(R.id.curator_tv);
            // Both the rank area and the progress area open the rank page for the adapter's
            // current user.
            itemView.findViewById(R.id.profile_header_rank_layout).setOnClickListener(clickListener);
            progressLayout.setOnClickListener(clickListener);
        }
    }
}
