/*
 * Bottom sheet that lets the user vote yes, no or don't know on crowd lyrics and then undo the
 * vote. Touches arrive from the base class's window callback through handleTouch, which sets the
 * button press states by hand. It also feeds trackTouch so that onTap can report the tapped button
 * to the VoteListener, and it forwards most events to the activity underneath. Voting crossfades
 * the vote row into the undo row and shrinks the card by heightDifference, and undo grows it back.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.landalor.android.model.MXMCrowdLyrics;

public class ReviewVoteFragment extends CrowdDialogFragment {

    View yesButton;
    View noButton;
    View dontKnowButton;

    ElevatedCardView backgroundContainer;

    private SpacedTextView userVoteText;
    View undoButton;

    View voteLayout;
    View undoLayout;

    /**
     * Extra space below the card; bindViews adds it to the card's bottom margin and
     * getCollapsedHeight subtracts it again.
     */
    private int additionalMarginBottom;
    /**
     * Vote row height minus undo row height, measured after layout. It is zero until then, so an
     * animation that runs before the first layout pass changes no height.
     */
    private int heightDifference;

    /**
     * Button under the current gesture. It is latched on the first event that lands on a button
     * and cleared on ACTION_UP or ACTION_CANCEL.
     */
    View pressedButton = null;

    final long animationDuration = 200L;

    @Override
    public void onCreate(final android.os.Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt yields 0 when the key is absent, which leaves the margin as the layout sets
            // it.
            additionalMarginBottom = getArguments()
                    .getInt(CrowdDialogFragment.EXTRA_ADDITIONAL_MARGIN_BOTTOM);
        }
    }

    @Override
    protected void bindViews(final View view) {

        ((View) view.getParent()).setBackgroundResource(R.color.transparent);

        // The extra margin is added on top of the layout's own bottom margin, e.g. 16 px from the
        // layout plus 40 px passed in gives 56 px.
        backgroundContainer = (ElevatedCardView) view.findViewById(R.id.background_container);
        ((FrameLayout.LayoutParams)
                backgroundContainer.getLayoutParams()).bottomMargin += additionalMarginBottom;

        yesButton = view.findViewById(R.id.yes_button);
        // Each of the three vote buttons gets the same rounded background, tinted from its own
        // base colour at 10% alpha when idle and 30% alpha when pressed.
        final int yesButtonBaseColor = ColorUtils
                .getColor(getActivity(), R.color.greenish_blue);

        ViewUtils.setBackgroundCompat(
                yesButton,
                new RoundedButtonDrawable.Builder(getContext())
                        .setNormalColor(UiUtils.withAlpha(yesButtonBaseColor, .1f))
                        .setPressedColor(UiUtils.withAlpha(yesButtonBaseColor, .3f))
                        .setCornerRadius(15)
                        .build());

        noButton = view.findViewById(R.id.no_button);
        final int noButtonBaseColor = ColorUtils
                .getColor(getActivity(), R.color.tomato_two);
        ViewUtils.setBackgroundCompat(
                noButton,
                new RoundedButtonDrawable.Builder(getContext())
                        .setNormalColor(UiUtils.withAlpha(noButtonBaseColor, .1f))
                        .setPressedColor(UiUtils.withAlpha(noButtonBaseColor, .3f))
                        .setCornerRadius(15)
                        .build());

        dontKnowButton = view.findViewById(R.id.dont_know_button);
        final int dontknowButtonBaseColor = ColorUtils
                .getColor(getActivity(), R.color.almost_black);

        ViewUtils.setBackgroundCompat(
                dontKnowButton,
                new RoundedButtonDrawable.Builder(getContext())
                        .setNormalColor(UiUtils.withAlpha(dontknowButtonBaseColor, .1f))
                        .setPressedColor(UiUtils.withAlpha(dontknowButtonBaseColor, .3f))
                        .setCornerRadius(15)
                        .build());

        undoButton = view.findViewById(R.id.undo_button);

        voteLayout = view.findViewById(R.id.vote_layout);
        undoLayout = view.findViewById(R.id.undo_layout);

        // Posting defers the measurement until after layout, when both rows have real heights;
        // e.g. a 120 px vote row and a 72 px undo row give 48.
        backgroundContainer.post(new Runnable() {
            @Override
            public void run() {
                heightDifference = voteLayout.getHeight() - undoLayout.getHeight();
            }
        });

        userVoteText = (SpacedTextView) view.findViewById(R.id.user_vote_tv);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_review_user_vote;
    }

    @Override
    protected boolean handleTouch(MotionEvent event) {

        // Only touches inside the card feed tap detection, so a release outside it never reaches
        // onTap.
        boolean touchInsideBackgroundContainer = ViewUtils.isTouchInside(backgroundContainer, event);
        if (touchInsideBackgroundContainer) {
            trackTouch(event);
        }

        // The first event that lands on a button latches it, so a finger that slides off keeps
        // that button pressed until the gesture ends.
        if (pressedButton == null) {
            if (ViewUtils.isTouchInside(yesButton, event)) {
                pressedButton = yesButton;
            } else if (ViewUtils.isTouchInside(noButton, event)) {
                pressedButton = noButton;
            } else if (ViewUtils.isTouchInside(dontKnowButton, event)) {
                pressedButton = dontKnowButton;
            } else if (ViewUtils.isTouchInside(undoButton, event)) {
                pressedButton = undoButton;
            }
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (pressedButton != null) {
                    pressedButton.setPressed(true);
                }
                // A down inside the card is consumed here. Every other event is forwarded to the
                // activity, including later moves and the up of that same gesture.
                if (touchInsideBackgroundContainer) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pressedButton != null) {
                    pressedButton.setPressed(false);
                    pressedButton = null;
                }
                break;
        }

        return getActivity().dispatchTouchEvent(event);
    }

    /**
     * Puts the lyrics and the margin into the arguments, attaches both listeners and shows the
     * fragment through the base class's show, so the returned fragment is already being shown.
     */
    public ReviewVoteFragment newInstance(
            final android.support.v4.app.FragmentActivity activity,

            final MXMCrowdLyrics lyrics,
            final int additionalMarginBottom,
            final CrowdDialogFragment.VoteListener listener,
            final BottomSheetListener bottomSheetListener) {

        final ReviewVoteFragment fragment = new ReviewVoteFragment();

        final android.os.Bundle args = new android.os.Bundle();
        args.putParcelable(CrowdDialogFragment.EXTRA_LYRICS, lyrics);
        args.putInt(CrowdDialogFragment.EXTRA_ADDITIONAL_MARGIN_BOTTOM, additionalMarginBottom);
        fragment.setArguments(args);
        fragment.setVoteListener(listener);
        fragment.setListener(bottomSheetListener);

        fragment.show(activity);

        return fragment;
    }

    @Override
    protected void onTap(final MotionEvent event) {
        // Yes and don't know switch to the undo row with a message, no only notifies the listener,
        // and undo switches back to the vote row. In every case the listener gets the button view
        // itself.
        if (ViewUtils.isTouchInside(yesButton, event)) {
            showVotedMessage(R.string.yes);
            if (listener != null) {
                listener.onVoteClick(yesButton);
            }
        } else if (ViewUtils.isTouchInside(noButton, event)) {
            if (listener != null) {
                listener.onVoteClick(noButton);
            }
        } else if (ViewUtils.isTouchInside(dontKnowButton, event)) {
            showVotedMessage(R.string.dont_know);
            if (listener != null) {
                listener.onVoteClick(dontKnowButton);
            }
        } else if (ViewUtils.isTouchInside(undoButton, event)) {
            animateToUndo();
            if (listener != null) {
                listener.onVoteClick(undoButton);
            }
        }
    }

    /**
     * Reverses showVotedMessage by swapping the crossFade arguments. When the crossfade ends, the
     * card grows by heightDifference while its elevation animates to 12 dp, e.g. from 252 px back
     * to 300 px with a difference of 48.
     */
    private void animateToUndo() {
        final Runnable onEnd = new Runnable() {
            @Override
            public void run() {
                final int newHeight = backgroundContainer.getHeight() + heightDifference;

                final AnimatorSet cardAnimator = new AnimatorSet();
                cardAnimator.setDuration(200);
                cardAnimator.play(ObjectAnimator.ofFloat(
                        backgroundContainer,
                        "cardElevation",
                        ViewUtils.dpToPx(12f, getContext())));

                ViewUtils.animateHeightWith(
                        backgroundContainer,
                        backgroundContainer.getHeight(),
                        newHeight,
                        cardAnimator)
                        .setDuration(animationDuration).start();
            }
        };
        ViewUtils.crossFade(undoLayout, voteLayout, onEnd, null).setDuration(animationDuration)
                .start();
    }

    private void showVotedMessage(final int yesNoUnsure) {

        // Builds HTML made of the voted message, then the chosen answer in bold, then a period;
        // StringHelper.fromHtml turns it into styled text.
        final String spanned = String.format(
                "%s <b>%s</b>.",
                getString(R.string.review_lyrics_voted_message),
                getString(yesNoUnsure)
        );
        userVoteText.setText(StringHelper.fromHtml(spanned));

        final Runnable onEnd = new Runnable() {
            @Override
            public void run() {
                // The height is read when the crossfade ends, so the card shrinks from its current
                // height, e.g. 300 px minus 48 gives 252, while its elevation drops to 6 dp.
                final int newHeight = backgroundContainer.getHeight() - heightDifference;

                final AnimatorSet cardAnimator = new AnimatorSet();
                cardAnimator.setDuration(animationDuration);
                cardAnimator.play(ObjectAnimator.ofFloat(
                        backgroundContainer,
                        "cardElevation",
                        ViewUtils.dpToPx(6f, getContext())));

                ViewUtils.animateHeightWith(
                        backgroundContainer,
                        backgroundContainer.getHeight(),
                        newHeight,
                        cardAnimator).setDuration(animationDuration).start();
            }
        };
        ViewUtils.crossFade(voteLayout, undoLayout, onEnd, null)
                .setDuration(animationDuration).start();
    }

    @Override
    public MenuType getMenuType() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Done in onStart, when the dialog's window exists, so the screen behind the sheet keeps
        // its full brightness.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // remove DIM style
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /**
     * Card height plus its bottom margin, leaving out the extra margin from the arguments, e.g.
     * 252 + 56 − 40 = 268 px.
     */
    public int getCollapsedHeight() {
        return backgroundContainer.getHeight() +
                ((FrameLayout.LayoutParams) backgroundContainer.getLayoutParams()).bottomMargin -
                additionalMarginBottom;
    }

    public int getHeightDifference() {
        return heightDifference;
    }
}
