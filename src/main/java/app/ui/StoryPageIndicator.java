/*
 * Extends a circle page indicator for a story pager whose first page may be an intro card. With an
 * intro, one fewer dot is shown, pager position p maps to dot p-1, and the indicator fades in as
 * the intro is scrolled away. On each scroll or selection, the dots also get an additive grey tint
 * as full cards come into view. The sponsored layout fades in only while the pager rests exactly
 * on an ads card. onPageScrolled runs scroll handling, position mapping, dimming and visibility,
 * in that order.
 */
package app.ui;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landalor.android.ui.pager.CirclePageIndicator;

public class StoryPageIndicator extends CirclePageIndicator {

    /**
     * The largest value the tint adds to each colour channel of the dots, out of 255.
     */
    protected int maxDimLevel = 200;
    protected FloatingStory story;
    protected ViewGroup sponsoredLayout;
    protected TextView sponsoredText;
    /**
     * Set while an alpha animation runs and cleared by its listener, so only one fade runs at a
     * time.
     */
    protected boolean animating;

    /**
     * Scroll state carried across callbacks. pageChanged means the next call should record a new
     * starting position and offset, and fadeDone holds a full card's dim at its maximum.
     */
    private boolean pageChanged;
    private int lastPosition;
    private float lastOffset;
    private boolean fadeDone;

    public StoryPageIndicator(Context context) {
        super(context);
    }

    public StoryPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoryPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private boolean isStoryActive() {
        return story != null && story.hasIntroCard();
    }

    public void setStory(FloatingStory newStory) {
        story = newStory;
    }

    protected void applyStoryPosition(int position) {
        if (isStoryActive() && position != 0) {
            // The intro occupies pager position 0, so pager page 1 is dot 0. At position 0,
            // currentPage is left unchanged.
            this.currentPage = position - 1;
            setAlpha(1.0f);
        }
    }

    protected boolean handleStoryScroll(int position, float positionOffset, int positionOffsetPixels) {
        if (isStoryActive()) {

            if (position == 0) {
                // positionOffset goes from 0 to 1 as the intro slides out, so the indicator goes
                // from transparent to opaque. Returning true keeps the superclass from handling
                // this scroll.
                setAlpha(positionOffset);
                return true;
            } else {
                setAlpha(1f);
                return false;
            }
        } else {
            setAlpha(1f);
            return false;
        }
    }

    /**
     * position must index into story.getCards(). onPageSelected passes an offset of 1.
     */
    protected void updateSponsoredDim(int position, float positionOffset) {
        if (story != null && story.getCards() != null) {

            if (pageChanged) {
                // store page change offset
                lastPosition = position;
                lastOffset = positionOffset;
                if (lastOffset < 0.5f &&
                        position < story.getCards().size() - 1 &&
                        !story.getCards().get(position + 1).isFullCard()) {
                    fadeDone = false;
                }
                pageChanged = false;
            }

            int level = -1;
            if (story.getCards().get(position).isFullCard()) {
                // On a full card, the level is (1 - offset) * 200; for example, an offset of 0.25
                // gives 150. At offset 0 it reaches 200, fadeDone turns on, and later calls keep
                // 200 until fadeDone is reset.
                level = (int) ((1 - (fadeDone ? 0 : positionOffset)) * maxDimLevel);
                if (level == maxDimLevel) {
                    fadeDone = true;
                }
            } else if (position < story.getCards().size() - 1 &&
                    story.getCards().get(position + 1).isFullCard()) {
                // While a full card slides in as the next page, the dim grows with the offset; an
                // offset of 0.5 gives 100.
                level = (int) (positionOffset * maxDimLevel);
                fadeDone = false;
            } else {
                fadeDone = false;
            }

            if (level >= 0) {
                // ADD lightens the dots by the level on each channel. The selected dot's tint uses
                // half that alpha, so a level of 200 gives an alpha of 100.
                pageFill.setColorFilter(new PorterDuffColorFilter(Color.argb(level, level, level, level), PorterDuff.Mode.ADD));
                selectedFill.setColorFilter(new PorterDuffColorFilter(Color.argb((int) (level * 0.5f), level, level, level), PorterDuff.Mode.ADD));
            } else {
                // A level of -1 means neither this card nor the next is full, so the tint is
                // removed.
                pageFill.setColorFilter(null);
                selectedFill.setColorFilter(null);
            }

            // if this is last offset on page
            if (lastPosition != position || positionOffset == 0) {
                pageChanged = true;
            }
        }
    }

    protected void updateSponsoredVisibility(int position, float positionOffset) {
        if (story != null && story.getCards() != null &&
                sponsoredLayout != null) {
            FloatingStoryCard card = story.getCards().get(position);
            float showHide = -1;
            // if ads, then only visible on full stop
            // otherwise hidden
            if (!card.isAdsCard() || positionOffset != 0) {
                // The layout is visible only on an ads card at an offset of exactly 0. Because
                // onPageSelected passes 1, it appears only once a scroll callback reports offset
                // 0.
                if (sponsoredLayout.getAlpha() != 0 && !animating) {
                    showHide = 0;
                }
            } else if (sponsoredLayout.getAlpha() != 1 && !animating) {
                showHide = 1;
            }
            // While an animation is running, no new one starts, so a needed change waits for a
            // later callback.
            if (showHide != -1 && !animating) {
                animating = true;
                sponsoredLayout.animate().alpha(showHide).setDuration(180).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        animating = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                }).start();
            }
            // The layout accepts input only while the pager rests on an ads card, whatever its
            // current alpha is.
            sponsoredLayout.setEnabled(card.isAdsCard() && positionOffset == 0);

            if (sponsoredText != null && card.isAdsCard()) {
                // The sponsored text colour depends on whether the ads card is a full card.
                if (card.isFullCard()) {
                    sponsoredText.setTextColor(getResources().getColor(R.color.white_80a));
                } else {
                    sponsoredText.setTextColor(getResources().getColor(R.color.floating_story_sponsored_text));
                }
            }

        }
    }

    @Override
    protected int getPageCount() {
        int pageCount = super.getPageCount();
        if (isStoryActive()) {
            // The intro card gets no dot.
            pageCount--;
        }
        return pageCount;
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        applyStoryPosition(position);
        updateSponsoredDim(position, 1f);
        updateSponsoredVisibility(position, 1f);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // While the intro is being scrolled, the superclass is skipped, but the page change
        // listener still receives the scroll.
        if (!handleStoryScroll(position, positionOffset, positionOffsetPixels)) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        } else if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
        applyStoryPosition(position);
        updateSponsoredDim(position, positionOffset);
        updateSponsoredVisibility(position, positionOffset);
    }

    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(item);
        applyStoryPosition(item);
    }

    public void setSponsoredLayout(ViewGroup sponsoredLayout) {
        this.sponsoredLayout = sponsoredLayout;
        // The first TextView child becomes the sponsored text. Without one, the text colour is not
        // updated through a new layout.
        if (sponsoredLayout != null && sponsoredLayout.getChildCount() > 0) {

            for (int i = 0; i < sponsoredLayout.getChildCount(); i++) {
                if (sponsoredLayout.getChildAt(i) instanceof TextView) {
                    this.sponsoredText = (TextView) sponsoredLayout.getChildAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Touch events are never consumed, so the user cannot scroll via swipe.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }
}
