/*
 * Runs a one-question survey card inside a floating lyrics host view. The card's layout comes from
 * a ViewStub or an already inflated view, and it gets one option view per answer type of the track
 * action. It slides in and out by animating the height of backgroundContainer. The state moves
 * from GET_STARTED to SHOW_QUESTION (through the get-started button or skip-intro), then to
 * SELECTION when an option is tapped, then to ANSWERED when SubmitAnswerTask delivers the server
 * result. The slide-in, the question step and each selection send a survey event timed from
 * shownAtMillis. hideRunnable, posted on handler, auto-hides an unanswered intro, and cancelHide
 * withdraws it.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landalor.android.model.actions.MXMTrackAction;
import com.landalor.android.model.actions.MXMTrackActionType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class LyricsQuestionsFooterView extends ViewGroup implements View.OnClickListener, LyricsQuestionView.OnQuestionClickListener {

    private Context context;
    /**
     * Host view that is searched for the stub and for most of the survey containers.
     */
    private FloatingLyricsView hostView;
    private int stubId;
    /**
     * Question id taken from the track action and sent with every event and with the answer.
     */
    private String actionId;
    /**
     * Stays null until an option is tapped, so events sent before then carry no answer.
     */
    private String selectedAnswer;
    private MXMTrackAction trackAction;
    private long trackId;
    private long lyricsId;
    /**
     * Filled in the constructor in the answer map's iteration order, then added to optionsLayout
     * by setupViews.
     */
    private ArrayList<LyricsQuestionView> options = new ArrayList<>();
    private boolean hasSubtitle;
    private TextView notNowButton;
    private View backgroundContainer;
    private ProgressBar progressBar;
    private View resultTvContainer;
    private LinearLayout optionsLayout;
    private ViewGroup footerRoot;
    private View getStartedContainer;
    private View questionsContainer;
    private View answeredContainer;
    private LinearLayout getStartedTextContainer;
    /**
     * Current survey step; it decides which events are sent, which taps count and what
     * onVisibilityChanged reports.
     */
    private TrackActionsManager.SurveyStep state = TrackActionsManager.SurveyStep.GET_STARTED;
    /**
     * Set when animateIn starts the slide-in; trackEvent subtracts it to get elapsed milliseconds.
     */
    private long shownAtMillis;
    /**
     * Natural height of the card from animateIn; animateOut restores it after hiding so the layout
     * is full size next time.
     */
    private int measuredHeight;
    private Callback callback;
    /**
     * Non-null only while an auto-hide is pending; cancelHide clears it.
     */
    private Handler handler;
    /**
     * Posted by animateIn only when the intro is shown; it slides the card out if the user has not
     * acted within the repeat delay.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            animateOut();
        }
    };

    public LyricsQuestionsFooterView(Context context, FloatingLyricsView hostView, int stubId, long trackId, long lyricsId, boolean hasSubtitle, MXMTrackAction trackAction, Callback callback) {
        super(context);

        this.context = context;
        this.hostView = hostView;
        this.stubId = stubId;
        this.trackAction = trackAction;
        this.trackId = trackId;
        this.hasSubtitle = hasSubtitle;
        this.lyricsId = lyricsId;
        this.actionId = trackAction.getQuestionId();
        this.callback = callback;


        if (trackAction != null && trackAction.getTypeIdList() != null) {
            LinkedHashMap<String, MXMTrackActionType> mapTypes = trackAction.getTypeIdList().getTypes();
            if (mapTypes != null) {
                // Iterates over a shallow copy so that iterator.remove() empties only the copy,
                // leaving the track action's own map intact. LinkedHashMap keeps insertion order,
                // so the options appear in the order the types were added.
                LinkedHashMap<String, MXMTrackActionType> cloneMap = (LinkedHashMap<String, MXMTrackActionType>) mapTypes.clone();
                for (Iterator<Map.Entry<String, MXMTrackActionType>> iterator = cloneMap.entrySet().iterator(); iterator.hasNext(); ) {
                    Map.Entry<String, MXMTrackActionType> entry = iterator.next();
                    // Each entry becomes an option view keyed by its answer key, with this footer
                    // as its click listener.
                    options.add(new LyricsQuestionView(
                            getContext(),
                            this,
                            entry.getKey(),
                            entry.getValue(),
                            TrackActionsManager.DisplayLocation.FLOATING_FOOTER_VIEW));
                    iterator.remove();
                }
            }
        }
        // Runs last because it adds the option views built above to the layout.
        setupViews();
    }

    private void setupViews() {
        // The stub is inflated only on first use; ViewStub removes itself when inflated, so later
        // footers on the same host fall back to the already inflated view found by id.
        ViewStub stub = (ViewStub) hostView.findViewById(stubId);
        if (stub != null) {
            footerRoot = (ViewGroup) stub.inflate();
        } else {
            footerRoot = (ViewGroup) hostView.findViewById(R.id.lyrics_questions_floating_view);
        }
        // With neither view present, nothing else is set up.
        if (footerRoot == null) {
            return;
        }

        backgroundContainer = footerRoot.findViewById(R.id.background_container);
        // Multiply-tints the existing background drawable instead of replacing it.
        backgroundContainer.getBackground().setColorFilter(ColorUtils.getColor(context, R.color.light_blue_1C9DB8), PorterDuff.Mode.MULTIPLY);

        TextView questionTv = (TextView) footerRoot.findViewById(R.id.lyrics_question_tv);
        questionTv.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        questionTv.setText(trackAction.getText());

        notNowButton = (TextView) footerRoot.findViewById(R.id.lyrics_questions_not_now_tv);
        notNowButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        notNowButton.setOnClickListener(this);

        TextView getStartedButton = (TextView) footerRoot.findViewById(R.id.lyrics_questions_get_started_tv);
        getStartedButton.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        getStartedButton.setOnClickListener(this);

        ((TextView) footerRoot.findViewById(R.id.answer_result_tv))
                .setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

        ((TextView) footerRoot.findViewById(R.id.lyrics_question_presentation_tv))
                .setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

        getStartedTextContainer = (LinearLayout) hostView.findViewById(R.id.get_started_tv_container);
        getStartedContainer = hostView.findViewById(R.id.get_started_container);
        questionsContainer = hostView.findViewById(R.id.lyrics_questions_container);
        answeredContainer = footerRoot.findViewById(R.id.answered_container);
        resultTvContainer = footerRoot.findViewById(R.id.result_tv_container);

        optionsLayout = ((LinearLayout) hostView.findViewById(R.id.scrollable_layout));
        // Clears options left by an earlier footer on the same host.
        optionsLayout.removeAllViews();
        for (LyricsQuestionView option : options) {
            // A view can have only one parent, so an option still attached elsewhere is detached
            // before addView.
            if(option.getParent() != null) {
                ((ViewGroup)option.getParent()).removeView(option);
            }
            optionsLayout.addView(option);
            // Puts a zero-height spacer, as wide as R.dimen.margin, between options but not after
            // the last one; three options give option, spacer, option, spacer, option.
            if (!option.equals(options.get(options.size() - 1))) {
                View emptyView = new View(optionsLayout.getContext());
                emptyView.setLayoutParams(new LayoutParams((int)getContext().getResources().getDimension(R.dimen.margin), 0));
                optionsLayout.addView(emptyView);
            }

        }

        progressBar = (ProgressBar) hostView.findViewById(R.id.lyrics_questions_progressbar);
        ((ProgressBar) progressBar.findViewById(R.id.lyrics_questions_progressbar)).
                getIndeterminateDrawable().
                setColorFilter(ColorUtils.getColor(context, R.color.white), PorterDuff.Mode.MULTIPLY);

        // Resets a possibly reused layout to its first step, with alpha restored to 1 after
        // earlier cross-fades.
        getStartedContainer.setVisibility(View.VISIBLE);
        getStartedContainer.setAlpha(1);
        questionsContainer.setVisibility(View.GONE);
        questionsContainer.setAlpha(1);
        answeredContainer.setVisibility(View.GONE);
        answeredContainer.setAlpha(1);
        resultTvContainer.setVisibility(View.GONE);

        // The progress bar shows while an answer is pending; deliverResult later cross-fades it to
        // the result text.
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setAlpha(1);

        if(callback != null) {
            callback.onHidden();
        }
        // Skip-intro starts directly on the question, with no get-started step and no auto-hide.
        if (trackAction.isSkipIntro()) {
            state = TrackActionsManager.SurveyStep.SHOW_QUESTION;
            getStartedContainer.setVisibility(View.GONE);
            questionsContainer.setVisibility(View.VISIBLE);
        }
        // Slides in after 500 ms, and only if the host is not expanded by then; the host width
        // bounds the card's width.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!hostView.isExpanded()) {
                    animateIn(hostView.getWidth());
                }
            }
        }, 500);
    }

    private void trackEvent() {

        // Sends the current step, ids, answer and time since shownAtMillis; an answer tapped 4000
        // ms after the slide-in reports 4000.
        TrackActionsManager.sendSurveyEvent(context, TrackActionsManager.DisplayLocation.FLOATING_FOOTER_VIEW,
                state, actionId, lyricsId, trackId,
                selectedAnswer, System.currentTimeMillis() - shownAtMillis);
    }

    public void animateIn(int widthExactly) {

        // Measures at most the given width with free height; a 1080 px host yields the card's
        // natural height for that width, which becomes the target of a 0-to-height animation.
        int widthSpec = MeasureSpec.makeMeasureSpec(widthExactly, MeasureSpec.AT_MOST);
        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);//0 will let the layout adjust its contents
        backgroundContainer.measure(widthSpec, heightSpec);
        measuredHeight = backgroundContainer.getMeasuredHeight();

        AnimatorSet animatorSet = ViewUtils.animateHeight(backgroundContainer, 0, measuredHeight);

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The footer becomes visible only as the growth begins; with skip-intro, the
                // options stay INVISIBLE so they keep their space while the card grows.
                footerRoot.setVisibility(View.VISIBLE);
                if (trackAction.isSkipIntro()) {
                    optionsLayout.setVisibility(View.INVISIBLE);
                }

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (optionsLayout.getVisibility() != View.VISIBLE) {
                    // A zero-length alpha animation whose start callback makes the options visible
                    // once the card is full height.
                    optionsLayout.animate().alpha(1).setDuration(0).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            super.onAnimationStart(animation);
                            optionsLayout.setVisibility(View.VISIBLE);
                        }
                    });
                }
                // Reports GET_STARTED, or SHOW_QUESTION when the intro was skipped.
                trackEvent();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
        // The auto-hide and the last-track record apply only when the intro is shown; the delay
        // comes from TrackActionsManager for this location.
        if (trackAction != null && !trackAction.isSkipIntro()) {
            handler = new Handler();
            long delay = TrackActionsManager.getRepeatDelayMillis(TrackActionsManager.DisplayLocation.FLOATING_FOOTER_VIEW);
            handler.postDelayed(hideRunnable, delay);
            TrackActionsManager.setLastTrackId(lyricsId, TrackActionsManager.DisplayLocation.FLOATING_FOOTER_VIEW);
        }
        // Set synchronously after start(), so the end-of-animation event already measures from
        // here.
        shownAtMillis = System.currentTimeMillis();
    }

    @Override
    public void onQuestionSelected(LyricsQuestionView questionView, boolean isSelected) {
        // Taps during GET_STARTED or after ANSWERED are ignored. A further tap while still in
        // SELECTION repeats selectAnswer with the new key.
        if (state.equals(TrackActionsManager.SurveyStep.SHOW_QUESTION) || state.equals(TrackActionsManager.SurveyStep.SELECTION)) {
            selectAnswer(questionView);
        }
    }

    private void selectAnswer(LyricsQuestionView questionView) {
        selectedAnswer = questionView.getAnswerKey();
        this.state = TrackActionsManager.SurveyStep.SELECTION;
        trackEvent();
        // Swaps the question for the answered container, which holds the progress bar, while the
        // answer is submitted off the main thread.
        ViewUtils.crossFade(questionsContainer, answeredContainer);
        AsyncTaskUtils.executeOnThreadPool(new SubmitAnswerTask());
    }

    /**
     * No children are ever added to this ViewGroup itself; the visible card lives in footerRoot
     * inside hostView, so there is nothing to place here.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

    }

    private void animateOut() {
        // Shrinks from the current height to 0.
        AnimatorSet animatorSet = ViewUtils.animateHeight(backgroundContainer, backgroundContainer.getHeight(), 0);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                footerRoot.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (callback != null) {
                    // Reports true when the user got past the intro, i.e. the state is anything
                    // but GET_STARTED.
                    boolean isVisible = state != TrackActionsManager.SurveyStep.GET_STARTED;
                    callback.onVisibilityChanged(isVisible);
                }

                footerRoot.setVisibility(GONE);
                // Resets the horizontal scroll of the options so the next showing starts at the
                // first one.
                View scrollView = footerRoot.findViewById(R.id.horizontal_scrollview);
                if (scrollView != null) {
                    scrollView.scrollTo(0, 0);
                }
                // Instantly restores the full height while the footer is GONE, so the next
                // slide-in or reuse starts from a full-size layout.
                ViewUtils.animateHeight(backgroundContainer, 0, measuredHeight).setDuration(0).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
        // Withdraws a pending auto-hide so this slide-out is not repeated later.
        cancelHide();
    }

    private void cancelHide() {
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
            handler =null;
        }
    }

    @Override
    public void onClick(View v) {
        // Once answered, any click closes the card, in addition to the per-button handling below.
        if (state == TrackActionsManager.SurveyStep.ANSWERED) {
            animateOut();
        }
        if (v.getId() == R.id.lyrics_questions_not_now_tv) {
            animateOut();
        } else if (v.getId() == R.id.lyrics_questions_get_started_tv) {
            showQuestions();
        }
    }

    private void showQuestions() {
        // The user engaged, so the intro auto-hide no longer applies.
        cancelHide();
        this.state = TrackActionsManager.SurveyStep.SHOW_QUESTION;
        trackEvent();

        // Posted so that measuring runs after pending layout passes, when the containers have real
        // sizes.
        getStartedTextContainer.post(new Runnable() {
            @Override
            public void run() {


                Runnable onStart = new Runnable() {
                    @Override
                    public void run() {

                        int widthSpec = MeasureSpec.makeMeasureSpec(getStartedContainer.getWidth(), MeasureSpec.AT_MOST);
                        int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);//0 will let the layout adjust its contents
                        questionsContainer.measure(widthSpec, heightSpec);
                        // This is the change in card height: a 300 px question container replacing
                        // a 200 px get-started container grows the background by 100 px, and a
                        // negative value shrinks it.
                        int heightDeltaFix = questionsContainer.getMeasuredHeight() - getStartedContainer.getHeight();
                        AnimatorSet set = null;
                        // When shrinking, an extra 300 ms translationY animator, from and to the
                        // current value, is passed to animateHeightWith alongside the height
                        // change.
                        if (heightDeltaFix < 0) {
                            set = new AnimatorSet();
                            ObjectAnimator translationFix = ObjectAnimator.ofFloat(backgroundContainer,  View.TRANSLATION_Y.getName(), backgroundContainer.getTranslationY(), backgroundContainer.getTranslationY());
                            translationFix.setDuration(300);
                            set.play(translationFix);
                        }
                        ViewUtils.animateHeightWith(backgroundContainer, backgroundContainer.getHeight(), backgroundContainer.getHeight() + heightDeltaFix, set).start();
                    }
                };
                // onStart runs as the cross-fade begins, so the resize and the fade play together.
                ViewUtils.crossFade(getStartedContainer, questionsContainer, onStart, null).start();
            }
        });
    }

    /**
     * Public way to slide the card out, the same as the not-now button.
     */
    public void dismiss() {
        animateOut();
    }


    /**
     * onHidden is called during setup before the slide-in; onVisibilityChanged is called at the
     * end of each slide-out.
     */
    public interface Callback {
        void onVisibilityChanged(boolean isVisible);

        void onHidden();
    }

    /**
     * Supplies the answer request's fields by reading the outer fields when BaseApiTask asks for
     * them, so getAnswerId returns the latest selection.
     */
    class SubmitAnswerTask extends BaseApiTask {


        private SubmitAnswerTask() {
        }

        @Override
        protected boolean isSubtitleTask() {
            // True only when the footer was created with hasSubtitle set.
            return hasSubtitle;
        }

        @Override
        protected long getLyricsId() {
            return lyricsId;
        }

        @Override
        protected long getTrackId() {
            return trackId;
        }

        @Override
        protected String getAnswerId() {
            return selectedAnswer;
        }

        @Override
        protected String getQuestionId() {
            return actionId;
        }

        @Override
        protected Context getTaskContext() {
            return context;
        }

        @Override
        protected TrackActionsManager.DisplayLocation getDisplayLocation() {
            return TrackActionsManager.DisplayLocation.FLOATING_FOOTER_VIEW;
        }

        @Override
        protected void deliverResult(CrowdBonusResponse.BonusData data) {
            // Marks the survey answered, shows the result in place of the progress bar and slides
            // the card out 2000 ms later.
            state = TrackActionsManager.SurveyStep.ANSWERED;
            ViewUtils.crossFade(progressBar, resultTvContainer).start();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateOut();
                }
            }, 2000);
        }


    }
}
