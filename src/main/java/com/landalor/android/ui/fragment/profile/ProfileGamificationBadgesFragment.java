/*
 * Lists a crowd user's badges in a vertical RecyclerView, split into unlocked and locked groups.
 * ensureContentView reads the "badges" list and the "user" from the arguments. It builds a
 * BinderMapAdapter with a divider and a badge section for each non-empty group, then attaches the
 * adapter. Tapping a badge opens BadgeDetailDialog for that badge and user. Scrolling drives the
 * action bar shadow's alpha.
 */
package com.landalor.android.ui.fragment.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.landalor.android.model.MXMCrowdBadge;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.mxm.MXMFragment;

import java.util.ArrayList;

import app.ui.R;
import app.ui.BadgeDetailDialog;
import app.ui.BinderMapAdapter;
import app.ui.DividerAdapter;
import app.ui.VerticalBadgesSection;

public class ProfileGamificationBadgesFragment extends MXMFragment {
	private LinearLayoutManager layoutManager;
	private BinderMapAdapter adapter;
	private RecyclerView recyclerView;
	private MXMCrowdUser crowdUser;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The shadow is made visible here, and its alpha is then driven by updateActionBarShadow.
		getHostActivity().setActionBarDropshadowVisible(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new MXMFragment.Builder()
				.withLayout(R.layout.fragment_profile_gamification_inner_list)
				.withConnectionError()
				.withLoaderVisible(false)
				.build(getActivity(), container);
	}

	@Override
	public void ensureContentView() {
		super.ensureContentView();
		recyclerView = (RecyclerView) getContentView().findViewById(R.id.profile_gamification_inner_list);
		recyclerView.setHasFixedSize(true);
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				updateActionBarShadow();
			}
		});
		adapter = new BinderMapAdapter();
		// Expects arguments holding both the "badges" and "user" keys.
		final Bundle args = getArguments();
		final ArrayList<MXMCrowdBadge> badges = args.getParcelableArrayList("badges");
		crowdUser = args.getParcelable("user");
		// The binders are added before the adapter is attached, so the first layout already sees
		// every section.
		populateBadges(badges);
		layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onStart() {
		super.onStart();
		updateActionBarShadow();
	}

	@Override
	public String getActionBarTitle() {
		return getString(R.string.profile_gamification_badges);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();
	}

	private void populateBadges(final ArrayList<MXMCrowdBadge> badges) {
		// An early return leaves showContent uncalled and adds no sections.
		if (!accepts((Object) null) || getActivity() == null) {
			return;
		}

		final ArrayList<MXMCrowdBadge> lockedBadges = new ArrayList<>();
		final ArrayList<MXMCrowdBadge> unlockedBadges = new ArrayList<>();
		for (MXMCrowdBadge b : badges) {
			// Badges for which hasNoKey is true go to the locked group, and all others to the
			// unlocked group.
			if (b.hasNoKey()) {
				lockedBadges.add(b);
			} else {
				unlockedBadges.add(b);
			}
		}

		// A group with no badges adds neither its divider nor its section. The unlocked group uses
		// binder keys 0 and 1, and the locked group uses 2 and 3.
		if (unlockedBadges.size() > 0) {
			DividerAdapter unlockedDivider = new DividerAdapter(R.string.profile_gamification_unlocked) {
				@Override
				public int getViewType() {
					return 0;
				}
			};
			adapter.addBinder(0, unlockedDivider, true);
			VerticalBadgesSection unlockedBadgesSection = new VerticalBadgesSection();
			unlockedBadgesSection.setBadges(unlockedBadges);
			unlockedBadgesSection.setListener(new VerticalBadgesSection.OnVerticalBadgeClickListener() {
				@Override
				public void onBadgeClick(Context context, int position) {
					// The click position indexes the same list given to this section.
					BadgeDetailDialog.show(getFragmentManager(), unlockedBadges.get(position), crowdUser);
				}
			});
			adapter.addBinder(1, unlockedBadgesSection, true);
		}

		if (lockedBadges.size() > 0) {
			DividerAdapter lockedDivider = new DividerAdapter(R.string.profile_gamification_locked) {
				@Override
				public int getViewType() {
					return 2;
				}
			};
			adapter.addBinder(2, lockedDivider, true);
			VerticalBadgesSection lockedBadgesSection = new VerticalBadgesSection();
			lockedBadgesSection.setBadges(lockedBadges);
			lockedBadgesSection.setListener(new VerticalBadgesSection.OnVerticalBadgeClickListener() {
				@Override
				public void onBadgeClick(Context context, int position) {
					BadgeDetailDialog.show(getFragmentManager(), lockedBadges.get(position), crowdUser);
				}
			});
			adapter.addBinder(3, lockedBadgesSection, true);
		}
		showContent();
	}

	private void updateActionBarShadow() {
		try {
			RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(0);
			// The alpha is 0 without a layout manager, 1 once the first row has scrolled out, and
			// otherwise 1 minus the first row's bottom over its height. A row 200 high with bottom
			// 150 gives 0.25, and 0 is used when the holder is not found.
			float alpha = layoutManager == null ? 0 : layoutManager.findFirstVisibleItemPosition() != 0 ? 1 : holder != null ?
					1 - (float)holder.itemView.getBottom() / holder.itemView.getHeight() : 0;
			getHostActivity().getMXMActionBarShadow().setAlpha(alpha);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
