/*
 * Tip card showing the user's crowd rank. setUpViews runs from the TipHolder constructor and finds
 * and styles the views. bindUser then fills in the avatar, rank and score, and tints the card with
 * the rank color. This card cannot be swiped away.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.android.model.MXMCrowdUser;
import com.squareup.picasso.Picasso;

public class GamificationTipHolder extends TipHolder {

    private ImageView iconView;
    private TextView messageView;
    private TextView rankView;
    private TextView scoreView;

    public GamificationTipHolder(Context context, TipType type, ViewGroup parent) {
        // Passing false turns off swipe-to-dismiss for this tip.
        super(context, type, parent, false);
    }

    @Override
    public void setUpViews() {
        super.setUpViews();

        // These fields are assigned while the superclass constructor runs, so they must stay free
        // of initializers, or Java would reset them afterward.
        iconView = (ImageView) getRootView().findViewById(R.id.holder_tip_icon);

        messageView = (TextView) getRootView().findViewById(R.id.holder_tip_msg);
        messageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        messageView.setText(R.string.profile_gamification_tip_message);

        rankView = (TextView) getRootView().findViewById(R.id.holder_tip_rank);
        rankView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getContext()));

        scoreView = (TextView) getRootView().findViewById(R.id.holder_tip_score);
        scoreView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

    }

    public void bindUser(MXMCrowdUser user, int score) {

        LetterAvatarDrawable defaultDrawable = LetterAvatarDrawable.builder(getContext())
                .letters(user.getInitials())
                .backgroundColor(user.getRankColor())
                .textColor(-1)
                .borderWidth(2.0f)
                .build();

        // The letter avatar shows while loading and on failure, and fit() waits for the view's
        // measured size. -1 is opaque white as an ARGB int.
        Picasso.with(getContext())
                .load(user.getProfilePhotoUrl())
                .error(defaultDrawable)
                .placeholder(defaultDrawable)
                .fit()
                .centerCrop()
                .transform(new CircleTransformOptions()
                        .setCircle(true)
                        .setBorderColor(-1)
                        .setBorderWidth(2.0f)
                        .build()
                )
                .into(iconView);

        rankView.setText(user.getRankName());
        scoreView.setText(String.valueOf(score));

        // MULTIPLY with the rank color replaces the white filter TipHolder set on this same
        // background.
        container.getBackground().setColorFilter(user.getRankColor(), PorterDuff.Mode.MULTIPLY);
    }

}
