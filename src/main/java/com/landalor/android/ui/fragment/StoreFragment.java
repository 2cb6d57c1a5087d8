/*
 * Runs the premium store screen. It sets up in-app billing, queries the owned products and offers,
 * then picks one view to show: purchase options priced from the cached SKU details, an
 * already-purchased message, or a purchase-completed screen, with a swipeable pager of feature
 * pages above. Control flows from billing setup in onCreate to the inventory listener, which calls
 * updateState; the plan buttons go through launchPurchase to the billing helper, and billing
 * activity results are handed back to that helper in onActivityResult. Receipt progress and
 * results arrive as broadcasts to StoreReceiver, which uses the shared restored and
 * purchasePending flags to decide whether to show progress and which view comes next. Error
 * dialogs are limited to one per fragment by the dialogShown flag, and their buttons finish the
 * host activity.
 */
package com.landalor.android.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.model.MXMConfigError;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.ui.pager.CirclePageIndicator;
import com.landalor.android.vending.billing.util.Purchase;
import com.landalor.android.vending.billing.util.SkuDetails;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.UserAccountManager;
import app.ui.DialogBuilder.AlertDialogBuilder;
import app.ui.AnalyticsHelper;
import android.support.v4.view.PagerAdapter;
import app.ui.BillingHelper;
import app.ui.BillingResult;
import app.ui.ColorUtils;
import app.ui.ConfigManager;
import app.ui.InappHelper;
import app.ui.Inventory;
import app.ui.LoginActivity;
import app.ui.LoginActivity.DialogType;
import app.ui.AppLogger;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.PremiumPrompt;
import app.ui.R;
import app.ui.ReceiptService;
import app.ui.RoundedButtonDrawable;
import app.ui.StoreActivity.StoreContext;
import app.ui.StoreActivity.StoreSource;
import app.ui.UiUtils;
import app.ui.ViewUtils;

public class StoreFragment extends MXMFragment {

    private static final String TAG = "StoreFragment";

    /**
     * Entry context, read from the argument ordinals on first creation only; after the fragment is
     * recreated from saved state it stays null, so the analytics helpers return early.
     */
    private StoreContext context;
    /**
     * Where the user came from. Besides analytics, it decides the page order in StorePagerAdapter.
     */
    private StoreSource source;

    // ui
    private Integer     pageHeight;
    /**
     * Each stub is inflated only when its state is first shown; the matching view fields hold the
     * results so clearConnectionErrorViews can hide them on the next state change.
     */
    private ViewStub    purchasedStub;
    private ViewStub    purchaseStub;
    private ViewStub    upgradeStub;
    private ViewStub    purchaseCompletedStub;
    private LinearLayout mainLayout;
    private TextView       offerTitle;
    private TextView       offerSubtitle;
    private ViewPager      pager;
    private View purchasedView;
    private View purchaseView;
    private View upgradeView;
    private View completedView;

    // prompt
    private boolean dialogShown = false;


    // iab
    private BillingHelper billingHelper;

    /**
     * True while a restore started by restorePurchases waits for the receipt broadcasts;
     * StoreReceiver clears it when the receipt is done.
     */
    private boolean restored = false;
    /**
     * Set by a successful purchase so the done-receipt broadcast leads to the completed view
     * (state 3) rather than a plain refresh.
     */
    private boolean purchasePending = false;
    /**
     * Non-null only between the receipt-started and receipt-done broadcasts; the null check keeps
     * a second progress dialog from stacking on the first.
     */
    private ProgressDialog progressDialog = null;

    // Listeners
    private StoreReceiver storeReceiver = new StoreReceiver();
    /**
     * Created once per fragment and reused for every purchase and every inventory query.
     */
    private PurchaseListener purchaseListener = new PurchaseListener();
    private InventoryListener inventoryListener = new InventoryListener();

