package app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/** B1: buy premium and redeem a code, on the unpaid billing stand-in and the local API server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LocalServerApp.class)
public class StoreJobTest {
    static final String YEAR = "com.landalor.offers.removeads.autorenewable.oneyear";
    static final String MONTH = "com.landalor.offers.removeads.autorenewable.onemonths";

    /** A fresh process: InappHelper's in-memory cache holds nothing from an earlier test. */
    @Before
    public void freshBillingCache() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(InappHelper.class, "skuDetails")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(InappHelper.class, "purchases")).clear();
    }

    /** The device's Play Store: the billing stand-in bound where the app looks for Play billing. */
    static void installPlayBilling(String... subscriptionDetails) {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName cn = new ComponentName("com.android.vending", InAppBillingStandInService.class.getName());
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(cn);
        shadowOf(app.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(bind.getAction()));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, cn, new InAppBillingStandIn());
        InAppBillingStandIn.setSkuDetailsForTest("subs", Arrays.asList(subscriptionDetails));
        InAppBillingStandIn.setPurchasesForTest("subs", null);
    }

    static String sku(String id, String price, long micros) {
        return "{\"productId\":\"" + id + "\",\"price\":\"" + price + "\",\"price_amount_micros\":\"" + micros
                + "\",\"price_currency_code\":\"EUR\",\"title\":\"Premium\"}";
    }

    /** The store as the deep link mxm://view/inapp opens it. */
    static StoreActivity openStore() throws Exception {
        MXMActionCatcherActivity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://view/inapp"))).setup().get();
        StoreActivity store = Screen.opened(StoreActivity.class);
        Screen.until(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog || store.findViewById(R.id.view_stub_store_purchase_year_layout) != null);
        return store;
    }

    /** Whether a visible text view under root shows the text. */
    static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return true;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (shows(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    static String text(StoreActivity store, int id) {
        return ((TextView) store.findViewById(id)).getText().toString();
    }

    @Test
    public void storeShowsThePlansAndABuyDoesNotUnlockPremium() throws Exception {
        installPlayBilling(sku(YEAR, "€47.99", 47990000), sku(MONTH, "€4.99", 4990000));
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        StoreActivity store = openStore();
        assertEquals("€4.99/month", text(store, R.id.view_stub_store_purchase_month_price));
        assertEquals("Save 20%", text(store, R.id.view_stub_store_purchase_year_discount));

        store.findViewById(R.id.view_stub_store_purchase_year_layout).performClick();
        Screen.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Unable to buy item"));
        assertFalse(InappHelper.isPremium());
        assertTrue(InappHelper.shouldShowAds(store));
    }

    @Test
    public void withoutSignInABuySendsToLogin() throws Exception {
        installPlayBilling(sku(YEAR, "€47.99", 47990000), sku(MONTH, "€4.99", 4990000));
        StoreActivity store = openStore();
        store.findViewById(R.id.view_stub_store_purchase_month_layout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storeWithoutProductsSaysBillingIsNotSupported() throws Exception {
        installPlayBilling();
        openStore();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                RuntimeEnvironment.getApplication().getString(R.string.billing_not_supported_message)));
    }

    @Test
    public void anOwnedPurchaseWhoseSignatureCannotBeVerifiedUnlocksNothing() throws Exception {
        installPlayBilling(sku(YEAR, "€47.99", 47990000), sku(MONTH, "€4.99", 4990000));
        InAppBillingStandIn.setPurchasesForTest("subs", Collections.singletonList(new String[]{
                "{\"orderId\":\"GPA.1\",\"productId\":\"" + YEAR + "\",\"purchaseTime\":" + System.currentTimeMillis()
                        + ",\"purchaseState\":0,\"purchaseToken\":\"tok-1\",\"autoRenewing\":true}", "c2lnbmF0dXJl", "tok-1"}));
        // The app's start queried billing (InappPurchaseService); the store queries it again.
        StartedServices.run(InappPurchaseService.class);
        StoreActivity store = openStore();
        assertFalse(InappHelper.isPremium());
        assertFalse(InappHelper.isEqualizerAvailable(store));
        assertNull("not shown as purchased", store.findViewById(R.id.view_stub_store_purchased_text));
        assertNotNull(store.findViewById(R.id.view_stub_store_purchase_year_layout));
    }

    @Test
    public void redeemLinkGoesToTheServerWhichRefusesAndTheAppSaysSo() throws Exception {
        StartedServices.signIn("wren@example.test", "wren-pass-1");
        MXMActionCatcherActivity catcher = Robolectric.buildActivity(MXMActionCatcherActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("mxm://mic/ABCDE-12345678-FGHIJ"))).setup().get();
        Intent home = shadowOf(catcher).getNextStartedActivity();
        assertTrue(catcher.isFinishing());
        Robolectric.buildActivity(MainActivity.class, home).setup();
        assertEquals(1, StartedServices.run(ReceiptService.class));
        assertEquals(1, LocalServerApp.server.callCount("token.receipt.post"));
        Screen.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotEquals(RuntimeEnvironment.getApplication().getString(R.string.dialog_redeem_success_text1) + " "
                + RuntimeEnvironment.getApplication().getString(R.string.dialog_redeem_success_text2), ShadowToast.getTextOfLatestToast());
        assertNull(InappHelper.getRegPassCode(catcher));
    }
}
