/*
 * Runs a post-contribution reward screen as a sequence of steps inside one fragment: a thanks
 * message, an animated points count with level progress, a level-up card and one card per earned
 * badge. Step state lives in uiStatus, badgeIndex and animating; onSaveInstanceState writes it and
 * onCreate reads it back, and ensureContentView waits for the first layout before calling
 * proceedToStep. proceedToStep asks runStep to play the exit of the step on screen and, when that
 * reports its end, inflates and shows the requested step from its ViewStub. ClickHandler picks the
 * next step from uiStatus and the data present, or finishes the activity, and it starts the share
 * tasks, which download an image in the background and hand it to ShareUtils. Rank and badge
 * images are requested with Picasso in onCreate and picked up later by the level and badge views.
 */
package com.landalor.android.ui.fragment.crowd;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.ViewPropertyAnimator;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landalor.android.model.MXMCrowdBadge;
import com.landalor.android.model.MXMCrowdBonus;
import com.landalor.android.model.MXMCrowdPostFeedback;
import com.landalor.android.model.MXMCrowdUser;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.squareup.picasso.Picasso;
import com.wnafee.vector.compat.VectorDrawable;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import app.ui.AnalyticsHelper;
import app.ui.R;
import app.ui.BackgroundTask;
import app.ui.ColorUtils;
import app.ui.CrowdMenuHelper;
import app.ui.AppLogger;
import com.squareup.picasso.Target;
import app.ui.RoundedButtonDrawable;
import app.ui.ShareUtils;
import app.ui.TypefaceHelper;
import app.ui.UiUtils;
import app.ui.ViewUtils;

/**
 * Step numbers used across the class are 0 for thanks, 1 for points, 2 for level-up and 3 for a
 * badge; proceedToStep, runStep, the show methods and ClickHandler all rely on this numbering, so
 * a new step needs a case in each of them.
 */
public class CrowdRewardFragment extends MXMFragment {
    /**
     * Chooses the window background, the CTA colors and the thanks texts. It is saved and restored
     * by ordinal, so reordering the CrowdActionType constants changes which action a saved state
     * brings back.
     */
    private CrowdMenuHelper.CrowdActionType action;
    /**
     * Source of bonuses, user score and badges for every step. prepareBonuses edits its bonus list
     * in place, and the points, level and share code call getUserScore() on it without null
     * checks.
     */
    private MXMCrowdPostFeedback            postFeedback;

    /**
     * Step currently on screen, 0 to 3. Each show method sets it when it runs, and both runStep
     * (what to hide) and ClickHandler (where to go next) read it, so it must match the visible
     * container.
     */
    private int   uiStatus    = 0;
    /**
     * Index into postFeedback's badges of the badge on screen; -1 means none shown yet.
     * showNextBadge advances it before reading, so after the first badge it is 0, after the second
     * 1.
     */
    private int   badgeIndex  = -1;
    /**
     * Next-rank image from loadAvatarImages, shown in nextRankIcon; inflateLevelView hides both
     * rank icons when this or avatarBitmap is still null at inflation time.
     */
    private Bitmap badgeBitmap;
    /**
     * True while a step's entrance animation runs; ClickHandler ignores the bottom CTA while it is
     * set, so a step cannot be left half drawn. Each show method sets it and an animation end
     * clears it.
     */
    private boolean animating = false;
    /**
     * Each step's layout stays in a ViewStub until first shown; its container field stays null
     * until then, and the inflate methods and runStep use that null to know whether the step was
     * ever inflated.
     */
    private ViewStub                thanksStub;
    private ViewGroup               thanksContainer;
    private ImageView               thanksIcon;
    private TextView                thanksTitleText;
    private TextView                thanksMessageText;
    private ViewStub                pointsStub;
    private ViewGroup               pointsContainer;
    private TextView                pointsTitleText;
    private PointsView              pointsView;
    private TextView                pointsTotalText;
    private TextView                pointsRankText;
    private ProgressBar             pointsProgress;
    private TextView                currentLevelText;
    private TextView                nextLevelText;
    private ViewStub                levelStub;
    private ViewGroup               levelContainer;
    private LevelIconView           levelIcon;
    private TextView                levelTitleText;
    private TextView                levelMessageText;
    private TextView                levelCtaText;
    private ProgressBar             levelProgress;
    /**
     * One listener shared by the bottom CTA, the level share button and the badge share button;
     * onClick tells them apart by view id.
     */
    private ClickHandler            clickHandler        = new ClickHandler();
    private ViewGroup               levelRankParent;
    private ImageView               levelRankIcon;
    private TextView                levelRankText;
    private ImageView               nextRankIcon;
    private TextView                nextRankText;
    private ViewStub                badgeStub;
    private ViewGroup               badgeContainer;
    private LevelIconView           badgeIcon;
    private TextView                badgeTitleText;
    private TextView                badgeTaglineText;
    private TextView                badgeMessageText;
    private TextView                badgeCta;
    /**
     * Bottom button that advances the steps. hideCtaButton fades it out and showCtaWithDelay
     * slides it in, both through ctaAnimator so a new animation can cancel the previous one.
     */
    private TextView                ctaButton;
    /**
     * Spinner shown by ShareImageTask while the share image downloads; kept so it can be dismissed
     * and nulled afterwards.
     */
    private ProgressDialog          progressDialog;
    /**
     * Picasso keeps only weak references to targets, so the anonymous rank-image targets are held
     * here until their load ends, or they could be collected before a bitmap arrives.
     */
    private Target                  avatarTarget;
    private Target                  badgeTarget;
    private ViewPropertyAnimator    ctaAnimator;
    /**
     * Current rank image from loadAvatarImages, shown in levelRankIcon by inflateLevelView.
     */
    private Bitmap                  avatarBitmap;
    /**
     * User state from before this contribution. Compared with postFeedback's user score to detect
     * a level change and to animate progress from the old ratio to the new one; the level step
     * reads it without null checks.
     */
    private MXMCrowdUser            oldUser;
    /**
     * Badge images keyed by large image URL, filled asynchronously by BitmapCacheTarget. A badge
     * whose image has not arrived gets a null lookup, and LevelIconView.setBadge then shows a
     * tinted placeholder.
     */
    private HashMap<String, Bitmap> badgeBitmaps;
    /**
     * Keeps every BitmapCacheTarget strongly reachable for the fragment's life, since Picasso only
     * references targets weakly.
     */
    private ArrayList<BitmapCacheTarget> badgeTargets = new ArrayList<>();

