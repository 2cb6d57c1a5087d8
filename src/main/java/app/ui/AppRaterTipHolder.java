/*
 * Drives a two-step rating tip: the user taps one of five stars, and after a short delay the star
 * row fades out and a dialog asks either to rate (fifth star) or to send feedback (any lower
 * star). The integer state field records which dialog is showing and decides what the positive and
 * negative buttons do in onClick, so setUpViews must run before any click or state switch. Star
 * taps and button actions are reported through trackEvent, and clicks end by passing the view to
 * the base class's onClick.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class AppRaterTipHolder extends TipHolder {
    private ViewGroup ratingContainer;
    private ViewGroup dialogContainer;
    private ImageView[] starViews;
    private TextView messageView;
    private ImageView iconView;
    private TextView ratingMessageView;
    private TextView titleView;
    /**
     * Which dialog is shown: 0 before any star leads to a dialog, 1 for the rate dialog, 2 for the
     * feedback dialog; the show methods use it to skip repeated switches, and onClick uses it to
     * choose button actions.
     */
    private int state = 0; // 1 : RATE_STATE , 2: FEEDBACK_STATE
    /**
     * Number of highlighted stars as kept by highlightStars (0 after setup); it is reported when
     * the tip is closed.
     */
    private int selectedStars = 0;

    private WeakHandler handler = new WeakHandler();

    public AppRaterTipHolder(Context context, TipType type, ViewGroup viewGroup) {
        super(context, type, viewGroup);
    }

    @Override
    public void setUpViews() {
        super.setUpViews();

        ratingContainer = (ViewGroup) getRootView().findViewById(R.id.tip_holder_apprater_rater);
        ratingMessageView = (TextView) ratingContainer.findViewById(R.id.tip_holder_apprater_rater_msg);
        ratingMessageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(this.getContext()));

        // The array is allocated once and refilled on each setup call; each star gets its own
        // mutated drawable, so its state is not shared with other drawables loaded from the same
        // resource.
        if (starViews == null) starViews = new ImageView[5];
        starViews[0] = (ImageView) ratingContainer.findViewById(R.id.tip_holder_apprater_star0);
        starViews[0].setImageDrawable(DrawableUtils.getDrawable(getContext().getResources(), R.drawable.star,getContext().getTheme()).mutate());
        starViews[0].setOnClickListener(this);
        starViews[1] = (ImageView) ratingContainer.findViewById(R.id.tip_holder_apprater_star1);
        starViews[1].setOnClickListener(this);
        starViews[1].setImageDrawable(DrawableUtils.getDrawable(getContext().getResources(), R.drawable.star,getContext().getTheme()).mutate());
        starViews[2] = (ImageView) ratingContainer.findViewById(R.id.tip_holder_apprater_star2);
        starViews[2].setOnClickListener(this);
        starViews[2].setImageDrawable(DrawableUtils.getDrawable(getContext().getResources(), R.drawable.star,getContext().getTheme()).mutate());
        starViews[3] = (ImageView) ratingContainer.findViewById(R.id.tip_holder_apprater_star3);
        starViews[3].setOnClickListener(this);
        starViews[3].setImageDrawable(DrawableUtils.getDrawable(getContext().getResources(), R.drawable.star,getContext().getTheme()).mutate());
        starViews[4] = (ImageView) ratingContainer.findViewById(R.id.tip_holder_apprater_star4);
        starViews[4].setOnClickListener(this);
        starViews[4].setImageDrawable(DrawableUtils.getDrawable(getContext().getResources(), R.drawable.star,getContext().getTheme()).mutate());
        // Passing -1 tints every star grey and resets selectedStars to 0.
        highlightStars(-1);

        dialogContainer = (ViewGroup) getRootView().findViewById(R.id.tip_holder_apprater_dialog);

        iconView = (ImageView) dialogContainer.findViewById(R.id.tip_holder_apprater_icon);
        titleView = (TextView) dialogContainer.findViewById(R.id.tip_holder_apprater_title);
        titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(this.getContext()));

        messageView = (TextView) dialogContainer.findViewById(R.id.tip_holder_apprater_msg);
        messageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(this.getContext()));
    }

    /**
     * Tints stars 0..count gold and the rest grey, then stores count + 1 as the selected total;
     * for example, count 2 colours the first three stars and sets selectedStars to 3. Values below
     * -1 or above the array length are ignored, leaving colours and selection unchanged.
     */
    public void highlightStars(int count) {
        if (count < -1 || count > starViews.length) return;
        for (int i = 0; i < starViews.length; ++i) {
            int color = (i <= count) ? Color.parseColor("#FFFFD162") : ColorUtils.getColor(getContext(), R.color.gray_DDDDDD);
            starViews[i].setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
        selectedStars =  count + 1;
    }

    public void showFeedbackState() {
        // The guard stops a second delayed star callback from replaying the switch animation when
        // the feedback dialog is already up.
        if (state == 2) return;

        iconView.setImageResource(R.drawable.tip_apprater_shocked);
        titleView.setText(R.string.tip_app_rater_feedback_title);
        messageView.setText(R.string.tip_app_rater_feedback_msg);
        positiveButton.setText(R.string.tip_app_rater_feedback);
        switchToDialog();
        state = 2;
    }

    public void showRateState() {
        // Same guard as the feedback state; a later switch from feedback to rate still goes
        // through.
        if (state == 1) return;

        iconView.setImageResource(R.drawable.tip_apprater_happy);
        titleView.setText(R.string.tip_app_rater_rate_title);
        messageView.setText(R.string.tip_app_rater_rate_msg);
        positiveButton.setText(R.string.tip_app_rater_rate);
        switchToDialog();
        state = 1;
    }

    /**
     * Cross-fades from the star row to the dialog. The star container is set INVISIBLE only once
     * its fade ends, so it keeps its layout space, while the dialog is made fully transparent
     * before it becomes visible and fades in.
     */
    public void switchToDialog() {
        ratingContainer.animate().alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                ratingContainer.setVisibility(View.INVISIBLE);
            }
        }).start();
        dialogContainer.setAlpha(0);
        dialogContainer.setVisibility(View.VISIBLE);
        dialogContainer.animate().alpha(1).start();
    }

    @Override
    public void onClick(View v) {
        try {
            int id = v.getId();

            int selected = -1;

            // Maps a star id to its zero-based index; the button branches leave selected at -1, so
            // the star handling below is skipped.
            if (id == R.id.tip_holder_apprater_star0) { selected = 0;
            } else if (id == R.id.tip_holder_apprater_star1) { selected = 1;
            } else if (id == R.id.tip_holder_apprater_star2) { selected = 2;
            } else if (id == R.id.tip_holder_apprater_star3) { selected = 3;
            } else if (id == R.id.tip_holder_apprater_star4) { selected = 4;
            } else if (id == R.id.holder_tip_btn_positive){
                // In the rate dialog, the positive button turns off future rating prompts before
                // handing off to RatingHelper.openPlayStore, and logs the action with a count of
                // 5.
                if(state == 1){
                    RatingHelper.disableRating(getContext());
                    RatingHelper.openPlayStore(getContext());
                    trackEvent("rating_rate_the_app", 5);
                }else if(state == 2){
                    // Rating prompts are disabled before the support intent is started, so they
                    // stay off even when no activity can handle the intent and only a toast is
                    // shown.
                    try{
                        RatingHelper.disableRating(getContext());
                        getContext().startActivity(SupportReportHelper.createSupportIntent(getContext()));
                    }catch(ActivityNotFoundException ex){
                        if(getContext()!=null)
                           Toast.makeText(getContext(), R.string.fragment_settings_error_send_feedback, Toast.LENGTH_SHORT).show();
                    }
                }
            } else if(id ==  R.id.holder_tip_btn_negative){
                // Closing logs how many stars were picked. After the feedback dialog, prompts are
                // disabled; in any other state (no star yet, or the rate dialog) the rating
                // counters are reset instead.
                trackEvent("rating_closed", selectedStars);
                if(state == 2){
                    RatingHelper.disableRating(getContext());
                }else{
                    RatingHelper.resetRatingCounters(getContext());
                }
            }
            // A star tap highlights up to the tapped star at once, then after 500 ms shows the
            // rate dialog for index 4 or the feedback dialog for any other index; for example,
            // tapping the third star logs 3 and leads to feedback.
            if (selected >= 0) {
                highlightStars(selected);
                trackEvent("rating_rated", selected + 1);
                final int rating = selected;
                getRoot().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (rating >= 4)
                            showRateState();
                        else
                            showFeedbackState();
                    }

                }, 500);
            }
        }catch(Resources.NotFoundException ex){
            ex.printStackTrace();
        }
        // Reached after both star and button clicks, so the base class sees each of them.
        super.onClick(v);
    }

    /**
     * Sends a named analytics event tagged with the app_tip context and a star count; any
     * exception is printed and swallowed, so tracking does not interrupt the click flow.
     */
    private void trackEvent(String name, int stars){
        try{
            Bundle bundle = new Bundle();
            bundle.putString("context", "app_tip");
            bundle.putInt("stars", stars);
            AnalyticsHelper.sendFacebookEvent(name, bundle);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
