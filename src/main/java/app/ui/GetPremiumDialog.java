/*
 * Shows a full-screen, non-cancelable prompt offering a premium purchase, in one of two modes that
 * decide which store source the confirm button opens. The static show returns false without
 * showing the dialog when the billing and ad checks rule it out or when the show call throws.
 * Otherwise it passes the mode through the arguments bundle, which onCreate reads back. onStart
 * sizes the window and sends the display analytics once per instance, and onCreateView fills the
 * image, title and description from PremiumPrompt, passing local strings as a StringSource.
 */
package app.ui;

import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import app.ui.StoreActivity.StoreSource;
import app.ui.TypefaceHelper.FontAsset;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.HashMap;

public class GetPremiumDialog extends BasePickerDialogFragment implements View.OnClickListener {

    private ShowingMode mode;
    /**
     * Guards onStart, which runs each time the dialog becomes visible again, so the analytics
     * events go out once per instance.
     */
    private boolean tracked = false;

    public enum ShowingMode {
        SAVE_OFFLINE,
        INTERSTITIAL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Read from the arguments rather than from a field so the mode is still there when the
            // framework recreates the fragment.
            mode = (ShowingMode) getArguments().getSerializable("SHOWING_MODE");
        }
        // Back presses and outside touches do not close the dialog; only the dismiss() call in
        // onClick does.
        setCancelable(false);
    }

    public static boolean show(MxmBaseActivity activity, ShowingMode mode, PickerListener listener) {
        // Returns false, showing nothing, when billing is available or shouldShowAds returns
        // false.
        if (InappHelper.isBillingAvailable() || !InappHelper.shouldShowAds(activity)) {
            return false;
        }

        FragmentManager fm = activity.getSupportFragmentManager();
        Bundle args = new Bundle();
        args.putSerializable("SHOWING_MODE", mode);

        GetPremiumDialog dialog = new GetPremiumDialog();
        dialog.setStyle(STYLE_NO_TITLE, 0);
        dialog.setArguments(args);

        if (listener != null) {
            dialog.setListener(listener);
        }
        try {
            dialog.show(fm, GetPremiumDialog.class.getSimpleName());
        } catch (Exception e) {
            e.printStackTrace();
            ScrobbleLogger.logException(e);
            return false;
        }
        return true;
    }

    public static boolean show(MxmBaseActivity activity, ShowingMode mode) {
        return show(activity, mode, null);
    }

    @Override
    public void onStart() {
        super.onStart();
        Window window = getDialog().getWindow();
        // Full-screen window with a transparent background, so only the layout's own
        // dialog_content background is drawn.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if(!tracked){
            // Only INTERSTITIAL records a display with PremiumPrompt; SAVE_OFFLINE only sends the
            // analytics below.
            switch (mode) {
                case INTERSTITIAL:
                    PremiumPrompt.recordInterstitialDisplay(getActivity());
                    break;
            }
            // The same product ID goes into the meta property of both trackEvent calls and into
            // product_id in the bundle event.
            String storeSkuId = InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.oneyear");
            HashMap<String, String> properties = new HashMap<>();
            properties.put("meta", "sku_id:" + storeSkuId);
            AnalyticsHelper.trackEvent(getActivity(), "i:get_premium_tip.showed", properties);
            AnalyticsHelper.trackEvent(getActivity(), "i:get_premium_tip.showed.inappmessage_dialog", properties);

            Bundle args = new Bundle();
            args.putString("product_id", storeSkuId);
            args.putString("context", "player");
            args.putString("type", "inappmessage_dialog");
            AnalyticsHelper.trackEvent("get_premium_tip_showed", args);
            tracked = true;
        }
    }

    @Override
    protected PickerType getPickerType() {
        return PickerType.GET_PREMIUM;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.dialog_get_premium, container, false);

        // MULTIPLY tints the existing content background with the primary colour.
        root.findViewById(R.id.dialog_content)
                .getBackground()
                .setColorFilter(PremiumPrompt.getPrimaryColor(getContext()), PorterDuff.Mode.MULTIPLY);

        final ImageView showcaseView = (ImageView) root.findViewById(R.id.get_premium_showcase_iv);
        String imageUrl = PremiumPrompt.getPremiumTitle();
        // An empty or null value falls back to the bundled logo with 40dp of top and bottom
        // padding; any other value is loaded as an image URL and fitted inside the view.
        if (TextUtils.isEmpty(imageUrl)) {
            int margin = (int) ViewUtils.dpToPx(40,getContext());
            showcaseView.setPadding(0, margin, 0, margin);
            showcaseView.setImageResource(R.drawable.get_premium_logo);
        } else {
            Picasso.with(getContext()).load(imageUrl).fit().centerInside().into(showcaseView);
        }

        TextView titleView = (TextView) root.findViewById(R.id.get_premium_title_tv);
        titleView.setTypeface(FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        PremiumPrompt.StringSource pairedStringSource = new PremiumPrompt.StringSource() {
            @Override
            public String getTitle() {
                return root.getContext().getString(R.string.fragment_market_no_more_ads_title);
            }

            @Override
            public String getDescription() {
                return root.getContext().getString(R.string.fragment_market_no_more_ads_msg);
            }
        };
        // A null pick hides the view instead of leaving it blank.
        if (PremiumPrompt.pickTitle(pairedStringSource) != null) {
            titleView.setText(PremiumPrompt.pickTitle(pairedStringSource));
        } else {
            titleView.setVisibility(View.GONE);
        }

        TextView msgView = (TextView) root.findViewById(R.id.get_premium_description_tv);
        msgView.setTypeface(FontAsset.ROBOTO_MEDIUM.getTypeface(getContext()));
        if (PremiumPrompt.pickDescription(pairedStringSource) != null) {
            msgView.setText(PremiumPrompt.pickDescription(pairedStringSource));
        } else {
            msgView.setVisibility(View.GONE);
        }
        root.findViewById(R.id.get_premium_dismiss_tv).setOnClickListener(this);
        root.findViewById(R.id.get_premium_confirm_tv).setOnClickListener(this);
        return root;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.get_premium_confirm_tv) {
            StoreSource storeSource;

            // SAVE_OFFLINE maps to its own store source, and every other mode opens the store as
            // INAPPMESSAGE_DIALOG; the dialog stays open after the store opens.
            switch (mode) {
                case SAVE_OFFLINE:
                    storeSource = StoreSource.SAVE_OFFLINE;
                    break;
                default:
                    storeSource = StoreSource.INAPPMESSAGE_DIALOG;
                    break;
            }
            StoreActivity.open(getContext(), storeSource);

        } else if (id == R.id.get_premium_dismiss_tv) {
            dismiss();
        }
    }
}
