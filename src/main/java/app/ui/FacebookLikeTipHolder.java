/*
 * Shows a tip inviting a Facebook page like: setup builds a LikeView in code and inserts it into
 * the layout's like container, while the negative button (later) and dismissal (no) each log their
 * choice and reset ActionPointManager counters. Both paths save a shown timestamp and set
 * FacebookLikeUtils.showing; only dismissal also marks the tip not to be shown again.
 */
package app.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.share.widget.LikeView;

public class FacebookLikeTipHolder extends TipHolder {
    private TextView titleView;
    private TextView messageView;
    public LikeView likeButton;

    public FacebookLikeTipHolder(Context context, TipType type, ViewGroup viewGroup) {
        super(context, type, viewGroup);
    }

    @Override
    public void setUpViews() {
        super.setUpViews();

        titleView = (TextView) getRootView().findViewById(R.id.holder_tip_title);
        titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(this.getContext()));

        messageView = (TextView) getRootView().findViewById(R.id.holder_tip_msg);
        messageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(this.getContext()));

        // The like button is created in code rather than from the layout, styled as a button with
        // its auxiliary view inline and at least 78 dp wide, then added to the container with
        // wrap-content width and full height.
        likeButton = new LikeView(this.getContext());
        likeButton.setObjectIdAndType("examplepage", LikeView.ObjectType.PAGE);
        likeButton.setSoundEffectsEnabled(false);
        likeButton.setLikeViewStyle(LikeView.Style.BUTTON);
        likeButton.setAuxiliaryViewPosition(LikeView.AuxiliaryViewPosition.INLINE);
        likeButton.setMinimumWidth((int)ViewUtils.dpToPx(78,this.getContext()));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.MATCH_PARENT);
        FrameLayout containerLayout = (FrameLayout) getRootView().findViewById(R.id.holder_tip_like_container);

        containerLayout.addView(likeButton,params);

    }

    /**
     * Dismissal is recorded as a no and then routed through the base class as if the negative
     * button had been clicked.
     */
    @Override
    public void onDismiss(View view) {
        AnalyticsHelper.logMxmEvent(this.getContext(), "i:facebook.like.dialog.no");
        AnalyticsHelper.sendView("i:facebook.like.dialog.no");
        Bundle params = new Bundle();
        params.putString("context", "app_tip");
        AnalyticsHelper.sendFacebookEvent("facebook_like_dialog_no", params);
        FacebookLikeUtils.setNotShowAgain(this.getContext());
        FacebookLikeUtils.saveDialogShowedTimestamp(this.getContext());
        FacebookLikeUtils.showing = true;
        ActionPointManager.resetCounters(getContext());
        super.onClick(this.negativeButton);
    }

    @Override
    public void onClick(View v) {
        // Only the negative button is handled; clicks on other views reach neither the base class
        // nor analytics here, and any exception is printed and swallowed.
        try {
            if (v.getId() == R.id.holder_tip_btn_negative) {
                AnalyticsHelper.logMxmEvent(this.getContext(), "i:facebook.like.dialog.later");
                AnalyticsHelper.sendView("i:facebook.like.dialog.later");
                Bundle params = new Bundle();
                params.putString("context", "app_tip");
                AnalyticsHelper.sendFacebookEvent("facebook_like_dialog_later", params);
                super.onClick(v);
                FacebookLikeUtils.saveDialogShowedTimestamp(this.getContext());
                FacebookLikeUtils.showing = true;
                ActionPointManager.resetCounters(getContext());
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }
}
