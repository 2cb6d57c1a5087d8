/*
 * Shows a single tappable button row with a title, an optional compact style and a "new" label.
 * The section stores these values and the listener. createViewHolder inflates the row and prepares
 * the label text once, and bindViewHolder applies the stored title, style, click handler and label
 * visibility.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landalor.android.ui.fragment.spotify.SpotifyTabFragment;

public class SpotifyTabSection extends ItemBinder {

    public static interface OnSpotifyTabClickListener {

        public void onTabClick(Context context);

    }

    static class SpotifyTabViewHolder extends RecyclerView.ViewHolder {

        TextView newTextView;

        TextView titleView;

        View dividerView;

        public SpotifyTabViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.fragment_spotify_tab_button_text);
            dividerView = itemView.findViewById(R.id.fragment_spotify_tab_button_divider);
            newTextView = (TextView) itemView.findViewById(R.id.fragment_spotify_tab_new_text);

            // The label text does not depend on bound data, so it is uppercased, letter-spaced and
            // given its font once per holder instead of on every bind.
            newTextView.setText(ViewUtils.applyLetterSpacing(itemView.getContext().getString(R.string.fragment_spotify_tab_new).toUpperCase(), 1.0f));
            TypefaceHelper.applyTypefaceToViews(newTextView, TypefaceHelper.FontAsset.ROBOTO_MEDIUM);
        }

    }

    private OnSpotifyTabClickListener listener;

    private String title;

    private boolean compact;

    private boolean newTextVisible;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindSpotifyTabViewHolder((SpotifyTabViewHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createSpotifyTabViewHolder(parent);
    }

    public SpotifyTabViewHolder createSpotifyTabViewHolder(ViewGroup parent) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_spotify_tab_button, parent, false);
        return new SpotifyTabViewHolder(contentView);
    }

    public void bindSpotifyTabViewHolder(SpotifyTabViewHolder holder) {
        holder.titleView.setText(title);

        // In compact mode the top margin is removed and the divider is shown instead.
        if (compact) {
            // The cast requires the row's layout params to be margin params. setLayoutParams is
            // called again so the changed margin is laid out.
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
            layoutParams.topMargin = 0;
            holder.itemView.setLayoutParams(layoutParams);
            holder.dividerView.setVisibility(View.VISIBLE);
        }

        // The handler reads listener at click time, so a listener set after binding still receives
        // the tap.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTabClick(v.getContext());
                }
            }
        });

        if (newTextVisible) {
            holder.newTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getViewType() {
        // Uses the ordinal of SpotifyTabFragment.ItemType.BUTTON, so reordering that enum changes
        // this value.
        return SpotifyTabFragment.ItemType.BUTTON.ordinal();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Compact mode can only be switched on here, and it applies from the next bind.
     */
    public void setCompact() {
        compact = true;
    }

    public void setListener(OnSpotifyTabClickListener listener) {
        this.listener = listener;
    }

}
