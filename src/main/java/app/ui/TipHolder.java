/*
 * Base for the bottom tip cards. create picks the subclass for a TipType. The constructor inflates
 * a CoordinatorLayout whose ViewStub gets that type's content layout, a screen-dependent width and
 * an optional swipe-to-dismiss behavior. It then tints the card, wires any buttons and calls
 * setUpViews. Clicks go to an optional listener, and a swipe dismissal is reported as a
 * negative-button click.
 */
package app.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.SwipeDismissBehavior;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class TipHolder extends BaseHolder
        implements View.OnClickListener, SwipeDismissBehavior.OnDismissListener {

    public TipType type;

    private CoordinatorLayout coordinator;
    private ViewStub stub;

    private View.OnClickListener clickListener;

    protected ViewGroup container;

    protected TextView negativeButton;
    protected TextView positiveButton;

    public static TipHolder create(Context context, TipType type, ViewGroup parent) {
        // Any null argument, or a type with no case below, returns null instead of throwing.
        if (context == null || type == null || parent == null) {
            return null;
        }

        switch (type) {
            case FACEBOOK_LIKE:
                FacebookLikeTipHolder holder = new FacebookLikeTipHolder(context, type, parent);
                // This only logs; the holder is returned either way.
                if (FacebookLikeUtils.isLikeEnabled(holder.likeButton)) {
                    AppLogger.info("FBLIKE", "LIKED");
                }
                return holder;
            case APP_RATER:
                return new AppRaterTipHolder(context, type, parent);
            case FLOATING_PERMISSION:
                return new FloatingPermissionTipHolder(context, type, parent);
            case GAMIFICATION_USER_SCORE:
                return new GamificationTipHolder(context, type, parent);
            case GET_PREMIUM:
                return new GetPremiumTipHolder(context, type, parent);
            case LOCKSCREEN:
                return new LockscreenTipHolder(context, type, parent);
        }

        return null;
    }

    public TipHolder(Context context, TipType type, ViewGroup parent) {
        this(context, type, parent, true);
    }

    public TipHolder(Context context, TipType type, ViewGroup parent, boolean swipable) {
        // Inflated without attaching, so getParentView returns null until the root is added to a
        // parent.
        super(context, LayoutInflater.from(context).inflate(R.layout.tip_holder, parent, false));

        this.type = type;

        coordinator = (CoordinatorLayout) getRoot();
        // tip_holder must have a ViewStub as the coordinator's first child, or this cast fails.
        stub = (ViewStub) coordinator.getChildAt(0);
        stub.setLayoutResource(type.getContentLayoutId());

        // A phone in portrait keeps full width. A phone in landscape and a tablet in portrait use
        // 70% of the screen width, and a tablet in landscape uses 50%: a 1280 px tablet in
        // landscape gets 640 px.
        int width = LinearLayout.LayoutParams.MATCH_PARENT;

        if (!ViewUtils.isTabletLayout(getContext())
                && ViewUtils.isLandscape(getContext())) {
            width = (int) (ViewUtils.getScreenWidth(getContext()) * 0.7f);
        } else if (ViewUtils.isTabletLayout(getContext())
                && !ViewUtils.isLandscape(getContext())) {
            width = (int) (ViewUtils.getScreenWidth(getContext()) * 0.7f);
        } else if (ViewUtils.isTabletLayout(getContext())
                && ViewUtils.isLandscape(getContext())) {
            width = (int) (ViewUtils.getScreenWidth(getContext()) * 0.5f);
        }

        CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                width,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

        if (swipable) {
            // Fading starts after a swipe of half the width and ends at 0.8 of it; direction 2 is
            // SWIPE_DIRECTION_ANY.
            SwipeDismissBehavior<View> swipe = new SwipeDismissBehavior<>();
            swipe.setStartAlphaSwipeDistance(0.5f);
            swipe.setSwipeDirection(2);
            swipe.setEndAlphaSwipeDistance(0.8f);
            swipe.setListener(this);

            params.setBehavior(swipe);
        }

        // Set on the stub before inflate, which passes these params to the inflated content.
        stub.setLayoutParams(params);

        container = (ViewGroup) stub.inflate();
        container.setBackgroundResource(R.drawable.mxm_dialog_bg);
        // MULTIPLY tints the shared dialog drawable with the type's color; subclasses may later
        // replace the filter or the background.
        container.getBackground().setColorFilter(type.getBackgroundColor(getContext()), PorterDuff.Mode.MULTIPLY);

        if (!ViewUtils.isPreLollipop()) {
            container.setElevation(ViewUtils.dpToPx(12, getContext()));
            container.setClipToOutline(false);
        }

        // Being clickable, the card takes touches instead of letting them reach views behind it.
        container.setFocusable(true);
        container.setClickable(true);

        negativeButton = (TextView) container.findViewById(R.id.holder_tip_btn_negative);
        // The buttons are optional per content layout; only the ones found get this click
        // listener.
        if (negativeButton != null) {
            negativeButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
            negativeButton.setOnClickListener(this);
        }

        positiveButton = (TextView) container.findViewById(R.id.holder_tip_btn_positive);
        if (positiveButton != null) {
            positiveButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
            positiveButton.setOnClickListener(this);
        }

        // Runs last, once the container and buttons exist. Subclass fields assigned in it must
        // have no initializers, because those run only after this constructor returns.
        setUpViews();
    }

    public void setUpViews() {

    }

    @Override
    public View getRootView() {
        return container;
    }

    public View getParentView() {
        if (getRoot() == null) return null;

        return (View) getRoot().getParent();
    }

    @Override
    public void onClick(View view) {
        // Exceptions from the listener are printed rather than thrown.
        try {
            if (clickListener != null) {
                clickListener.onClick(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDismiss(View view) {
        // Dispatches dynamically, so a subclass's negative-button handling also runs for swipes;
        // negativeButton is null when the layout lacks it.
        onClick(negativeButton);
    }

    @Override
    public void onDragStateChanged(int state) {
    }

    public enum TipType {
        FLOATING_PERMISSION,
        FACEBOOK_LIKE,
        APP_RATER,
        GAMIFICATION_USER_SCORE,
        GET_PREMIUM,
        LOCKSCREEN;

        public int getContentLayoutId() {
            switch (this) {
                case FLOATING_PERMISSION:
                    return R.layout.tip_holder_floating;
                case FACEBOOK_LIKE:
                    return R.layout.tip_holder_facebook;
                case APP_RATER:
                    return R.layout.tip_holder_apprater;
                case GAMIFICATION_USER_SCORE:
                    return R.layout.tip_holder_gamification_user_score;
                case GET_PREMIUM:
                    return R.layout.tip_holder_get_premium;
                case LOCKSCREEN:
                    return R.layout.tip_holder_lockscreen;
            }

            return 0;
        }

        public int getBackgroundColor(Context context) {
            switch (this) {
                case FLOATING_PERMISSION:
                    // The floating-permission color depends on whether Spotify is installed.
                    boolean isSpotify = ShareUtils.isSpotifyInstalled(context);
                    return ColorUtils.resolveColor(context,
                            isSpotify ? R.color.notification_tip_bg_spotify : R.color.notification_tip_bg);
                case FACEBOOK_LIKE:
                    return Color.WHITE;
                case APP_RATER:
                    return Color.WHITE;
                case GAMIFICATION_USER_SCORE:
                    return Color.WHITE;
                case GET_PREMIUM:
                    return PremiumPrompt.getPrimaryColor(context);
                case LOCKSCREEN:
                    // MULTIPLY with transparent leaves the lockscreen card's background blank
                    // until LockscreenTipHolder replaces it.
                    return Color.TRANSPARENT;
            }

            return 0;
        }

    }
}