    /**
     * Reads the entry arguments, registers the broadcast receiver and starts billing setup; the
     * inventory is queried only from the setup callback, after setup reports success.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // Without an activity neither the receiver nor the billing helper can be created, so all
        // setup is skipped.
        if(getActivity() == null)
            return;

        // read extras to get where user come from
        Bundle arguments = getArguments();
        // Arguments are read only on a fresh creation, so the show event is logged once and not
        // again on recreation. Bundle.getInt gives 0 for a missing key, which selects the first
        // enum constant.
        if(null != arguments && null == savedInstanceState) {
            context = StoreContext.values()[arguments.getInt("StoreActivity.EXTRA_CONTEXT")];
            source = StoreSource.values()[arguments.getInt("StoreActivity.EXTRA_SOURCE")];

            logShowEvent();
        }

        // register receiver
        IntentFilter filter = new IntentFilter();
        // Receipt start and done drive the progress dialog, redeem success refreshes the state,
        // and the config change re-queries the inventory.
        filter.addAction(ReceiptService.ACTION_SEND_RECEIPT_STARTED);
        filter.addAction(ReceiptService.ACTION_DONE_RECEIPT);
        filter.addAction("PreinstallService.REDEEM_SUCCESS");
        filter.addAction("actionconfigchanged");
        getActivity().registerReceiver(storeReceiver, filter);

        billingHelper = new BillingHelper(getActivity());
        billingHelper.enableDebugLogging(MxmApplication.clickFree());

        AppLogger.debug(TAG, "Starting setup.");

        try {
            billingHelper.startSetup(new BillingHelper.SetupListener() {
                @Override
                public void onSetupFinished(BillingResult result) {

                    AppLogger.debug(TAG, "Setup finished.");

                    // On a failed setup, the not-supported dialog (code 2) appears only for
                    // response codes 2, 3 or 6 and only when no SKU details are cached; any other
                    // failure returns silently, leaving the loader up.
                    if(!result.isSuccess()) {

                        Collection<SkuDetails> skuDetails =  InappHelper.getAllSkuDetails();

                        if ((result.getResponseCode() == 2
                                || result.getResponseCode() == 3
                                || result.getResponseCode() == 6)
                                && skuDetails.isEmpty() && getActivity() != null) {
                            // The dialog is built and shown through runOnUiThread because the
                            // callback's thread is not assumed.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    showErrorDialog(2);
                                }
                            });
                        }

                        return;
                    }

                    if (billingHelper == null) return;

                    // IAB is fully set up. Now, let's get an inventory of stuff we own.
                    AppLogger.debug(TAG, "Setup successful. Querying inventory.");

                    // An IllegalStateException from the query is logged and not rethrown, so no
                    // store view is shown for this attempt.
                    try {
                        billingHelper.queryInventoryAsync(true,
                                InappHelper.productIds, InappHelper.subscriptionIds,
                                inventoryListener);
                    } catch (IllegalStateException e) {
                        AppLogger.debugWithThrowable(TAG, "mHelper.startSetup.queryInventoryAsync IllegalStateException",
                                e);
                    }
                }
            });
        } catch (IllegalStateException e) {
            AppLogger.debugWithThrowable(TAG, "mHelper.startSetup IllegalStateException", e);
        }
    }

    /**
     * Content comes from the base-class builder with the loader visible; the store views appear
     * only when updateState reaches showContent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new Builder()
                .withLayout(R.layout.fragment_store)
                .withLoaderVisible(true)
                .withGeneralError()
                .build(getActivity(), container);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The receiver was registered on the activity in onCreate; a failure to unregister is
        // printed and ignored.
        try {
            if(getActivity() != null)
                getActivity().unregisterReceiver(storeReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        AppLogger.debug(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," +
                data);

        // Request code 206 with RESULT_OK leads to completePurchaseFlow. Any other request, such
        // as the 402 used by launchPurchase, is offered to the billing helper first, and only
        // results it does not handle reach the superclass.
        if (requestCode == 206) {
            if (resultCode == Activity.RESULT_OK) {
                completePurchaseFlow();
            }
        } else {
            // Without a helper the result has nowhere to go and is dropped.
            if (billingHelper == null)
                return;

            if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                AppLogger.debug(getTAG(), "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Binds the views of the content layout and sets up the pager with its circle indicator.
     */
    @Override
    public void ensureContentView() {
        super.ensureContentView();

        if(getContext() == null)
            return;

        mainLayout = (LinearLayout) getContentView().findViewById(R.id.fragment_store_main_layout);
        offerTitle = (TextView) getContentView().findViewById(R.id.fragment_store_offer_title);
        offerSubtitle = (TextView) getContentView().findViewById(R.id.fragment_store_offer_subtitle);
        pager = (ViewPager) getContentView().findViewById(R.id.fragment_store_pager);
        purchasedStub = (ViewStub) getContentView().findViewById(R.id.fragment_store_purchased_stub);
        purchaseStub = (ViewStub) getContentView().findViewById(R.id.fragment_store_purchase_stub);
        upgradeStub = (ViewStub) getContentView().findViewById(R.id.fragment_store_upgrade_stub);
        purchaseCompletedStub = (ViewStub) getContentView().findViewById(R.id.fragment_store_purchase_completed);

        // reset views
        purchasedView = null;
        // The stubs just looked up belong to this content view, so references to views inflated
        // earlier are dropped; otherwise later state changes would hide or reuse stale views.
        purchaseView = null;
        upgradeView = null;
        completedView = null;

        // Page order depends on source, so the adapter takes the value read in onCreate; a null
        // source keeps the default order.
        pager.setAdapter(new StorePagerAdapter(source));
        CirclePageIndicator indicator = (CirclePageIndicator)
                getContentView().findViewById(R.id.fragment_store_indicator);

        indicator.setViewPager(pager);
        indicator.setFillColor(ColorUtils.getColor(getContext(), R.color.white));
        indicator.setStrokeColor(ColorUtils.getColor(getContext(), R.color.white_15a));
        indicator.setSnap(true);
        // Dot radius 4dp and spacing 9.4dp are converted to pixels for the current density.
        indicator.setRadius(ViewUtils.dpToPx(4f, getContext()));
        indicator.setCircleDistance(ViewUtils.dpToPx(9.4f, getContext()));
    }

    /**
     * The menu is cleared first so repeated invalidations don't stack items; with no selected
     * account it stays empty.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        // reload menu options
        menu.clear();

        if(!UserAccountManager.hasSelectedAccount(getActivity()))
            return;

        inflater.inflate(R.menu.menu_market, menu);
    }

    /**
     * Manage opens the subscription management page through an ACTION_VIEW intent, and restore
     * hands off to restorePurchases. Exceptions, such as no activity able to handle the intent,
     * are printed, and the item then falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            final int itemId = item.getItemId();
            if(itemId == R.id.menu_manage) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions"));
                startActivity(browserIntent);
                return true;
            } else if(itemId == R.id.menu_restore) {
                restorePurchases();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Re-evaluates the whole store state: passing null makes updateState choose the view from
     * billing availability.
     */
    private void clearGeneralErrorViews() {
        updateState((Integer) null);
    }

