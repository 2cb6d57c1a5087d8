/*
 * Supplies the contributors row of an artist detail list: a section with a horizontal strip of
 * user avatars and a view-all button. The outer binder inflates the section holder, which installs
 * a ContributorListAdapter. That inner adapter reads the contributor list from the binder on each
 * count and bind. Each ContributorViewHolder loads a user's avatar and rank badge and reports
 * clicks to the fragment. Fragment and binder are reached through weak references, so after
 * collection the strip reports no rows and binds and clicks are ignored.
 */
package app.ui;

import android.graphics.Outline;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.artist.BaseArtistDetailLyricsFragment;

import java.lang.ref.WeakReference;
import java.util.List;

public class ArtistContributorsAdapter extends ItemBinder {
    /**
     * Weak so the binder does not keep the fragment alive.
     */
    private WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;
    /**
     * Read directly by the inner adapter; null counts as an empty list.
     */
    private List<MXMCrowdUser> contributors;

    public ArtistContributorsAdapter(BaseArtistDetailLyricsFragment fragment) {
        fragmentRef = new WeakReference<>(fragment);
    }

    public void setContributors(List<MXMCrowdUser> contributors) {
        // Only replaces the reference; rows pick up the new list on the next count or bind.
        this.contributors = contributors;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(ViewGroup viewGroup) {
        return createHolder(viewGroup);
    }

    public ContributorsSectionHolder createHolder(ViewGroup parent) {
        return new ContributorsSectionHolder(this, LayoutInflater.from(parent.getContext())
                .inflate( R.layout.artist_detail_contributors, parent, false));
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder) {
        // The cast assumes the host passes back only holders made by createViewHolder for this
        // binder.
        bindHolder((ContributorsSectionHolder) holder);
    }

    public void bindHolder(ContributorsSectionHolder holder) {

    }

    @Override
    public int getViewType() {
        // View type of the contributors section, distinct from the 3 used by ArtistAlbumsAdapter.
        return 4;
    }

    public static class ContributorsSectionHolder extends RecyclerView.ViewHolder {
        private WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;
        private RecyclerView list;
        private TextView viewAllButton;

        private ContributorsSectionHolder(ArtistContributorsAdapter adapter, View itemView) {
            super(itemView);
            // Copies the fragment out of the binder's weak reference into one of its own at
            // construction; if the fragment is already gone, this reference holds null from the
            // start.
            this.fragmentRef = new WeakReference<>(adapter.fragmentRef.get());

            list = (RecyclerView) itemView.findViewById( R.id.list);
            list.setLayoutManager(new LinearLayoutManager(itemView.getContext(), // context
                    LinearLayoutManager.HORIZONTAL, // orientation
                    false // reverseLayout
            ));
            // The inner adapter keeps a weak reference to the binder, so it always reads the
            // binder's current contributor list.
            list.setAdapter(new ContributorListAdapter(adapter));

            viewAllButton = (TextView) itemView.findViewById( R.id.view_all);
            viewAllButton.setOnClickListener(new ViewAllContributorsClickListener());
        }

        class ViewAllContributorsClickListener implements View.OnClickListener {

            private ViewAllContributorsClickListener() {
            }

            @Override
            public void onClick(View v) {
                // Resolved at click time; a collected fragment makes the click do nothing.
                final BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                fragment.showError();
            }
        }
    }

    static class ContributorListAdapter extends RecyclerView.Adapter {

        private WeakReference<ArtistContributorsAdapter> adapterRef;

        private ContributorListAdapter(ArtistContributorsAdapter adapter) {
            this.adapterRef = new WeakReference<>(adapter);
        }
        public ContributorViewHolder createContributorHolder(ViewGroup parent, int viewType) {
            // Returns null if the binder or the fragment has been collected; otherwise it creates
            // a holder tied to the fragment.
            final ArtistContributorsAdapter adapter = adapterRef == null ? null : adapterRef.get();
            if (adapter == null){
                return null;
            }

            final BaseArtistDetailLyricsFragment fragment = adapter.fragmentRef == null ? null : adapter.fragmentRef.get();
            if (fragment == null) {
                return null;
            }
            return ContributorViewHolder.create(fragment, parent);
        }

        public void bindContributorHolder(ContributorViewHolder holder, int position) {
            final ArtistContributorsAdapter adapter = adapterRef == null ? null : adapterRef.get();
            // Binding is skipped when the binder or its list is gone, so the holder keeps its
            // previous content; the position must be below getItemCount for List.get.
            if (adapter == null || adapter.contributors == null) {
                return ;
            }
            holder.bind(adapter.contributors.get(position));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createContributorHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindContributorHolder((ContributorViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            ArtistContributorsAdapter adapter = adapterRef == null ? null : adapterRef.get();
            if (adapter == null) {
                return 0;
            }

            // The count comes from the binder's current list, with null treated as zero.
            return adapter.contributors == null ? 0 : adapter.contributors.size();
        }

    }

    static class ContributorViewHolder extends RecyclerView.ViewHolder {
        private WeakReference<BaseArtistDetailLyricsFragment> fragmentRef;
        private MXMCrowdUser user;
        private ImageView avatarView;
        private ImageView rankBadge;


        private static ContributorViewHolder create(BaseArtistDetailLyricsFragment fragment, ViewGroup parent) {
            // Inflated with the parent's context and attachToRoot false, since RecyclerView
            // attaches item views itself.
            return new ContributorViewHolder(fragment, LayoutInflater.from(parent.getContext())
                    .inflate( R.layout.artist_detail_contributor_item, parent, false));
        }

        ContributorViewHolder(BaseArtistDetailLyricsFragment fragment, View itemView) {
            super(itemView);

            this.fragmentRef = new WeakReference<>(fragment);
            avatarView = (ImageView) itemView.findViewById( R.id.user_avatar);
            rankBadge = (ImageView) itemView.findViewById( R.id.user_rank_badge);

            // On Lollipop and later both images get oval outlines sized from the view's current
            // width and height; clipping stays off, so the ovals shape what the views cast, such
            // as elevation shadows, without cutting the images.
            if (UiUtils.isLollipopOrLater()) {
                avatarView.setClipToOutline(false);
                rankBadge.setClipToOutline(false);

                avatarView.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    }
                });

                rankBadge.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setOval(0, 0, view.getWidth(), view.getHeight());
                    }
                });
            }

            itemView.setOnClickListener(new ContributorClickListener());
        }

        public void bind(MXMCrowdUser user) {
            // If the fragment is gone, neither the stored user nor the images change, so a click
            // still opens the previously bound user.
            final BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
            if (fragment == null) {
                return;
            }
            this.user = user;
            // The fragment's context is passed to the image loader together with both target
            // views.
            UiUtils.loadUserImages(fragment.getContext(), user, avatarView, rankBadge);
        }

        class ContributorClickListener implements View.OnClickListener {

            private ContributorClickListener() {
            }

            @Override
            public void onClick(View v) {
                final BaseArtistDetailLyricsFragment fragment = fragmentRef == null ? null : fragmentRef.get();
                if (fragment == null) {
                    return;
                }
                // Opens the user stored by the last successful bind, which is null before any
                // bind.
                fragment.openCrowdUser(user);
            }
        }
    }

}
