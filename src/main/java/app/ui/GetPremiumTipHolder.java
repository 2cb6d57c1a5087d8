/*
 * Premium upsell tip. Its card is tinted with the promo's primary color, and its icon comes from a
 * remote URL or a bundled logo. The positive button opens the store and then dismisses the tip.
 */
package app.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class GetPremiumTipHolder extends TipHolder {

    private ImageView iconView;
    private TextView messageView;

    public GetPremiumTipHolder(Context context, TipType type, ViewGroup parent) {
        super(context, type, parent);
    }

    @Override
    public void setUpViews() {
        super.setUpViews();

        // This applies the same color TipHolder already set for this type, on the same container
        // background.
        getRootView().getBackground().setColorFilter(PremiumPrompt.getPrimaryColor(getContext()), PorterDuff.Mode.MULTIPLY);

        iconView = (ImageView) getRootView().findViewById(R.id.holder_tip_icon);
        messageView = (TextView) getRootView().findViewById(R.id.holder_tip_msg);
        messageView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));

        String iconURL = PremiumPrompt.getPremiumCallToAction();

        (TextUtils.isEmpty(iconURL)
                ? Picasso.with(getContext()).load(R.drawable.get_premium_logo)
                : Picasso.with(getContext()).load(iconURL))
                .placeholder(R.drawable.get_premium_logo)
                .into(iconView);

        // The callback supplies the default message text.
        messageView.setText(PremiumPrompt.getPremiumMessage(new PremiumPrompt.Callback() {
            @Override
            public String getText() {
                return getContext().getString(R.string.get_premium_lyrics_msg);
            }
        }));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.holder_tip_btn_positive) {
            // onDismiss routes negativeButton back through onClick, so the listener sees the
            // negative button first and then this positive one from the super call below.
            StoreActivity.open(view.getContext(), StoreActivity.StoreSource.MYMUSIC_TIP);

            onDismiss(view);
        }

        super.onClick(view);
    }
}
