/*
 * Shows badges as a vertically stacked list nested inside a larger list row, each badge with its
 * name, instructions and icon. The section keeps the badges and click listener. createViewHolder
 * inflates a row holding an inner RecyclerView, and each bindViewHolder gives it a fresh
 * VerticalBadgesAdapter over the current badges. The adapter binds each badge's text and locked
 * look, and its holders dim the icon on touch and report the tapped position through
 * OnVerticalBadgeClickListener. The setters only store values, so they take effect when the row is
 * next bound.
 */
package app.ui;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCrowdBadge;
import com.landalor.android.ui.fragment.profile.ProfileGamificationFragment;
import com.squareup.picasso.Picasso;

import java.util.List;

public class VerticalBadgesSection extends ItemBinder {

    public static interface OnVerticalBadgeClickListener {

        /**
         * Receives the adapter position of the tapped badge, which indexes the list passed to
         * setBadges.
         */
        public void onBadgeClick(Context context, int position);

    }

    static class VerticalBadgesAdapter extends RecyclerView.Adapter<VerticalBadgesAdapter.VerticalBadgeViewHolder>  {

        static class VerticalBadgeViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener {

            /**
             * Written on each bind, so a recycled holder reports the badge it now shows.
             */
            int position;

            /**
             * Resting icon opacity: 1.0 for an unlocked badge and 0.35 for a locked one. It is the
             * base for the pressed dimming.
             */
            float alpha = 1.0f;

            ImageView iconView;

            ImageView lockView;

            TextView titleView;

            TextView subtitleView;

            private OnVerticalBadgeClickListener listener;

            public VerticalBadgeViewHolder(View itemView, OnVerticalBadgeClickListener listener) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                lockView = (ImageView) itemView.findViewById(R.id.lock);
                titleView = (TextView) itemView.findViewById(R.id.line1);
                subtitleView = (TextView) itemView.findViewById(R.id.line2);

                // The fonts do not depend on the badge, so they are set once per holder rather
                // than on each bind.
                TypefaceHelper.applyTypeface(titleView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
                TypefaceHelper.applyTypeface(subtitleView, TypefaceHelper.FontAsset.ROBOTO_LIGHT);


                this.listener = listener;

                itemView.setOnTouchListener(this);
            }

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBadgeClick(v.getContext(), position);
                }
            }

            // Dims the badge while pressed and reports the click when the touch is released.
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the icon and lock are dimmed, and the texts keep full opacity. An unlocked
                // icon goes from 1.0 to 0.7, a locked one from 0.35 to 0.245, and the lock overlay
                // to 0.7.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    iconView.setAlpha(alpha * 0.7f);
                    lockView.setAlpha(0.7f);
                } else {
                    // Any other action, including ACTION_CANCEL, restores the resting opacity, but
                    // only ACTION_UP with a listener present reports the position.
                    if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                        listener.onBadgeClick(itemView.getContext(), position);
                    }
                    iconView.setAlpha(alpha);
                    lockView.setAlpha(1.0f);
                }

                // Returning false leaves the event unconsumed, so the item view's own touch
                // handling still runs.
                return false;
            }
        }

        private OnVerticalBadgeClickListener listener;

        private List<MXMCrowdBadge> badges;

        public VerticalBadgesAdapter(OnVerticalBadgeClickListener listener) {
            this.listener = listener;
        }

        @Override
        public VerticalBadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_profile_gamification_badges_vertical_list_item, parent, false);
            return new VerticalBadgeViewHolder(contentView, listener);
        }

        @Override
        public void onBindViewHolder(VerticalBadgeViewHolder holder, int position) {
            // RecyclerView binds only positions below getItemCount, so badges is non-null here.
            MXMCrowdBadge item = badges.get(position);

            Drawable placeholderDrawable;
            // Both branches set the color filter, alpha, lock visibility and placeholder, so a
            // recycled holder never keeps the previous badge's look. A locked badge is drawn
            // greyscale through a zero-saturation matrix, at 0.35 opacity, with the lock overlay
            // shown.
            if (item.hasNoKey()) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                holder.iconView.setColorFilter(filter);
                holder.alpha = 0.35f;
                holder.lockView.setVisibility(View.VISIBLE);
                placeholderDrawable = ColorUtils.getDrawable(holder.iconView.getContext(), R.drawable.placeholder_badge_locked);
            } else {
                holder.iconView.clearColorFilter();
                holder.alpha = 1.0f;
                holder.lockView.setVisibility(View.GONE);
                placeholderDrawable = ColorUtils.getDrawable(holder.iconView.getContext(), R.drawable.placeholder_badge);
            }

            holder.position = position;
            holder.titleView.setText(item.getName());
            holder.subtitleView.setText(item.getInstructions());
            // Only the icon takes the locked opacity, and title and subtitle stay fully opaque.
            holder.iconView.setAlpha(holder.alpha);
            if (placeholderDrawable != null) {
                // mutate gives this drawable its own state, so tinting it with the badge color
                // does not tint other drawables loaded from the same resource.
                placeholderDrawable.mutate();
                placeholderDrawable.setColorFilter(item.getColorValue(), PorterDuff.Mode.SRC_ATOP);
            }

            String url = item.getImageUrlSmall();
            // With a URL, the tinted placeholder shows until Picasso loads the image scaled to
            // fill the view. With a null or empty URL, the placeholder is the final image.
            if (!TextUtils.isEmpty(url)) {
                Picasso.with(holder.iconView.getContext()).load(url).placeholder(placeholderDrawable).fit().centerCrop().into(holder.iconView);
            } else {
                holder.iconView.setImageDrawable(placeholderDrawable);
            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty, so binding before setBadges shows no items.
            return badges != null ? badges.size() : 0;
        }

        public void setBadges(List<MXMCrowdBadge> badges) {
            this.badges = badges;
        }

    }

    public class VerticalInnerViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;

        public VerticalInnerViewHolder(View itemView) {
            super(itemView);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.profile_gamification_inner_list);

            // Declares that adapter content changes do not change the inner list's own size.
            recyclerView.setHasFixedSize(true);
        }

    }

    private OnVerticalBadgeClickListener listener;

    private List<MXMCrowdBadge> badges;

    /**
     * Holds the layout manager most recently created in bindInnerViewHolder.
     */
    private LinearLayoutManager layoutManager;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindInnerViewHolder((VerticalInnerViewHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createInnerViewHolder(parent);
    }

    public VerticalInnerViewHolder createInnerViewHolder(ViewGroup parent) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_profile_gamification_inner_list, parent, false);
        return new VerticalInnerViewHolder(contentView);
    }

    public void bindInnerViewHolder(VerticalInnerViewHolder holder) {
        // Created once per holder and kept on later binds. A layout manager can be attached to
        // only one RecyclerView at a time.
        if (holder.recyclerView.getLayoutManager() == null) {
            layoutManager = new LinearLayoutManager(holder.recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
        }
        // A new adapter on each bind picks up the current badges and listener. The list is set
        // before setAdapter, so no change notification is needed.
        VerticalBadgesAdapter adapter = new VerticalBadgesAdapter(listener);
        adapter.setBadges(badges);
        holder.recyclerView.setAdapter(adapter);
    }

    @Override
    public int getViewType() {
        // Uses the enum constant's ordinal, so reordering that enum changes the value returned
        // here.
        return ProfileGamificationFragment.ProfileViewType.BADGES_VERTICAL.ordinal();
    }

    public void setBadges(List<MXMCrowdBadge> badges) {
        this.badges = badges;
    }

    public void setListener(OnVerticalBadgeClickListener listener) {
        this.listener = listener;
    }

}
