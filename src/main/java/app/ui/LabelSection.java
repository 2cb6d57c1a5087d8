/*
 * Shows a two-text label row that can be collapsed and whose texts act as a link while the right
 * text is visible. The section stores the texts, flags and listener. createViewHolder inflates the
 * row, and bindViewHolder applies the texts, click handlers, collapsed height and right-text
 * visibility from the stored values.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landalor.android.ui.fragment.profile.ProfileGamificationFragment;

public class LabelSection extends ItemBinder {

    public static interface OnLabelClickListener {

        public void onLabelClick(Context context);

    }

    static class LabelViewHolder extends RecyclerView.ViewHolder {

        TextView leftText;

        TextView rightText;

        public LabelViewHolder(View itemView) {
            super(itemView);

            leftText = (TextView) itemView.findViewById(R.id.left_text);
            rightText = (TextView) itemView.findViewById(R.id.right_text);
        }

        /**
         * A zero height hides the row without removing it from the list. This is skipped while the
         * view has no layout params.
         */
        public void collapse() {
            if (itemView == null || itemView.getLayoutParams() == null) {
                return;
            }
            itemView.getLayoutParams().height = 0;
        }

        public void expand() {
            if (itemView == null || itemView.getLayoutParams() == null) {
                return;
            }
            // WRAP_CONTENT restores the natural height, so a recycled holder collapsed earlier
            // grows back.
            itemView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        public void setRightTextVisible(boolean visible) {
            rightText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

    }

    private OnLabelClickListener listener;

    private String title;

    private String subtitle;

    private boolean expanded = true;

    private boolean rightTextVisible = true;

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindLabelViewHolder((LabelViewHolder) holder);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createLabelViewHolder(parent);
    }

    public LabelViewHolder createLabelViewHolder(ViewGroup parent) {
        View contentView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_profile_gamification_label, parent, false);
        return new LabelViewHolder(contentView);
    }

    public void bindLabelViewHolder(LabelViewHolder holder) {
        holder.leftText.setText(title);
        holder.rightText.setText(subtitle);
        // Both texts get the same handler, recreated on every bind. It reads listener and
        // rightTextVisible when clicked, so later setter calls apply without rebinding. Hiding the
        // right text also disables clicks on the left one.
        holder.leftText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && rightTextVisible) {
                    listener.onLabelClick(v.getContext());
                }
            }
        });
        holder.rightText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && rightTextVisible) {
                    listener.onLabelClick(v.getContext());
                }
            }
        });

        if (!expanded) {
            holder.collapse();
        } else {
            holder.expand();
        }
        // GONE removes the right text from the layout, so the left text can take its space.
        holder.setRightTextVisible(rightTextVisible);
    }

    @Override
    public int getViewType() {
        // Returns the enum constant's ordinal, so reordering that enum changes this value.
        return ProfileGamificationFragment.ProfileViewType.LABEL.ordinal();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setRightTextVisible(boolean rightTextVisible) {
        this.rightTextVisible = rightTextVisible;
    }

    /**
     * Both values reach the views on the next bind.
     */
    public void setLabels(String title, String subtitle) {
        this.title = title;
        this.subtitle = subtitle;
    }

    public void setListener(OnLabelClickListener listener) {
        this.listener = listener;
    }
}
