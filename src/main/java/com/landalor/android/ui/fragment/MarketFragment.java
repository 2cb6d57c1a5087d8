/*
 * Shows the premium store screen: a scrolling header that offers the yearly and monthly ad-removal
 * plans, or a single card while a plan is active, above a list of other in-app items built from
 * InappHelper's cached SKU details. onCreate registers a broadcast receiver and starts the billing
 * helper, and the helper's setup callback then queries the inventory. The inventory callback, the
 * purchase callbacks and the receipt broadcasts all end in populateItems, which redraws the header
 * and the item rows from the cache. A purchase starts from a sell card or an item's price button,
 * goes through launchPurchaseFlow to the billing helper, and comes back through onActivityResult
 * and the listener classes. onPause disposes the helper and sets it to null, and the asynchronous
 * callbacks check for that before going on.
 */
package com.landalor.android.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.landalor.android.model.MXMConfigError;
import com.landalor.android.ui.fragment.mxm.MXMFragment;
import com.landalor.android.vending.billing.util.Purchase;
import com.landalor.android.vending.billing.util.SkuDetails;
import com.squareup.picasso.Picasso;
import com.wnafee.vector.compat.ResourcesCompat;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.UserAccountManager;
import app.ui.AnalyticsHelper;
import app.ui.AudioEffectManager;
import android.support.v4.view.PagerAdapter;
import app.ui.BillingHelper;
import app.ui.BillingResult;
import io.branch.referral.Branch;
import app.ui.ColorUtils;
import app.ui.ConfigManager;
import com.squareup.picasso.Callback;
import app.ui.InappHelper;
import app.ui.Inventory;
import app.ui.LoginActivity;
import app.ui.AppLogger;
import app.ui.MarketActivity;
import app.ui.MxmActivity;
import android.support.v7.app.AlertDialog;
import app.ui.MxmApplication;
import app.ui.NetworkUtils;
import app.ui.ObservableScrollView;
import app.ui.PremiumPrompt;
import app.ui.PurchaseInfo;
import app.ui.R;
import app.ui.ReceiptService;
import app.ui.SettingsActivity;
import app.ui.SwipeableViewPager;
import app.ui.ToolbarUtils;
import app.ui.TypefaceHelper;
import app.ui.ViewUtils;
import app.ui.AndroidUtils;

/**
 * Extends MXMFragment, whose content view, loader, builder and showContent are used throughout.
 * The view fields below are set in ensureContentView.
 */
public class MarketFragment extends MXMFragment {
    /**
     * Intent extra read in onResume: when it is true, the options menu is opened once and the
     * extra is then reset to false.
     */
    public static final String EXTRA_OPEN_MENU = MarketFragment.class.getCanonicalName() + ".EXTRA_OPEN_MENU";

    // The helper object
    private BillingHelper billingHelper;
    /**
     * Shared by the year and month sell cards, which it tells apart by view id.
     */
    private SellClickListener clickListener = new SellClickListener();

    private PremiumPagerAdapter pagerAdapter;
    private SwipeableViewPager pager;

    /**
     * Single progress dialog shared by the receipt broadcasts and the ad-free consume flow. A null
     * check before showing keeps at most one on screen, and each dismiss sets the field back to
     * null.
     */
    private ProgressDialog progressDialog = null;

    private ViewGroup premiumView;
    private ImageView headerBg;
    private ViewGroup headerBgLayout;
    private ImageView headerIcon;
    private ViewGroup header;
    private View statusBarPlaceholder;
    private ViewGroup sellRoot;
    private ViewGroup yearRoot;
    private LinearLayout offerMessage;
    private TextView yearSave;
    private TextView yearPriceOriginal;
    private TextView yearPrice;
    private View strikethroughView;
    private ViewGroup monthRoot;
    private TextView monthPrice;
    private ViewGroup subscribedRoot;
    private TextView singleItemFlag;
    private TextView singleItemMsg;

    private ViewGroup inappView;
    private ViewGroup inappList;
    /**
     * In-app rows keyed by product id, so a SKU that arrives twice updates its row instead of
     * adding a second one. The map is null after clearContentView, which makes addItemView and
     * applyPurchase return early.
     */
    private HashMap<String, ItemViewHolder> itemViews;
    private TextView inappStatus;

    private PurchaseReceiver purchaseReceiver = new PurchaseReceiver();
    private PurchaseFinishedListener purchaseFinishedListener = new PurchaseFinishedListener();
    private ConsumeFinishedListener consumeFinishedListener = new ConsumeFinishedListener();
    private InventoryListener inventoryListener = new InventoryListener();

    private String pendingSku = null;
    /**
     * Set once an error dialog has been shown; showError then ignores every later request, and
     * nothing in this class sets it back to false.
     */
    private boolean dialogShown = false;

    /**
     * Entry source and mode, read from the arguments on first creation only. They stay null after
     * recreation, and the analytics methods then skip the events that need them.
     */
    private MarketActivity.MarketEntrySource source;
    private MarketActivity.MarketMode context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle arguments = getArguments();
        // Arguments are read only when there is no saved state, so the store-shown analytics in
        // clearLoaderView fire once and not again after recreation.
        if(arguments!=null&&savedInstanceState==null)
        {
            // The arguments carry enum ordinals that index into values(); an index outside the
            // enum's range throws ArrayIndexOutOfBoundsException.
            context=MarketActivity.MarketMode.values()[arguments.getInt("MarketActivity.EXTRA_CONTEXT")];
            source=MarketActivity.MarketEntrySource.values()[arguments.getInt("MarketActivity.EXTRA_SOURCE")];
            clearLoaderView();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ReceiptService.ACTION_SEND_RECEIPT_STARTED);
        intentFilter.addAction(ReceiptService.ACTION_DONE_RECEIPT);
        intentFilter.addAction("PreinstallService.REDEEM_SUCCESS");
        // Listens for receipt-started, receipt-done and redeem-success broadcasts, which
        // PurchaseReceiver handles; onPause unregisters it.
        getActivity().registerReceiver(purchaseReceiver, intentFilter);

        billingHelper = new BillingHelper(getActivity());
        billingHelper.enableDebugLogging(MxmApplication.clickFree());
        
        AppLogger.debug(getTAG(), "Starting setup.");
        