    /**
     * Restores or initializes step state, then reorders bonuses and starts all image requests
     * before any view exists, so the images can arrive while earlier steps play.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved bundle takes priority over the intent, so a recreated fragment resumes at the
        // saved step rather than starting again at thanks.
        if (savedInstanceState != null) {
            // Read action from saved state
            action = CrowdMenuHelper.CrowdActionType.values()[savedInstanceState.getInt("CrowdRewardActivity.EXTRA_ACTION")];

            // Read post feedback
            postFeedback = savedInstanceState.getParcelable("MXMCrowdPostFeedback.PARAM_NAME_OBJECT");

            // Resume state
            uiStatus = savedInstanceState.getInt("mUIStatus");
            // showNextBadge advances the index, so step back one to show the current badge again
            badgeIndex = Math.max(savedInstanceState.getInt("mBadgeIndex", -1) - 1, -1);

            // Read old user
            oldUser = savedInstanceState.getParcelable("CrowdRewardActivityEXTRA_OLD_USER");
        } else {
            // Read action from intent
            action = CrowdMenuHelper.CrowdActionType.values()[getActivity().getIntent().getIntExtra(
                    "CrowdRewardActivity.EXTRA_ACTION",
                    0
            )];

            // Read post feedback
            postFeedback = getActivity().getIntent().getParcelableExtra("MXMCrowdPostFeedback.PARAM_NAME_OBJECT");

            // Reset the state
            uiStatus = 0;

            // Read old user
            oldUser = getActivity().getIntent().getParcelableExtra("CrowdRewardActivityEXTRA_OLD_USER");
        }

        // Prepare bonuses to be shown
        prepareBonuses();

        // Set proper window background color
        getActivity().getWindow().setBackgroundDrawableResource(action.getColorId());

        // Preload necessary images
        loadAvatarImages();

        // Start preloading bitmaps
        preloadBadgeImages();
    }

    /**
     * Only builds the layout; view lookups are deferred to ensureContentView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return new MXMFragment.Builder()
                .withLayout(R.layout.fragment_crowd_reward)
                .build(
                        getActivity(),
                        container
                );
    }

    /**
     * Finds the stubs and the CTA, then waits for the first global layout plus 100 ms before
     * running the saved or initial step, so entrance animations start on a drawn screen.
     */
    @Override
    public void ensureContentView() {
        super.ensureContentView();

        // Find references
        thanksStub = (ViewStub) getContentView().findViewById(R.id.fragment_crowd_reward_thanks_stub);
        pointsStub = (ViewStub) getContentView().findViewById(R.id.fragment_crowd_reward_points_stub);
        levelStub = (ViewStub) getContentView().findViewById(R.id.fragment_crowd_reward_level_stub);
        badgeStub = (ViewStub) getContentView().findViewById(R.id.fragment_crowd_reward_badge_stub);
        ctaButton = (TextView) getContentView().findViewById(R.id.fragment_crowd_reward_cta);
        ctaButton.setOnClickListener(clickHandler);
        // Tinted from the action's secondary color with a 0.2 factor; the level and badge steps
        // overwrite this background later.
        ctaButton.setBackgroundColor(action.getSecondaryColor(
                getContext(),
                0.2f
        ));

        // Take into account the navigation bar
        if (getHostActivity().isNavigationBarTransparent()) {
            ((ViewGroup.MarginLayoutParams) ctaButton.getLayoutParams()).bottomMargin += ViewUtils.getNavigationBarHeight(getContext());
        }

        // Wait for layout
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The listener removes itself first because every step change triggers new layout
            // passes, which would otherwise restart the step sequence each time.
            @Override
            public void onGlobalLayout() {
                // Remove the listener
                ViewUtils.removeGlobalLayoutListener(
                        getContentView(),
                        this
                );

                // Begin with a delay so user can see the UI
                getContentView().postDelayed(new Runnable() {
                    // On a restored state uiStatus may be 1 to 3; runStep finds that step's
                    // container not yet inflated, reports its end at once, and the same step is
                    // shown again.
                    @Override
                    public void run() {
                        // Proceed to step
                        proceedToStep(uiStatus);
                    }
                }, 100);
            }
        });
    }

    /**
     * Writes exactly the keys onCreate reads. badgeIndex is stored as-is; onCreate steps it back
     * by one because showNextBadge advances it again, e.g. saved 2 restores to 1 and shows badge
     * 2.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the current UI status
        outState.putInt(
                "mUIStatus",
                uiStatus
        );

        // Store the current badge index
        outState.putInt(
                "mBadgeIndex",
                badgeIndex
        );

        // Store action
        outState.putInt(
                "CrowdRewardActivity.EXTRA_ACTION",
                action.ordinal()
        );

        // Store the post feedback
        outState.putParcelable("MXMCrowdPostFeedback.PARAM_NAME_OBJECT", postFeedback);

        // Save the old user
        outState.putParcelable("CrowdRewardActivityEXTRA_OLD_USER", oldUser);
    }

    @Override
    public String getActionBarTitle() {
        return "";
    }

    /**
     * Hides the step held in uiStatus, not the requested one, then shows step when that exit
     * reports its end. Values other than 0 to 3 only hide. Exceptions while showing are printed
     * and swallowed.
     */
    public void proceedToStep(final int step) {
        runStep(uiStatus,
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        try {
                            switch (step) {
                                case 0:
                                    showThanksState(true);
                                    break;
                                case 1:
                                    showPointsState(true);
                                    break;
                                case 2:
                                    showLevelState();
                                    break;
                                case 3:
                                    showNextBadge();
                                    break;
                            }
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Plays the exit animation of step and calls animationEndListener when done. Steps 1 and 3 and
     * unknown values have no awaited exit and call it at once with a null Animator, so listeners
     * must not use that argument. For step 1 the points fade runs during the next step's entrance.
     */
    public void runStep(final int step, final Animator.AnimatorListener animationEndListener) {
        try {
            switch (step) {
                case 0:
                    // Before the thanks view is inflated there is nothing to fade, so the listener
                    // is called directly and the chain still continues.
                    if(thanksContainer != null) {
                        hideThanksView(animationEndListener);
                        hideCtaButton();
                    } else if(animationEndListener != null) {
                        animationEndListener.onAnimationEnd(null);
                    }
                    break;
                case 1:
                    hidePointsView();
                    hideCtaButton();
                    if(animationEndListener != null) {
                        animationEndListener.onAnimationEnd(null);
                    }
                    break;
                case 2:
                    hideLevelView(animationEndListener);
                    hideCtaButton();
                    break;
                case 3:
                    hideCtaButton();
                    if(animationEndListener != null) {
                        animationEndListener.onAnimationEnd(null);
                    }
                    break;
                default:
                    if(animationEndListener != null) {
                        animationEndListener.onAnimationEnd(null);
                    }
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Fades the CTA out, then sets it INVISIBLE and resets alpha to 1, so it keeps its layout
     * space and showCtaWithDelay starts from a known alpha.
     */
    private void hideCtaButton() {
        if (ctaButton == null) {
            return;
        }

        try {
            // Cancelling first stops a pending show animation from fading the button back in after
            // this hide starts.
            if (ctaAnimator != null) {
                ctaAnimator.cancel();
            }

            ctaAnimator = ctaButton.animate();
            ctaAnimator.alpha(0f);
            ctaAnimator.setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    ctaButton.setVisibility(View.INVISIBLE);
                    ctaButton.setAlpha(1f);
                }
            });
            ctaAnimator.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void showCta() {
        showCtaWithDelay(0);
    }

    /**
     * Places the CTA 100 px lower and transparent, then animates it up and in after delay ms.
     * Unlike hideCtaButton it leaves the button VISIBLE when done.
     */
    private void showCtaWithDelay(int delay) {
        if (ctaButton == null) {
            return;
        }

        try {
            if (ctaAnimator != null) {
                ctaAnimator.cancel();
            }

            ctaButton.setAlpha(0f);
            ctaButton.setTranslationY(100f);
            ctaButton.setVisibility(View.VISIBLE);
            ctaAnimator = ctaButton.animate();
            ctaAnimator.translationY(0f);
            ctaAnimator.alpha(1f);
            // animate() returns the same animator object for a view each time, so the hide
            // listener from hideCtaButton would still be attached; clearing it stops the button
            // going invisible at the end of this show.
            ctaAnimator.setListener(null);
            // Start delay also persists on the shared animator, so it is set on every call, 0 for
            // showCta.
            ctaAnimator.setStartDelay(delay);
            ctaAnimator.start();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Inflates the thanks stub once, returning early if the stub was not found or is already
     * inflated. Its children are looked up through the whole content view, while the other inflate
     * methods search their own container.
     */
    private void inflateThanksView() {
        if(thanksStub == null || thanksContainer != null) {
            return;
        }

        thanksContainer = (ViewGroup) thanksStub.inflate();
        applyWindowInsets(thanksContainer);
        thanksIcon = (ImageView) getContentView().findViewById(R.id.fragment_crowd_reward_thanks_icon);
        thanksIcon.setImageResource(R.drawable.ic_crowd_check);
        thanksTitleText = (TextView) getContentView().findViewById(R.id.fragment_crowd_reward_thanks_title);
        thanksTitleText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        thanksMessageText = (TextView) getContentView().findViewById(R.id.fragment_crowd_reward_thanks_msg);
        thanksMessageText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));

        // Update texts
        thanksTitleText.setText(action.getRewardTitleId());
        thanksMessageText.setText(action.getRewardSubtitleId());
    }

    /**
     * Both branches make thanks visible and hide the points and level containers; only the
     * animated branch plays the staggered entrance, shows the CTA and sets animating, which the
     * message fade's end or cancel clears.
     */
    private void showThanksState(boolean animate) {
        // Update view references
        if(thanksContainer == null) {
            inflateThanksView();
        }

        if(!animate) {
            thanksContainer.setVisibility(View.VISIBLE);
            if(pointsContainer != null) {
                pointsContainer.setVisibility(View.GONE);
            }
            if(levelContainer != null) {
                levelContainer.setVisibility(View.GONE);
            }
        } else {
            thanksContainer.setVisibility(View.VISIBLE);
            if(pointsContainer != null) {
                pointsContainer.setVisibility(View.GONE);
            }
            if(levelContainer != null) {
                levelContainer.setVisibility(View.GONE);
            }

            // Icon
            thanksIcon.setAlpha(0f);
            // Icon drops 50 px into place while fading in; title and message follow with 100 ms
            // and 200 ms delays.
            thanksIcon.setTranslationY(-50f);
            thanksIcon.animate()
                    .alpha(1f)
                    .translationY(0f)
                    .start();

            // Title
            thanksTitleText.setAlpha(0f);
            thanksTitleText.animate()
                    .setStartDelay(100)
                    .alpha(1f)
                    .start();

            // Message
            thanksMessageText.setAlpha(0f);
            thanksMessageText.animate()
                    .setStartDelay(200)
                    .alpha(1f)
                    .setListener(new AnimatorListenerAdapter() {
                        // Cancel clears animating too, so an interrupted entrance does not leave
                        // the CTA ignoring clicks.
                        @Override
                        public void onAnimationCancel(Animator animation) {
                            super.onAnimationCancel(animation);
                            animating = false;
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animating = false;
                        }
                    })
                    .start();
            // The CTA appears at once, alongside the text fades, but clicks are still ignored
            // until the message fade ends because animating is set just below.
            showCta();
            animating = true;
        }

        // Update UI status
        uiStatus = 0;
    }

    /**
     * Fades message, title and icon with 0, 100 and 200 ms delays. The icon fade ends last and
     * carries the listener, so the next step begins after all three are gone. The message resets
     * delay and listener left on its shared animator by showThanksState.
     */
    private void hideThanksView(final Animator.AnimatorListener animationEndListener) {
        if(thanksContainer == null) {
            return;
        }

        // Message
        thanksMessageText.animate()
                .alpha(0f)
                .setStartDelay(0)
                .setListener(null)
                .start();

        // Title
        thanksTitleText.animate()
                .setStartDelay(100)
                .alpha(0f)
                .start();

        // Icon
        thanksIcon.animate()
                .setStartDelay(200)
                .alpha(0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Finish animation
                        if(animationEndListener != null) {
                            animationEndListener.onAnimationEnd(animation);
                        }
                    }
                })
                .start();
    }

    /**
     * Inflates the points layout once and fills its fixed parts: rank name and total score from
     * the new user score, progress colors from the action, and fonts for the level labels.
     */
    private void inflatePointsView() {
        if(pointsStub == null || pointsContainer != null) {
            return;
        }

        pointsContainer = (ViewGroup) pointsStub.inflate();
        applyWindowInsets(pointsContainer);
        pointsTitleText = (TextView) pointsContainer.findViewById(R.id.fragment_crowd_reward_points_title);
        pointsTitleText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        pointsView = (PointsView) pointsContainer.findViewById(R.id.fragment_crowd_reward_points_circles);
        pointsView.setAction(action);
        pointsRankText = (TextView) pointsContainer.findViewById(R.id.fragment_crowd_points_rank);
        pointsRankText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        pointsRankText.setText(postFeedback.getUserScore().getRankName());
        pointsTotalText = (TextView) pointsContainer.findViewById(R.id.fragment_crowd_points_total);
        pointsTotalText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
        pointsTotalText.setText(getContext().getString(
                R.string.profile_gamification_points,
                postFeedback.getUserScore().getScore()
        ));

        // Initial progress
        pointsProgress = (ProgressBar) pointsContainer.findViewById(R.id.fragment_crowd_points_progress);
        // Uses the layout-params height rather than a measured height because the container has
        // only just been inflated and has not been measured yet.
        pointsProgress.setProgressDrawable(ViewUtils.createProgressDrawable(
                getContext(),
                pointsProgress.getLayoutParams().height,
                action.getSecondaryColor(
                        getContext(),
                        0.5f
                ),
                Color.WHITE,
                ColorUtils.getColor(
                        getContext(),
                        R.color.white_70a
                )
        ));

        // Level texts
        currentLevelText = (TextView) pointsContainer.findViewById(R.id.fragment_crowd_points_current_level);
        currentLevelText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
        nextLevelText = (TextView) pointsContainer.findViewById(R.id.fragment_crowd_points_next_level);
        nextLevelText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
    }

    /**
     * Shows the points step and hides the thanks container when it was inflated. animating clears
     * only when the bonus chain reports done.
     */
    private void showPointsState(boolean animate) {
        // Update view references
        if(pointsContainer == null) {
            inflatePointsView();
        }

        if(!animate) {
            pointsContainer.setVisibility(View.VISIBLE);
            if(thanksContainer != null) {
                thanksContainer.setVisibility(View.GONE);
            }
            if(levelContainer != null) {
                levelContainer.setVisibility(View.GONE);
            }
        } else {
            pointsContainer.setVisibility(View.VISIBLE);
            if(thanksContainer != null) {
                thanksContainer.setVisibility(View.GONE);
            }
            if(levelContainer != null) {
                levelContainer.setVisibility(View.GONE);
            }

            // Wire texts of the points container
            pointsTitleText.setAlpha(0f);
            pointsTitleText.animate().alpha(1f).start();

            // Begin the circles animation
            pointsView.animateBonuses(
                    postFeedback.getBonuses(),
                    new PointsView.AnimationEndListener() {
                        // Called after the last bonus count-up finishes; the CTA only appears
                        // then, so the user cannot leave before the final total is shown.
                        @Override
                        public void onAnimationDone() {
                            animating = false;
                            showCta();
                        }
                    }
            );

            // Progress bar
            animatePointsProgress();

            // Animating
            animating = true;
        }

        // Update UI status
        uiStatus = 1;
    }

    /**
     * Fades the circles in 50 ms and the container at the default duration. Nothing waits on these
     * fades, since runStep reports step 1 finished right away.
     */
    private void hidePointsView() {
        if(pointsContainer == null) {
            return;
        }

        // Hide circles
        pointsView.animate()
                .alpha(0f)
                .setDuration(50)
                .start();

        // Hide the container
        pointsContainer.animate()
                .alpha(0f)
                .start();
    }

    /**
     * Animates the level bar from the old user's ratio to the new one, with ratios as percentages
     * scaled to the bar's max. Without a level change it is one 800 ms fill after 400 ms; with one
     * it fills to max, then refills from 0 to the new ratio, splitting 800 ms between the phases.
     * A null oldUser throws on the first read and is caught, leaving the bar untouched.
     */
    private void animatePointsProgress() {
        if(pointsContainer == null) {
            return;
        }

        try {
            // Compare the old and the new level progress
            float oldRatioToEnd = oldUser.getRatioToNextLevel() / 100f;
            float newRatioToEnd = postFeedback.getUserScore().getRatioToNextLevel() / 100f;
            int currentLevel = oldUser.getRankLevel();
            boolean levelUp = oldUser.getRankLevel() != postFeedback.getUserScore().getRankLevel();

            // Set initial values
            float initialEnd = oldRatioToEnd;
            // Secondary progress marks the target: a full bar when the level changed, the new
            // ratio otherwise.
            float initialStart = levelUp ? 100f : newRatioToEnd;
            // Primary progress starts at the old ratio, e.g. ratio 40 on a bar with max 100 gives
            // 40.
            pointsProgress.setProgress((int) (pointsProgress.getMax() * initialEnd));
            pointsProgress.setSecondaryProgress((int) (pointsProgress.getMax() * initialStart));
            // Labels show the old level and the one after it; on a level change they switch during
            // the second phase.
            currentLevelText.setText(getResources().getString(
                    R.string.crowd_reward_points_level,
                    currentLevel
            ));
            nextLevelText.setText(getResources().getString(
                    R.string.crowd_reward_points_level,
                    currentLevel + 1
            ));

            // Begin animation
            ViewGroup progressLayout = (ViewGroup) pointsProgress.getParent();
            // The bar's parent row slides up 100 px and fades in over 400 ms, the same time the
            // fill waits before starting.
            progressLayout.setAlpha(0f);
            progressLayout.setTranslationY(100f);
            progressLayout.setVisibility(View.VISIBLE);
            ViewPropertyAnimator animator = progressLayout.animate();
            animator.alpha(1f);
            animator.translationY(0f);
            animator.setDuration(400);
            animator.start();
            if (levelUp) {
                // Calculate animation duration based on
                // the reached required level
                float totalValue = 100f - oldUser.getRatioToNextLevel() + postFeedback.getUserScore().getRatioToNextLevel();
                // Worked example: old ratio 70, new ratio 30. Total distance is 100 - 70 + 30 =
                // 60, the part needed to finish the old level is 30, so the multiplier is 0.5 and
                // each phase gets 400 ms of the 800 ms.
                float required = 100f - oldUser.getRatioToNextLevel();
                // Clamping keeps the multiplier within 0 to 1, so neither phase duration goes
                // negative or past 800 ms.
                final float durationMultiplier = Math.min(Math.max(required / totalValue, 0f), 1f);

                // Reach up to 100
                final int fromProgress = pointsProgress.getProgress();
                final int toProgress   = pointsProgress.getMax();
                // ObjectAnimator turns the property name into the setter setProgress by
                // capitalizing its first letter, so this animates the bar's primary progress.
                ObjectAnimator progressAnimator = ObjectAnimator.ofInt(pointsProgress, "Progress", new int[] { fromProgress, toProgress });
                progressAnimator.setDuration((long) (800 * durationMultiplier));
                progressAnimator.setStartDelay(400);
                final float secondStepMultiplier = 1f - durationMultiplier;
                progressAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Get new values
                        int newTotalProgress = (int) (postFeedback.getUserScore().getRatioToNextLevel() / 100f * pointsProgress.getMax());

                        // Start from 0 and move up to new total progress
                        pointsProgress.setSecondaryProgress(newTotalProgress);
                        // The second phase starts from 0 to represent the new level and fills to
                        // the new ratio after a 200 ms pause, using the remaining share of the 800
                        // ms.
                        ObjectAnimator progressAnimator = ObjectAnimator.ofInt(pointsProgress, "Progress", new int[] { 0, newTotalProgress });
                        progressAnimator.setStartDelay(200);
                        progressAnimator.setDuration((long) (secondStepMultiplier * 800f));
                        progressAnimator.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                super.onAnimationStart(animation);
                                currentLevelText.setText(getResources().getString(R.string.crowd_reward_points_level, postFeedback.getUserScore().getRankLevel()));
                                nextLevelText.setText(getResources().getString(R.string.crowd_reward_points_level, postFeedback.getUserScore().getRankLevel() + 1));
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                            }
                        });
                        progressAnimator.start();
                    }
                });
                progressAnimator.start();
            } else {
                // Just animate to new value
                final int fromProgress = pointsProgress.getProgress();
                // Target is the new ratio scaled to the bar, e.g. ratio 65 with max 100 gives 65.
                final int toProgress   = (int) (postFeedback.getUserScore().getRatioToNextLevel() / 100f * pointsProgress.getMax());
                AppLogger.info("TEST",
                        "fromProgress: " + fromProgress
                );
                AppLogger.info("TEST",
                        "toProgress: " + toProgress
                );
                ObjectAnimator progressAnimator = ObjectAnimator.ofInt(pointsProgress, "Progress", new int[] { fromProgress, toProgress });
                progressAnimator.setDuration(800);
                progressAnimator.setStartDelay(400);
                progressAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                });
                progressAnimator.start();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Level-up step. It needs oldUser set, because it is used without a check. Entrance delays
     * run 500, 700, 800 and 900 ms for title, message, share
     * button and rank row. The rank progress starts at 1200 ms, and its end clears animating and
     * shows the CTA.
     */
    private void showLevelState() {
        // Inflate views
        if (levelContainer == null) {
            // Inflation reads oldUser and postFeedback, so both must be set before the first level
            // step.
            inflateLevelView();
        }

        // Animate view entrance
        if (thanksContainer != null) {
            // Only thanks is set GONE here; coming from step 1 the points container was faded to
            // alpha 0 by hidePointsView.
            thanksContainer.setVisibility(View.GONE);
        }
        levelContainer.setVisibility(View.VISIBLE);
        // The window background changes from the action color set in onCreate to the purple
        // resource, which the level CTA text color also uses.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(
                ColorUtils.getColor(
                        getContext(),
                        R.color.mxm_purple
                )
        ));

        // Icon animation
        levelIcon.playEntranceAnimation();

        // Title
        levelTitleText.animate()
                .alpha(1f)
                .setStartDelay(500)
                .start();

        // Message
        levelMessageText.animate()
                .alpha(1f)
                .setStartDelay(700)
                .start();

        // CTA
        levelCtaText.setScaleX(0.8f);
        // Starting the share button at 0.8 scale and animating to 1 with an overshoot interpolator
        // gives it a pop-in after the message.
        levelCtaText.setScaleY(0.8f);
        levelCtaText.animate()
                .alpha(1f)
                .setStartDelay(800)
                .scaleX(1f)
                .scaleY(1f)
                .setInterpolator(new OvershootInterpolator())
                .start();

        // Rank views
        levelRankParent.setAlpha(0f);
        levelProgress.setAlpha(0f);
        levelRankParent.animate()
                .alpha(1f)
                .setStartDelay(900)
                .start();
        levelProgress.animate()
                .alpha(1f)
                .setStartDelay(900)
                .start();

        // Progress
        final int fromValue = (int) (oldUser.getNextRankRatio() / 100f * levelProgress.getMax());
        // Worked example: old next-rank ratio 20, new 35, max 100: the bar animates from 20 to 35
        // starting 1200 ms in, at the default duration.
        final int toValue = (int) (postFeedback.getUserScore().getNextRankRatio() / 100f * levelProgress.getMax());
        ObjectAnimator animator = ObjectAnimator.ofInt(levelProgress, "Progress", new int[] {fromValue, toValue});
        animator.setStartDelay(1200);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                showCta();
                animating = false;
            }
        });
        animator.start();

        // Set CTA button
        ctaButton.setBackgroundColor(Color.parseColor("#322332"));
        // The bottom CTA is restyled with a fixed dark background and the level CTA text;
        // showNextBadge applies the same styling, and nothing restores the action color
        // afterwards.
        ctaButton.setText(R.string.crowd_reward_cta_level);

        // Animating
        animating = true;
        // uiStatus changes before the animations finish; ClickHandler's animating check is what
        // blocks early clicks meanwhile.
        uiStatus = 2;
        // Logs the new rank level, not the old one.
        trackLevelUp(postFeedback.getUserScore().getRankLevel());
    }

    /**
     * Only reports the end through the listener while the level container is not inflated.
     */
    private void hideLevelView(final Animator.AnimatorListener animationEndListener) {
        if(levelContainer == null) {
            if(animationEndListener != null) {
                animationEndListener.onAnimationEnd(null);
            }
            return;
        }

        // When the container exists, the listener is attached to its fade and is told when the
        // alpha reaches 0, which starts the next step.
        levelContainer.animate()
                .alpha(0f)
                .setListener(animationEndListener)
                .setStartDelay(0)
                .start();
    }

    /**
     * Inflates the badge layout once and wires its share button to clickHandler; it is reused for
     * every badge, and showNextBadge only changes its contents.
     */
    private void inflateBadgeView() {
        if (badgeStub == null || badgeContainer != null) {
            return;
        }

        // Container
        badgeContainer = (ViewGroup) badgeStub.inflate();
        // Insets go to the first child rather than the container itself.
        applyWindowInsets(badgeContainer.getChildAt(0));

        // Initialize title text
        badgeTitleText = (TextView) badgeContainer.findViewById(R.id.fragment_crowd_reward_badge_title);
        badgeTitleText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

        // Badge icon view
        badgeIcon = (LevelIconView) badgeContainer.findViewById(R.id.fragment_crowd_reward_badge_icon);

        // Tagline
        badgeTaglineText = (TextView) badgeContainer.findViewById(R.id.fragment_crowd_reward_badge_tagline);
        badgeTaglineText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));

        // Message
        badgeMessageText = (TextView) badgeContainer.findViewById(R.id.fragment_crowd_reward_badge_msg);
        badgeMessageText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));

        // CTA
        badgeCta = (TextView) badgeContainer.findViewById(R.id.fragment_crowd_reward_badge_cta);
        badgeCta.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        badgeCta.setOnClickListener(clickHandler);
    }

    /**
     * Advances badgeIndex and shows that badge, or finishes the activity when none remain. With
     * two badges: -1 becomes 0 and shows the first, the next call shows index 1, a third call
     * reaches 2 and finishes. badgeBitmaps is non-null here because preloadBadgeImages builds it
     * whenever the badge list is non-empty.
     */
    private void showNextBadge() {
        // Make sure we have a proper badge container!
        if (badgeContainer == null) {
            inflateBadgeView();
        }

        // Get next badge data
        if (badgeIndex < 0) {
            badgeIndex = 0;
        } else {
            badgeIndex++;
        }

        // Reaching the end of the list, or having no badges, ends the whole reward screen.
        if (postFeedback == null ||
            postFeedback.getBadges() == null ||
            badgeIndex >= postFeedback.getBadges().size()) {
            // There's nothing to show!
            getActivity().finish();
        } else {

            // Get the current badge
            MXMCrowdBadge badge = postFeedback.getBadges().get(badgeIndex);

            // Load the image
            badgeIcon.setBadge(
                    badge,
                    badgeBitmaps.get(badge.getImageUrlLarge())
            );

            // Badge message
            badgeMessageText.setText(badge.getDescription());
            // The tagline shows the badge's instructions in the badge color, while the message
            // shows its description.
            badgeTaglineText.setText(badge.getInstructions());
            badgeTaglineText.setTextColor(badge.getColorValue());

            // CTA
            UiUtils.setBackgroundCompat(badgeCta,
                    new RoundedButtonDrawable.Builder(getContext())
                            .setNormalColor(badge.getColorValue())
                            .setPressedColor(ViewUtils.withAlpha(badge.getColorValue(), 0.8f))
                            .build()
            );

            // Steps
            if (levelContainer != null) {
                // Earlier step containers are hidden so only the badge card shows; from thanks,
                // the badge step follows hideThanksView, which already faded those views out.
                levelContainer.setVisibility(View.GONE);
            }
            if (pointsContainer != null) {
                pointsContainer.setVisibility(View.GONE);
            }
            badgeContainer.setVisibility(View.VISIBLE);
            // Same purple background as the level step, so moving between level and badges keeps
            // one color.
            getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(
                    ColorUtils.getColor(
                            getContext(),
                            R.color.mxm_purple
                    )
            ));

            // Icon animation
            badgeIcon.playEntranceAnimation();

            // Title
            badgeTitleText.setAlpha(0f);
            // Title, tagline, message and share button enter at 500, 600, 700 and 800 ms, after
            // the icon's own entrance begins.
            badgeTitleText.animate()
                    .alpha(1f)
                    .setStartDelay(500)
                    .start();

            // Tagline
            badgeTaglineText.setAlpha(0f);
            // ViewPropertyAnimator starts pending animations on the next frame even without
            // start(), so the tagline and message fades still run.
            badgeTaglineText.animate()
                    .alpha(1f)
                    .setStartDelay(600);

            // Message
            badgeMessageText.setAlpha(0f);
            badgeMessageText.animate()
                    .alpha(1f)
                    .setStartDelay(700);

            // CTA
            badgeCta.setScaleX(0.8f);
            badgeCta.setScaleY(0.8f);
            badgeCta.setAlpha(0f);
            badgeCta.animate()
                    .alpha(1f)
                    .setStartDelay(800)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setInterpolator(new OvershootInterpolator())
                    .setListener(new AnimatorListenerAdapter() {
                        // The share button's entrance is the last one, so its end clears animating
                        // and brings in the CTA.
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            animating = false;
                            showCta();
                        }
                    })
                    .start();

            // Set CTA button
            ctaButton.setBackgroundColor(Color.parseColor("#322332"));
            ctaButton.setText(R.string.crowd_reward_cta_level);

            // Animating
            animating = true;
            // Marks the badge step so the next click goes to the next badge or finishes.
            uiStatus = 3;
            trackBadgeShown(badge);
        }
    }

    /**
     * Builds the level view once. Accent color and rank texts come from oldUser, the rank held
     * before this contribution, while the level number and message come from the new score;
     * oldUser must be non-null.
     */
    private void inflateLevelView() {
        if(levelContainer != null) {
            return;
        }

        // Ensure container is inflated
        int userColor = oldUser.getRankColor();
        levelContainer = (ViewGroup) levelStub.inflate();
        applyWindowInsets(levelContainer);

        // Initialize title text
        levelTitleText = (TextView) levelContainer.findViewById(R.id.fragment_crowd_reward_level_title);
        levelTitleText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        levelTitleText.setAlpha(0f);

        // Level icon
        levelIcon = (LevelIconView) levelContainer.findViewById(R.id.fragment_crowd_reward_level_icon);
        levelIcon.setAccentColor(userColor);
        levelIcon.setLevel(postFeedback.getUserScore().getRankLevel());

        // Level message
        levelMessageText = (TextView) levelContainer.findViewById(R.id.fragment_crowd_reward_level_msg);
        levelMessageText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
        levelMessageText.setAlpha(0f);
        int level = postFeedback.getUserScore().getRankLevel();
        // Message picked by level band: below 5 uses msg_0, 5 to 14 msg_5, 15 to 29 msg_15, 30 to
        // 59 msg_30, 60 and above msg_60; e.g. level 12 gets msg_5.
        int messageId = level < 5 ? R.string.crowd_reward_level_msg_0 :
                level < 15 ? R.string.crowd_reward_level_msg_5 :
                        level < 30 ? R.string.crowd_reward_level_msg_15 :
                                level < 60 ? R.string.crowd_reward_level_msg_30 :
                                        R.string.crowd_reward_level_msg_60;
        levelMessageText.setText(messageId);

        // Level CTA
        levelCtaText = (TextView) levelContainer.findViewById(R.id.fragment_crowd_reward_level_cta);
        levelCtaText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        UiUtils.setBackgroundCompat(levelCtaText,
                new RoundedButtonDrawable.Builder(getContext())
                        .setNormalColor(userColor)
                        .setPressedColor(ViewUtils.withAlpha(userColor, 0.8f))
                        .build()
        );
        // Text color matches the purple window background, so the label reads as cut out of the
        // rounded button.
        levelCtaText.setTextColor(ColorUtils.getColor(getContext(), R.color.mxm_purple));
        levelCtaText.setAlpha(0f);
        levelCtaText.setOnClickListener(clickHandler);

        // Progress
        levelProgress = (ProgressBar) levelContainer.findViewById(R.id.fragment_crowd_reward_level_progress);
        int primaryColor = ColorUtils.getColor(
                getContext(),
                R.color.black_30a
        );
        int secondaryColor = oldUser.getRankColor();
        int trailColor = ViewUtils.withAlpha(
                oldUser.getRankColor(),
                0.2f
        );
        levelProgress.setProgressDrawable(ViewUtils.createProgressDrawable(
                getContext(),
                levelProgress.getLayoutParams().height,
                primaryColor,
                secondaryColor,
                trailColor
        ));
        // Primary progress starts at the old next-rank ratio and secondary already marks the new
        // one; showLevelState then animates the primary up to it.
        levelProgress.setProgress((int) (oldUser.getNextRankRatio() / 100f * levelProgress.getMax()));
        levelProgress.setSecondaryProgress((int) (postFeedback.getUserScore().getNextRankRatio() / 100f * levelProgress.getMax()));

        // Rank info
        levelRankParent = (ViewGroup) levelContainer.findViewById(R.id.fragment_crowd_level_rank_parent);
        levelRankParent.setAlpha(0f);
        levelRankIcon = (ImageView) levelContainer.findViewById(R.id.fragment_crowd_level_rank_icon);
        levelRankText = (TextView) levelContainer.findViewById(R.id.fragment_crowd_level_rank_text);
        levelRankText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
        levelRankText.setText(oldUser.getRankName());
        levelRankText.setTextColor(userColor);

        // Next rank
        nextRankIcon = (ImageView) levelContainer.findViewById(R.id.fragment_crowd_level_next_rank_icon);
        nextRankText = (TextView) levelContainer.findViewById(R.id.fragment_crowd_level_next_rank_text);
        nextRankText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
        nextRankText.setText(oldUser.getNextRankName());
        nextRankText.setTextColor(oldUser.getNextRankColor());

        // Load the bitmaps
        if (avatarBitmap == null || badgeBitmap == null) {
            // Both rank icons hide if either image is missing, so the row does not show a single
            // icon; bitmaps arriving after this one-time inflation are not applied.
            levelRankIcon.setVisibility(View.GONE);
            nextRankIcon.setVisibility(View.GONE);
        } else {
            levelRankIcon.setImageBitmap(avatarBitmap);
            nextRankIcon.setImageBitmap(badgeBitmap);
        }
    }

    /**
     * Starts asynchronous Picasso loads of the old user's current and next rank images into
     * avatarBitmap and badgeBitmap, skipping empty URLs. Nothing waits for them; inflateLevelView
     * uses whatever has arrived.
     */
    private void loadAvatarImages() {
        if (oldUser == null) {
            return;
        }

        // Current rank image
        if (!TextUtils.isEmpty(oldUser.getRankImageUrl())) {
            Picasso.with(getContext())
                   .load(oldUser.getRankImageUrl())
                   .into(avatarTarget = new Target() {
                       @Override
                       public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                           avatarBitmap = bitmap;
                           // Clearing the field once the load ends lets the target be collected;
                           // the bitmap itself stays in avatarBitmap.
                           avatarTarget = null;
                       }

                       @Override
                       public void onBitmapFailed(Drawable drawable) {
                           avatarTarget = null;
                       }

                       @Override
                       public void onPrepareLoad(Drawable drawable) {

                       }
                   });
        }

        // Next rank image
        if (!TextUtils.isEmpty(oldUser.getNextRankImageUrl())) {
            Picasso.with(getContext())
                   .load(oldUser.getNextRankImageUrl())
                   .into(badgeTarget = new Target() {
                       @Override
                       public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                           badgeBitmap = bitmap;
                           badgeTarget = null;
                       }

                       @Override
                       public void onBitmapFailed(Drawable drawable) {
                           badgeTarget = null;
                       }

                       @Override
                       public void onPrepareLoad(Drawable drawable) {

                       }
                   });
        }
    }

    /**
     * Requests every badge's large image once per fragment instance; a non-null map means this
     * already ran. Results arrive in BitmapCacheTarget keyed by URL, so badges sharing one URL
     * share one entry.
     */
    private void preloadBadgeImages() {
        if (badgeBitmaps != null ||
            postFeedback == null ||
            postFeedback.getBadges() == null ||
            postFeedback.getBadges().isEmpty()) {
            return;
        }

        // Initialize map
        badgeBitmaps = new HashMap<>();

        // Request bitmaps
        for (int i = 0; i < postFeedback.getBadges().size(); i++) {
            // Each request has its own try, so one bad badge entry does not stop the others from
            // loading.
            try {
                String url = postFeedback.getBadges().get(i).getImageUrlLarge();
                BitmapCacheTarget target = new BitmapCacheTarget(url);
                // Added before the request so the target is strongly held before Picasso can
                // deliver to it.
                badgeTargets.add(target);

                // Request the image
                Picasso.with(getContext())
                       .load(url)
                       .into(target);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Adds status bar height to top padding and navigation bar height to bottom padding when the
     * host draws those bars transparent, e.g. top padding 16 px with a 24 px status bar becomes 40
     * px. It adds to current padding, so the inflate methods call it once per container.
     */
    private void applyWindowInsets(View view) {
        if (view == null) {
            return;
        }

        if (getHostActivity().isStatusBarTransparent()) {
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop() + ViewUtils.getStatusBarHeight(getContext()),
                    view.getPaddingRight(),
                    view.getPaddingBottom()
            );
        }
        if (getHostActivity().isNavigationBarTransparent()) {
            view.setPadding(
                    view.getPaddingLeft(),
                    view.getPaddingTop(),
                    view.getPaddingRight(),
                    view.getPaddingBottom() + ViewUtils.getNavigationBarHeight(getContext())
            );
        }
    }

    /**
     * Edits postFeedback's bonus list in place before PointsView counts it: action bonuses move to
     * the front, bonuses with score 0 or less are removed, and every translation bonus is merged
     * into the first one.
     */
    private void prepareBonuses() {
        if (!hasBonuses()) {
            return;
        }

        try {
            // Move action bonus to top
            for (int i = 0; i < postFeedback.getBonuses().size(); i++) {
                // A match at i is moved to index 0, shifting earlier items up by one, so the next
                // index is still an unvisited item. Example: [A, x, B] with A and B action bonuses
                // ends as [B, A, x].
                if (CrowdMenuHelper.CrowdActionType.isCrowdActionBonus(postFeedback.getBonuses().get(i))) {
                    MXMCrowdBonus bonus = postFeedback.getBonuses().remove(i);
                    postFeedback.getBonuses().add(
                            0,
                            bonus
                    );
                }
            }

            // Drop empty bonuses and combine translation bonuses
            MXMCrowdBonus translationBonus = null;
            // The index only advances when the item at i is kept, because a removal shifts the
            // next item into i.
            int i = 0;
            while (i < postFeedback.getBonuses().size()) {
                MXMCrowdBonus bonus = postFeedback.getBonuses().get(i);
                // Non-positive bonuses would add nothing to the count-up, so they are removed
                // here.
                if (bonus.getScore() <= 0) {
                    postFeedback.getBonuses().remove(i);
                    continue;
                }

                // Example: translation bonuses scoring 5, 3 and 2 leave one entry at the first
                // one's position with score 10.
                if ("track_bonus_translation".equals(bonus.getTypeId())) {
                    if (translationBonus == null) {
                        translationBonus = bonus;
                        i++;
                    } else {
                        postFeedback.getBonuses().remove(i);
                        // setScore changes the kept bonus object itself, so postFeedback's data,
                        // also saved to the bundle, carries the merged total.
                        translationBonus.setScore(translationBonus.getScore() + bonus.getScore());
                    }
                    continue;
                }
                i++;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Any dialog already open is dismissed first so only one is tracked; failures while showing
     * are printed and the share continues without a dialog.
     */
    private void showProgressDialog() {
        if (progressDialog != null) {
            dismissProgressDialog();
        }

        try {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage("Sharing...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setIndeterminate(true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Nulling the field makes repeated calls harmless, which matters because shareBitmap can
     * dismiss twice.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private boolean hasBonuses() {
        return postFeedback != null &&
               postFeedback.getBonuses() != null &&
               !postFeedback.getBonuses().isEmpty();
    }

    /**
     * True when badgeIndex + 1 is a valid badge index. With 3 badges: index 1 gives 1 < 2, true;
     * index 2 gives false; index -1 gives true for any non-empty list.
     */
    private boolean hasNextBadge() {
        return postFeedback != null &&
               postFeedback.getBadges() != null &&
               !postFeedback.getBadges().isEmpty() &&
               badgeIndex < postFeedback.getBadges().size() - 1;
    }

    /**
     * Compares rank levels only; getUserScore() is called without a null check.
     */
    private boolean hasLevelChanged() {
        return oldUser != null &&
               postFeedback != null &&
               oldUser.getRankLevel() != postFeedback.getUserScore().getRankLevel();
    }

    /**
     * Analytics helpers catch every Exception and print it, so a failing event does not break the
     * reward flow.
     */
    private void trackLevelUp(int level) {
        try {
            Bundle bundle = new Bundle();
            // The default locale decides which digits %d prints, so the same level can produce
            // different event values on devices with different locales.
            bundle.putString("level", String.format(Locale.getDefault(), "Level_%1$d", level));
            bundle.putString("source", "reward");
            AnalyticsHelper.logEventWithBundle("reward_levelup_showed", bundle);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void trackLevelShare(int level) {
        try {
            Bundle bundle = new Bundle();
            bundle.putString("level", String.format(Locale.getDefault(), "Level_%1$d", level));
            bundle.putString("source", "reward");
            AnalyticsHelper.logEventWithBundle("reward_levelup_share", bundle);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * A null badge logs nothing.
     */
    private void trackBadgeShown(MXMCrowdBadge badge) {
        if (badge == null) {
            return;
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putString("badge", badge.getName());
            bundle.putString("source", "reward");
            AnalyticsHelper.logEventWithBundle("reward_badge_showed", bundle);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void trackBadgeShare(MXMCrowdBadge badge) {
        if (badge == null) {
            return;
        }

        try {
            Bundle bundle = new Bundle();
            bundle.putString("badge", badge.getName());
            bundle.putString("source", "reward");
            AnalyticsHelper.logEventWithBundle("reward_badge_share", bundle);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Custom view that inflates crowd_points_view into itself and animates three concentric
     * circles, a two-layer star image and a running points total. Circle sizes depend on the
     * measured points container and on action, so layoutCircles runs from both onSizeChanged and
     * setAction and does nothing until both are ready.
     */
    public static class PointsView extends FrameLayout {
        private View outerCircle;
        private View innerCircle;
        private View middleCircle;
        private TextView pointsText;
        private TextView pointsLabel;
        private TextView bonusAddText;
        private CrowdMenuHelper.CrowdActionType action;
        private ViewGroup pointsContainer;
        private View stelleView;
        private View stelleColorView;

        /**
         * Only the AttributeSet constructor exists, so this view is created from XML.
         */
        public PointsView(Context context, AttributeSet attrs) {
            super(context, attrs);
            LayoutInflater.from(context).inflate(
                    R.layout.crowd_points_view,
                    this,
                    true
            );
            initViews();
        }

        /**
         * Every animated part starts hidden: circles at alpha 0 and half scale, star layers and
         * points container at alpha 0. animateBonuses brings them to full.
         */
        private void initViews() {
            outerCircle = findViewById(R.id.crowd_reward_points_view_outer);
            outerCircle.setAlpha(0f);
            outerCircle.setScaleX(0.5f);
            outerCircle.setScaleY(0.5f);
            middleCircle = findViewById(R.id.crowd_reward_points_view_middle);
            middleCircle.setAlpha(0f);
            middleCircle.setScaleX(0.5f);
            middleCircle.setScaleY(0.5f);
            innerCircle = findViewById(R.id.crowd_reward_points_view_inner);
            innerCircle.setAlpha(0f);
            innerCircle.setScaleX(0.5f);
            innerCircle.setScaleY(0.5f);
            stelleView = findViewById(R.id.crowd_reward_points_stelle);
            UiUtils.setBackgroundCompat(
                    stelleView,
                    VectorDrawable.create(getResources(), R.drawable.ic_stelle_crowd)
            );
            stelleView.setAlpha(0f);
            stelleColorView = findViewById(R.id.crowd_reward_points_stelle_color);
            UiUtils.setBackgroundCompat(
                    stelleColorView,
                    VectorDrawable.create(getResources(), R.drawable.ic_stelle_crowd_color)
            );
            stelleColorView.setAlpha(0f);

            // Text views
            pointsContainer = (ViewGroup) findViewById(R.id.crowd_reward_points_container);
            pointsContainer.setAlpha(0f);
            pointsText = (TextView) findViewById(R.id.crowd_reward_points_points);
            pointsText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
            // Fake bold is applied to the paint because only the regular typeface is set.
            pointsText.getPaint().setFakeBoldText(true);
            pointsLabel = (TextView) findViewById(R.id.crowd_reward_points_points_label);
            pointsLabel.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));
            // The label's text from the layout is replaced with a letter-spaced copy, spacing
            // factor 0.1.
            pointsLabel.setText(ViewUtils.applyLetterSpacing(
                    pointsLabel.getText().toString(),
                    0.1f
            ));
            bonusAddText = (TextView) findViewById(R.id.crowd_reward_points_bonus_add);
            bonusAddText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
            UiUtils.setBackgroundCompat(bonusAddText, new RoundedButtonDrawable.Builder(getContext()).setNormalColor(Color.WHITE).build());
            ((LayoutParams) bonusAddText.getLayoutParams()).gravity = Gravity.CENTER_HORIZONTAL;

            // Add shadow to the view if we are on lollipop
            if (ViewUtils.isLollipopOrLater()) {
                bonusAddText.setElevation(ViewUtils.dpToPx(12f, getContext()));
                bonusAddText.setClipToOutline(true);
                // A pill outline with radius half the height matches the rounded white background,
                // so the elevation shadow and clipping follow that shape; e.g. height 40 px gives
                // radius 20.
                bonusAddText.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getHeight() * 0.5f);
                    }
                });
            }
        }

        /**
         * Sizes the circles from the container's larger side: inner = side + 64 dp, middle = inner
         * × 1.33, outer = middle + inner × 0.33. Example at density 2: side 120 px gives inner
         * 248, middle 329, outer 410. The star is then sized to the outer circle.
         */
        private void layoutCircles() {
            // Colors come from action, so nothing is laid out until setAction has been called.
            if (action == null) {
                return;
            }

            // Wait until this view and the points container are measured
            if (getHeight() == 0 ||
                getWidth() == 0 ||
                pointsContainer.getMeasuredHeight() == 0 ||
                pointsContainer.getMeasuredWidth() == 0) {
                // Returns until both this view and the points container have sizes; a later
                // onSizeChanged call lays everything out.
                return;
            }

            try {
                // Get the size of points container
                int pointsContainerSize = Math.max(pointsContainer.getMeasuredHeight(), pointsContainer.getMeasuredWidth());
                int innerCircleSize = (int) (pointsContainerSize + ViewUtils.dpToPx(64f, getContext()));
                int middleCircleSize = (int) (innerCircleSize * 1.33f);
                int outerCircleSize = (int) (middleCircleSize + innerCircleSize * 0.33f);

                // Wire outer circle
                outerCircle.getLayoutParams().width = outerCircleSize;
                outerCircle.getLayoutParams().height = outerCircleSize;
                // Circles use 0.1, 0.2 and 0.5 alpha of the action's secondary color, so the outer
                // ring is faintest.
                UiUtils.setBackgroundCompat(
                        outerCircle,
                        createCircleDrawable(
                                action.getSecondaryColor(getContext()),
                                0.1f
                        )
                );

                // Wire middle circle
                middleCircle.getLayoutParams().width = middleCircleSize;
                middleCircle.getLayoutParams().height = middleCircleSize;
                UiUtils.setBackgroundCompat(
                        middleCircle,
                        createCircleDrawable(
                                action.getSecondaryColor(getContext()),
                                0.2f
                        )
                );

                // Wire inner circle
                innerCircle.getLayoutParams().width = innerCircleSize;
                innerCircle.getLayoutParams().height = innerCircleSize;
                UiUtils.setBackgroundCompat(
                        innerCircle,
                        createCircleDrawable(
                                action.getSecondaryColor(getContext()),
                                0.5f
                        )
                );

                // Wire stelle
                float imageWidth = stelleView.getBackground().getIntrinsicWidth();
                // The star's height matches the outer circle and its width keeps the drawable's
                // aspect ratio, e.g. intrinsic 200×100 with outer 410 gives 820×410; the colored
                // layer copies this size to overlay it exactly.
                float imageHeight = stelleView.getBackground().getIntrinsicHeight();
                stelleView.getLayoutParams().height = outerCircleSize;
                stelleView.getLayoutParams().width = (int) (outerCircleSize * (imageWidth / imageHeight));
                stelleColorView.getLayoutParams().height = stelleView.getLayoutParams().height;
                stelleColorView.getLayoutParams().width = stelleView.getLayoutParams().width;

                // Wire points
                bonusAddText.setTextColor(action.getSecondaryColor(getContext()));
                bonusAddText.setAlpha(0f);
                // Margin is the space above the vertically centered points container, and adding
                // the number's height places the bonus label just below the number; e.g. view 600,
                // container 200, text 60 gives topMargin 260.
                int margin = (int) ((getMeasuredHeight() - pointsContainer.getMeasuredHeight()) * 0.5f);
                int textHeight = pointsText.getMeasuredHeight();
                ((MarginLayoutParams) bonusAddText.getLayoutParams()).topMargin = margin + textHeight;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Alpha 0 to 1 maps to 0 to 255, e.g. 0.2 becomes 51.
         */
        private Drawable createCircleDrawable(int color, float alpha) {
            OvalShape oval = new OvalShape();
            ShapeDrawable shape = new ShapeDrawable(oval);
            shape.getPaint().setColor(color);
            shape.setAlpha((int) (255 * alpha));
            return shape;
        }

        /**
         * Layout changes re-run the circle sizing, which is also where the first valid sizes
         * arrive.
         */
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);

            // Render circles
            layoutCircles();
        }

        public void setAction(CrowdMenuHelper.CrowdActionType action) {
            this.action = action;

            // Render circles
            layoutCircles();
        }

        /**
         * Starts the bonus chain, whose first step waits 300 ms, plus the star and circle
         * entrances at once; animationListener is called once the chain passes the last bonus.
         */
        public void animateBonuses(final ArrayList<MXMCrowdBonus> bonusList, final AnimationEndListener animationListener) {
            animateBonusStep(bonusList, 0, 300, animationListener);
            animateStelle(100, 300);
            animateArrows(0, 200, 400);
        }

        /**
         * Each bonus's animation end calls this again with index + 1; when index reaches the list
         * size the chain ends and the listener is told.
         */
        private void animateBonusStep(final ArrayList<MXMCrowdBonus> bonusList,
                                      final int index,
                                      final long duration,
                                      final AnimationEndListener animationListener) {
            try {
                if (index < bonusList.size()) {
                    animateBonus(bonusList, index, duration, animationListener);
                } else if (animationListener != null) {
                    animationListener.onAnimationDone();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Shows bonus index. The first fades the points container in with its score; each later
         * one floats a "+score DESCRIPTION" label in and counts the number up to the running sum.
         * Example with scores 10, 5 and 3: shows 10, counts 10 to 15, then 15 to 18. The sum is
         * recomputed from the list start each time.
         */
        private void animateBonus(final ArrayList<MXMCrowdBonus> bonusList,
                                  final int index,
                                  final long duration,
                                  final AnimationEndListener animationListener) {
            // Calculate the sum of the bonuses
            int bonusSum = 0;
            for (int i = 0; i <= index; i++) {
                bonusSum += bonusList.get(i).getScore();
            }
            final int calculatedTotal = bonusSum;

            // Add bonus points text to screen
            final MXMCrowdBonus bonus = bonusList.get(index);
            // The first bonus becomes the starting total, so it gets no "+" label.
            final boolean animateAddition = index != 0;
            if (animateAddition) {
                bonusAddText.setTranslationY(100f);
                bonusAddText.setAlpha(0f);
                // e.g. score 5 with description "Lyrics" gives "+5 LYRICS"; an empty description
                // leaves "+5 ".
                String pointsText = "+" + bonus.getScore() + " ";
                String descriptionText = TextUtils.isEmpty(bonus.getDescription()) ? "" : bonus.getDescription().toUpperCase(Locale.getDefault());
                bonusAddText.setText(pointsText + descriptionText);
                // The label appears a quarter into the wait, e.g. 250 ms into a 1000 ms step.
                bonusAddText.animate()
                        .setStartDelay((long) (duration * 0.25))
                        .alpha(1f)
                        .setListener(null)
                        .translationY(0f)
                        .start();
            }

            // Begin with a delay
            pointsContainer.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs after duration ms: 300 for the first bonus, 1000 for each later one as
                    // passed by the chain.
                    try {
                        // Points and animation end listener
                        AnimatorListenerAdapter animationEndListener = new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                super.onAnimationEnd(animation);
                                // The chain continues only when this bonus's animation ends, so
                                // bonuses display one after another.
                                animateBonusStep(bonusList, index + 1, 1000, animationListener);
                            }
                        };

                        // Animate bonus
                        if (index != 0) {
                            // Counting starts from the number currently shown, parsed back from
                            // the text view; this parse is why NumberFormatException is caught
                            // below.
                            ValueAnimator animator = ValueAnimator.ofInt(
                                    Integer.valueOf(pointsText.getText().toString()),
                                    calculatedTotal
                            );
                            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    pointsText.setText(animation.getAnimatedValue().toString());
                                }
                            });
                            animator.addListener(animationEndListener);
                            animator.start();
                        } else {
                            // The first total pops in from 0.8 scale and 50 px higher, and its end
                            // continues the chain.
                            pointsContainer.setAlpha(0f);
                            pointsContainer.setScaleX(0.8f);
                            pointsContainer.setScaleY(0.8f);
                            pointsContainer.setTranslationY(-50f);
                            pointsText.setText(String.valueOf(calculatedTotal));
                            pointsContainer.animate()
                                    .alpha(1f)
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .translationY(0f)
                                    .setListener(animationEndListener)
                                    .start();
                        }

                        // As the count runs, the label floats up by half the number's height and
                        // fades out.
                        if (animateAddition) {
                            bonusAddText.animate()
                                    .setStartDelay(0)
                                    .translationY(-pointsText.getHeight() * 0.5f)
                                    .alpha(0f)
                                    .setListener(null)
                                    .start();
                        }
                    } catch (NumberFormatException exception) {
                        exception.printStackTrace();
                    }
                }
            }, duration);
        }

        /**
         * The plain star fades in at delay and the colored star over it at colorDelay, 100 and 300
         * ms from animateBonuses, so the color appears to fill in.
         */
        private void animateStelle(long delay, long colorDelay) {
            if (stelleView == null ||
                stelleColorView == null) {
                return;
            }

            try {
                // Lower alpha
                stelleView.animate().alpha(1f).setDuration(400).setStartDelay(delay).start();

                // Colored alpha
                stelleColorView.animate().alpha(1f).setDuration(400).setStartDelay(colorDelay).start();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Circles grow from half scale to full over 300, 500 and 700 ms, so they finish inner to
         * outer like a ripple.
         */
        private void animateArrows(long innerDelay, long middleDelay, long outerDelay) {
            if (outerCircle == null ||
                innerCircle == null ||
                middleCircle == null) {
                return;
            }

            try {
                // Inner circle
                innerCircle.animate().alpha(1f).scaleY(1f).scaleX(1f).setDuration(300).start();
                // Middle circle
                middleCircle.animate().alpha(1f).scaleY(1f).scaleX(1f).setDuration(500).start();
                // Outer circle
                outerCircle.animate().alpha(1f).scaleY(1f).scaleX(1f).setDuration(700).start();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        interface AnimationEndListener {
            void onAnimationDone();
        }
    }

    /**
     * Layered icon built in code: star burst, tinted badge background, arrow and arrow-top images,
     * and a bottom text. Level-up uses setLevel and setAccentColor; the badge card uses setBadge.
     * Sizes are fixed from screen width at construction.
     */
    public static class LevelIconView extends FrameLayout {
        private View starBurst;
        private TextView levelText;
        private ImageView arrow;
        private ImageView arrowTop;
        private View badgeBackground;

        public LevelIconView(Context context, AttributeSet attrs) {
            super(context, attrs);
            buildLayers();
        }

        /**
         * Returns early once built, so layers are added only once.
         */
        private void buildLayers() {
            if (starBurst != null) {
                return;
            }

            // Star burst
            starBurst = new View(getContext());
            UiUtils.setBackgroundCompat(starBurst, VectorDrawable.create(getResources(), R.drawable.ic_stelle_crowd_color));
            starBurst.setAlpha(0f);
            // getId() already holds the XML id here because the View constructor applies it before
            // buildLayers runs, so the badge icon instance gets 40% of screen width and others
            // 35%.
            double multiplierIcon = getId() == R.id.fragment_crowd_reward_badge_icon ? 0.4 : 0.35;
            // Example on a 1080 px wide screen: badge icon 432, star and background width 453,
            // arrows 194; level icon 378, 396 and 170.
            int originalWidth = (int) (ViewUtils.getScreenWidth(getContext()) * multiplierIcon);
            int starOriginalWidth = (int) (originalWidth * 1.05f);
            // Burst and background share a size and are stacked in add order, so later views draw
            // above them and the text sits on top.
            FrameLayout.LayoutParams burstParams = new FrameLayout.LayoutParams(
                    starOriginalWidth,
                    originalWidth,
                    Gravity.CENTER
            );
            addView(
                    starBurst,
                    burstParams
            );

            // Badge background
            badgeBackground = new View(getContext());
            UiUtils.setBackgroundCompat(badgeBackground, VectorDrawable.create(getResources(), R.drawable.ic_stelle_crowd));
            badgeBackground.setAlpha(0f);
            FrameLayout.LayoutParams backgroundParams = new FrameLayout.LayoutParams(
                    starOriginalWidth,
                    originalWidth,
                    Gravity.CENTER
            );
            addView(
                    badgeBackground,
                    backgroundParams
            );

            // Arrow
            arrow = new ImageView(getContext());
            arrow.setScaleType(ImageView.ScaleType.FIT_CENTER);
            arrow.setImageDrawable(VectorDrawable.create(getResources(), R.drawable.ic_crowd_reward_level_arrow));
            arrow.setAlpha(0f);
            int arrowOriginalWidth = (int) (originalWidth * 0.45);
            FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
                    arrowOriginalWidth,
                    arrowOriginalWidth,
                    Gravity.CENTER
            );
            addView(
                    arrow,
                    arrowParams
            );

            // Arrow top
            arrowTop = new ImageView(getContext());
            arrowTop.setScaleType(ImageView.ScaleType.FIT_CENTER);
            arrowTop.setImageDrawable(VectorDrawable.create(getResources(), R.drawable.ic_crowd_reward_level_arrow_top));
            arrowTop.setAlpha(0f);
            FrameLayout.LayoutParams arrowTopParams = new FrameLayout.LayoutParams(
                    arrowOriginalWidth,
                    arrowOriginalWidth,
                    Gravity.CENTER
            );
            addView(
                    arrowTop,
                    arrowTopParams
            );

            // Level text
            levelText = new TextView(getContext());
            levelText.setTextSize(32);
            levelText.setLines(1);
            levelText.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
            levelText.setAlpha(0f);
            levelText.getPaint().setFakeBoldText(true);
            FrameLayout.LayoutParams levelParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL
            );
            addView(
                    levelText,
                    levelParams
            );
        }

        /**
         * Sets only the text; its color comes from setAccentColor.
         */
        public void setLevel(int level) {
            levelText.setText(getContext().getString(
                    R.string.crowd_reward_level_level,
                    level
            ));
        }

        /**
         * With a loaded bitmap the arrow view shows it untinted; without one it shows a
         * placeholder tinted with the badge color by multiply. arrowTop is hidden in both cases,
         * and name and background take the badge color.
         */
        public void setBadge(MXMCrowdBadge badge, Bitmap image) {
            try {
                // Load the bitmap
                if (image != null) {
                    arrow.setImageBitmap(image);
                    arrowTop.setVisibility(View.INVISIBLE);
                    arrow.clearColorFilter();
                } else {
                    arrow.setImageResource(R.drawable.placeholder_badge);
                    arrow.setColorFilter(
                        badge.getColorValue(),
                        PorterDuff.Mode.MULTIPLY
                    );
                    arrowTop.setVisibility(View.INVISIBLE);
                }

                // Set text
                levelText.setText(badge.getName());

                // Text color
                levelText.setTextColor(badge.getColorValue());

                // Badge background color
                badgeBackground.getBackground().setColorFilter(
                        badge.getColorValue(),
                        PorterDuff.Mode.MULTIPLY
                );
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        /**
         * Multiply tints the background drawable and arrow with color and sets the text to it,
         * matching the level view to the old rank's color.
         */
        public void setAccentColor(int color) {
            badgeBackground.getBackground().setColorFilter(
                    color,
                    PorterDuff.Mode.MULTIPLY
            );
            levelText.setTextColor(color);
            arrow.setColorFilter(
                    color,
                    PorterDuff.Mode.MULTIPLY
            );
        }

        /**
         * Arrows rise 100 px with an overshoot at 200 ms, star and background fade in at 500 ms
         * and the text at 600 ms; alphas are reset first so the entrance can replay for each
         * badge.
         */
        public void playEntranceAnimation() {
            // Arrow
            arrow.setAlpha(0f);
            arrow.setTranslationY(100f);
            arrow.animate()
                    .alpha(1f)
                    .scaleY(1f)
                    .scaleX(1f)
                    .translationY(0f)
                    .setInterpolator(new OvershootInterpolator())
                    .setStartDelay(200)
                    .start();

            // Arrow top
            arrowTop.setAlpha(0f);
            arrowTop.setTranslationY(100f);
            arrowTop.animate()
                    .alpha(1f)
                    .scaleY(1f)
                    .scaleX(1f)
                    .translationY(0f)
                    .setInterpolator(new OvershootInterpolator())
                    .setStartDelay(200)
                    .start();

            // Star burst
            starBurst.setAlpha(0f);
            starBurst.animate().alpha(1f).setStartDelay(500).start();

            // Badge background
            badgeBackground.setAlpha(0f);
            badgeBackground.animate().alpha(1f).setStartDelay(500).start();

            // Level text
            levelText.setAlpha(0f);
            levelText.animate().alpha(1f).setStartDelay(600).start();
        }
    }

    /**
     * Non-static so it can write into the fragment's badgeBitmaps; a failed load leaves no entry,
     * which makes the badge show its placeholder.
     */
    class BitmapCacheTarget implements Target {
        private String url;

        BitmapCacheTarget(String url) {
            this.url = url;
        }

        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // The map exists because preloadBadgeImages creates it before issuing any request.
            badgeBitmaps.put(url, bitmap);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
    }

    /**
     * Downloads one image URL off the UI thread with Picasso, saves it to a file and passes the
     * file URI and text to ShareUtils.shareImage. It holds the fragment weakly and checks it at
     * each stage, so a pending task does not keep a closed screen alive. Subclasses add tracking
     * through onShared.
     */
    static class ShareImageTask extends BackgroundTask<String, Void, Bitmap> {
        private WeakReference<CrowdRewardFragment> fragmentRef;
        private String shareText;

        ShareImageTask(CrowdRewardFragment fragment, String shareText) {
            super();
            this.fragmentRef = new WeakReference<>(fragment);
            this.shareText = shareText;
        }

        /**
         * onPreExecute runs on the UI thread, so the dialog can be shown here.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // This method is on UI Thread
            CrowdRewardFragment fragment = fragmentRef.get();
            if(fragment == null) {
                return;
            }

            // Show progress dialog
            fragment.showProgressDialog();
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            return fetchBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            shareBitmap(bitmap);
        }

        /**
         * Runs on the background thread and renames it with the task class for debugging. Returns
         * null when the fragment or its context is gone or the download fails.
         */
        protected Bitmap fetchBitmap(String... urls) {
            // Set thread name
            Thread.currentThread().setName("AsyncTask - " + getClass().getName());

            // Get reference to fragment
            CrowdRewardFragment fragment = fragmentRef.get();
            if(fragment == null) {
                return null;
            }

            // Initialize the bitmap
            Bitmap bitmap = null;
            Context context = fragment.getContext();
            if(context == null) {
                return bitmap;
            }

            // Get the bitmap using picasso
            String url = urls[0];
            // Only the first execute parameter is used; execute is called with exactly one URL.
            try {
                // Picasso's get() loads synchronously, which is why it runs in doInBackground; an
                // IOException leaves the bitmap null.
                bitmap = Picasso.with(context)
                                .load(url)
                                .get();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        /**
         * Runs on the UI thread after the download. A null bitmap just closes the dialog.
         * Otherwise the bitmap is saved and shared, and the finally block closes the dialog and
         * recycles the bitmap once it is on disk.
         */
        protected void shareBitmap(Bitmap bitmap) {
            // Get reference to fragment
            CrowdRewardFragment rewardFragment = fragmentRef.get();
            if(rewardFragment == null) {
                return;
            }

            // Make sure we have the bitmap
            if(bitmap == null) {
                // Without an image there is nothing to share, so the dialog is closed and no share
                // starts.
                rewardFragment.dismissProgressDialog();
                if (bitmap != null) {
                    bitmap.recycle();
                }
                return;
            }

            // Save bitmap to file
            try {
                Context context = rewardFragment.getContext();
                if(context == null) {
                    return;
                }

                // Build temporary file URI, named after this task's hash code
                Uri imageUri = ShareUtils.getFileUriFromPath(
                        context,
                        ShareUtils.saveBitmap(context,
                                String.valueOf(hashCode()),
                                true,
                                bitmap)
                );

                // Start share intent
                int requestCode = 456;
                // A fragment's context is its host activity, which is needed to start the share
                // with a request code.
                Activity activity = (Activity) context;
                ShareUtils.shareImage(activity, requestCode, null, this.shareText, imageUri);
                // Tracking runs only when saving and starting the share did not throw.
                onShared(rewardFragment);
            } finally {
                // Dismiss progress dialog
                rewardFragment.dismissProgressDialog();

                // Recycle bitmap
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        /**
         * No-op hook called after a share starts; subclasses override it for analytics.
         */
        protected void onShared(CrowdRewardFragment fragment) {

        }
    }

    /**
     * Shares the rank badge image for the new level and logs a level share event.
     */
    static class LevelShareTask extends ShareImageTask {
        private int level;

        LevelShareTask(CrowdRewardFragment fragment, String shareText, int level) {
            super(fragment, shareText);
            this.level = level;
        }

        @Override
        protected void onShared(CrowdRewardFragment fragment) {
            super.onShared(fragment);
            if (fragment == null) {
                return;
            }

            fragment.trackLevelShare(level);
        }
    }

    /**
     * Shares the badge's share card image and logs a badge share event.
     */
    static class BadgeShareTask extends ShareImageTask {
        private MXMCrowdBadge badge;

        BadgeShareTask(CrowdRewardFragment fragment, String shareText, MXMCrowdBadge badge) {
            super(fragment, shareText);
            this.badge = badge;
        }

        @Override
        protected void onShared(CrowdRewardFragment fragment) {
            super.onShared(fragment);
            if (fragment == null) {
                return;
            }

            fragment.trackBadgeShare(badge);
        }
    }

    /**
     * Bottom CTA advances or finishes; the level and badge buttons start a share task.
     */
    class ClickHandler implements View.OnClickListener {
        private ClickHandler() {
        }

        @Override
        public void onClick(View v) {
            int id =  v.getId();
            if(id == R.id.fragment_crowd_reward_cta) {
                // Clicks during an entrance are dropped, not queued.
                if (animating) {
                    return;
                }

                // Decide on next step
                int nextStep = -1;
                // From thanks: points if there are bonuses, else badges. From points: level if it
                // changed, else badges. From level or a badge: the next badge if any. Anything
                // else leaves -1 and finishes. Example with no bonuses and one badge: thanks, then
                // badge 0, then finish.
                if (uiStatus == 0 && hasBonuses()) {
                    nextStep = 1;
                } else if (uiStatus == 0 && hasNextBadge()) {
                    nextStep = 3;
                } else if (uiStatus == 1 && hasLevelChanged()) {
                    nextStep = 2;
                } else if (uiStatus == 1 && hasNextBadge()) {
                    nextStep = 3;
                } else if (uiStatus == 1 && hasNextBadge()) {
                    nextStep = 3;
                } else if (uiStatus == 2) {
                    if (hasNextBadge()) {
                        nextStep = 3;
                    } else {
                        nextStep = -1;
                    }
                } else if (uiStatus == 3 && hasNextBadge()) {
                    nextStep = 3;
                } else if (uiStatus == 3 && !hasNextBadge()) {
                    nextStep = -1;
                }

                // Check status
                if (nextStep < 0) {
                    // -1 ends the reward screen by finishing the host activity.
                    getActivity().finish();
                } else {
                    proceedToStep(nextStep);
                }
            } else if(id == R.id.fragment_crowd_reward_level_cta) {
                try {
                    // Both the share text and the tracked level use the new rank level.
                    String shareText = getResources().getString(R.string.crowd_reward_level_share_message, postFeedback.getUserScore().getRankLevel());
                    new LevelShareTask(CrowdRewardFragment.this, shareText, postFeedback.getUserScore().getRankLevel())
                            .execute(postFeedback.getUserScore().getRankBadgeUrl());
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            } else if(id == R.id.fragment_crowd_reward_badge_cta) {
                try {
                    // Get current badge
                    MXMCrowdBadge badge = postFeedback.getBadges().get(badgeIndex);
                    // Character.toChars turns the code point into one or two chars, so a code
                    // point above 16 bits still becomes a valid String argument.
                    String shareText = getResources().getString(R.string.crowd_reward_badge_share_message, badge.getName(), new String(Character.toChars(127942)) );
                    // Shares the badge's share card image rather than the icon shown on screen.
                    new BadgeShareTask(CrowdRewardFragment.this, shareText, badge).execute(badge.getShareCardUrl());
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
