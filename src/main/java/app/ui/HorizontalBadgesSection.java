/*
 * Shows a row of badges as a horizontally scrolling list nested inside a larger list row. The
 * section keeps the badges, click listener and expanded flag. createViewHolder inflates a row
 * holding an inner RecyclerView, and each bindViewHolder gives that inner list a fresh
 * HorizontalBadgesAdapter over the current badges. The adapter binds each badge's name, icon and
 * locked look, and its holders dim on touch and report the tapped position through
 * OnHorizontalBadgeClickListener. The setters only store values, so they take effect when the row
 * is next bound.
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

public class HorizontalBadgesSection extends ItemBinder {

    /**
     * Receives the adapter position of the tapped badge, which indexes the list passed to
     * setBadges.
     */
    public static interface OnHorizontalBadgeClickListener {

        public void onBadgeClick(Context context, int position);

    }

    static class HorizontalBadgesAdapter extends RecyclerView.Adapter<HorizontalBadgesAdapter.HorizontalBadgeViewHolder> {

        static class HorizontalBadgeViewHolder extends RecyclerView.ViewHolder implements View.OnTouchListener, View.OnClickListener {

            /**
             * Written on each bind, so a recycled holder reports the badge it currently shows
             * rather than an earlier one.
             */
            int position;

            /**
             * Resting opacity of icon and title: 1.0 for an unlocked badge and 0.35 for a locked
             * one. It is set in onBindViewHolder and is the base for the pressed dimming.
             */
            float alpha = 1.0f;

            ImageView iconView;

            ImageView lockView;

            TextView titleView;

            private OnHorizontalBadgeClickListener listener;

            public HorizontalBadgeViewHolder(View itemView, OnHorizontalBadgeClickListener listener) {
                super(itemView);
                iconView = (ImageView) itemView.findViewById(R.id.icon);
                lockView = (ImageView) itemView.findViewById(R.id.lock);
                titleView = (TextView) itemView.findViewById(R.id.line1);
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
                // A press scales the resting opacity by 0.7, so an unlocked badge goes from 1.0 to
                // 0.7 and a locked one from 0.35 to 0.245. The lock overlay always drops to 0.7
                // because it has no dimmed resting value.
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    iconView.setAlpha(alpha * 0.7f);
                    titleView.setAlpha(alpha * 0.7f);
                    lockView.setAlpha(0.7f);
                } else {
                    // Any other action, including ACTION_CANCEL, restores the resting opacity, but
                    // only ACTION_UP with a listener present reports the position.
                    if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
                        listener.onBadgeClick(itemView.getContext(), position);
                    }
                    iconView.setAlpha(alpha);
                    titleView.setAlpha(alpha);
                    lockView.setAlpha(1.0f);
                }

                // Returning false leaves the event unconsumed, so the item view's own touch
                // handling still runs.
                return false;
            }
        }

        private OnHorizontalBadgeClickListener listener;

        /**
         * The list reference is held as given; nothing here copies it.
         */
        private List<MXMCrowdBadge> badges;

        public HorizontalBadgesAdapter(OnHorizontalBadgeClickListener listener) {
            this.listener = listener;
        }

        @Override
        public HorizontalBadgeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_profile_gamification_badges_horizontal_list_item, parent, false);
            return new HorizontalBadgeViewHolder(contentView, listener);
        }

        @Override
        public void onBindViewHolder(HorizontalBadgeViewHolder holder, int position) {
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
            holder.iconView.setAlpha(holder.alpha);
            holder.titleView.setAlpha(holder.alpha);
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

    public class HorizontalInnerViewHolder extends RecyclerView.ViewHolder {

        RecyclerView recyclerView;

        View view;

        public HorizontalInnerViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            recyclerView = (RecyclerView) itemView.findViewById(R.id.profile_gamification_inner_list);

            // Declares that adapter content changes do not change the inner list's own size.
            recyclerView.setHasFixedSize(true);
        }

        public void collapse() {
            // A zero height hides the row while keeping it in the outer list. This does nothing
            // while the view has no layout params yet.
            if (view == null || view.getLayoutParams() == null) {
                return;
            }
            view.getLayoutParams().height = 0;
        }

        public void expand() {
            if (view == null || view.getLayoutParams() == null) {
                return;
            }
            // Restoring WRAP_CONTENT lets a recycled holder that was collapsed earlier grow back.
            view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

    }

    private OnHorizontalBadgeClickListener listener;

    private List<MXMCrowdBadge> badges;

    /**
     * Holds the layout manager most recently created in bindInnerViewHolder.
     */
    private LinearLayoutManager layoutManager;

    /**
     * Read at bind time, so a change through setExpanded shows only after the row is bound again.
     */
    private boolean expanded = true;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindInnerViewHolder((HorizontalInnerViewHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createInnerViewHolder(parent);
    }

    public HorizontalInnerViewHolder createInnerViewHolder(ViewGroup parent) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_profile_gamification_inner_list, parent, false);
        return new HorizontalInnerViewHolder(contentView);
    }

    public void bindInnerViewHolder(HorizontalInnerViewHolder holder) {
        // Created once per holder from its own context and kept on later binds. A layout
        // manager can be attached to only one RecyclerView at a time.
        if (holder.recyclerView.getLayoutManager() == null) {
            layoutManager = new LinearLayoutManager(holder.recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
            holder.recyclerView.setLayoutManager(layoutManager);
        }
        // A new adapter on each bind picks up the current badges and listener. The list is set
        // before setAdapter, so no change notification is needed.
        HorizontalBadgesAdapter adapter = new HorizontalBadgesAdapter(listener);
        adapter.setBadges(badges);
        holder.recyclerView.setAdapter(adapter);

        if (!expanded) {
            holder.collapse();
        } else {
            holder.expand();
        }
    }

    @Override
    public int getViewType() {
        // Uses the enum constant's ordinal, so reordering that enum changes the value returned
        // here.
        return ProfileGamificationFragment.ProfileViewType.BADGES_HORIZONTAL.ordinal();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setBadges(List<MXMCrowdBadge> badges) {
        this.badges = badges;
    }

    public void setListener(OnHorizontalBadgeClickListener listener) {
        this.listener = listener;
    }

}
