/*
 * Drives the paywall through taps and billing callbacks, then checks its texts, the screens it
 * starts, the log lines it writes and the stored subscription. Every test reaches the paywall as
 * the app does, through the launcher with no purchase stored, after AppTest has cleared the
 * billing lists and pointed Constant.domain at a fresh backend. Plans go into
 * BillingClient.catalogue before the paywall starts, so their prices are there when it loads. A
 * billing flow shows up only as the messages it logs.
 */
package app.cytario.speedboostervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.TextView;

import app.cytario.speedboostervpn.Activities.RestorePurchaseActivity;
import app.cytario.speedboostervpn.Activities.SubscriptionsActivity;
import app.cytario.speedboostervpn.Activities.WebViewActivity;
import app.cytario.speedboostervpn.Model.Server;
import app.cytario.speedboostervpn.Util.SubscriptionHandler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.Collections;

import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PremiumActivityTest extends AppTest {

    /** The store's plans, as a test puts them into the billing stand-in. */
    private static void plan(String sku, String price) throws Exception {
        // For plan("speedboostervpn4", "$4.99") this builds
        // {"productId":"speedboostervpn4","price":"$4.99","freeTrialPeriod":"P1W"}; the parts are
        // joined without escaping, so neither may hold a quote.
        BillingClient.catalogue.add(new SkuDetails("{\"productId\":\"" + sku + "\",\"price\":\"" + price + "\",\"freeTrialPeriod\":\"P1W\"}"));
    }

    /** The paywall, reached from the launcher with no purchase stored. */
    private PremiumActivity paywall() {
        start();
        // next launches whatever the splash starts first, and the cast holds only while no
        // subscription is stored; otherwise it throws ClassCastException.
        return (PremiumActivity) next();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Matches the whole message under any tag, across every log line captured so far.
            if (item.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void paywallShowsPlanPricesAndTrial() throws Exception {
        plan("speedboostervpn4", "$4.99");
        plan("speedboostervpn5", "$19.99");
        plan("speedboostervpn7", "$29.99");
        PremiumActivity paywall = paywall();
        // Once prices load, the main panel shows and the processing panel is hidden.
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.activity_premium_main).getVisibility());
        assertEquals(View.GONE, paywall.findViewById(R.id.activity_premium_processing).getVisibility());
        assertEquals("Get premium for $4.99", text(paywall, R.id.tv_activity_premium_s1_title));
        assertEquals("Get premium for $19.99", text(paywall, R.id.tv_activity_premium_s2_title));
        assertEquals("Get premium for $29.99", text(paywall, R.id.tv_activity_premium_s3_title));
        assertEquals("TRY 7 DAYS FREE", text(paywall, R.id.tv_activity_premium_trial_info));
        // Both lines come from the monthly plan, speedboostervpn4 at $4.99, and the P1W trial
        // period given to every plan, shown as 7 days.
        assertEquals("7 days free trial then $4.99 / month", text(paywall, R.id.tv_activity_premium_pricing_description));
    }

    // The trial banner taps the monthly plan, whose price has not loaded here.
    @Test
    public void tappingPlanLaunchesItsBillingFlow() throws Exception {
        plan("speedboostervpn7", "$29.99");
        PremiumActivity paywall = paywall();
        paywall.findViewById(R.id.ll_activity_premium_trial_info).performClick();
        assertEquals("Pricing not loaded properly", ShadowToast.getTextOfLatestToast());
        // The third slot is speedboostervpn7, the only plan loaded, so its flow starts and is then
        // logged as cancelled.
        paywall.findViewById(R.id.ll_activity_premium_s3).performClick();
        assertTrue(logged("billing flow for speedboostervpn7"));
        assertTrue(logged("cancelled"));
    }

    // Paywall -> restore endpoint -> splash -> "premium" server list -> main screen.
    @Test
    public void completedPurchaseIsRestoredAndStartsTheAppAgain() throws Exception {
        PremiumActivity paywall = paywall();
        // ITEM_ALREADY_OWNED with no purchase list is expected to send the user to the restore
        // screen with AUTO_CHECK set rather than to buy.
        paywall.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        // nextIntent only takes the started intent; the restore screen is not launched, so its
        // automatic check does not run.
        Intent restore = nextIntent();
        assertEquals(RestorePurchaseActivity.class.getName(), restore.getComponent().getClassName());
        assertTrue(restore.getBooleanExtra("AUTO_CHECK", false));

        // An OK result with the purchase is expected to be restored through the endpoint directly,
        // so the next screen is the splash, with the token and SKU from PURCHASE stored.
        paywall.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(new Purchase(PURCHASE)));
        assertTrue(next() instanceof SplashActivity);
        assertEquals("token-1", SubscriptionHandler.getPurchaseToken());
        assertEquals("speedboostervpn4", SubscriptionHandler.getSku());
        assertTrue(next() instanceof MainActivity);
        // Subscribed now, the splash goes on to the main screen and stores the backend's whole
        // list, four servers.
        assertEquals(4, LitePal.count(Server.class));
    }

    // The restore endpoint answers 403, which Volley asked again without end.
    @Test
    public void refusedRestoreReturnsToPlans() throws Exception {
        failure = 403;
        // With 403 as the failure status both splash endpoints are refused, and script moves
        // Constant.domain to the scripted server.
        script(new String[]{null}, new String[]{null});
        // Must follow script, since it adds a path to that server; the restore request then
        // reaches this path, which refuses it.
        answer("/subscriptions/restore", new String[]{null});
        PremiumActivity paywall = paywall();
        paywall.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(new Purchase(PURCHASE)));
        idleUntil(() -> paywall.findViewById(R.id.activity_premium_main).getVisibility() == View.VISIBLE);
        // A single hit shows the refused restore was not sent again.
        assertEquals(1, (int) hits.get("/subscriptions/restore"));
    }

    @Test
    public void startTrialFadesPricingInAndCloseFadesItOut() {
        PremiumActivity paywall = paywall();
        View pricing = paywall.findViewById(R.id.ll_activity_premium_pricing);
        paywall.findViewById(R.id.ll_activity_premium_start_trial).performClick();
        assertEquals(View.VISIBLE, pricing.getVisibility());
        Animation fadeIn = pricing.getAnimation();
        assertEquals(1000, fadeIn.getDuration());
        paywall.findViewById(R.id.ll_activity_premium_close).performClick();
        assertEquals(View.GONE, pricing.getVisibility());
        // Close hides the panel at once and gives it a new animation, also 1000 ms long, so the
        // fade-out is a separate object from the fade-in.
        assertNotSame(fadeIn, pricing.getAnimation());
        assertEquals(1000, pricing.getAnimation().getDuration());
    }

    // The restore screen says when nothing is found, and restores a purchase record.
    @Test
    public void restorePurchaseRestoresFromHistory() throws Exception {
        PremiumActivity paywall = paywall();
        paywall.findViewById(R.id.tv_activity_premium_restore_purchase).performClick();
        Activity restore = next();
        assertTrue(restore instanceof RestorePurchaseActivity);
        // Opened without AUTO_CHECK, this screen waits for the button; the history is empty, and
        // the message is checked straight after the click without idling.
        restore.findViewById(R.id.btn_restore).performClick();
        assertEquals("No purchase found.", text(restore, R.id.tv_restore_status));

        // With one record in the history the same button now posts it and restores the token.
        BillingClient.history.add(new PurchaseHistoryRecord(PURCHASE));
        restore.findViewById(R.id.btn_restore).performClick();
        assertTrue(next() instanceof SplashActivity);
        assertEquals("token-1", SubscriptionHandler.getPurchaseToken());
    }

    @Test
    public void chosenSubscriptionIsBought() throws Exception {
        plan("speedboostervpn5", "$19.99");
        PremiumActivity paywall = paywall();
        paywall.findViewById(R.id.tv_activity_premium_view_subscriptions).performClick();
        Activity subscriptions = next();
        assertTrue(subscriptions instanceof SubscriptionsActivity);
        subscriptions.findViewById(R.id.btn_plan_p6m).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(subscriptions).getResultCode());
        Intent result = shadowOf(subscriptions).getResultIntent();
        assertEquals("p6m", result.getStringExtra("PLAN"));
        // Hands the result back to the paywall as if the subscriptions screen had returned it; p6m
        // is expected to start speedboostervpn5's flow.
        shadowOf(paywall).receiveResult(subscriptions.getIntent(), Activity.RESULT_OK, result);
        assertTrue(logged("billing flow for speedboostervpn5"));
    }

    @Test
    public void termsLinkOpensWebPage() {
        PremiumActivity paywall = paywall();
        TextView notice = paywall.findViewById(R.id.tv_activity_premium_pricing_notice);
        Spanned text = (Spanned) notice.getText();
        int terms = text.toString().indexOf("Terms");
        // Clicks the link span covering the first letter of Terms in the notice.
        text.getSpans(terms, terms + 1, ClickableSpan.class)[0].onClick(notice);
        Activity page = next();
        assertTrue(page instanceof WebViewActivity);
        assertEquals("Terms and Conditions", page.getTitle());
        assertEquals(paywall.getString(R.string.terms_url), shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }
}
