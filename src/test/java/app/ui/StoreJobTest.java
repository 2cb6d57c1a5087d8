package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingStandIn;
import com.android.vending.billing.InAppBillingStandInService;
import com.landalor.android.ui.phone.MXMActionCatcherActivity;

import app.ui.testing.Screen;
import app.ui.testing.StartedServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** B1: buy premium and redeem a code, on the unpaid billing stand-in and the local API server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class StoreJobTest {
    /**
     * The two subscription ids the store shows as year and month plans; sku() builds their detail
     * JSON, and the owned-purchase test reuses YEAR.
     */
    static final String YEAR = "com.landalor.offers.removeads.autorenewable.oneyear";
    static final String MONTH = "com.landalor.offers.removeads.autorenewable.onemonths";

    /** A fresh process: InappHelper's in-memory cache holds nothing from an earlier test. */
    @Before
    public void freshBillingCache() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(InappHelper.class, "skuDetails")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(InappHelper.class, "purchases")).clear();
    }

    /**
     * The tests' own Play billing: the unpaid stand-in (buys answer BILLING_UNAVAILABLE), with the
     * subscription details a test lists and the subscriptions it owns (purchase JSON, signature).
     */
    static class PlayBilling extends InAppBillingStandIn {
        /**
         * Detail JSON strings for subscriptions, filled by installPlayBilling; getSkuDetails
         * returns only those whose productId was asked for.
         */
        final List<String> subscriptionDetails = new ArrayList<String>();
        /**
         * Each entry is a pair {purchase JSON, signature}; getPurchases reports every entry on
         * each "subs" query and ignores the continuation token.
         */
        final List<String[]> ownedSubscriptions = new ArrayList<String[]>();

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            // The appends below go into the lists of the bundle built by the superclass, so they
            // depend on that bundle already holding DETAILS_LIST.
            Bundle result = super.getSkuDetails(apiVersion, packageName, type, skusBundle);
            // Only subscription queries get the test entries; "inapp" and any other type are
            // returned exactly as the superclass built them.
            if (!"subs".equals(type)) return result;
            for (String json : subscriptionDetails) {
                // Filters by the request's ITEM_ID_LIST: a query naming only MONTH gets the month
                // JSON and not the year one. A detail whose JSON does not parse has productId ""
                // and so matches nothing.
                if (skusBundle.getStringArrayList("ITEM_ID_LIST").contains(productId(json))) result.getStringArrayList("DETAILS_LIST").add(json);
            }
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle result = super.getPurchases(apiVersion, packageName, type, continuationToken);
            if (!"subs".equals(type)) return result;
            for (String[] owned : ownedSubscriptions) {
                // The three lists are kept index-aligned: position i of the item, data and
                // signature lists all describe the same owned subscription.
                result.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(productId(owned[0]));
                result.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(owned[0]);
                result.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(owned[1]);
            }
            return result;
        }

        /**
         * Returns "" instead of throwing on malformed JSON, so a broken fixture is just never
         * matched.
         */
        static String productId(String json) {
            try {
                return new org.json.JSONObject(json).optString("productId");
            } catch (org.json.JSONException e) {
                return "";
            }
        }
    }

    /** The device's Play Store: the tests' billing binder bound where the app looks for Play billing. */
    static PlayBilling installPlayBilling(String... subscriptionDetails) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is registered under the com.android.vending package so that a bind intent
        // restricted to that package can resolve to it.
        ComponentName cn = new ComponentName("com.android.vending", InAppBillingStandInService.class.getName());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // Registering the component and an intent filter for the BIND action lets the shadow
        // package manager resolve the bind intent; without both, resolution finds no service.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(bind.getAction()));
        PlayBilling billing = new PlayBilling();
        // With no arguments no details are listed, which is how the billing-not-supported test
        // gets an empty store.
        billing.subscriptionDetails.addAll(Arrays.asList(subscriptionDetails));
        // The shadow hands this binder to a bindService call with an intent that matches bind; the
        // app's own bind intent must have the same action and package for it to arrive.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, billing);
        return billing;
    }

    /**
     * For example sku(MONTH, "€4.99", 4990000) gives productId MONTH, price "€4.99",
     * price_amount_micros "4990000" (millionths, so 4.99) and currency EUR; the micros value is
     * written as a quoted string.
     */
    static String sku(String id, String price, long micros) {
        return "{\"productId\":\"" + id + "\",\"price\":\"" + price + "\",\"price_amount_micros\":\"" + micros
                + "\",\"price_currency_code\":\"EUR\",\"title\":\"Premium\"}";
    }

    /** The store as the deep link mxm://view/inapp opens it. */
    static StoreActivity openStore() throws Exception {
        // The link goes through the catcher activity as a VIEW intent, as the system would deliver
        // it; the store is then the StoreActivity it opened.
        MXMActionCatcherActivity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/inapp"))).setup().get();
        StoreActivity store = Screen.opened(StoreActivity.class);
        // Waits for either outcome, an AlertDialog or the year plan view inflated from its stub,
        // because callers read one or the other and neither exists until the store's billing query
        // returns.
        Screen.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog || store.findViewById(R.id.view_stub_store_purchase_year_layout) != null);
        return store;
    }

    /** Whether a visible text view under root shows the text. */
    static boolean shows(View root, String text) {
        // A view that is invisible or gone hides its whole subtree, so the search stops there;
        // only views under root are checked, not root's parents.
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        // Depth-first over the children; for a view that is not a ViewGroup the loop ends at once
        // and only the view itself was tested.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    static String text(StoreActivity store, int id) {
        // The id must name a TextView in the store's current layout, or the cast or the getText
        // call fails.
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    @Test
    public void storeShowsThePlansAndABuyDoesNotUnlockPremium() throws Exception {
        installPlayBilling(sku(YEAR, "€47.99", 47990000), sku(MONTH, "€4.99", 4990000));
        // Signed in first, so the tap below reaches billing instead of being sent to login as in
        // the next test.
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        StoreActivity store = openStore();
        assertEquals("€4.99/month", text(store, R.id.view_stub_store_purchase_month_price));
        // €4.99 × 12 = €59.88 a year, and €47.99 is about 80% of that, which agrees with the
        // asserted "Save 20%".
        assertEquals("Save 20%", text(store, R.id.view_stub_store_purchase_year_discount));

        store.findViewById(R.id.view_stub_store_purchase_year_layout).performClick();
        // Waits for any toast to appear, then checks its prefix; the billing binder refuses the
        // buy, so nothing may become premium.
        Screen.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to buy item"));
        assertFalse(InappHelper.isPremium());
        assertTrue(InappHelper.shouldShowAds(store));
    }

    @Test
    public void withoutSignInABuySendsToLoginAndAfterSignInThePlansAreOfferedAgain() throws Exception {
        installPlayBilling(sku(YEAR, "€47.99", 47990000), sku(MONTH, "€4.99", 4990000));
        StoreActivity store = openStore();
        store.findViewById(R.id.view_stub_store_purchase_month_layout).performClick();
        // Not signed in, the month tap starts LoginActivity instead of a purchase; the started
        // intent is taken and then completed by hand.
        Intent toLogin = shadowOf(store).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        StartedServices.signInOnTheForm(login, "wren@example.test", "wren-pass-1");
        // Passes the login screen's result back to the store, as onActivityResult would receive it
        // after real sign in.
        shadowOf(store).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());

        // After sign in the store shows its plans again; the tap waits until the month view exists
        // and is shown, since a click earlier would hit a null or hidden view.
        Screen.until(() -> store.findViewById(R.id.view_stub_store_purchase_month_layout) != null
                && store.findViewById(R.id.view_stub_store_purchase_month_layout).isShown());
        store.findViewById(R.id.view_stub_store_purchase_month_layout).performClick();
        Screen.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to buy item"));
        assertFalse(InappHelper.isPremium());
    }

    @Test
    public void storeWithoutProductsSaysBillingIsNotSupported() throws Exception {
        // No details are listed, so the store gets no products and opens its dialog instead of the
        // plan views.
        installPlayBilling();
        openStore();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.billing_not_supported_message)));
    }

    @Test
    public void anOwnedPurchaseWhoseSignatureCannotBeVerifiedUnlocksNothing() throws Exception {
        // The owned YEAR subscription has purchaseState 0 and the current time, but its signature
        // string does not match the app's key, so the test expects it to be ignored.
        installPlayBilling(sku(YEAR, "€47.99", 47990000), sku(MONTH, "€4.99", 4990000)).ownedSubscriptions.add(new String[]{
                "{\"orderId\":\"GPA.1\",\"productId\":\"" + YEAR + "\",\"purchaseTime\":" + System.currentTimeMillis()
                        + ",\"purchaseState\":0,\"purchaseToken\":\"tok-1\",\"autoRenewing\":true}", "c2lnbmF0dXJl"});
        // The app's start queried billing (InappPurchaseService); the store queries it again.
        StartedServices.run(InappPurchaseService.class);
        StoreActivity store = openStore();
        // Premium, the equalizer and the purchased label all stay off, and the year plan is still
        // offered for purchase.
        assertFalse(InappHelper.isPremium());
        assertFalse(InappHelper.isEqualizerAvailable(store));
        assertNull("not shown as purchased", store.findViewById(R.id.view_stub_store_purchased_text));
        assertNotNull(store.findViewById(R.id.view_stub_store_purchase_year_layout));
    }

    @Test
    public void redeemLinkGoesToTheServerWhichRefusesAndTheAppSaysSo() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        // The mic link carries the code to redeem; the catcher starts the home screen with it and
        // finishes itself.
        MXMActionCatcherActivity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://mic/ABCDE-12345678-FGHIJ"))).setup().get();
        Intent home = shadowOf(catcher).getNextStartedActivity();
        assertTrue(catcher.isFinishing());
        Robolectric.buildActivity(MainActivity.class, home).setup();
        // Starting the home screen queues ReceiptService; running it once gives exactly one
        // token.receipt.post call on the server.
        assertEquals(1, StartedServices.run(ReceiptService.class));
        assertEquals(1, LocalServerApp.server.callCount("token.receipt.post"));
        Screen.until(() -> ShadowToast.getTextOfLatestToast() != null);
        // The server refuses the code, so the toast must not be the two success strings joined by
        // a space, and no pass code is stored.
        assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_redeem_success_text1) + " "
                + RuntimeEnvironment.getApplication().getString(R.string.dialog_redeem_success_text2), ShadowToast.getTextOfLatestToast());
        assertNull(InappHelper.getRegPassCode(catcher));
    }
}
