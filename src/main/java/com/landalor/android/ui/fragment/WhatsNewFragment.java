/*
 * Runs a three-page introduction carousel with a skip button, a next button and a circle page
 * indicator, all tinted with the same orange. ensureContentView finds the views, attaches the
 * pager adapter and indicator, and adds bottom padding when the navigation bar is transparent. The
 * adapter builds each page lazily and caches it in pageViews, so a page removed by the pager is
 * reused when its position comes back. Skip always finishes the activity, and next either advances
 * one page or finishes on the last page. While the user swipes off the first page, its yellow
 * background fades out.
 */
package com.landalor.android.ui.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.pager.CirclePageIndicator;

import app.ui.R;
import android.support.v4.view.PagerAdapter;
import app.ui.AppLogger;
import app.ui.SwipeableViewPager;
import app.ui.TypefaceHelper.FontAsset;
import app.ui.ViewUtils;

public class WhatsNewFragment extends MXMFragment {

	private View blueBackground;
	private View yellowBackground;
	private SwipeableViewPager viewPager;
	private WhatsNewPagerAdapter pagerAdapter;
	private PageView[] pageViews;
	private TextView skipButton;
	private ImageView nextButton;
	private CirclePageIndicator pageIndicator;

	private NavigationClickListener clickListener = new NavigationClickListener();
	private PageChangeListener pageChangeListener = new PageChangeListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The array size has to match the adapter's getCount of 3, because instantiateItem indexes
		// pageViews by position.
		pageViews = new PageView[3];
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View root = new Builder()
				.withLayout(R.layout.fragment_whats_new).build(getActivity(),
						container);
		return root;
	}

	@Override
	public void ensureContentView() {
		super.ensureContentView();

		blueBackground = getContentView().findViewById(R.id.blue_bg);
		yellowBackground = getContentView().findViewById(R.id.yellow_bg);
		viewPager = (SwipeableViewPager) getContentView().findViewById(
				R.id.fragment_whatsnew_pager);
		pagerAdapter = new WhatsNewPagerAdapter();
		viewPager.setAdapter(pagerAdapter);

		viewPager.addOnPageChangeListener(pageChangeListener);

		// This one colour is shared by the skip text, the indicator fill and the tint of the next
		// icon.
		final int orangeColor = Color.parseColor("#FF6050");
		skipButton = (TextView) getContentView().findViewById(
				R.id.fragment_whatsnew_skip);
		skipButton.setTypeface(FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
		skipButton.setTextColor(orangeColor);
		skipButton.setOnClickListener(clickListener);
		pageIndicator = (CirclePageIndicator) getContentView().findViewById(
				R.id.fragment_whatsnew_indicator);

		// The indicator is bound only after the pager has its adapter, so it can read the page
		// count.
		pageIndicator.setViewPager(viewPager);

		pageIndicator.setFillColor(orangeColor);
		pageIndicator.setSnap(true);
		pageIndicator.setRadius(ViewUtils.dpToPx(4.0f,getContext()));
		pageIndicator.setCircleDistance(ViewUtils.dpToPx(9.4f,getContext()));

		nextButton = (ImageView) getContentView().findViewById(
				R.id.fragment_whatsnew_next);
		nextButton.getDrawable().setColorFilter(orangeColor, PorterDuff.Mode.MULTIPLY);
		nextButton.setOnClickListener(clickListener);
		
		// The extra bottom padding equals the navigation bar height, which keeps the buttons out
		// from under a transparent navigation bar.
		if(getHostActivity().isNavigationBarTransparent()){
			getContentView().setPadding(getContentView().getPaddingLeft(), 
										getContentView().getPaddingTop(), 
										getContentView().getPaddingRight(), 
										getContentView().getPaddingBottom()+ViewUtils.getNavigationBarHeight(getContext()));
		}
	}

	class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {

			final int viewId = view.getId();
			if (viewId == R.id.fragment_whatsnew_skip) {
				getActivity().finish();
			} else if (viewId == R.id.fragment_whatsnew_next) {
				int page = viewPager.getCurrentItem();
				// With 3 pages, page 2 is the last: pressing next there finishes the activity,
				// while on page 0 it moves to page 1.
				if (page >= pagerAdapter.getCount() - 1) {
					getActivity().finish();
				} else {
					viewPager.setCurrentItem(page + 1, true, 3.0);
				}
			}
		}

	}

	class WhatsNewPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return 3;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			// Pages are created on first request and kept afterwards, so destroyItem detaches a
			// page without losing it.
			if (pageViews[position] == null) {
				pageViews[position] = new PageView(getContext(),position,container);
			}

			PageView pv = pageViews[position];

			// A cached page may still be attached. Adding a view that already has a parent throws
			// IllegalStateException, so it is added only when detached.
			if (pv.root.getParent() == null) {
				container.addView(pv.root, 0);
			}

			return pv.root;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
				Object object) {
			// The view is removed from the container but stays in pageViews, ready for the next
			// instantiateItem at that position.
			container.removeView((ViewGroup) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page's root view as the key object, so a view and key
			// match only by identity.
			return view == object;
		}
	}

	class PageView {
		ViewGroup root;

		public PageView(final Context context,final int position,final ViewGroup container) {
			// The page is inflated with attachToRoot false, because the adapter adds it to the
			// container itself.
			root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.fragment_whats_new_page, container,false);
			final ImageView icon = (ImageView) root.findViewById(R.id.fragment_whatsnew_page_icon);
			
			final TextView title = (TextView)root.findViewById(R.id.fragment_whatsnew_page_whatsnew);
			title.setTypeface(FontAsset.ROBOTO_REGULAR.getTypeface(context));
			
			final TextView text = (TextView) root
					.findViewById(R.id.fragment_whatsnew_page_msg);
			text.setTypeface(FontAsset.ROBOTO_MEDIUM.getTypeface(context));
			
			
			icon.setImageResource(0);
			text.setText(0);
			text.getPaint().setFakeBoldText(true);

			// With a transparent status bar, the icon's top padding grows by the status bar height
			// so it is not drawn under it.
			if(getHostActivity().isStatusBarTransparent()){
		    	icon.setPadding(icon.getPaddingLeft(), icon.getPaddingTop()+ViewUtils.getStatusBarHeight(getContext()), icon.getPaddingRight(), icon.getPaddingBottom());
		    }
		}
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			AppLogger.debug("com.landalor.android.ui.fragment.WhatsNewFragment",
					"onPageScrolled - position: " + position);

			AppLogger.debug("com.landalor.android.ui.fragment.WhatsNewFragment",
					"onPageScrolled - positionOffset: " + positionOffset);
			
			// Here position is the page on the left during a swipe. At position 0 with offset 0.25
			// the alpha is 0.75, and it reaches 0 as the second page settles. Every later position
			// keeps the yellow layer hidden.
			if (position == 0) {
				yellowBackground.setAlpha(1f - positionOffset);
			} else {
				yellowBackground.setAlpha(0f);
			}

		}

		@Override
		public void onPageSelected(int position) {
		}
	}
}