    /**
     * Shows one store view. Type 3 shows the completed view directly; type 1 shows the purchased
     * message; types 0 and 2 need a PriceInfo, and when none can be built the not-supported dialog
     * appears and the content stays hidden. A null type picks 1 when billing is available and 0
     * otherwise. Every other path ends by sizing the pager and revealing the main layout.
     */
    private void updateState(Integer overrideType) {

        if(getActivity() == null || !isAdded())
            return;

        // 0: purchase options, 1: already purchased, 2: upgrade, 3: purchase completed
        if(overrideType == null) {
            if(InappHelper.isBillingAvailable()) {
                overrideType = 1;
                InappHelper.hasAdsFreePurchase(getContext());
            } else {
                overrideType = 0;
            }
        }

        // Everything is hidden first so the view chosen below is the only sub-view left visible.
        clearConnectionErrorViews();

        if(overrideType == 3) {
            showPurchaseCompleteView();
            showContent();
        } else {

            if (overrideType == 1) {
                ensureConnectionErrorView();
            } else {

                PriceInfo priceInfo = buildPriceInfo();
                if(priceInfo != null) {

                    setWindowBackground(PremiumPrompt.getPrimaryColor(getContext()),
                            PremiumPrompt.getSecondaryColor(getContext()));

                    if(overrideType == 0)
                        showPurchaseOptions(priceInfo);
                    else if(overrideType == 2)
                        showUpgradeView(priceInfo);
                } else {
                    // A null PriceInfo means the year or month SKU has no cached details; the
                    // dialog replaces the store and the pager is never sized.
                    showErrorDialog(2);
                    return;
                }
            }

            // fit the pager into the screen height left by the other content
            pager.post(new Runnable() {
                @Override
                public void run() {

                    // The host may be gone by the time the posted runnable runs.
                    if(getHostActivity() == null)
                        return;

                    final int statusBarHeight = ViewUtils.getStatusBarHeight(getHostActivity());

                    // Usable height is the real screen height minus the status bar and, when
                    // present, the navigation bar.
                    int availableScreenHeight = ViewUtils.getRealScreenHeight(getHostActivity())
                            - statusBarHeight;

                    if(ViewUtils.hasNavigationBar(getHostActivity())) {
                        availableScreenHeight -= ViewUtils.getNavigationBarHeight(getHostActivity());
                    }

                    // With a transparent status bar the content would draw beneath it, so the
                    // content gets top padding equal to the status bar height.
                    if(getHostActivity().isStatusBarTransparent()) {
                        getContentView().setPadding(0, statusBarHeight, 0, 0);
                    }

                    // Everything in mainLayout apart from the pager counts as fixed content.
                    int otherContentHeight = ViewUtils.measureViewHeight(mainLayout) -
                            ViewUtils.measureViewHeight(pager);

                    View item = pager.getChildAt(0);
                    if(null != item) {

                        // The first page is measured once and cached in pageHeight, so later state
                        // changes reuse that value even after the pager has been resized.
                        if(pageHeight == null)
                            pageHeight = ViewUtils.measureViewHeight(item);

                        int desiredContentHeight = (int) (pageHeight * 1.2);

                        // The pager gets 1.2 times the page height, capped at the room left. With
                        // 1800px available and 1000px of other content, a 600px page wants 720px
                        // and fits in the 800px left; a 700px page wants 840px and gets 800px.
                        int finalHeight = (availableScreenHeight - otherContentHeight)
                                < desiredContentHeight ?
                                (availableScreenHeight - otherContentHeight) : desiredContentHeight;

                        ViewGroup.LayoutParams params = pager.getLayoutParams();
                        params.height = finalHeight;
                        pager.setLayoutParams(params);
                    }

                    // mainLayout was made invisible in clearConnectionErrorViews, so it appears
                    // only once the pager has its final height.
                    mainLayout.setVisibility(View.VISIBLE);
                    showContent();
                }
            });

        }
    }

    /**
     * Shows the already-purchased message. It inflates the purchased stub, fills its text from two
     * strings with a leading symbol, and paints the window with the default premium gradient
     * colors. Nothing changes if inflateStub yields null.
     */
    private void ensureConnectionErrorView() {

        purchasedView = ViewUtils.inflateStub(getContentView(), purchasedStub);
        if(purchasedView == null)
            return;

        TextView textView = (TextView) purchasedView.findViewById(R.id.view_stub_store_purchased_text);
        textView.setText(String.format("\uD83D\uDE0E\n%s\n%s",
                getString(R.string.fragment_store_purchased_first_line),
                getString(R.string.fragment_store_purchased_second_line)));

        if(getContext() != null) {
            setWindowBackground(ColorUtils.getColor(getContext(), R.color.get_premium_default_primary_color),
                    ColorUtils.getColor(getContext(), R.color.get_premium_default_secondary_color));
        }

        purchasedView.setVisibility(View.VISIBLE);
    }

    /**
     * Replaces the store layout with the completed view. The title and button use the
     * PremiumPrompt primary color, the image sits on an oval primary-to-secondary gradient, and
     * the window turns white with a light status bar. Its button calls clearLoaderView, which
     * finishes the host activity.
     */
    private void showPurchaseCompleteView() {

        completedView = ViewUtils.inflateStub(getContentView(), purchaseCompletedStub);
        if(completedView == null)
            return;

        // GONE, unlike the INVISIBLE set by clearConnectionErrorViews, lets mainLayout take no
        // space under the completed view.
        mainLayout.setVisibility(View.GONE);

        int primaryColor = PremiumPrompt.getPrimaryColor(getContext());
        int secondaryColor = PremiumPrompt.getSecondaryColor(getContext());

        ImageView imageView = (ImageView) completedView.findViewById(R.id.purchase_complete_image);
        TextView title = (TextView) completedView.findViewById(R.id.purchase_complete_title);
        View buttonLayout = completedView.findViewById(R.id.purchase_complete_button_layout);
        TextView buttonText = (TextView) completedView.findViewById(R.id.purchase_complete_button_text);

        title.setTextColor(primaryColor);
        buttonText.setText(String.format("%s \uD83D\uDE4C",
                getString(R.string.fragment_store_purchase_completed_button)));

        int[] colors = new int[] { primaryColor, secondaryColor };
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        drawable.setShape(GradientDrawable.OVAL);

        ViewUtils.setBackgroundCompat(imageView, drawable);

        ViewUtils.setBackgroundCompat(buttonLayout, new RoundedButtonDrawable.Builder(getContext())
                .setCornerRadius(ViewUtils.dpToPx(5f, getContext()))
                .setNormalColor(primaryColor)
                .setPressedColor(secondaryColor)
                .build());

        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().setBackgroundColor(Color.WHITE);
            UiUtils.setLightStatusBar(getContext(), getActivity().getWindow(), true);
        }

        buttonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearLoaderView();
            }
        });

        completedView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the two plan buttons from priceInfo. The month button shows getYearlyPrice, which
     * buildPriceInfo fills with the one-month product's price; the year button shows
     * getDiscountedPrice, the year plan per month.
     */
    private void showPurchaseOptions(PriceInfo priceInfo) {

        purchaseView = ViewUtils.inflateStub(getContentView(), purchaseStub);
        if(purchaseView == null)
            return;

        // A percent of 20 gives "20%", used in the offer title, the pill and the save label.
        String discount = priceInfo.getPercent() + "%";

        View monthButton = purchaseView.findViewById(R.id.view_stub_store_purchase_month_layout);
        View yearButton = purchaseView.findViewById(R.id.view_stub_store_purchase_year_layout);
        TextView pill = (TextView) purchaseView.findViewById(R.id.view_stub_store_purchase_pills);
        TextView monthPriceText = (TextView) purchaseView.findViewById(R.id.view_stub_store_purchase_month_price);
        TextView yearPriceText = (TextView) purchaseView.findViewById(R.id.view_stub_store_purchase_year_price);
        TextView yearOriginalText = (TextView) purchaseView.findViewById(R.id.view_stub_store_purchase_year_original_price);
        TextView yearDiscountText = (TextView) purchaseView.findViewById(R.id.view_stub_store_purchase_year_discount);

        monthPriceText.setText(String.format("%s/%s", priceInfo.getYearlyPrice(),
                getString(R.string.fragment_store_month_suffix)));
        yearPriceText.setText(String.format("%s/%s", priceInfo.getDiscountedPrice(),
                getString(R.string.fragment_store_month_suffix)));

        // getMonthlyPrice is set only when the year SKU title carried a percent. In that case the
        // offer texts appear and the pre-discount monthly figure is shown struck through;
        // otherwise a save-percent label appears under the year price.
        boolean hasDiscounts = !TextUtils.isEmpty(priceInfo.getMonthlyPrice());

        if(hasDiscounts) {
            offerTitle.setVisibility(View.VISIBLE);
            offerTitle.setText(String.format("\u26A1\uFE0F %s \u26A1",
                    getString(R.string.fragment_store_offer_title, discount)));
            offerSubtitle.setVisibility(View.VISIBLE);
            offerSubtitle.setText(R.string.fragment_market_limited_time_offer);
            pill.setText(String.format("\uD83D\uDE0E %s", discount));
            yearOriginalText.setText(String.format("%s/%s", priceInfo.getMonthlyPrice(),
                    getString(R.string.fragment_store_month_suffix)));
            // The strike-through flag is OR-ed into the existing paint flags, so flags already set
            // on the view are kept.
            yearOriginalText.setPaintFlags(yearOriginalText.getPaintFlags() |
                    Paint.STRIKE_THRU_TEXT_FLAG);
            yearOriginalText.setVisibility(View.VISIBLE);
        } else {
            pill.setText(String.format("\uD83D\uDC4D %s",
                    getString(R.string.fragment_store_purchase_pill_text)));
            yearDiscountText.setText(getString(R.string.fragment_store_offer_save, discount));
            yearDiscountText.setVisibility(View.VISIBLE);
        }

        ViewUtils.setBackgroundCompat(monthButton, new RoundedButtonDrawable.Builder(getContext())
                .setCornerRadius(ViewUtils.dpToPx(5f, getContext()))
                .setNormalColorRes(R.color.white)
                .setPressedColorRes(R.color.gray_EFEFEF)
                .build());

        ViewUtils.setBackgroundCompat(yearButton, new RoundedButtonDrawable.Builder(getContext())
                .setCornerRadius(ViewUtils.dpToPx(5f, getContext()))
                .setNormalColorRes(R.color.white)
                .setPressedColorRes(R.color.gray_EFEFEF)
                .build());

        // The pill gets a horizontal gradient between two fixed colors, with 20dp rounded corners.
        int firstColor = Color.parseColor("#ff6050");
        int secondColor = Color.parseColor("#fc207c");

        int[] colors = new int[]{firstColor, secondColor};

        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        drawable.setCornerRadius(ViewUtils.dpToPx(20f, getContext()));
        ViewUtils.setBackgroundCompat(pill, drawable);

        // Each button looks up its SKU by store product id at click time, so it uses whatever
        // details InappHelper holds then; launchPurchase returns early on null details.
        monthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkuDetails skuDetails = InappHelper.getSkuDetails(InappHelper
                        .getStoreProductId("com.landalor.offers.removeads.autorenewable.onemonths"));
                launchPurchase(skuDetails);
            }
        });

        yearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SkuDetails skuDetails = InappHelper.getSkuDetails(InappHelper
                        .getStoreProductId("com.landalor.offers.removeads.autorenewable.oneyear"));
                launchPurchase(skuDetails);
            }
        });

        purchaseView.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates and reveals the upgrade stub as laid out in its resource.
     */
    private void showUpgradeView(PriceInfo priceInfo) {

        upgradeView = ViewUtils.inflateStub(getContentView(), upgradeStub);
        if(upgradeView == null)
            return;

        upgradeView.setVisibility(View.VISIBLE);
    }

    /**
     * Hides every inflated sub-view and both offer texts, and makes mainLayout invisible so it
     * keeps its measured size. It then restores the host activity's own status bar translucency
     * and light mode, replacing what the completed view set. The null checks cover stubs never
     * inflated and views not yet bound.
     */
    private void clearConnectionErrorViews() {

        // hide all sub views
        if(purchasedView != null)
            purchasedView.setVisibility(View.GONE);

        if(purchaseView != null)
            purchaseView.setVisibility(View.GONE);

        if(upgradeView != null)
            upgradeView.setVisibility(View.GONE);

        if(completedView != null)
            completedView.setVisibility(View.GONE);

        if(offerTitle != null)
            offerTitle.setVisibility(View.GONE);

        if(offerSubtitle != null)
            offerSubtitle.setVisibility(View.GONE);

        if(mainLayout != null)
            mainLayout.setVisibility(View.INVISIBLE);

        if(getHostActivity() != null) {
            UiUtils.setStatusBarTranslucent(getContext(), getHostActivity().getWindow(),
                    getHostActivity().isStatusBarTransparent());
            UiUtils.setLightStatusBar(getContext(), getHostActivity().getWindow(),
                    getHostActivity().useLightStatusBar());
        }

    }

    /**
     * Paints the activity's decor view with a top-to-bottom gradient from primary to secondary
     * color; skipped without an activity.
     */
    private void setWindowBackground(int primaryColor, int secondaryColor) {

        if(getActivity() != null && getActivity().getWindow().getDecorView() != null) {
            int[] colors = new int[]{primaryColor, secondaryColor};
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
            ViewUtils.setBackgroundCompat(getActivity().getWindow().getDecorView(), drawable);
        }
    }

    /**
     * Derives the button prices from the cached one-year and one-month SKU details, or returns
     * null when either is missing. If the year title contains "- NN%", its price is the original
     * and the discounted price is computed. If it contains "~ NN%", its price is the discounted
     * one and the original is computed back. Otherwise the percent comes from comparing the year
     * plan per month with the month plan.
     */
    private PriceInfo buildPriceInfo() {

        PriceInfo info = new PriceInfo();
        Double originalPrice = null;
        Double originalDiscountedPrice = null;
        info.percent = null;

        String productYear = InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.oneyear");
        SkuDetails currentYear = InappHelper.getSkuDetails(productYear);

        String productMonth = InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.onemonths");
        SkuDetails currentMonths = InappHelper.getSkuDetails(productMonth);

        if(currentYear == null || currentMonths == null)
            return null;

        if(!TextUtils.isEmpty(currentYear.getTitle())) {
            // Only one or two digits match, so "Premium - 5%" yields 5, while "- 100%" matches
            // nothing and falls to the computed percent.
            Pattern firstTitlePattern = Pattern.compile("- ([\\d]{1,2})%");
            Pattern secondTitlePattern = Pattern.compile("~ ([\\d]{1,2})%");
            Matcher firstTitleMatcher = firstTitlePattern.matcher(currentYear.getTitle());
            Matcher secondTitleMatcher = secondTitlePattern.matcher(currentYear.getTitle());

            if(firstTitleMatcher.find()) {
                try {
                    info.percent = Integer.parseInt(firstTitleMatcher.group(1));
                    // Micros are millionths of the currency unit, so "50000000" is 50.0.
                    originalPrice = Double.parseDouble(currentYear.getPriceAmountMicros()) / 1000000d;
                    double originalDiscountedPriceTmp = originalPrice * (1d - info.percent / 100d);
                    // Rounding follows the original price's style. A whole price gives a whole
                    // result; a one-decimal price rounds up to a tenth; anything else rounds up to
                    // a tenth minus 0.01. For 50.0 at 20%, the raw 40.0 stays 40. For 49.99 at
                    // 20%, the raw 39.992 becomes 40.0 minus 0.01, about 39.99.
                    if(originalPrice % 1 == 0)
                        originalDiscountedPrice = (double) Math.round(originalDiscountedPriceTmp);
                    else if((originalPrice * 10) % 1 == 0)
                        originalDiscountedPrice = Math.ceil(originalDiscountedPriceTmp / 0.1) * 0.1;
                    else
                        originalDiscountedPrice = Math.ceil(originalDiscountedPriceTmp / 0.1) * 0.1 - 0.01;
                } catch (Exception e) {
                    // A failure after the percent is parsed leaves a price null, so the fallback
                    // below recomputes and replaces the percent.
                    e.printStackTrace();
                }

            } else if(secondTitleMatcher.find()) {
                try {
                    info.percent = Integer.parseInt(secondTitleMatcher.group(1));
                    // Here the title price is the discounted one, and dividing by (1 -
                    // percent/100) recovers the original. For 39.99 at 20% that gives 49.9875,
                    // which the same rounding turns into about 49.99.
                    originalDiscountedPrice = Double.parseDouble(currentYear.getPriceAmountMicros()) / 1000000d;
                    double originalPriceTmp = originalDiscountedPrice /
                            (1 - info.percent / 100d);
                    if(originalDiscountedPrice % 1 == 0)
                        originalPrice = (double) Math.round(originalPriceTmp);
                    else if((originalDiscountedPrice * 10) % 1 == 0)
                        originalPrice = Math.ceil(originalPriceTmp / 0.1) * 0.1;
                    else
                        originalPrice = Math.ceil(originalPriceTmp / 0.1) * 0.1 - 0.01;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        info.monthlyPrice = null;
        // Amounts use the default locale's currency style with the year SKU's currency code.
        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setCurrency(Currency.getInstance(currentYear.getPriceCurrencyCode()));

        // The original and discounted year prices are shown per month, divided by 12: 50 and 40
        // become 4.17 and 3.33. The one-month product's price goes into yearlyPrice.
        if(originalPrice != null && originalDiscountedPrice != null) {
            double yearPrice = Double.parseDouble(currentMonths.getPriceAmountMicros()) / 1000000d;
            info.monthlyPrice = formatter.format(originalPrice / 12d);
            info.discountedPrice = formatter.format(originalDiscountedPrice / 12d);
            info.yearlyPrice = formatter.format(yearPrice);
        } else {
            // Here monthlyPrice stays null, and the percent is the per-month saving of the year
            // plan over the month plan. A month price of 9.99 and a year price of 59.99 give 4.999
            // per month and round(100 - 100 × 4.999 / 9.99) = 50.
            double monthPrice = Double.parseDouble(currentMonths.getPriceAmountMicros()) / 1000000d;
            double yearPrice = Double.parseDouble(currentYear.getPriceAmountMicros()) / 12000000d;
            info.percent = (int) Math.round(100 - 100d * yearPrice / monthPrice);
            info.discountedPrice = formatter.format(yearPrice);
            info.yearlyPrice = formatter.format(monthPrice);
        }

        return info;
    }

    /**
     * Restore the purchases history through the receipt service
     */
    public void restorePurchases() {
        if(getActivity() == null)
            return;

        // A true result from restoreReceipt sets restored, so StoreReceiver shows progress and
        // refreshes when the receipt broadcasts arrive; false toasts that there is nothing to
        // restore. Without a connection, a random no-connection message from the string array is
        // toasted instead.
        if(NetworkUtils.isNetworkConnected(getActivity())) {
            restored = ReceiptService.restoreReceipt(getActivity());
            if(!restored) {
                Toast.makeText(getActivity(), getActivity()
                        .getString(R.string.billing_no_receipt_to_restore), Toast.LENGTH_SHORT)
                        .show();
            }
        } else {
            Toast.makeText(getActivity(), ConfigManager.getRandomStringItem(getActivity(),
                    R.array.mxm_error_noconnection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows at most one error dialog per fragment instance: dialogShown is set once a dialog is
     * shown, and no code in this class clears it. Codes 1 to 4 pick the title and message; any
     * other code, or a null dialog when the activity is gone, shows nothing and leaves the flag
     * unset for a later call. Synchronized so two callers can't both pass the flag check.
     */
    protected synchronized void showErrorDialog(int code){
        //check if a prompt is already shown
        if(dialogShown)
            return;

        Dialog dialog = null;

        switch (code){
            case 1:
                dialog = buildErrorDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
                break;
            case 2:
                dialog = buildErrorDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
                break;
            case 3:
                dialog = buildErrorDialog(R.string.subscriptions_not_supported_title, R.string.subscriptions_not_supported_message);
                break;
            case 4:
                dialog = buildErrorDialog(R.string.store_not_available_title, R.string.store_not_available_message);
                break;
        }

        //we actually have a dialog to show
        if(null != dialog) {
            dialog.show();
            //don't display any other prompt
            dialogShown = true;
        }
    }

    /**
     * Builds a non-cancelable dialog. OK finishes the activity through clearLoaderView; learn-more
     * also opens the support URL. Returns null without an activity.
     */
    private Dialog buildErrorDialog(int title, int message) {

        if(getActivity() == null)
            return null;

        // The locale tokens are filled before parsing, so the help link follows the device
        // language and region.
        String url = replaceLocaleTokens(getString(R.string.in_app_support_url));
        AppLogger.info(TAG, url);
        final Uri helpUri = Uri.parse(url);
        AppLogger.info(TAG, "helpUri -> " + helpUri);

        AlertDialogBuilder builder = new AlertDialogBuilder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearLoaderView();
                    }
                })
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearLoaderView();
                        // Failure to start a viewer is printed; the activity has already been told
                        // to finish either way.
                        try {
                            if(getActivity() != null) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                                getActivity().startActivity(intent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        return builder.create();
    }

    /**
     * Finishes the host activity; the error dialogs and the completed view's button use it to
     * leave the store.
     */
    private void clearLoaderView() {

        if(getActivity() == null)
            return;

        getActivity().finish();
    }

    /**
     * Replaces %lang% and %region% with the lower-cased language and country of the default
     * locale, so "%lang%-%region%" under an en_US locale becomes "en-us". Strings without tokens
     * come back unchanged.
     */
    private String replaceLocaleTokens(String original) {
        if(original.contains("%lang%") || original.contains("%region%")) {
            Locale l = Locale.getDefault();
            original = original.replace("%lang%", l.getLanguage().toLowerCase())
                    .replace("%region%", l.getCountry().toLowerCase());
        }
        return original;
    }

    /**
     * Back from the sign-in that a purchase needed: the menu and the offer are shown again for the
     * signed-in user, who can then buy.
     */
    private void completePurchaseFlow() {
        // invalidateMenu makes onCreateOptionsMenu re-check the selected account;
        // clearGeneralErrorViews then re-runs updateState with null.
        invalidateMenu();
        clearGeneralErrorViews();
    }

    /**
     * Without a selected account it starts LoginActivity with DialogType.LOG_IN and the "purchase"
     * tag instead of buying; a null SKU with an account does nothing.
     */
    private void launchPurchase(SkuDetails skuDetails) {

        if(UserAccountManager.hasSelectedAccount(getActivity())) {

            if(skuDetails == null)
                return;

            try {

                if(getActivity() != null) {

                    logProductClick(skuDetails.getProductId());

                    // Recurring-pass SKUs skip the ownership check; other SKUs launch only when
                    // not already purchased, so clicking an owned item does nothing. The outcome
                    // is reported to purchaseListener, with request code 402 for the activity
                    // result.
                    if(skuDetails.isRecurringPass() || !InappHelper.isSkuPurchased(getActivity(), skuDetails))
                        billingHelper.launchPurchaseFlow(getActivity(), skuDetails.getProductId(), skuDetails.getItemType(), 402, purchaseListener, "");
                }

            } catch (IllegalStateException e) {
                AppLogger.debugWithThrowable(TAG, "mHelper.launchPurchaseFlow IllegalStateException", e);
            }
        } else {
            LoginActivity.startLogin(getActivity(), null, DialogType.LOG_IN, -1, "purchase");
        }
    }

    /**
     * Sends the store-shown event through sendFacebookEvent and sendMxmEvent with the year product
     * id, then one click event for the DEEPLINK, SIDEBAR, MENU or SETTINGS source; other sources
     * add none. Skipped when context or source is missing.
     */
    private void logShowEvent() {

        if(null == source || null == context)
            return;

        // save the sku product id
        String productId = InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.oneyear");

        Bundle bundle = new Bundle();
        bundle.putString("context", context.event);
        bundle.putString("source", source.event);
        bundle.putString("product_id", productId);
        AnalyticsHelper.sendFacebookEvent("get_premium_showed", bundle);

        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("meta", "sku_id:" + productId + ",source:" + source);
        AnalyticsHelper.sendMxmEvent(getActivity(), "i:store.showed", eventMap);

        switch (source) {
            case DEEPLINK:
                AnalyticsHelper.logMxmEvent(getActivity(),
                        "i:deeplink.get_premium.clicked");
                break;
            case SIDEBAR:
                AnalyticsHelper.logMxmEvent(getActivity(),
                        "i:sidebar.get_premium.clicked");
                break;
            case MENU:
                AnalyticsHelper.logMxmEvent(getActivity(),
                        "i:floating_menu.get_premium.clicked");
                break;
            case SETTINGS:
                AnalyticsHelper.logMxmEvent(getActivity(),
                        "i:settings.account.clicked.get_premium");
                break;
        }

    }

    /**
     * Uses the same null checks as logShowEvent plus an empty product id, then sends the clicked
     * product id through both analytics calls.
     */
    private void logProductClick(String productId) {

        if(null == source || null == context || TextUtils.isEmpty(productId))
            return;

        Bundle bundle = new Bundle();
        bundle.putString("product_id", productId);
        bundle.putString("context", context.event);
        bundle.putString("source", source.event);
        AnalyticsHelper.sendFacebookEvent("get_premium_product_clicked", bundle);

        HashMap<String, String> eventMap = new HashMap<>();
        eventMap.put("meta", "sku_id:" + productId);
        AnalyticsHelper.sendMxmEvent(getActivity(), "i:get_premium_product.clicked", eventMap);
    }

    /**
     * Reports only when cached SKU details exist for the purchased product, since the price fields
     * come from them; the purchase state goes as its enum ordinal.
     */
    private void logPurchaseCompleted(Purchase purchase) {

        if (null == source || null == context || null == purchase)
            return;

        SkuDetails currentSkuDetails = InappHelper.getSkuDetails(purchase.getProductId());

        if (null != currentSkuDetails) {
            Bundle bundle = new Bundle();
            bundle.putString("product_id", purchase.getProductId());
            bundle.putString("order_id", purchase.getOrderId());
            bundle.putInt("purchase_state", purchase.getState().ordinal());
            bundle.putString("price", currentSkuDetails.getPrice());
            bundle.putString("price_amount_micros", currentSkuDetails.getPriceAmountMicros());
            bundle.putString("price_currency_code", currentSkuDetails.getPriceCurrencyCode());
            bundle.putString("context", context.event);
            bundle.putString("source", source.event);
            AnalyticsHelper.sendFacebookEvent("get_premium_completed", bundle);
        }
    }

    // Purchase finished
    class PurchaseListener implements BillingHelper.PurchaseFinishedListener {

        /**
         * On failure a toast shows the helper's message, except for response codes -1005 and 7. On
         * success purchasePending is set, so the receipt broadcasts that follow show progress and
         * then the completed view.
         */
        @Override
        public void onPurchaseFinished(BillingResult result, Purchase info) {
            if (result.isFailure()) {
                AppLogger.error(TAG, "Error purchasing: " + result);

                if (result.getResponseCode() != -1005 && result.getResponseCode() != 7) {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }

                return;
            } else {
                AppLogger.info(TAG, "onPurchaseStateChange() itemId: " + info.getProductId() + " " + info.getState());
                purchasePending = true;
                logPurchaseCompleted(info);
            }
        }

    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private class InventoryListener implements BillingHelper.InventoryListener {

        /**
         * Failure handling matches the setup callback: dialog code 2 only for codes 2, 3 or 6 with
         * no cached SKU details. On success clearGeneralErrorViews makes updateState pick the view
         * from the fresh billing state.
         */
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            AppLogger.debug(TAG, "Query inventory finished.");

            Collection<SkuDetails> skuDetails =  InappHelper.getAllSkuDetails();

            // Is it a failure?
            if (result.isFailure()) {
                AppLogger.error(TAG, "Failed to query inventory: " + result);

                if ((result.getResponseCode() == 2
                            || result.getResponseCode() == 3
                            || result.getResponseCode() == 6)
                        && skuDetails.isEmpty() && getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(2);
                        }
                    });
                }

                return;
            }

            clearGeneralErrorViews();
        }
    }

    /**
     * Reacts to receipt, redeem and config change broadcasts
     */
    class StoreReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored once the fragment has no activity. Receipt start shows a progress
         * dialog only when this screen started a restore or purchase and none is showing. Receipt
         * done dismisses that dialog and, in the same cases, moves to the next view or toasts on
         * failure.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            if (getActivity() == null || TextUtils.isEmpty(action)) {
                return;
            }

            if (action.equals(ReceiptService.ACTION_SEND_RECEIPT_STARTED)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if ((restored || purchasePending) && progressDialog == null) {
                            progressDialog = ProgressDialog.show(getActivity(), getActivity().getString(R.string.dialog_purchase_progress_title),
                                    getActivity().getString(R.string.dialog_purchase_progress_body));
                        }
                    }
                });
            } else if (action.equals(ReceiptService.ACTION_DONE_RECEIPT)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }

                        // Receipts this screen did not start only dismiss the dialog and leave the
                        // state untouched.
                        if (restored || purchasePending) {
                            boolean success = intent.getBooleanExtra(ReceiptService.EXTRA_STATUS, false);
                            if (success) {
                                // purchasePending wins when both flags are set, so a purchase made
                                // during a restore still ends on the completed view.
                                if (purchasePending) {
                                    updateState(3);
                                } else {
                                    updateState((Integer) null);
                                }
                            } else {
                                Toast.makeText(getContext(), R.string.error_code_something_wrong,
                                        Toast.LENGTH_SHORT).show();
                            }
                            // Both flags are cleared after success or failure, so the next receipt
                            // must be started again to change the view.
                            restored = false;
                            purchasePending = false;
                        }

                    }
                });
            } else if (action.equals(ReceiptService.ACTION_DONE_REDEEM) || action.equals(
                    "PreinstallService.REDEEM_SUCCESS")) {

                // Redeem results refresh the state only on success with no error sub-code, and
                // only when the content view exists for updateState to work on.
                boolean success = intent.getBooleanExtra(ReceiptService.EXTRA_STATUS, false);
                MXMConfigError error = intent.getParcelableExtra(
                        ReceiptService.EXTRA_ERROR);

                if (success && (error == null || !error.hasSubCode()) && hasContentView()) {
                    clearGeneralErrorViews();
                }
            } else if (action.equals("actionconfigchanged")) {
                // A config change rebuilds the menu and re-queries the inventory, whose listener
                // then refreshes the state; any exception is logged.
                try {
                    invalidateMenu();
                    billingHelper.queryInventoryAsync(true, InappHelper.productIds, InappHelper.subscriptionIds, inventoryListener);
                } catch (Exception e) {
                    AppLogger.debugWithThrowable(TAG, "mHelper.queryInventoryAsync Exception", e);
                }
            }
        }
    }

    /**
     * Values built by buildPriceInfo for showPurchaseOptions. percent is the saving;
     * discountedPrice is the year plan per month; monthlyPrice is the pre-discount year plan per
     * month, null unless the year title carried a percent; yearlyPrice is the one-month product's
     * price. All prices are already currency-formatted.
     */
    class PriceInfo {
        private Integer percent;
        private String discountedPrice;
        private String monthlyPrice;
        private String yearlyPrice;

        Integer getPercent() {
            return percent;
        }

        String getDiscountedPrice() {
            return discountedPrice;
        }

        String getYearlyPrice() {
            return yearlyPrice;
        }

        String getMonthlyPrice() {
            return monthlyPrice;
        }
    }

    /**
     * Serves the feature pages in pageTypes order; each item's view is its own key, so
     * isViewFromObject compares identity and destroyItem removes that view.
     */
    static class StorePagerAdapter extends PagerAdapter {

        ArrayList<Integer> pageTypes;

        StorePagerAdapter(StoreSource source) {
            pageTypes = new ArrayList<>();
            pageTypes.add(0);
            pageTypes.add(1);
            pageTypes.add(2);

            // SAVE_OFFLINE moves type 1 to the front: remove(1) removes index 1, which holds the
            // value 1, leaving [0, 2], and add(0, 1) gives [1, 0, 2].
            if(source == StoreSource.SAVE_OFFLINE) {
                pageTypes.remove(1);
                pageTypes.add(0, 1);
            }
        }

        @Override
        public int getCount() {
            return pageTypes.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A fresh page is inflated on every call without attaching, so its parent is null and
            // it is added at index 0 of the pager.
            StorePageView pageView = new StorePageView(container.getContext(), pageTypes.get(
                    position), container);
            if(pageView.pageView.getParent() == null)
                container.addView(pageView.pageView, 0);
            return pageView.pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((ViewGroup) object);
        }
    }

    static class StorePageView {

        ViewGroup pageView;

        /**
         * Inflates one feature page and fills its image, title and subtitle for page type 0, 1 or
         * 2, the only types the adapter passes.
         */
        StorePageView(Context context, int position, ViewGroup parent) {
            pageView = (ViewGroup) LayoutInflater.from(context)
                    .inflate(R.layout.fragment_store_page, parent, false);

            ImageView imageView = (ImageView) pageView.findViewById(R.id.fragment_store_page_image);
            TextView firstLineText = (TextView) pageView.findViewById(R.id.fragment_store_page_title);
            TextView secondLineText = (TextView) pageView.findViewById(R.id.fragment_store_page_subtitle);

            int imageRes = 0;
            int firstLineRes = 0;
            int secondLineRes = 0;

            switch (position) {
                case 0:
                    imageRes = R.drawable.fragment_store_image_0;
                    firstLineRes = R.string.fragment_store_title_0;
                    secondLineRes = R.string.fragment_store_subtitle_0;
                    break;
                case 1:
                    imageRes = R.drawable.fragment_store_image_1;
                    firstLineRes = R.string.fragment_store_title_1;
                    secondLineRes = R.string.fragment_store_subtitle_1;
                    break;
                case 2:
                    imageRes = R.drawable.fragment_store_image_2;
                    firstLineRes = R.string.fragment_store_title_2;
                    secondLineRes = R.string.fragment_store_subtitle_2;
                    break;
            }

            imageView.setImageResource(imageRes);
            firstLineText.setText(firstLineRes);
            secondLineText.setText(secondLineRes);
        }
    }
}
