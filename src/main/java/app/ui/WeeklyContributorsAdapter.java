/*
 * Binds a list section of view type 4 that shows a horizontal row of the week's top contributors
 * and a "view all" link. createViewHolder inflates the section and sets up the horizontal list.
 * bindViewHolder wraps whatever list setContributors stored last in a new inner section adapter,
 * which loads each user's images and opens that user's profile when tapped. The host activity is
 * held weakly, and every click checks it first, so clicks do nothing once it is gone.
 */
package app.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.crowd.contribute.WeeklyTopContributorsFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class WeeklyContributorsAdapter extends ItemBinder {

    /**
     * A weak reference keeps the binder from holding the activity alive; both click handlers do
     * nothing after it is collected.
     */
    private WeakReference<MxmActivity> activityRef;
    /**
     * Passed unchanged to the inner adapter, which calls size() and get() on it, so it must be set
     * before the section is bound.
     */
    private List<MXMCrowdUser> contributors;

    public WeeklyContributorsAdapter(MxmActivity activity) {
        activityRef = new WeakReference<MxmActivity>(activity);
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return createWeeklyContributorsHolder(parent);
    }

    public class WeeklyContributorsViewHolder extends RecyclerView.ViewHolder{
        RecyclerView contributorsList;
        SpacedTextView viewAllView;
        public WeeklyContributorsViewHolder(View itemView) {
            super(itemView);
            contributorsList = (RecyclerView) itemView.findViewById(R.id.fragment_contribute_weekly_contributors_list);
            // The row's size does not depend on its contents, so changes to the adapter do not
            // trigger a relayout of the whole list.
            contributorsList.setHasFixedSize(true);
            LinearLayoutManager layoutManager = new LinearLayoutManager(contributorsList.getContext(), LinearLayoutManager.HORIZONTAL, false);
            contributorsList.setLayoutManager(layoutManager);

            viewAllView = (SpacedTextView) itemView.findViewById(R.id.view_all_tv);
            viewAllView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityRef != null && activityRef.get() != null){
                        // Each tap opens a new WeeklyTopContributorsFragment through the
                        // activity's switchContent.
                        activityRef.get().switchContent(new WeeklyTopContributorsFragment());
                    }
                }
            });
        }
    }

    public WeeklyContributorsViewHolder createWeeklyContributorsHolder(ViewGroup parent){
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_contribute_weekly_contributors_layout, parent, false);
        return new WeeklyContributorsViewHolder(itemView);
    }

    class ContributorItemAdapter extends SectionAdapter{
        /**
         * The list reference is taken when the section is bound, so a later setContributors shows
         * up only after the section is bound again.
         */
        private List <MXMCrowdUser> contributors;
        public ContributorItemAdapter(List<MXMCrowdUser> contributors){
            this.contributors = contributors;
        }

        @Override
        protected int getItemLayoutRes() {
            return R.layout.weekly_contributors_item_layout;
        }

        public class ContributorViewHolder extends RecyclerView.ViewHolder{
            ImageView userImage, rankImage;
            public ContributorViewHolder(View itemView) {
                super(itemView);
                userImage = (ImageView) itemView.findViewById(R.id.user_image_iv);
                rankImage = (ImageView) itemView.findViewById(R.id.rank_image_iv);
            }
        }

        protected ContributorViewHolder createContributorHolder(View itemView){
            return new ContributorViewHolder(itemView);
        }

        protected void bindContributor(final ContributorViewHolder holder, int positionSection) {
            final Context context = holder.itemView.getContext();
            // positionSection indexes the list directly, and the click listener keeps this user
            // until the holder is bound again.
            final MXMCrowdUser user = contributors.get(positionSection);

            // Loads the user's picture and rank badge into the two image views.
            ViewUtils.loadUserImages(context, user, holder.userImage, holder.rankImage);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (activityRef != null && activityRef.get() != null)
                        ProfileGamificationActivity.startProfile(activityRef.get(), user);
                }
            });
        }

        @Override
        protected int getDataCount() {
            // One item per contributor; an empty list shows an empty row.
            return contributors.size();
        }

        @Override
        protected RecyclerView.ViewHolder createItemHolder(View itemView) {
            return createContributorHolder(itemView);
        }

        @Override
        protected void bindItem(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because createItemHolder always builds a ContributorViewHolder.
            bindContributor((ContributorViewHolder)holder, position);
        }
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        bindContributorHolder((WeeklyContributorsViewHolder) holder);
    }

    public void bindContributorHolder(WeeklyContributorsViewHolder holder) {
        // A new inner adapter is created on every bind, so the row shows the list as it is at that
        // moment.
        ContributorItemAdapter adapter = new ContributorItemAdapter(contributors);
        holder.contributorsList.setAdapter(adapter);
    }

    @Override
    public int getViewType() {
        return 4;
    }

    public void setContributors(List<MXMCrowdUser> contributors){
        this.contributors = contributors;
    }

}
