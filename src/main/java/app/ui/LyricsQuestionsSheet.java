/*
 * Shows a one-question survey as a bottom-sheet dialog over the player. The sheet steps through
 * GET_STARTED (intro with "get started" / "not now"), SHOW_QUESTION (answer buttons), SELECTION
 * (progress while the answer is sent) and ANSWERED (result, then auto-close), all tracked in
 * questionState. onCreate builds the answer views and picks the first step, setupDialog inflates
 * the layout and rebuilds it for that step, and onDialogShow installs a custom Window.Callback.
 * That callback hit-tests every tap by coordinates and forwards drags to BottomSheetBehavior, so
 * clicks never reach views through normal dispatch. The answer is sent by AnswerTask on a thread
 * pool, and showWithListener recreates the sheet carrying the current step.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.landalor.android.model.actions.MXMTrackAction;
import com.landalor.android.model.actions.MXMTrackActionType;

import app.ui.TypefaceHelper.FontAsset;
import app.ui.CrowdBonusResponse.BonusData;
import app.ui.TrackActionsManager.DisplayLocation;
import app.ui.TrackActionsManager.SurveyStep;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Acts as the answer views' click listener, but onQuestionSelected only accepts a choice while the
 * step is SHOW_QUESTION.
 */
public class LyricsQuestionsSheet extends BaseBottomSheetDialog implements
        LyricsQuestionView.OnQuestionClickListener {

    /**
     * Built once in onCreate, one per answer type. Because the instance is retained, setupDialog
     * re-parents these same views into each freshly inflated layout instead of creating new ones.
     */
    private ArrayList<LyricsQuestionView> answerButtons = new ArrayList<LyricsQuestionView>();
    /**
     * Set when the user starts dragging after the answer is in; the next STATE_SETTLING then calls
     * dismiss, so a swipe on a finished sheet closes it.
     */
    private boolean pendingDismiss = false;
    /**
     * Mirrors the behavior's last collapsed or expanded state. handleClick expands first when this
     * is true, and refreshPeekHeight sets it directly for the first landscape layout.
     */
    private boolean collapsed = false;

    private View rootView;
    private View getStartedContainer;
    private View questionsContainer;
    private FlowLayout flowLayout;

    /**
     * Current survey step. It decides which panel is shown, which taps count and what trackEvent
     * reports, and showWithListener hands it on to the next instance.
     */
    private TrackActionsManager.SurveyStep questionState;
    private TextView questionTv;
    private TextView answerResultTv;
    private TextView notNowTv;
    private TextView getStartedTv;
    private LinearLayout backgroundContainer;
    private LinearLayout resultTvContainer;
    private LinearLayout getStartedTvContainer;
    private BottomSheetBehavior sheetBehavior;
    private ProgressBar progressBar;

    private String selectedAnswer;
    private String questionId;
    /**
     * Set in onCreate; each trackEvent reports the milliseconds elapsed since then.
     */
    private long startTimeMillis;
    private long lyricsId;
    private long trackId;
    private boolean hasSubtitle;
    private MXMTrackAction trackAction;
    private View bottomSheetView;

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained fragment keeps fields such as questionState and answerButtons while the
        // dialog and its views are rebuilt by setupDialog.
        setRetainInstance(true);
        startTimeMillis = System.currentTimeMillis();
        if (getArguments() != null) {
            trackAction = getArguments().getParcelable("track_action");
            trackId = getArguments().getLong("track_id");
            lyricsId = getArguments().getLong("lyrics_id");
            hasSubtitle = getArguments().getBoolean("has_subtitle");
            questionId = trackAction.getQuestionId();
            if (trackAction != null && trackAction.getTypeIdList() != null) {
                final LinkedHashMap<String, MXMTrackActionType> types = trackAction.getTypeIdList()
                        .getTypes();
                if (types != null) {
                    // Iterates over a shallow copy and removes entries from the copy, so the
                    // action's own map is left untouched. LinkedHashMap order fixes the button
                    // order: types {"a", "b"} give button a, then button b.
                    final LinkedHashMap<String, MXMTrackActionType> clonedTypes = (LinkedHashMap<String, MXMTrackActionType>) types
                            .clone();
                    final Iterator<Map.Entry<String, MXMTrackActionType>> iterator = clonedTypes.entrySet()
                            .iterator();
                    while (iterator.hasNext()) {
                        final Map.Entry<String, MXMTrackActionType> entry = iterator.next();
                        final LyricsQuestionView answerButton;
                        // Each key and type go to a new view that has this sheet as its listener,
                        // so selections come back through onQuestionSelected.
                        answerButton = new LyricsQuestionView(getContext(), this, entry.getKey(),
                                entry.getValue(), TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET);
                        answerButtons.add(answerButton);
                        iterator.remove();
                    }
                }
            }
            if (questionState == null) {
                // The state from the arguments is only read while none is set yet.
                questionState = (TrackActionsManager.SurveyStep) getArguments()
                        .getSerializable("question_state");
            }
            // No step came from the arguments, so this is a fresh display: choose the first step
            // and report it once. A step passed in by showWithListener is not reported again.
            if (questionState == null) {
                if (trackAction != null && trackAction.isSkipIntro()) {
                    // The action asks to skip the intro, so show the question immediately.
                    questionState = TrackActionsManager.SurveyStep.SHOW_QUESTION;
                } else {
                    questionState = SurveyStep.GET_STARTED;
                }
                trackEvent();
            }
        }
    }

    /**
     * Creates and immediately shows the sheet through showFragment with no step, so onCreate
     * chooses the first one. Returns null when the activity is null or showing throws.
     */
    public static LyricsQuestionsSheet newInstance(final FragmentActivity activity,
                                                   final MXMTrackAction trackAction, long trackId,
                                                   long lyricsId, boolean hasSubtitle) {
        return showFragment(activity, trackAction, trackId, lyricsId, hasSubtitle, null);
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void setupDialog(final Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        // Inflated without a parent and handed to the dialog; afterwards its parent is the
        // bottom-sheet container that is used further down.
        rootView = View.inflate(getContext(), R.layout.lyrics_questions_bs_layout, null);
        int bottomPadding = rootView.getPaddingBottom();

        // When ads are on, the ad footer height is added to the layout's own bottom padding so
        // content stays above the ad. For example, 16px of padding plus a 50px footer gives 66px.
        bottomPadding += MxmApplication.isAdsEnabled() ? getContext().getResources()
                .getDimensionPixelSize(R.dimen.lyrics_container_footer_ad_height) : 0;

        rootView.setPadding(rootView.getPaddingLeft(),
                rootView.getPaddingTop(),
                rootView.getPaddingRight(),
                bottomPadding);
        dialog.setContentView(rootView);
        // Outside touches don't cancel the dialog; the window callback passes them to the activity
        // instead.
        dialog.setCanceledOnTouchOutside(false);
        backgroundContainer = (LinearLayout) rootView.findViewById(R.id.background_container);
        // MULTIPLY tints the background drawable with the blue color while keeping its shape and
        // alpha.
        backgroundContainer.getBackground()
                .setColorFilter(ContextCompat.getColor(getActivity(), R.color.light_blue_1C9DB8),
                        PorterDuff.Mode.MULTIPLY);
        //Question
        questionTv = (TextView) rootView.findViewById(R.id.lyrics_question_tv);
        questionTv.setTypeface(FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        questionTv.getPaint().setFakeBoldText(true);
        questionTv.setText(trackAction.getText());

        //Question Presentation
        final TextView questionIntroTv = (TextView) rootView
                .findViewById(R.id.lyrics_question_presentation_tv);
        questionIntroTv.setTypeface(FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        questionIntroTv.getPaint().setFakeBoldText(true);

        //Spinner
        progressBar = (ProgressBar) rootView.findViewById(R.id.lyrics_questions_progressbar);
        // findViewById on a view also matches the view itself, so pb is the same ProgressBar; its
        // spinner drawable is tinted white.
        final ProgressBar pb = (ProgressBar) progressBar
                .findViewById(R.id.lyrics_questions_progressbar);
        pb.getIndeterminateDrawable()
                .setColorFilter(ContextCompat.getColor(getActivity(), R.color.white), PorterDuff.Mode.MULTIPLY);

        //Answers
        flowLayout = (FlowLayout) rootView.findViewById(R.id.flow_layout);

        //Result
        resultTvContainer = (LinearLayout) rootView.findViewById(R.id.result_tv_container);
        answerResultTv = (TextView) rootView.findViewById(R.id.answer_result_tv);
        answerResultTv.setTypeface(FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

        //Get Started
        getStartedTvContainer = (LinearLayout) rootView.findViewById(R.id.get_started_tv_container);
        getStartedContainer = rootView.findViewById(R.id.get_started_container);
        questionsContainer = rootView.findViewById(R.id.lyrics_questions_container);

        //Answer Buttons
        for (final LyricsQuestionView answerButton : answerButtons) {
            if (answerButton.getParent() != null) {
                ((ViewGroup) answerButton.getParent()).removeView(answerButton);
            }
            flowLayout.addView(answerButton);
            // FlowLayout supplies its own params during addView, so the cast holds only after the
            // add. The same margin dimension is used horizontally and vertically.
            final FlowLayout.FlowLayoutParams layoutParams = (FlowLayout.FlowLayoutParams) answerButton
                    .getLayoutParams();
            layoutParams.horizontalMargin = (int) getContext().getResources()
                    .getDimension(R.dimen.margin);
            layoutParams.verticalMargin = (int) getContext().getResources()
                    .getDimension(R.dimen.margin);
            answerButton.setLayoutParams(layoutParams);
        }

        notNowTv = (TextView) rootView.findViewById(R.id.lyrics_questions_not_now_tv);
        notNowTv.setTypeface(FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

        getStartedTv = (TextView) rootView.findViewById(R.id.lyrics_questions_get_started_tv);
        getStartedTv.setTypeface(FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

        // The dialog wraps rootView in the sheet container; making that container transparent
        // leaves only backgroundContainer's tinted background visible.
        bottomSheetView = (View) rootView.getParent();
        bottomSheetView.setBackgroundResource(R.color.transparent);

        // Rebuilds the view for the current step. SHOW_QUESTION jumps past the intro without
        // animation, SELECTION and ANSWERED close the sheet on a posted frame, and GET_STARTED
        // keeps the intro as inflated.
        switch (questionState) {

            case SHOW_QUESTION:
                showQuestion(true);
                break;
            case SELECTION:
            case ANSWERED:
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        dismiss();
                    }
                });
                break;
            case GET_STARTED:
            default:
                break;
        }

        final CoordinatorLayout.Behavior behavior = ((CoordinatorLayout.LayoutParams) bottomSheetView
                .getLayoutParams()).getBehavior();

        // sheetBehavior and its callback are set only when the container's behavior is a
        // BottomSheetBehavior.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            sheetBehavior = (BottomSheetBehavior) behavior;
            sheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View bottomSheet, int newState) {
                    switch (newState) {
                        // A drag on an answered sheet arms pendingDismiss. The dismiss itself
                        // happens when the sheet starts settling.
                        case BottomSheetBehavior.STATE_DRAGGING:
                            if (questionState.equals(SurveyStep.ANSWERED)) {
                                pendingDismiss = true;
                            }
                            break;
                        // The collapsed flag is copied into the step object so that
                        // refreshPeekHeight can later decide whether to expand again.
                        case BottomSheetBehavior.STATE_COLLAPSED:
                            collapsed = true;
                            questionState.setCollapsed(collapsed);
                            break;
                        case BottomSheetBehavior.STATE_EXPANDED:
                            collapsed = false;
                            questionState.setCollapsed(collapsed);
                            break;
                        case BottomSheetBehavior.STATE_SETTLING:
                            if (pendingDismiss) {
                                dismiss();
                            }
                            break;
                        // Hiding is turned back into collapsing, so a swipe never removes the
                        // sheet. The sheet closes only through dismiss.
                        case BottomSheetBehavior.STATE_HIDDEN:
                            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                            break;
                    }
                }

                @Override
                public void onSlide(final View bottomSheet, final float slideOffset) {

                }
            });
        }
    }

    /**
     * Replaces the dialog window's callback in onDialogShow, so all key and touch input for the
     * dialog arrives here rather than through normal view dispatch. Every hook other than key and
     * touch dispatch returns false or null, or does nothing.
     */
    private Window.Callback windowCallback = new Window.Callback() {
        private float downX;
        private float downY;

        @Override
        public boolean dispatchKeyEvent(final KeyEvent event) {
            // Runs for each back event, down and up alike. The dialog's own key handling is
            // bypassed, so other keys are dropped.
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                LyricsQuestionsSheet.this.dismiss();
            }
            return false;
        }

        @Override
        public boolean dispatchKeyShortcutEvent(final KeyEvent event) {
            return false;
        }

        @Override
        public boolean dispatchTouchEvent(final MotionEvent event) {
            int left = 0;
            int top = 0;
            int bottom = 0;

            // Converts 30dp to pixels for the current density; it serves as the one non-zero
            // margin of the hit box below.
            final int dp30 = (int) ViewUtils.dpToPx(30,
                    rootView.getContext());

            // Touches outside the tinted box, using the margins given here (30dp in one position,
            // zero in the others), go to the activity and are consumed. This keeps the player
            // behind the sheet usable.
            if (!ViewUtils.isTouchInside(backgroundContainer, event, left, top, dp30, bottom)) {
                getActivity().dispatchTouchEvent(event);
                return true;
            }

            // Inside the box, a tap is a down followed by an up within the touch slop. Longer
            // movements are left to the behavior as drags.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    downX = event.getX();
                    downY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    final float upX = event.getX();
                    final float upY = event.getY();
                    View view = null;
                    if (ViewUtils.isWithinSlop(downX, upX, downY, upY)) {
                        // Answer buttons are hit-tested by coordinates because they never get the
                        // touch themselves. Only the first button under the finger is clicked, and
                        // none once the step is ANSWERED.
                        if (!questionState.equals(SurveyStep.ANSWERED)) {
                            for (LyricsQuestionView answerButton : answerButtons) {
                                if (ViewUtils.isTouchInside(answerButton, event)) {
                                    answerButton.onClick(answerButton.getRootView());
                                    break;
                                }
                            }
                        }
                        // try to figure out which view was clicked using
                        // touch coordinates.
                        view = findTouchedView(event);
                        if (view == null) {
                            // fall back to the root view so the click is still handled.
                            view = rootView;
                        }
                        // Runs for every tap, even one that already hit an answer button, and
                        // receives rootView when neither intro text was hit.
                        handleClick(view);
                    }
                    break;
            }
            // Every event inside the box, tap or not, is also fed to the behavior so the sheet can
            // be dragged; the behavior's result is returned.
            return sheetBehavior.onTouchEvent((CoordinatorLayout) bottomSheetView.getParent(),
                    bottomSheetView, event);
        }

        @Override
        public boolean dispatchTrackballEvent(final MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchGenericMotionEvent(final MotionEvent event) {
            return false;
        }

        @Override
        public boolean dispatchPopulateAccessibilityEvent(final AccessibilityEvent event) {
            return false;
        }

        @Override
        public View onCreatePanelView(final int featureId) {
            return null;
        }

        @Override
        public boolean onCreatePanelMenu(final int featureId, final Menu menu) {
            return false;
        }

        @Override
        public boolean onPreparePanel(final int featureId, final View view, final Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuOpened(final int featureId, final Menu menu) {
            return false;
        }

        @Override
        public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
            return false;
        }

        @Override
        public void onWindowAttributesChanged(final WindowManager.LayoutParams attrs) {

        }

        @Override
        public void onContentChanged() {

        }

        @Override
        public void onWindowFocusChanged(final boolean hasFocus) {

        }

        @Override
        public void onAttachedToWindow() {

        }

        @Override
        public void onDetachedFromWindow() {

        }

        @Override
        public void onPanelClosed(final int featureId, final Menu menu) {

        }

        @Override
        public boolean onSearchRequested() {
            return false;
        }

        @Override
        public boolean onSearchRequested(final SearchEvent searchEvent) {
            return false;
        }

        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback) {
            return null;
        }

        @Nullable
        @Override
        public ActionMode onWindowStartingActionMode(final ActionMode.Callback callback,
                                                     final int type) {
            return null;
        }

        @Override
        public void onActionModeStarted(final ActionMode mode) {

        }

        @Override
        public void onActionModeFinished(final ActionMode mode) {

        }
    };

    /**
     * Installs the touch-routing callback and sizes the peek height as an initial call, so in
     * landscape the sheet is sized at once and treated as collapsed.
     */
    @Override
    protected void onDialogShow(final Dialog dialog,
                                final DialogInterface dialogInterface) {
        setWindowCallback(windowCallback);
        refreshPeekHeight(dialog.getContext(), true);
    }

    /**
     * Reports the current step, the ids, the chosen answer (null until selectAnswer) and the
     * elapsed milliseconds. Call it after changing questionState so that the new step is the one
     * sent.
     */
    private void trackEvent() {
        TrackActionsManager.sendSurveyEvent(getContext(),
                TrackActionsManager.DisplayLocation.PLAYER_BOTTOM_SHEET,
                questionState,
                questionId, lyricsId, trackId, selectedAnswer,
                System.currentTimeMillis() - startTimeMillis);
    }

    private void setWindowCallback(final Window.Callback callback) {
        if (getDialog() != null) {
            final Window window = getDialog().getWindow();
            if (window != null) {
                window.setCallback(callback);
            }
        }
    }

    @Override
    public MenuType getMenuType() {
        return MenuType.LYRICS_QUESTIONS;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Keep the content behind the sheet undimmed.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Only SHOW_QUESTION accepts a choice. selectAnswer moves on to SELECTION, so further taps
     * send nothing more.
     */
    @Override
    public void onQuestionSelected(final LyricsQuestionView lyricsQuestionView, boolean isBackend) {
        if (questionState.equals(SurveyStep.SHOW_QUESTION)) {
            selectAnswer(lyricsQuestionView);
        }
    }

    /**
     * Peek height is the visible text's height plus twice backgroundContainer's top padding: a
     * 120px question with 16px padding gives a 152px peek. The work is posted so heights are read
     * after layout.
     */
    private void updatePeekHeight() {
        if (sheetBehavior != null) {
            final int padding = backgroundContainer.getPaddingTop() * 2;
            // During the intro the sheet peeks the intro text; in every later step it peeks the
            // question text.
            if (questionState.equals(SurveyStep.GET_STARTED)) {
                getStartedTvContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        sheetBehavior.setPeekHeight(getStartedTvContainer.getHeight() + padding);
                    }
                });
            } else {
                questionTv.post(new Runnable() {
                    @Override
                    public void run() {
                        sheetBehavior.setPeekHeight(questionTv.getHeight() + padding);
                    }
                });
            }
        }
    }

    /**
     * Recognises only the two intro texts; any other position returns null.
     */
    private View findTouchedView(final MotionEvent event) {
        View view = null;
        if (ViewUtils.isTouchInside(notNowTv, event)) {
            view = notNowTv;
        } else if (ViewUtils.isTouchInside(getStartedTv, event)) {
            view = getStartedTv;
        }
        return view;
    }

    /**
     * Once answered, any tap closes the sheet. Otherwise a tap on a collapsed sheet first expands
     * it and then still acts on the view it hit.
     */
    public void handleClick(final View view) {

        if (questionState.equals(SurveyStep.ANSWERED)) {
            dismiss();
            return;
        }

        if (collapsed) {
            expandSheet();
        }

        final int id = view.getId();

        // Moves to the question with animation and reports SHOW_QUESTION, since showQuestion has
        // already updated the step.
        if (id == R.id.lyrics_questions_get_started_tv) {
            showQuestion(false);
            trackEvent();
        } else if (id == R.id.lyrics_questions_not_now_tv) {
            // "Not now" closes the sheet only while the intro is the current step.
            if (questionState.equals(SurveyStep.GET_STARTED)) {
                dismiss();
            }
        }

    }

    /**
     * Does nothing without a behavior, or when the sheet is already expanded.
     */
    private void expandSheet() {
        if (sheetBehavior != null && sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    /**
     * Sets the step at once, then on a later frame crossfades from the intro to the questions and
     * animates upper_container to the question panel's height. With initialize, the height
     * animation takes zero time and crossFade receives the flag, so a restored question appears
     * without visible animation.
     */
    private void showQuestion(final boolean initialize) {
        questionState = SurveyStep.SHOW_QUESTION;
        getStartedTvContainer.post(new Runnable() {
            @Override
            public void run() {
                final Runnable expandRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // Measures the question panel at most as wide as the intro and with
                        // unlimited height, giving its natural height as the animation target even
                        // before it is shown.
                        final int measureSpecW = View.MeasureSpec
                                .makeMeasureSpec(getStartedContainer.getWidth(),
                                        View.MeasureSpec.AT_MOST);
                        final int measureSpecH = View.MeasureSpec
                                .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        questionsContainer.measure(measureSpecW, measureSpecH);
                        final View upperContainer = rootView
                                .findViewById(R.id.upper_container);
                        final AnimatorSet animatorSet = ViewUtils.animateHeight(upperContainer,
                                upperContainer.getHeight(),
                                questionsContainer.getMeasuredHeight());
                        if (initialize) {
                            animatorSet.setDuration(0);
                        }
                        animatorSet.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(final Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(final Animator animation) {
                                // The final heights are known only after the animation ends, so
                                // the peek is sized then.
                                refreshPeekHeight(questionsContainer.getContext(), initialize);
                            }

                            @Override
                            public void onAnimationCancel(final Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(final Animator animation) {

                            }
                        });
                        animatorSet.start();
                    }
                };
                ViewUtils.crossFade(getStartedContainer, questionsContainer, expandRunnable, null, initialize)
                        .start();
            }
        });

    }

    /**
     * In portrait, or on any non-initial call, waits 200 ms, then sets the peek and expands unless
     * the step is marked collapsed. On the first landscape call it sets the peek at once and flags
     * the sheet collapsed, so the next tap expands it.
     */
    private void refreshPeekHeight(Context context, boolean initialize) {
        final boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isPortrait || !initialize) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    updatePeekHeight();
                    if (!questionState.isCollapsed()) {
                        expandSheet();
                    }
                }
            }, 200);
        } else {
            updatePeekHeight();
            collapsed = true;
        }
    }

    /**
     * Closes this sheet and shows a new one with the same arguments plus the current step, so the
     * new instance resumes there without sending an event. The listener is attached to the new
     * fragment; null is returned when showing fails.
     */
    public LyricsQuestionsSheet showWithListener(final BottomSheetListener listener) {
        dismiss();
        final LyricsQuestionsSheet fragment = showFragment(getActivity(), trackAction, trackId,
                lyricsId, hasSubtitle, questionState);
        if (fragment != null) {
            fragment.setListener(listener);
        }
        return fragment;
    }

    private static LyricsQuestionsSheet showFragment(final FragmentActivity activity,
                                                     final MXMTrackAction trackAction,
                                                     long trackId,
                                                     long lyricsId,
                                                     boolean hasSubtitle,
                                                     TrackActionsManager.SurveyStep questionState) {
        if (activity == null) {
            return null;
        }
        //noinspection ConstantConditions
        final FragmentManager fm = activity.getSupportFragmentManager();
        final Bundle bundle = new Bundle();
        final LyricsQuestionsSheet fragment = new LyricsQuestionsSheet();
        bundle.putParcelable("track_action", trackAction);
        bundle.putLong("track_id", trackId);
        bundle.putLong("lyrics_id", lyricsId);
        bundle.putBoolean("has_subtitle", hasSubtitle);
        // The step goes into the arguments only when given; newInstance passes null so that the
        // new sheet starts fresh.
        if (questionState != null) {
            bundle.putSerializable("question_state", questionState);
        }
        fragment.setStyle(STYLE_NO_TITLE, 0);
        fragment.setArguments(bundle);
        // show commits a fragment transaction and can throw, for example after the activity has
        // saved its state. The failure is logged and null is returned.
        try {
            fragment.show(fm, LyricsQuestionsSheet.class.getSimpleName());
            return fragment;
        } catch (final Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Records the answer key, moves to SELECTION and reports it, then crossfades from the
     * questions to the result panel. The network request starts only when that fade has finished.
     */
    private void selectAnswer(final LyricsQuestionView lyricsQuestionView) {
        selectedAnswer = lyricsQuestionView.getAnswerKey();
        questionState = SurveyStep.SELECTION;
        trackEvent();
        final Runnable animationEnd = new Runnable() {
            @Override
            public void run() {
                // Runs the request on the shared thread pool, so its result arrives through
                // deliverResult.
                AsyncTaskUtils.executeOnThreadPool(new AnswerTask(), new Void[0]);
            }
        };
        ViewUtils.crossFade(questionsContainer, rootView.findViewById(R.id.result_container), null,
                animationEnd).start();
    }

    /**
     * Feeds the sheet's ids and chosen answer to BaseApiTask through getters that return the
     * sheet's current fields rather than copies taken at construction.
     */
    class AnswerTask extends BaseApiTask {

        private AnswerTask() {
        }

        @Override
        protected boolean isSubtitleTask() {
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
            return questionId;
        }

        @Override
        protected Context getContext() {

            return LyricsQuestionsSheet.this.getContext();
        }

        @Override
        protected DisplayLocation getDisplayLocation() {
            return DisplayLocation.PLAYER_BOTTOM_SHEET;
        }

        /**
         * Crossfades the spinner to the result text and sets ANSWERED only when that fade ends.
         * Until then, taps still take the unanswered path in handleClick.
         */
        @Override
        protected void deliverResult(final BonusData bonusData) {

            final Runnable animationEnd = new Runnable() {
                @Override
                public void run() {
                    questionState = SurveyStep.ANSWERED;
                }
            };
            ViewUtils.crossFade(progressBar, resultTvContainer, null, animationEnd).start();
            // Closes the sheet 3000 ms after the result arrives, whether or not the user has done
            // anything.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            }, 3000);
        }
    }
}
