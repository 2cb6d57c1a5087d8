package app.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.landalor.android.model.MXMCrowdLyrics;
import com.landalor.android.model.MXMCrowdUser;

/**
 * Bottom-sheet card shown when a review starts: who proposed the lyrics under review (photo,
 * name, rank) and a button to see their changes. Touches outside the card go on to the screen
 * below; a tap on the button closes the card and hands the button to the VoteListener.
 */
public class ReviewUserChangesFragment extends CrowdDialogFragment {

    private View backgroundContainer;
    private View reviewChangesButton;

    public ReviewUserChangesFragment() {
    }

    /**
     * Does nothing without an activity. The listener is set directly and is not kept across a
     * recreation; the lyrics go into the arguments.
     */
    public void show(FragmentActivity activity, MXMCrowdLyrics lyrics, CrowdDialogFragment.VoteListener listener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        final Bundle args = new Bundle();
        args.putParcelable(CrowdDialogFragment.EXTRA_LYRICS, lyrics);
        setArguments(args);
        setVoteListener(listener);
        show(activity.getSupportFragmentManager(), getClass().getSimpleName());
    }

    @Override
    protected void bindViews(View view) {
        backgroundContainer = view.findViewById(R.id.background_container);
        reviewChangesButton = view.findViewById(R.id.review_changes_tv);
        final MXMCrowdUser user = lyrics != null ? lyrics.getLyricsUser() : null;
        if (user != null) {
            ((TextView) view.findViewById(R.id.user_name_tv)).setText(user.getDisplayName(getContext()));
            final TextView rankView = (TextView) view.findViewById(R.id.user_rank_tv);
            rankView.setText(user.getRankName());
            rankView.setTextColor(user.getRankColor());
            loadCoverInto(view, R.id.user_image_iv);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_review_user_changes;
    }

    @Override
    protected boolean handleTouch(MotionEvent event) {
        if (ViewUtils.isTouchInside(backgroundContainer, event)) {
            trackTouch(event);
            if (reviewChangesButton != null && event.getAction() != MotionEvent.ACTION_MOVE) {
                reviewChangesButton.setPressed(event.getAction() == MotionEvent.ACTION_DOWN
                        && ViewUtils.isTouchInside(reviewChangesButton, event));
            }
            return true;
        }
        return getActivity() != null && getActivity().dispatchTouchEvent(event);
    }

    @Override
    protected void onTap(MotionEvent event) {
        if (ViewUtils.isTouchInside(reviewChangesButton, event)) {
            final VoteListener voteListener = listener;
            dismissDialog();
            if (voteListener != null) {
                voteListener.onVoteClick(reviewChangesButton);
            }
        }
    }

    @Override
    public MenuType getMenuType() {
        return null;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            // the lyrics under the card stay readable
            getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }
}
