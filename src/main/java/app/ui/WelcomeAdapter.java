/*
 * Binds the welcome header of the contribute screen, view type 0: the user's first name, the next
 * rank level, and a tappable road-to-next-level area coloured by rank. Data comes from the crowd
 * user stored in preferences and from the core user. When no crowd user is stored, the holder is
 * left unbound. Tapping the road area opens the contribute dashboard through a weakly held
 * activity.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landalor.android.model.MXMCoreUser;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.crowd.contribute.ContributeDashboardFragment;

import java.lang.ref.WeakReference;

public class WelcomeAdapter extends ItemBinder {

    // ↓ ↓ ↓ ↓ ↓ ↓ ItemBinder implementation ↓ ↓ ↓ ↓ ↓ ↓

    @Override
    public int getViewType() {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createWelcomeViewHolder(parent);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindViewHolder((WelcomeViewHolder) holder);
    }

    // ↑ ↑ ↑ ↑ ↑ ↑ ItemBinder implementation ↑ ↑ ↑ ↑ ↑ ↑

    private WeakReference<MxmActivity> fragmentRef;

    public WelcomeAdapter(final MxmActivity fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public WelcomeViewHolder createWelcomeViewHolder(ViewGroup parent) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.fragment_contribute_welcome_layout,
                parent, false);
        return new WelcomeViewHolder(itemView);
    }

    public void bindViewHolder(WelcomeViewHolder holder) {
        final Context context = holder.itemView.getContext();
        // Loaded again on every bind, so the header follows the latest saved rank.
        MXMCrowdUser user = MXMCrowdUser.loadFromPreferences(context);
        MXMCoreUser coreUser = MXMCoreUser.getInstance(context);

        if (user != null) {
            // The next level is the current rank plus one, e.g. rank 3 shows 4 in both the badge
            // and the road-to text.
            final int nextLevel = user.getRankLevel() + 1;

            holder.userNameText.setText(coreUser.getFirstName());

            final String roadToNextLevel = holder.roadToText.getContext()
                    .getString(R.string.contribute_road_to_next_level_tv,
                            nextLevel);
            holder.roadToText.setText(roadToNextLevel);

            holder.nextLevelText.setText(String.valueOf(nextLevel));

            // The rank colour tints both the road-to text and the badge background.
            final int color = user.getRankColor();
            holder.roadToText.setTextColor(color);
            holder.nextLevelBg.setSrcColor(color);

            holder.roadToLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // If the activity has already been collected, the tap does nothing.
                    if (fragmentRef != null && fragmentRef.get() != null) {
                        fragmentRef.get().switchContent(new ContributeDashboardFragment());
                    }
                }
            });
        }
    }

    /**
     * Non-static inner class, so each holder keeps a reference to its WelcomeAdapter.
     */
    public class WelcomeViewHolder extends RecyclerView.ViewHolder {

        SpacedTextView userNameText;
        SpacedTextView roadToText;
        SpacedTextView nextLevelText;
        TintedImageView nextLevelBg;
        View roadToLayout;

        public WelcomeViewHolder(View itemView) {
            super(itemView);

            userNameText = (SpacedTextView) itemView.findViewById(R.id.crowd_user_name_tv);
            roadToText = (SpacedTextView) itemView.findViewById(R.id.road_to_tv);
            nextLevelText = (SpacedTextView) itemView.findViewById(R.id.next_level_tv);
            nextLevelBg = (TintedImageView) itemView.findViewById(R.id.next_level_bg_iv);
            roadToLayout = itemView.findViewById(R.id.road_to_fl);
        }
    }
}
