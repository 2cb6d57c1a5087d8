/*
 * A ViewPager that shows each card of a FloatingStory as one page, building or reusing each card's
 * view in its adapter and reporting page selection to a Listener. When the story has an intro
 * card, the pager's horizontal padding is shifted by a parallax margin: setup applies the full
 * shift at start, and the scroll callback shrinks it as page 0 scrolls away while padding the
 * intro card's content by the matching amount. Scroll state and the selected position are kept for
 * callers.
 */
package app.ui;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

public class FloatingStoryView extends SwipeableViewPager {
    private FloatingStory stories;
    private ViewPager.OnPageChangeListener pageChangeListener;
    private boolean scrolling;
    int parallaxMargin;
    private Listener listener;
    int currentPosition;
    private StoryPagerAdapter adapter;

    public FloatingStoryView(Context context, FloatingStory stories, Listener listener) {
        super(context);
        setup(stories, listener);
    }

    private void setup(FloatingStory stories, Listener listener) {
        this.stories = stories;
        this.listener = listener;
        if (stories != null)
            for (FloatingStoryCard story : stories.getCards()) {
                story.clearViews();
            }

        createPageChangeListener();
        adapter = new StoryPagerAdapter();

        addOnPageChangeListener(pageChangeListener);
        setAdapter(adapter);

        setClipToPadding(false);
        this.parallaxMargin = getResources().getDimensionPixelSize(R.dimen.floating_story_pager_parallax_margin);

        this.currentPosition = 0;
        // Negative left padding with equal right padding shifts the content left by
        // parallaxMargin, which matches what onPageScrolled computes for page 0 at offset 0.
        if (stories != null && stories.hasIntroCard()) {
            setPadding(-this.parallaxMargin, this.getPaddingTop(), this.parallaxMargin, this.getPaddingBottom());
        }
    }

    private void createPageChangeListener() {
        this.pageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                int parallaxPadding = 0;
                if (position == 0 && stories.hasIntroCard()) {
                    // Example: with parallaxMargin 40 and offset 0.25, the pager padding is 30 and
                    // the intro content padding is 10, so the two always add up to about the
                    // margin.
                    parallaxPadding = (int) ((1 - positionOffset) * (parallaxMargin));
                    stories.getCards().get(0).setContentPaddingRight((int) (parallaxMargin * positionOffset));
                }
                // This runs on every scroll callback, so once the position is past 0 the padding
                // falls back to 0.
                setPadding(-parallaxPadding, getPaddingTop(), parallaxPadding, getPaddingBottom());
                AppLogger.debug("FloatingStoryView", "pos: " + position + ", positionOffset: " + positionOffset + " , positionOffsetPixel: " + positionOffsetPixels + " parallaxPadding = " + parallaxPadding);
            }

            @Override
            public void onPageSelected(int position) {
                Log.d("FloatingStoryView", "onPageSelected() called with: position = [" + position + "]");
                if (listener != null)
                    listener.onStorySelected(stories.getCards().get(position), position);
                currentPosition = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // This is true while the pager is being dragged or is settling, and false only
                // when it is idle.
                scrolling = state != ViewPager.SCROLL_STATE_IDLE;
            }
        };
    }

    public ViewPager.OnPageChangeListener getPageChangeListener() {
        return this.pageChangeListener;
    }

    public boolean isScrolling() {
        return this.scrolling;
    }

    /**
     * With no stories this returns 0, which is also the adapter count, so the pager shows no
     * pages.
     */
    public int getStoryCount() {
        if (this.stories != null) {
            return this.stories.getCardCount();
        }
        return 0;
    }

    class StoryPagerAdapter extends PagerAdapter {

        private StoryPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FloatingStoryCard story = stories.getCards().get(position);

            View root;
            // reuse the story's existing root view if it is still alive
            if (stories.getCardCount() > position
                    && story.getCardViewRef() != null
                    && story.getCardViewRef().get() != null) {
                // The card still holds a live view, so it is reused rather than rebuilt.
                root = story.getCardViewRef().get();
            } else {
                // otherwise create a new one
                root = story.createView(getContext(), container);
                // Only newly created views get their position, listener and parent set here; a
                // reused view keeps the values it was given when it was created.
                story.setPosition(position);
                story.setListener(listener);
                story.setParentRef(FloatingStoryView.this);
            }

            // detach from any previous parent before adding
            if (root.getParent() != null && root.getParent() instanceof ViewGroup) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            // A view can have only one parent, so it is detached from its old parent first;
            // otherwise addView would throw.
            container.addView(root);
            return root;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The card's own reference is not cleared here, so a later instantiateItem can reuse
            // this view.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return getStoryCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity check is enough.
            return view == object;
        }
    }

    /**
     * Of these callbacks, this class itself calls only onStorySelected; the listener is also
     * passed to each newly created card.
     */
    public interface Listener
    {
        void onStoryAttached(FloatingStoryView floatingStoryView, FloatingStoryCard story);

        void onStoryScrolled(FloatingStoryCard story, int scrollY);

        void onStoryCreated(FloatingStoryCard story, int position);

        void onStorySelected(FloatingStoryCard story, int position);
    }
}