        try {
	        // Start setup; the listener is called once setup completes.
	        billingHelper.startSetup(new BillingHelper.SetupListener() {
	            @Override
	            public void onSetupFinished(BillingResult result) {
	                AppLogger.debug(getTAG(), "Setup finished.");
	
	                if (!result.isSuccess()) {
	                    // Oh noes, there was a problem.
	                    Collection<SkuDetails> allSkus = InappHelper.getAllSkuDetails();
	                    // Response codes 2, 3 and 6 lead to the billing-not-supported dialog only
	                    // when no SKU details are cached. With a cache the screen can still be
	                    // filled from it, so these failures, like all other failure codes, return
	                    // without a dialog.
	                    if (result.getResponseCode() == 2
	                    		|| result.getResponseCode() == 3
	                    		|| result.getResponseCode() == 6) {
	                    	if(allSkus == null || allSkus.isEmpty()) {
	                    		if (getActivity() == null) {
			                	    return;
			                	}
	                    		
		                    	// showError builds and shows a dialog, so it is moved to the UI
		                    	// thread. The activity check above covers a callback that arrives
		                    	// after the fragment was detached.
		                    	getActivity().runOnUiThread(new Runnable() {
		                    		@Override
			                    	public void run() {
			                    		showError(2);
				                	}
				                });
		                    	return;    	
	                    	}
	                    }
	                    return;
	                }
	                
	                // onPause may have disposed the helper and cleared this field while setup was
	                // still running.
	                if (billingHelper == null) {
	                	return;
	                }
	
	                AppLogger.debug(getTAG(), "Setup successful. Querying inventory.");
	                try {
		                // Asks for both the product ids and the subscription ids; the result is
		                // delivered to inventoryListener.
		                billingHelper.queryInventoryAsync(true, InappHelper.productIds, InappHelper.subscriptionIds, inventoryListener);
	                } catch (IllegalStateException e) {
	                	AppLogger.debugWithThrowable(getTAG(), "mHelper.startSetup.queryInventoryAsync IllegalStateException", e);
	                }
	            }
	        });
        } catch (IllegalStateException e) {
        	// An IllegalStateException from startSetup is only logged, and the screen keeps
        	// whatever populateItems drew from the cache.
        	AppLogger.debugWithThrowable(getTAG(), "mHelper.startSetup IllegalStateException", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base builder creates the root from fragment_market with the loader visible;
        // populateItems later calls showContent to replace the loader.
        Builder builder = new Builder().withLayout(R.layout.fragment_market).withLoaderVisible(true).withGeneralError();

        return builder.build(getActivity(), container);
    }

    @Override
    public void ensureContentView() {
        // Both pages must be inflated before the adapter is set, because instantiateItem hands out
        // the premiumView and inappView fields as they are at that moment.
        super.ensureContentView();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Makes the host's status bar placeholder fully transparent, so the header artwork shows
        // at the very top of the screen.
        getHostActivity().setStatusBarPlaceholderAlpha(0);

        ToolbarUtils.setTitle(getHostActivity(), getString(R.string.sidebar_market));

        setupInappView(inflater);
        setupPremiumView(inflater);

        pagerAdapter = new PremiumPagerAdapter();
        pager = (SwipeableViewPager) getContentView().findViewById(R.id.fragment_market_pager);
        pager.setAdapter(pagerAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fills the screen from the SKU details already cached in InappHelper, before the
        // inventory query started in onCreate has answered.
        populateItems();
    }

    @Override
    public void onResume() {
    	super.onResume();

        // A nonzero in-app value of 2 shows error 2 (billing not supported). Any other nonzero
        // value goes on to the subscription check, where 2 shows error 3. A zero in-app value
        // skips both checks. Since showError shows only the first dialog, an error raised here
        // wins over the store check below.
        int inappSupported = InappHelper.getInappSupported();
        int subscriptionSupported = InappHelper.getSubscriptionSupported();
        if(inappSupported != 0) {
        	if(inappSupported == 2) {
        		showError(2);
        	} else if(subscriptionSupported != 0) {
        		if(subscriptionSupported == 2) {
        			showError(3);
        		}
        	}
        }
        // Error 4 is raised only when ads are not to be shown and billing is unavailable at the
        // same time.
        if(!InappHelper.shouldShowAds(getContext()) && !InappHelper.isBillingAvailable())
            showError(4);

        if (getActivity() != null && getActivity().getIntent() != null
            && getActivity().getIntent().getBooleanExtra(EXTRA_OPEN_MENU, false)) {
            try {
                // Posting defers opening the menu to a later pass of the view's message queue,
                // after onResume has returned. The callback checks the host again, because it may
                // run after detachment.
                getContentView().post(new Runnable() {
                    @Override
                    public void run() {
                        if (getHostActivity() != null) {
                            getHostActivity().openOptionsMenu();
                        }
                    }
                });

                // Resetting the extra makes the menu open once for this intent, not again on every
                // resume.
                getActivity().getIntent().putExtra(EXTRA_OPEN_MENU, false);
            } catch (NullPointerException ignored) {
            }
        }
    }

    @Override
    public void clearContentView() {
        super.clearContentView();

        // Each row is removed from the list and unbound, so it drops its SKU and its row click
        // listener before the map is discarded.
        if (itemViews != null) {
            for (ItemViewHolder holder : itemViews.values()) {
                inappList.removeView(holder.itemView);
                holder.unbind();
            }

            itemViews.clear();
            itemViews = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (billingHelper != null) {
        	try {
        		// Any exception from dispose is swallowed, so the rest of the pause still runs.
        		billingHelper.dispose();
	        } catch (Exception e) {
	            // do nothing
	        }
        }
        // Cleared even when dispose threw, so the pending callbacks treat the fragment as paused.
        billingHelper = null;

        if (progressDialog != null) progressDialog.dismiss();
        progressDialog = null;

        // Stops the receipt and redeem broadcasts; onCreate registers the receiver again on a new
        // creation.
        getActivity().unregisterReceiver(purchaseReceiver);
    }

    @Override
    public boolean onBackPressed() {
        if (!hasContentView()) return false;

        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.debug(getTAG(), "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // After onPause the helper is gone, and the result is dropped without reaching super.
        if (billingHelper == null) {
        	return;
        }
        
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by the helper, so pass it on
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            AppLogger.debug(getTAG(), "onActivityResult handled by IABUtil.");
        }
    }

    private void setupInappView(LayoutInflater inflater) {
        // Inflated with attachToRoot set to false; the pager adapter adds this view itself when
        // the page is instantiated.
        inappView = (ViewGroup) inflater.inflate(R.layout.fragment_market_inapp, pager, false);
        inappList = (ViewGroup) inappView.findViewById(R.id.fragment_market_inapp);
        // Fresh row map for the new content view, replacing the one clearContentView discarded.
        itemViews = new HashMap<String, ItemViewHolder>();
        inappStatus = (TextView) inappView.findViewById(R.id.fragment_market_inapp_status);
        inappStatus.setTypeface(TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity()));
        inappStatus.setVisibility(View.GONE);
    }

    /**
     * Called with the vertical scroll of the premium page. When the fragment has its own status
     * bar placeholder, only that view is moved and faded and the method returns. Otherwise the
     * header is pinned once the icon height has been scrolled, moves at half speed before that,
     * and the icon fades out.
     */
    private void applyScrollOffset(int scrollY) {
        // Scroll distance after which the header is pinned; it is 0 without an icon, which pins
        // the header at once.
        int maxButtonScroll = headerIcon != null ? headerIcon.getMeasuredHeight() : 0;
        
        AppLogger.info("TEST_LANDSCAPE", "---------------------------------------");
        AppLogger.info("TEST_LANDSCAPE", "maxButtonScroll: " + maxButtonScroll);
        AppLogger.info("TEST_LANDSCAPE", "scrollY: " + scrollY);

        if (statusBarPlaceholder != null) {
            // Moving it down by the scroll amount keeps it fixed at the top of the visible area
            // while the content scrolls beneath it.
            statusBarPlaceholder.setTranslationY(scrollY);

            float alpha = 1;
            // It stays invisible while the icon can still be seen: with a 300 px icon it is
            // transparent up to scrollY 300 and opaque from 301 on.
            if (headerIcon != null && scrollY <= headerIcon.getMeasuredHeight()) {
                alpha = 0;
            }

            statusBarPlaceholder.setAlpha(alpha);
            return;
        }

        // Past the icon height the header moves down by the excess, so it stays in place on
        // screen: with maxButtonScroll 300 and scrollY 450 it moves by 150.
        if (scrollY >= maxButtonScroll) {
            header.setTranslationY(scrollY - maxButtonScroll);
        } else {
            header.setTranslationY(0);

            // Before that point the background and icon move at half the scroll speed, a parallax
            // effect: scrollY 200 moves them by 100.
            headerBg.setTranslationY(0.5f * scrollY);
            if (headerIcon != null) headerIcon.setTranslationY(0.5f * scrollY);
        }

        if (headerIcon != null && headerIcon.getDrawable() != null) {
            // The fade range is three times the space between the icon view and its drawable. A
            // 300 px view with a 200 px drawable gives cFact 100, so scrollY 150 gives alpha 0.5
            // and scrollY 300 or more gives alpha 0.
            float cFact = headerIcon.getHeight() - headerIcon.getDrawable().getBounds().height();
            float info = Math.min(Math.max(((float) scrollY) / (3.0f * cFact), 0), 1);
            headerIcon.setAlpha(1 - info);
        }
    }

    /**
     * Inflates the premium page and keeps its views for later price and layout updates. It also
     * adds the optional status bar placeholder and starts the banner image load.
     */
    private void setupPremiumView(LayoutInflater inflater) {
        Typeface robotoRegular = TypefaceHelper.FontAsset.ROBOTO_REGULAR.getTypeface(getActivity());
        Typeface robotoMedium = TypefaceHelper.FontAsset.ROBOTO_MEDIUM.getTypeface(getActivity());

        premiumView = (ViewGroup) inflater.inflate(R.layout.fragment_market_premium, pager, false);

        header = (ViewGroup) premiumView.findViewById(R.id.fragment_market_header);

        ((ObservableScrollView) premiumView).setScrollListener(new ObservableScrollView.ScrollListener() {
            @Override
            public void onScrollChanged(int l, int t, int oldl, int oldt) {
                // t is the new vertical scroll position of the page.
                applyScrollOffset(t);
            }
        });

        // The placeholder exists only on phones with translucent decor, outside SettingsActivity.
        // Its presence switches applyScrollOffset to its placeholder-only branch.
        if (ViewUtils.isTranslucentDecorSupported(getContext()) && !AndroidUtils.isTablet(getContext()) && !(getActivity() instanceof SettingsActivity)) {
            statusBarPlaceholder = new View(getContext());
            statusBarPlaceholder.setAlpha(0);
            statusBarPlaceholder.setBackgroundColor(PremiumPrompt.getPrimaryColor(getContext()));

            // Its height is the action bar size, plus the status bar height when the host draws
            // behind a transparent status bar.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ToolbarUtils.getActionBarSize(getContext()));

            if (getHostActivity().isStatusBarTransparent()) {
                layoutParams.height += ViewUtils.getStatusBarHeight(getContext());
            }

            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            ((RelativeLayout) header.getParent()).addView(statusBarPlaceholder, layoutParams);
        }

        headerBgLayout = (ViewGroup) header.findViewById(R.id.fragment_market_header_bg_layout);
        headerBg = (ImageView) headerBgLayout.findViewById(R.id.fragment_market_header_bg);
        headerBg.setImageDrawable(ResourcesCompat.getDrawable(getContext(), R.drawable.ic_stelle));
        // In portrait the header art is capped to a share of the screen height, 35% on phones and
        // 25% on tablets. A 1920 px tall phone screen gives a 672 px cap.
        if (ViewUtils.isPortrait(getContext())) {
            float factor = AndroidUtils.isTablet(getContext()) ? 0.25f : 0.35f;
            headerBg.setMaxHeight((int) (ViewUtils.getScreenHeight(getContext()) * factor));
        }

        headerIcon = (ImageView) headerBgLayout.findViewById(R.id.fragment_market_header_icon);

        // The remote banner is loaded only when there is a network, the banner is enabled and the
        // subtitle value exists, since that value is used as the image address. Otherwise the icon
        // keeps its layout drawable.
        if (NetworkUtils.isNetworkConnected(getContext())
                && PremiumPrompt.isBannerEnabled(getContext())
                && PremiumPrompt.getPremiumSubtitle() != null) {
            Callback callback = new Callback() {
                @Override
                public void onSuccess() {
                    // Once the image has arrived, the layout behind it takes the primary color.
                    headerBgLayout.setBackgroundColor(PremiumPrompt.getPrimaryColor(getContext()));
                }

                @Override
                public void onError() {
                }
            };

            // The placeholder drawable shows until the load finishes; fit and centerCrop scale the
            // image to the icon view's measured size.
            Picasso.with(getActivity()).load(PremiumPrompt.getPremiumSubtitle())
                    .placeholder(R.drawable.fragment_market_icon)
                    .fit()
                    .centerCrop()
                    .into(headerIcon, callback);
        }

        // Outside SettingsActivity the icon is pushed below the toolbar, and also below the status
        // bar when the host draws behind it. The background gets the same extra top padding for
        // the status bar.
        if (!(getHostActivity() instanceof SettingsActivity)) {
            int topMargin = ToolbarUtils.getActionBarSize(getContext());

            if (getHostActivity().isStatusBarTransparent()) {
                topMargin += ViewUtils.getStatusBarHeight(getContext());

                headerBg.setPadding(headerBg.getPaddingLeft(), headerBg.getPaddingTop() + ViewUtils.getStatusBarHeight(getContext()), headerBg.getPaddingRight(), headerBg.getPaddingBottom());
            }

            ((ViewGroup.MarginLayoutParams) headerIcon.getLayoutParams()).topMargin = topMargin;
        }

        sellRoot = (ViewGroup) header.findViewById(R.id.fragment_market_sell_root);

        //premium tile holder
        yearRoot = (ViewGroup) sellRoot.findViewById(R.id.fragment_market_sell_year_root);
        // MULTIPLY blends the color into the card's background drawable, tinting it without
        // replacing it.
        yearRoot.getBackground().setColorFilter(ColorUtils.getColor(getContext(), R.color.mxm_teal_solid), PorterDuff.Mode.MULTIPLY);
        yearRoot.setOnClickListener(clickListener);

        yearPrice = (TextView) sellRoot.findViewById(R.id.fragment_market_sell_year_price);
        yearPrice.setTypeface(robotoMedium);

        yearPriceOriginal = (TextView) sellRoot.findViewById(R.id.fragment_market_sell_year_price_original);
        yearPriceOriginal.setTypeface(robotoMedium);

        strikethroughView = sellRoot.findViewById(R.id.fragment_market_sell_year_price_original_strikethrough);

        offerMessage = (LinearLayout) sellRoot.findViewById(R.id.fragment_market_sell_year_offer_message);
        ((TextView) sellRoot.findViewById(R.id.fragment_market_sell_year_offer_main)).setTypeface(robotoMedium);

        yearSave = (TextView) sellRoot.findViewById(R.id.fragment_market_sell_year_save);
        yearSave.setTypeface(robotoMedium);
        
        ((TextView) sellRoot.findViewById(R.id.fragment_market_sell_year_title)).setTypeface(robotoMedium);

        ((TextView) sellRoot.findViewById(R.id.fragment_market_sell_year_period)).setTypeface(robotoRegular);

        //subscribe plan holder
        monthRoot = (ViewGroup) sellRoot.findViewById(R.id.fragment_market_sell_month_root);
        monthRoot.getBackground().setColorFilter(ColorUtils.getColor(getContext(), R.color.gray_F2F2F2), PorterDuff.Mode.MULTIPLY);
        monthRoot.setOnClickListener(clickListener);

        monthPrice = (TextView) sellRoot.findViewById(R.id.fragment_market_sell_month_price);
        monthPrice.setTypeface(robotoMedium);

        ((TextView) sellRoot.findViewById(R.id.fragment_market_sell_month_title)).setTypeface(robotoMedium);

        TextView monthPeriod = (TextView) sellRoot.findViewById(R.id.fragment_market_sell_month_period);
        monthPeriod.setTypeface(robotoRegular);
        monthPeriod.setAlpha(0.8f);

        // Card shown in place of the sell cards while a plan is active; showSingleItem and
        // showYearAndMonthPrices switch between the two.
        subscribedRoot = (ViewGroup) header.findViewById(R.id.fragment_market_subscribed_root);
        subscribedRoot.getBackground().setColorFilter(ColorUtils.getColor(getActivity(), R.color.gray_F2F2F2), PorterDuff.Mode.MULTIPLY);

        singleItemFlag = (TextView) subscribedRoot.findViewById(R.id.fragment_market_top_frame_single_item_flag);
        singleItemFlag.setTypeface(robotoRegular);

        singleItemMsg = (TextView) subscribedRoot.findViewById(R.id.fragment_market_top_frame_single_item_msg);
        singleItemMsg.setTypeface(robotoMedium);

        ((TextView) premiumView.findViewById(R.id.fragment_market_what_title)).setTypeface(robotoRegular);

        // One color is applied to all three feature icons.
        int iconColor = ColorUtils.getColor(getActivity(), R.color.market_icon);

        ImageView noMoreAdsIcon = (ImageView) premiumView.findViewById(R.id.fragment_market_no_more_ads_icon);
        noMoreAdsIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext(), R.drawable.fragment_market_no_ads));
        noMoreAdsIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

        ((TextView) premiumView.findViewById(R.id.fragment_market_no_more_ads_title)).setTypeface(robotoMedium);
        ((TextView) premiumView.findViewById(R.id.fragment_market_no_more_ads_msg)).setTypeface(robotoRegular);

        ImageView offlineIcon = (ImageView) premiumView.findViewById(R.id.fragment_market_offline_icon);
        offlineIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext(), R.drawable.fragment_market_offline));
        offlineIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

        ((TextView) premiumView.findViewById(R.id.fragment_market_offline_title)).setTypeface(robotoMedium);
        ((TextView) premiumView.findViewById(R.id.fragment_market_offline_msg)).setTypeface(robotoRegular);

        ImageView unlockEverythingIcon = (ImageView) premiumView.findViewById(R.id.fragment_market_cancel_icon);
        unlockEverythingIcon.setImageDrawable(ResourcesCompat.getDrawable(getContext(), R.drawable.fragment_market_cancel));
        unlockEverythingIcon.setColorFilter(iconColor, PorterDuff.Mode.MULTIPLY);

        ((TextView) premiumView.findViewById(R.id.fragment_market_cancel_title)).setTypeface(robotoMedium);
        ((TextView) premiumView.findViewById(R.id.fragment_market_cancel_msg)).setTypeface(robotoRegular);
    }

    /**
     * Adds one row for a SKU to the in-app list, or refreshes the existing row that has the same
     * product id.
     */
    private void addItemView(SkuDetails details) {
        if (!InappHelper.isSkuInappAvailable(details)) {
            return;
        }

        if (itemViews == null) {
            return;
        }

        if (getActivity() == null) {
            return;
        }

        // Equalizer items are left out on devices where the audio effect is not supported.
        if (details.isEqualizer()) {
            boolean isFullscreenEqualizerSupported = AudioEffectManager.getInstance(getActivity()).isSupported();
            if (!isFullscreenEqualizerSupported) {
                return;
            }
        }

        // The inventory callback and populateItems both add the same SKUs, so the second call ends
        // here and only updates the row.
        ItemViewHolder holder = itemViews.get(details.getProductId());
        if (holder != null) {
            holder.updateDetails(details);
            return;
        }

        holder = new ItemViewHolder(this, details, inappList);
        itemViews.put(details.getProductId(), holder);

        // The list's horizontal padding is added on both sides, on top of the layout's own
        // padding.
        int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.listview_horizontal_padding);
        holder.itemView.setPadding(holder.itemView.getPaddingLeft() + padding, holder.itemView.getPaddingTop(),
                holder.itemView.getPaddingRight() + padding, holder.itemView.getPaddingBottom());

        // A divider view follows each row, and rows keep the order in which the sorted SKUs
        // arrive.
        final View divider = new View(getActivity());
        divider.setBackgroundColor(Color.parseColor("#FF1a1a1a"));
        inappList.addView(holder.itemView);
        inappList.addView(divider);
    }

    /**
     * Redraws the whole screen from InappHelper's cache: the header first, then the list rows,
     * then the purchase state, and finally showContent replaces the loader. It runs on activity
     * creation, after the inventory query, after a purchase, and on the receipt and redeem
     * broadcasts.
     */
    public void populateItems() {
        if (!hasContentView()) {
            return;
        }

        // An active plan replaces both sell cards with a single card. Otherwise the year and month
        // SKUs are looked up by their store product ids.
        SkuDetails activeSkuDetails = InappHelper.getActiveSkuDetails();
        if (activeSkuDetails != null) {
            showSingleItem(activeSkuDetails);
        } else {
            SkuDetails yearItem = InappHelper.getSkuDetails(InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.oneyear"));
            SkuDetails monthItem = InappHelper.getSkuDetails(InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.onemonths"));
            showYearAndMonthPrices(yearItem, monthItem);
        }

        Collection<SkuDetails> allDetails = InappHelper.getAllSkuDetails();
        // Sorts the cached collection in place; the cast needs that collection to be a List, and
        // the order is SkuDetails' natural ordering.
        Collections.sort((List<SkuDetails>) allDetails);
        Iterator<SkuDetails> iterator = allDetails.iterator();
        SkuDetails details;
        while (iterator.hasNext()) {
            details = iterator.next();
            // A SKU for which any of these checks is true gets no row; only the rest are added.
            if(details.hasExpectedItemType() || details.isDailyPass() || details.isMonthlyPass() || details.isWeeklyPass() || details.isPassProduct() || details.hasProductId()) {
                continue;
            }
            addItemView(details);
        }

        // Every row is refreshed, including rows not touched above, so purchase flags follow the
        // current cache.
        if (itemViews != null) {
            for (ItemViewHolder v : itemViews.values()) {
                v.refresh();
            }
        }

        // Purchases are applied after the rows exist, because applyPurchase looks up a row per
        // product id.
        updatePurchases();
        showContent();
    }

    public void updatePurchases() {
        // Goes through every stored purchase; applyPurchase decides for each whether it changes
        // the header or a row.
        List<Purchase> purchases = InappHelper.getAllPurchases(getActivity());
        for (Purchase purchase : purchases) {
            applyPurchase(purchase);
        }
    }

    public void applyPurchase(Purchase purchase) {
        // Without a row map the purchase is ignored, including its effect on the header.
        if (itemViews == null) return;

        ItemViewHolder itemViewHolder = itemViews.get(purchase.getProductId());
        // A purchase with a matching item type goes to the header. The others update their list
        // row when one exists and the purchase is not ad-free.
        if (purchase.hasItemTypeMatch()) {
            showPurchasedItem(purchase);
        } else if (itemViewHolder != null && !purchase.isAdFree()) {
            boolean purchased = purchase.getState() == PurchaseInfo.PurchaseState.PURCHASED;
            // Equalizer and cover-art items also show as purchased when the user holds a bundle or
            // pass, even if their own state is not PURCHASED.
            if (purchase.isEqualizer() || purchase.isFixCoverArt()) {
                boolean hasBundleOrPass = InappHelper.hasBundleOrPass(getActivity());
                purchased = purchased || hasBundleOrPass;
            }

            itemViewHolder.setPurchased(purchased);
        }
    }

    public void showPurchasedItem(Purchase purchase) {
        // Only an active purchase replaces the sell cards; an inactive one leaves the header as it
        // is.
        if (purchase.isActive()) {
            showSingleItem(InappHelper.getSkuDetails(purchase.getProductId()));
        }
    }

    /**
     * Fills the sell cards. When the year title carries a discount tag, the offer and the
     * struck-through full price are both shown in the year item's currency. Otherwise the store
     * price strings are shown, and the saving is computed against twelve monthly payments. Any
     * exception is printed and skips the remaining text updates, but the layout pass still runs.
     */
    public void showYearAndMonthPrices(SkuDetails yearItem, SkuDetails monthItem) {
        // Both SKUs are required; with either one missing the header stays as it was and no layout
        // pass is scheduled.
        if(yearItem == null || monthItem == null) {
            return;
        }

        try {
            header.setVisibility(View.VISIBLE);
            sellRoot.setVisibility(View.VISIBLE);
            subscribedRoot.setVisibility(View.GONE);

            Integer discount = null;
            Double realAmount = null;
            Double offerAmount = null;

            String yearPriceString;
            String monthPriceString;

            if (!TextUtils.isEmpty(yearItem.getTitle())) {
                // "- N%" in the title: the store price is the full one and the offer is derived from it;
                // "~ N%": the store price is the offer and the full price is derived from it
                Pattern yearPattern = Pattern.compile("- ([\\d]{1,2})%");
                Pattern monthPattern = Pattern.compile("~ ([\\d]{1,2})%");

                Matcher yearMatcher = yearPattern.matcher(yearItem.getTitle());
                Matcher monthMatcher = monthPattern.matcher(yearItem.getTitle());

                if(yearMatcher.find()) {
                    try {
                        discount = Integer.parseInt(yearMatcher.group(1));
                        // Micros are millionths of the currency unit, so 9990000 becomes 9.99.
                        realAmount = Double.parseDouble(yearItem.getPriceAmountMicros()) / 1000000;
                        double discountedAmount = realAmount * (1-((double)discount/100));

                        // The offer takes the precision of the full price. A whole price gives a
                        // whole offer (30 at 20% gives 24). A price with one decimal rounds up to
                        // tenths (12.5 at 10% gives 11.25, then 11.3). Other prices round up to
                        // tenths minus a cent (9.99 at 20% gives 7.992, then 8.0 - 0.01 = 7.99).
                        if(realAmount % 1 == 0) {
                            offerAmount = (double)Math.round(discountedAmount);
                        } else if(realAmount * 10 % 1 == 0) {
                            offerAmount = Math.ceil(discountedAmount / 0.1) * 0.1;
                        } else {
                            offerAmount = Math.ceil(discountedAmount / 0.1) * 0.1 - 0.01;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if(monthMatcher.find()) {
                    try {
                        discount = Integer.parseInt(monthMatcher.group(1));
                        // Here the store price is the offer, and dividing by (1 - discount/100)
                        // gives the full price, rounded the same way: 7.99 at 20% gives 9.9875,
                        // then 10.0 - 0.01 = 9.99.
                        offerAmount = Double.parseDouble(yearItem.getPriceAmountMicros()) / 1000000;
                        double fullAmount = offerAmount / (1-((double)discount/100));

                        if(offerAmount % 1 == 0) {
                            realAmount = (double)Math.round(fullAmount);
                        } else if(offerAmount * 10 % 1 == 0) {
                            realAmount = Math.ceil(fullAmount / 0.1) * 0.1;
                        } else {
                            realAmount = Math.ceil(fullAmount / 0.1) * 0.1 - 0.01;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Both amounts exist only when a tag was found and parsed. If parsing fails, one of
            // them stays null and the plain store prices are shown instead.
            if(realAmount != null && offerAmount != null) {
                Double monthPriceDouble = Double.parseDouble(monthItem.getPriceAmountMicros()) / 1000000;

                // The default locale decides the number layout and the year item's currency code
                // decides the symbol, so both cards use the same format.
                NumberFormat numberFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
                numberFormatter.setCurrency(Currency.getInstance(yearItem.getPriceCurrencyCode()));

                yearPriceString = numberFormatter.format(offerAmount);
                monthPriceString = numberFormatter.format(monthPriceDouble);

                yearPriceOriginal.setVisibility(View.VISIBLE);
                offerMessage.setVisibility(View.VISIBLE);
                yearPriceOriginal.setText(numberFormatter.format(realAmount));
                strikethroughView.setVisibility(View.VISIBLE);
            } else {
                // Example: a yearly price of 47990000 micros divided by 1.2E07 gives 3.999 per
                // month. Against a monthly price of 4.99 that is 80.1%, so the saving is 100 -
                // 80.1, rounded to 20.
                Double rawMonthPrice = Double.parseDouble(monthItem.getPriceAmountMicros()) / 1000000;

                // yearly price spread over twelve months, compared with the monthly price
                discount = (int) Math.round(100.0 - 100.0 * (Double.parseDouble(yearItem.getPriceAmountMicros()) / 1.2E07) / rawMonthPrice);

                yearPriceString = yearItem.getPrice();
                monthPriceString = monthItem.getPrice();
            }

            // In the tagged case the percentage is the one parsed from the title; otherwise it is
            // the computed saving.
            String saveText = getString(R.string.fragment_market_year_save, discount + "%");

            yearSave.setText(ViewUtils.applyLetterSpacing(saveText, 0.1f));
            yearPrice.setText(yearPriceString);
            monthPrice.setText(monthPriceString);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Runs even after an exception, so the header layout is recomputed for whichever card is
        // visible.
        clearGeneralErrorViews();
    }

    /**
     * Shows the subscribed card in place of the sell cards. The flag names the plan for the
     * one-month and one-year SKUs and is hidden for any other SKU.
     */
    public void showSingleItem(SkuDetails item) {
        if (item == null) {
            return;
        }

        header.setVisibility(View.VISIBLE);
        subscribedRoot.setVisibility(View.VISIBLE);
        sellRoot.setVisibility(View.GONE);

        try {
            if (item.isOneMonthRemoveAds()) {
                singleItemFlag.setText(getContext().getString(R.string.fragment_market_monthly_subscription));
            } else if (item.isOneYearRemoveAds()) {
                singleItemFlag.setText(getContext().getString(R.string.fragment_market_yearly_subscription));
            } else {
                singleItemFlag.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            singleItemFlag.setVisibility(View.GONE);
        }

        clearGeneralErrorViews();
    }

    /**
     * Schedules the header layout for when views have sizes. On the next global layout it caps the
     * cards at 500 dp, centres the feature list, and sets margins so the visible card overlaps the
     * background. A second pass then adds padding to the scroll content.
     */
    private void clearGeneralErrorViews() {
        getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (getContentView() == null) {
                    return;
                }

                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        // Removing the listener makes it run once per call; the older method name
                        // is used below Jelly Bean.
                        getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        //noinspection deprecation
                        getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    // Wide screens are capped. With 500 dp at 2x density (1000 px) and a 1200 px
                    // content view, each side gets a 100 px margin, and the left side adds
                    // margin_large on top.
                    int maxWidth = (int) ViewUtils.dpToPx(500, getContext());
                    if (sellRoot.getWidth() > maxWidth) {
                        sellRoot.getLayoutParams().width = maxWidth;
                        subscribedRoot.getLayoutParams().width = maxWidth;

                        int margin = (int) ((getContentView().getWidth() - maxWidth) * 0.5f);

                        //noinspection ConstantConditions
                        View featuresRoot = (View) getContentView().findViewById(R.id.fragment_market_no_more_ads_layout).getParent();

                        ((ViewGroup.MarginLayoutParams) featuresRoot.getLayoutParams()).leftMargin = margin + getResources().getDimensionPixelSize(R.dimen.margin_large);
                        ((ViewGroup.MarginLayoutParams) featuresRoot.getLayoutParams()).rightMargin = margin;
                    }

                    // The visible card decides the overlap: half the year card's height for the
                    // sell cards, or half its own height for the subscribed card. A 400 px sell
                    // root with a 200 px year card gives bottomMargin 100 and a background bottom
                    // margin of 300.
                    boolean isSellViewShown = sellRoot.getVisibility() == View.VISIBLE;

                    int height = isSellViewShown ? sellRoot.getMeasuredHeight() : subscribedRoot.getMeasuredHeight();
                    int bottomMargin = isSellViewShown ? (int) (yearRoot.getMeasuredHeight() * 0.5f) : (int) (height * 0.5f);

                    ((ViewGroup.MarginLayoutParams) headerBgLayout.getLayoutParams()).bottomMargin = height - bottomMargin;

                    // In portrait the icon's bottom margin leaves room for the overlapping card.
                    // In landscape the icon is collapsed, and the background height is the
                    // toolbar, the margin, the overlap and, when transparent, the status bar.
                    if (ViewUtils.isPortrait(getContext())) {
                        ((ViewGroup.MarginLayoutParams) headerIcon.getLayoutParams()).bottomMargin = bottomMargin;
                    } else {
                        headerIcon.getLayoutParams().height = 0;

                        headerBg.getLayoutParams().height = ToolbarUtils.getActionBarSize(getContext()) + getResources().getDimensionPixelSize(R.dimen.margin) + bottomMargin + (getHostActivity().isStatusBarTransparent() ? ViewUtils.getStatusBarHeight(getContext()) : 0);
                    }

                    // Bottom padding keeps the artwork clear of the part that the card covers.
                    headerBg.setPadding(headerBg.getPaddingLeft(), headerBg.getPaddingTop(), headerBg.getPaddingRight(), getResources().getDimensionPixelSize(R.dimen.margin) + bottomMargin);

                    // A second one-shot pass runs after the margins above have been laid out, so
                    // the heights it reads are the updated ones.
                    getContentView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (getContentView() == null) {
                                return;
                            }

                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    getContentView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                } else {
                                    //noinspection deprecation
                                    getContentView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                                }

                                View child = premiumView.getChildAt(0);
                                int childHeight = child.getHeight();
                                int headerHeight = headerIcon.getHeight();

                                // childHeight minus the page height is how far the page can
                                // scroll. If that is less than the icon height, padding makes up
                                // the difference so the header can be fully pinned. A 1800 px
                                // child, a 1600 px page and a 300 px icon give 100 px of padding.
                                if (childHeight - premiumView.getHeight() < headerHeight) {
                                    child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), headerHeight - (childHeight - premiumView.getHeight()));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Empty, so no timeout error view from the base class appears on this screen.
     */
    @Override
    public void showServiceTimeoutError() {
    }

    /**
     * Empty, so no connection error view from the base class appears here; connection trouble is
     * reported through Toasts and showError instead.
     */
    @Override
    public void showNoConnectionError() {
    }

    // 1: no connection, 2: billing not supported, 3: subscriptions not supported, 4: store not available
    protected synchronized void showError(int errorCode) {
        // synchronized, together with dialogShown, lets only the first request show a dialog, even
        // when calls come from two threads. Unknown codes build no dialog and leave the flag
        // unset.
        if (dialogShown) {
            return;
        }

        Dialog dialog = null;

        switch (errorCode) {
            case 1:
                dialog = buildErrorDialog(R.string.cannot_connect_title, R.string.cannot_connect_message);
                break;
            case 2:
                dialog = buildErrorDialog(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
                break;
            case 4:
                dialog = buildErrorDialog(R.string.store_not_available_title, R.string.store_not_available_message);
                break;
            case 3:
                dialog = buildErrorDialog(R.string.subscriptions_not_supported_title, R.string.subscriptions_not_supported_message);
                break;
        }

        if (dialog != null) {
            dialog.show();

            dialogShown = true;
        }
    }

    /**
     * Both buttons finish the host activity, and the negative button also opens the localized help
     * page. The dialog cannot be cancelled, so one of the two buttons has to be pressed.
     */
    private Dialog buildErrorDialog(int titleId, int messageId) {
        // Placeholders in the help link are filled from the default locale before the address is
        // parsed.
        String helpUrl = localizeUrl(getString(R.string.in_app_support_url));
        AppLogger.info(getTAG(), helpUrl);
        final Uri helpUri = Uri.parse(helpUrl);
        AppLogger.info(getTAG(), "helpUri -> "+helpUri);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        dialogBuilder.setTitle(titleId)
                .setMessage(messageId)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ensureConnectionErrorView();
                    }
                })
                .setNegativeButton(R.string.learn_more, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ensureConnectionErrorView();
                        // A failure to start the viewer activity is printed instead of crashing
                        // the app.
                        try {
                            if (getActivity() != null) {
                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, helpUri);
                                getActivity().startActivity(browserIntent);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
        return dialogBuilder.create();
    }

    /**
     * Finishes the host activity, which closes the store after an error dialog; it does nothing
     * once the fragment is detached.
     */
    private void ensureConnectionErrorView() {
    	if (getActivity() == null) {
    		return;
    	}
        getActivity().finish();
    }

    /**
     * Replaces %lang% and %region% with the lowercase language and country of the default locale,
     * e.g. fr and ca for French Canada. A string without either placeholder is returned unchanged.
     */
    private String localizeUrl(String aUrl) {
        if (aUrl.contains("%lang%") || aUrl.contains("%region%")) {
            Locale curLoc = Locale.getDefault();
            aUrl = aUrl.replace("%lang%", curLoc.getLanguage().toLowerCase()).replace("%region%", curLoc.getCountry().toLowerCase());
        }
        return aUrl;
    }

    /**
     * Opens this app's page through the market: scheme. If no app handles it, startActivity
     * throws, and onOptionsItemSelected catches that.
     */
    private void openStoreListing() {
        String pkgName = getActivity().getPackageName();
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName)));
    }

    /**
     * Needs a network. A false result from ReceiptService.restoreReceipt is reported as nothing to
     * restore, and with no network a random no-connection message is shown.
     */
    public void restorePurchases() {
        if (getActivity() == null) return;

        if (NetworkUtils.isNetworkConnected(getActivity())) {
            boolean receiptFound = ReceiptService.restoreReceipt(getActivity());

            if (!receiptFound) {
                Toast.makeText(getActivity(), getActivity().getString(R.string.billing_no_receipt_to_restore), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getActivity(), ConfigManager.getRandomStringItem(getActivity(), R.array.mxm_error_noconnection), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The click is tracked before the check, so it is logged even for owned items. Recurring
     * passes can always be bought again; other items start the flow only while not yet purchased.
     * 402 is the request code handed to the helper, and results reach the helper through
     * onActivityResult.
     */
    private void launchPurchaseFlow(final SkuDetails item) {
        if (item == null) return;

        try {
            if (getActivity() != null) {
                trackProductClicked(item.getProductId());

                if (item.isRecurringPass() || !InappHelper.isSkuPurchased(getActivity(), item)) {
                    billingHelper.launchPurchaseFlow(getActivity(), item.getProductId(), item.getItemType(), 402, purchaseFinishedListener, "");
                }
            }
        } catch (IllegalStateException e) {
            AppLogger.debugWithThrowable(getTAG(), "mHelper.launchPurchaseFlow IllegalStateException", e);
        }
    }

    /**
     * Receives the inventory query result. Failures are handled like the setup callback. On
     * success, rows are added from the cache and populateItems redraws everything, which adds the
     * same SKUs again and so only updates those rows.
     */
    class InventoryListener implements BillingHelper.InventoryListener {
        private InventoryListener() {
        }

        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            Log.d(getTAG(), "Query inventory finished.");

            Collection<SkuDetails> allSkus = InappHelper.getAllSkuDetails();
            if (result.isFailure()) {
                // handle failure here
                if (result.getResponseCode() == 2
                		|| result.getResponseCode() == 3
                		|| result.getResponseCode() == 6) {
                	// The billing-not-supported dialog appears only when the cache is empty too;
                	// with cached SKUs the failure is only logged.
                	if(allSkus == null || allSkus.isEmpty()) {
	                	if (getActivity() != null) {
	                	    getActivity().runOnUiThread(new Runnable() {
	                	        @Override
	                    		public void run() {
	                    			showError(2);
		                	    }	
		                	});
	                	}
                	}
                }
                
                AppLogger.error(getTAG(), "Failed to query inventory: " + result);
                return;
            }

            // Rows are built from InappHelper's cache, not from the inventory passed to this
            // callback.
            Collections.sort((List<SkuDetails>) allSkus);
            Iterator<SkuDetails> iterator = allSkus.iterator();
            SkuDetails details;
            while (iterator.hasNext()) {
                details = iterator.next();
                if(details.hasExpectedItemType() || details.isDailyPass() || details.isMonthlyPass() || details.isWeeklyPass() || details.isPassProduct() || details.hasProductId()) {
                    continue;
                }
                addItemView(details);
            }

            populateItems();

            if (billingHelper == null) {
            	return;
            }
	    }
    };

    /**
     * Sends the store-shown analytics with the yearly SKU id as product and logs a click event for
     * the entry source. It is skipped when the source or mode is missing.
     */
    private void clearLoaderView()
    {
        if(source == null || context == null)
            return;


        String skuId = InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.oneyear");

        Bundle bundle = new Bundle();
        bundle.putString("context", context.event);
        bundle.putString("source", source.event);
        bundle.putString("product_id", skuId);
        AnalyticsHelper.sendFacebookEvent("get_premium_showed", bundle);


        HashMap<String, String> events = new HashMap<String, String>();
        // The source is appended through its toString here, while the bundle above uses its event
        // field.
        events.put("meta", "sku_id:" + skuId + ",source:" + source);
        AnalyticsHelper.sendMxmEvent(getActivity(), "i:store.showed", events);

        // Sources not listed here log no click event.
        switch (source)
        {
            case DEEPLINK:
                AnalyticsHelper.logMxmEvent(getActivity(), "i:deeplink.get_premium.clicked");
                break;
            case SIDEBAR:
                AnalyticsHelper.logMxmEvent(getActivity(), "i:sidebar.get_premium.clicked");
                break;
            case MENU:
                AnalyticsHelper.logMxmEvent(getActivity(), "i:floating_menu.get_premium.clicked");
                break;
            case SETTINGS:
                AnalyticsHelper.logMxmEvent(getActivity(), "i:settings.account.clicked.get_premium");
                break;
        }
    }

    /**
     * Needs a source, a mode and a non-empty product id, then sends the clicked event to both
     * analytics channels.
     */
    private void trackProductClicked(String productId) {
        if(source == null || context == null || TextUtils.isEmpty(productId))
            return;


        Bundle bundle = new Bundle();
        bundle.putString("product_id", productId);
        bundle.putString("context", context.event);
        bundle.putString("source", source.event);
        AnalyticsHelper.sendFacebookEvent("get_premium_product_clicked", bundle);


        HashMap<String, String> events = new HashMap<String, String>();
        events.put("meta", "sku_id:" + productId);
        AnalyticsHelper.sendMxmEvent(getActivity(), "i:get_premium_product.clicked", events);
    }

    /**
     * The detailed event needs cached SKU details for its price fields, and it sends the purchase
     * state as its enum ordinal. The Branch Purchased event is logged for every non-null purchase.
     */
    private void trackPurchaseCompleted(Purchase purchase) {
        if (purchase == null) {
            return;
        }

        SkuDetails skuDetails = InappHelper.getSkuDetails(purchase.getProductId());

        if(skuDetails!=null) {
            Bundle bundle = new Bundle();
            bundle.putString("product_id", purchase.getProductId());
            bundle.putString("order_id", purchase.getOrderId());
            bundle.putInt("purchase_state", purchase.getState().ordinal());
            bundle.putString("price", skuDetails.getPrice());
            bundle.putString("price_amount_micros", skuDetails.getPriceAmountMicros());
            bundle.putString("price_currency_code", skuDetails.getPriceCurrencyCode());
            bundle.putString("context", context != null ? context.event : null);
            bundle.putString("source", source != null ? source.event : null);


            AnalyticsHelper.sendFacebookEvent("get_premium_completed", bundle);
        }


        Branch branch = Branch.getInstance(getActivity());
        branch.logEvent("Purchased");

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added earlier, so this menu is the only one, and it appears
        // only when an account is selected.
        menu.clear();

        if (UserAccountManager.hasSelectedAccount(getActivity())) {
            inflater.inflate(R.menu.menu_market, menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any exception from these actions, such as no activity for the store link, is printed and
        // the item falls through to super.
        try {
            int itemId = item.getItemId();
            if (itemId == R.id.menu_manage) {
                openStoreListing();
                return true;
            }
            if (itemId == R.id.menu_restore) {
                restorePurchases();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onOptionsItemSelected(item);
    }

    // Launches the purchase flow for the yearly or monthly plan, or asks the user to log in first
    class SellClickListener implements View.OnClickListener {
        private SellClickListener() {
        }

        @Override
        public void onClick(View view) {
            // Without a selected account the user is sent to the login screen with the purchase
            // reason, and no purchase flow starts.
            int id = view.getId();
            if (id == R.id.fragment_market_sell_year_root) {
                if(UserAccountManager.hasSelectedAccount(getActivity())) {
                    SkuDetails details = InappHelper.getSkuDetails(InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.oneyear"));
                    launchPurchaseFlow(details);
                 } else {
                    LoginActivity.startLogin(getActivity(), null, LoginActivity.DialogType.LOG_IN, -1, "purchase");
                }
            } else if (id == R.id.fragment_market_sell_month_root) {
                if(UserAccountManager.hasSelectedAccount(getActivity())) {
                    SkuDetails details = InappHelper.getSkuDetails(InappHelper.getStoreProductId("com.landalor.offers.removeads.autorenewable.onemonths"));
                    launchPurchaseFlow(details);
                } else {
                    LoginActivity.startLogin(getActivity(), null, LoginActivity.DialogType.LOG_IN, -1, "purchase");
                }
            }
        }
	};

    // Callback for when a purchase is finished
    class PurchaseFinishedListener implements BillingHelper.PurchaseFinishedListener {
        private PurchaseFinishedListener() {
        }

        @Override
        public void onPurchaseFinished(BillingResult result, Purchase purchase) {
            // Failures show the helper's message, except codes -1005 and 7, which are only logged.
            if (result.isFailure()) {
                AppLogger.error(getTAG(), "Error purchasing: " + result);
                if (result.getResponseCode() != -1005
                		&& result.getResponseCode() != 7) {
                	Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;
            }

            // Ad-free purchases are consumed at once; a progress dialog covers the wait, and the
            // consume listener closes it.
            if (purchase.isAdFree()) {
                // consume ad-free products
                getActivity().runOnUiThread(new Runnable() {
                	@Override
                	public void run() {
                		if (progressDialog == null) {
			                progressDialog = ProgressDialog.show(getActivity(), 
					                getActivity().getString(R.string.dialog_purchase_progress_title),
					                getActivity().getString(R.string.dialog_purchase_progress_body));
                		}
	                }
                });
                billingHelper.consumeAsync(purchase, consumeFinishedListener);
            }
            
            AppLogger.info(getTAG(), "onPurchaseStateChange() itemId: " + purchase.getProductId() + " " + purchase.getState());

            // Runs for ad-free purchases as well, before their consumption has finished.
            trackPurchaseCompleted(purchase);

            // Rows are updated only for list items; subscriptions and ad-free purchases are
            // handled by the header and the consume step.
            if (!purchase.hasItemTypeMatch() && !purchase.isAdFree() && hasContentView()) {
                applyPurchase(purchase);
                populateItems();
            }

            if (billingHelper == null) {
            	return;
            }
        }
    };

    // Called when consumption is complete
    class ConsumeFinishedListener implements BillingHelper.ConsumeFinishedListener {
        private ConsumeFinishedListener() {
        }

        @Override
        public void onConsumeFinished(Purchase purchase, BillingResult result) {
            // Called after consumeAsync. The dialog opened by the purchase callback is closed on
            // the UI thread before the result is checked.
            AppLogger.debug(getTAG(), "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (billingHelper == null) {
            	return;
            }
            
            getActivity().runOnUiThread(new Runnable() {
            	@Override
            	public void run() {
        			if (progressDialog != null) {
            			progressDialog.dismiss();
            		}
            		progressDialog = null;           		
            	}
            });
            
            AppLogger.info(getTAG(), "mConsumeFinishedListener() itemId: " + purchase.getProductId() + " " + purchase.getState());
            // On success, an ad-free purchase gets a toast with the item title and the pass expiry
            // text. Failures show a toast as in the purchase callback, again skipping -1005 and 7.
            if (result.isSuccess()) {
                if (purchase.isAdFree()) {
                    String micUntilDate = InappHelper.getMicPassExpiryText(getActivity());
                    String micActiveDesc = getActivity().getString(R.string.fragment_market_mic_pass_actived, micUntilDate);
                    Toast.makeText(getActivity(), getString(R.string.fragment_market_inapp_buy_success, purchase.getDetailTitle() + ". " + micActiveDesc), Toast.LENGTH_LONG).show();
                }
            } else {
                if (result.getResponseCode() != -1005
                		&& result.getResponseCode() != 7) {
                    Toast.makeText(getActivity(), result.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    /**
     * The log tag is the class's full name; the postfix variant appends the postfix directly, with
     * no separator.
     */
    public static String getTAG() {
        return getTAG(null);
    }

    public static String getTAG(String postfix) {
        if (postfix != null) {
            return MarketFragment.class.getName() + postfix;
        } else {
            return MarketFragment.class.getName();
        }
    }

    // next, we need a BroadcastReceiver
    class PurchaseReceiver extends BroadcastReceiver {
        private PurchaseReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
        	if (getActivity() == null) {
        		return;
        	}
            // Receipt started shows the shared progress dialog if none is up; receipt done closes
            // it and redraws the screen.
            if (intent.getAction().equals(ReceiptService.ACTION_SEND_RECEIPT_STARTED)) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog == null) {
                       		progressDialog = ProgressDialog.show(getActivity(),
				                getActivity().getString(R.string.dialog_purchase_progress_title),
				                getActivity().getString(R.string.dialog_purchase_progress_body));
                       	}
                    }
                });
            } else if (intent.getAction().equals(ReceiptService.ACTION_DONE_RECEIPT)) {
            	getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog!= null) {
                            progressDialog.dismiss();
                        }
                        progressDialog = null;

                        if (hasContentView()) {
                            populateItems();
                        }
                	}
                });
            } else if (intent.getAction().equals(ReceiptService.ACTION_DONE_REDEEM) || intent.getAction().equals("PreinstallService.REDEEM_SUCCESS")) {
                // A redeem counts only with a true status and no config error carrying a sub code;
                // the screen is then redrawn and the pager moves to page 1.
                boolean status = intent.getBooleanExtra(ReceiptService.EXTRA_STATUS, false);
                MXMConfigError configError = (MXMConfigError) intent.getParcelableExtra(ReceiptService.EXTRA_ERROR);
                if (status && (configError == null || !configError.hasSubCode()) && hasContentView()) {
                    populateItems();
                    pager.setCurrentItem(1);
                }
            }
        }
    }

    /**
     * Owns one in-app row: its title, its price button and the SKU it shows. The row and the price
     * view share this listener, but only a tap on the price view starts a purchase.
     */
    static class ItemViewHolder implements View.OnClickListener {
        MarketFragment fragment;
        ViewGroup itemView;
        TextView titleView;
        TextView priceView;

        SkuDetails details;

        public ItemViewHolder(MarketFragment fragment, SkuDetails details, ViewGroup root) {
            this.details = details;
            this.fragment = fragment;

            MxmActivity hostActivity = (MxmActivity) fragment.getHostActivity();

            itemView = (ViewGroup) fragment.getActivity().getLayoutInflater().inflate(R.layout.fragment_market_item, root, false);
            itemView.setOnClickListener(this);

            titleView = (TextView) itemView.findViewById(R.id.fragment_market_item_title);
            titleView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(hostActivity));

            priceView = (TextView) itemView.findViewById(R.id.fragment_market_item_price_purchased);
            priceView.setTypeface(TypefaceHelper.FontAsset.ROBOTO_LIGHT.getTypeface(hostActivity));
            priceView.setOnClickListener(this);
            // Rows start as not purchased; refresh and applyPurchase set the real state later.
            setPurchased(false);

            itemView.setTag(this);
        }

        public void refresh() {
            // Returns after unbind, which sets details to null.
            if (details == null) {
                return;
            }

            titleView.setText(details.getTitle());

            // non-recurring items show whether they are already purchased
            if (!details.isRecurringPass()) {
                // Recurring passes are left showing their price, since they can be bought again.
                setPurchased(InappHelper.isSkuPurchased(fragment.getActivity(), details));
            }
        }

        /**
         * The selected state marks a purchased price button, and its text switches between the
         * purchased label at 12 sp and the SKU price at 16 sp.
         */
        public void setPurchased(boolean isPurchased) {
            priceView.setSelected(isPurchased);

            if (isPurchased) {
                priceView.setText(fragment.getString(R.string.fragment_market_landing_purchased));
                priceView.setTextSize(12);
            } else {
                priceView.setText(details.getPrice());
                priceView.setTextSize(16);
            }
        }

        /**
         * Drops the row's click listener and its SKU. The price view keeps its listener, so a
         * later tap passes null to launchPurchaseFlow, which ignores it.
         */
        public void unbind() {
            itemView.setOnClickListener(null);
            details = null;
        }

        @Override
        public void onClick(View v) {
            if (fragment == null) {
                return;
            }

            int id = v.getId();
            if (id == R.id.fragment_market_item_price_purchased) {
                fragment.launchPurchaseFlow(details);
            }
        }

        /**
         * Null details are ignored, so a row never loses its SKU through this method.
         */
        public void updateDetails(SkuDetails details) {
            if (details != null) {
                this.details = details;
                refresh();
            }
        }
    }

    /**
     * Serves the page views built in ensureContentView; the adapter only adds and removes them.
     * The page count comes from the length of tabIds.
     */
    public class PremiumPagerAdapter extends PagerAdapter {
        private final int[] tabIds = {
                R.string.sidebar_market
        };

        @Override
        public int getCount() {
            return tabIds.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup view = null;
            // Position 0 is the premium page and position 1 the in-app list. The view itself is
            // returned as the page key, which isViewFromObject compares by identity.
            switch (position) {
                case 0:
                    view = premiumView;
                    break;
                case 1:
                    view = inappView;
                    break;
            }

            ((ViewPager) container).addView(view, 0);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((ViewGroup) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles are the tab string resources converted to upper case.
            return getString(tabIds[position]).toUpperCase();
        }
    }
}
