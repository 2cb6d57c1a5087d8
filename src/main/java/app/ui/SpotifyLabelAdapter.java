/*
 * Binds a label row with a title on the left and a subtitle on the right, optional text and
 * background colors, and one click callback shared by both texts. The setters only store values,
 * which are applied on the next bindHolder.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landalor.android.ui.fragment.spotify.SpotifyTabFragment;

public class SpotifyLabelAdapter extends ItemBinder {
    private String title;
    private String subtitle;
    private Integer leftColor;
    private Integer rightColor;
    private OnLabelClickListener listener;
    private Integer backgroundColor;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        // The cast assumes the holder came from createViewHolder; a holder of any other type
        // throws ClassCastException.
        bindHolder((LabelHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createHolder(parent);
    }

    public LabelHolder createHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_spotify_tab_playlists_label, parent, false);
        return new LabelHolder(view);
    }

    public void bindHolder(LabelHolder holder) {
        holder.leftText.setText(title);
        holder.rightText.setText(subtitle);
        // A null color leaves the holder's current text color unchanged; the same holds for the
        // background below.
        if (leftColor != null)
            holder.leftText.setTextColor(leftColor);
        if (rightColor != null)
            holder.rightText.setTextColor(rightColor);
        holder.leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener field is read at click time, so setting or clearing it after
                // binding still takes effect.
                if (listener != null)
                    listener.onLabelClicked(v.getContext());
            }
        });
        holder.rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onLabelClicked(v.getContext());
            }
        });
        if (backgroundColor != null)
            holder.itemView.setBackgroundColor(backgroundColor);
    }

    @Override
    public int getViewType() {
        // The ordinal of LABEL from the fragment's item type enum serves as this row's view type.
        return SpotifyTabFragment.ItemType.LABEL.ordinal();
    }

    static class LabelHolder extends RecyclerView.ViewHolder {
        SpacedTextView leftText;
        SpacedTextView rightText;

        public LabelHolder(View itemView) {
            super(itemView);
            leftText = (SpacedTextView) itemView.findViewById(R.id.left_text);
            rightText = (SpacedTextView) itemView.findViewById(R.id.right_text);
        }
    }

    public void setTitles(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public void setListener(OnLabelClickListener listener) {
        this.listener = listener;
    }

    public void setTextColors(Integer leftColor, Integer rightColor) {
        this.leftColor = leftColor;
        this.rightColor = rightColor;
    }

    public void setBackgroundColor(Integer backgroundColor) {
        this.backgroundColor = backgroundColor;
    }


    /**
     * Called with the context of whichever of the two texts was clicked.
     */
    public interface OnLabelClickListener {
        void onLabelClicked(Context context);
    }

}
