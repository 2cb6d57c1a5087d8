/*
 * Binds a single card showing the stored crowd user's rank color, weekly points and rank image.
 * createViewHolder inflates the layout and looks up the views once, and bindViewHolder styles them
 * from the user that MXMCrowdUser.loadFromPreferences returns on each bind. When no user is
 * stored, nothing is set, so a fresh holder keeps the layout's defaults and a recycled one keeps
 * its previous values.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landalor.android.model.MXMCrowdUser;
import com.squareup.picasso.Picasso;

/**
 * An Adapter that encompass the widget with current user level data.
 */
public class CurrentLevelAdapter extends ItemBinder<CurrentLevelAdapter.CurrentLevelViewHolder> {

    @Override
    public int getViewType() {
        // The fixed value 5 marks this binder's rows and does not depend on the bound data.
        return 5;
    }

    @Override
    public void bindViewHolder(CurrentLevelViewHolder viewHolder) {
        Context context = viewHolder.itemView.getContext();
        // Read again on every bind, so a changed rank or score shows on the next bind; a null
        // result skips all styling and the click listener.
        MXMCrowdUser crowdUser = MXMCrowdUser.loadFromPreferences(context);
        if (crowdUser != null) {
            int imageColor = crowdUser.getRankColor();
            viewHolder.weeklyPointsLayout.setBackgroundColor(imageColor);
            viewHolder.currentLevelText.setTextColor(imageColor);
            viewHolder.learnMoreText.setTextColor(imageColor);
            // The learn-more row gets a faint 0.1f variant of the rank color as its background,
            // while its text uses the full color.
            viewHolder.learnMoreLayout.setBackgroundColor(
                    ViewUtils.withAlpha(imageColor, 0.1f));
            viewHolder.learnMoreText.setTextColor(imageColor);

            viewHolder.learnMoreText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GamificationHelpActivity.startDefaultRankPage(view.getContext());
                }
            });

            int weeklyScore = crowdUser.getWeeklyScore();
            // Only positive scores get a sign added: 12 gives "+12", 0 gives "0", -3 gives "-3".
            String points = weeklyScore > 0 ? "+" + weeklyScore : String.valueOf(weeklyScore);
            viewHolder.pointText.setText(points);
            // fit() makes Picasso wait until the image view is measured, then scales the rank
            // image to it before the circle transformation is applied.
            Picasso.with(context).
                    load(crowdUser.getRankImageUrl()).
                    fit().
                    centerCrop().
                    transform(
                            ViewUtils.circleTransformation(context, crowdUser.getRankColor())).
                    into(viewHolder.levelImage);
        }
    }

    @Override
    public CurrentLevelViewHolder createViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.fragment_contribute_current_level_layout,
                parent, false);

        return new CurrentLevelViewHolder(view);
    }

    public class CurrentLevelViewHolder extends RecyclerView.ViewHolder {

        View          weeklyPointsLayout;
        SpacedTextView pointText;
        SpacedTextView currentLevelText;

        View          learnMoreLayout;
        SpacedTextView learnMoreText;

        TintedImageView levelImage;

        public CurrentLevelViewHolder(View itemView) {
            super(itemView);
            // The casts below throw ClassCastException if the layout's views with these ids change
            // type.
            weeklyPointsLayout = itemView.findViewById(R.id.weekly_points_ll);

            learnMoreLayout = itemView.findViewById(R.id.current_level_learn_more_ll);

            levelImage = (TintedImageView) itemView.findViewById(R.id.image_level_iv);
            learnMoreText = (SpacedTextView) itemView.findViewById(R.id.learn_more_tv);
            currentLevelText = (SpacedTextView) itemView.findViewById(R.id.current_level_tv);
            pointText = (SpacedTextView) itemView.findViewById(R.id.point_tv);
        }
    }
}
