/*
 * Shows a subscription paywall: it loads three subscription prices through the Play Billing
 * library, lets the user buy one, and registers the purchase with a server. onCreate wires the
 * views and builds the BillingClient. startBillingClient then connects, and getSkuDetailsNow and
 * getSkuList query the three products, filling the plan fields and labels and retrying a limited
 * number of times when nothing comes back. A purchase runs from a plan click through
 * launchBillingFlow to onPurchasesUpdated, then handlePurchase (which stores the token and fills
 * postData), then acknowledgePurchase, and ends in volleyPost, whose server reply decides whether
 * the app restarts at the splash screen. At each stage setProgressing swaps between the main
 * layout and a processing overlay.
 */
package app.cytario.speedboostervpn;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cytario.speedboostervpn.Activities.RestorePurchaseActivity;
import app.cytario.speedboostervpn.Activities.SubscriptionsActivity;
import app.cytario.speedboostervpn.Activities.WebViewActivity;
import app.cytario.speedboostervpn.Util.SubscriptionHandler;
import app.cytario.speedboostervpn.Util.TST;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.klinker.android.link_builder.Link;
import com.klinker.android.link_builder.LinkBuilder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own PurchasesUpdatedListener, and the builder in onCreate registers this
 * instance, so every billing flow result arrives in onPurchasesUpdated below.
 */
public class PremiumActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * This layout and activity_premium_processing are never visible together; setProgressing
     * always shows exactly one of them.
     */
    RelativeLayout activity_premium_main;
    LinearLayout activity_premium_processing;
    private TextView activity_premium_processing_message;

    FirebaseAnalytics mFirebaseAnalytics;
    LinearLayout ll_activity_premium_s1;
    LinearLayout ll_activity_premium_s2;
    LinearLayout ll_activity_premium_s3;
    LinearLayout ll_activity_premium_close;
    LinearLayout ll_activity_premium_start_trial;
    LinearLayout ll_activity_premium_pricing;

    TextView tv_activity_premium_s1_title, tv_activity_premium_s2_title, tv_activity_premium_s3_title, tv_activity_premium_s1_description, tv_activity_premium_s2_description, tv_activity_premium_s3_description, tv_activity_premium_pricing_description, tv_activity_premium_restore_purchase;
    TextView tv_activity_premium_trial_info, tv_activity_premium_pricing_notice, tv_activity_premium_view_subscriptions;

    private TextView tv_activity_premium_trial_info2;
    private LinearLayout ll_activity_premium_trial_info;

    private PurchasesUpdatedListener purchasesUpdatedListener;
    private BillingClient billingClient;
    /**
     * Holds the last list returned by querySkuDetailsAsync; it is stored before the null check, so
     * after a failed query it is null until the next response.
     */
    private List<SkuDetails> mSkuDetailsList;
    /**
     * Counts SKU queries in a row. getSkuDetailsNow increments it before each query, and a
     * successful response resets it to zero. For example, five null responses in a row take it
     * from 1 to 5, and on the fifth the overlay is hidden instead of querying again.
     */
    private int skuDetailsCounter = 0;

    /**
     * Set by getSkuList when the monthly product comes back. It stays null until then, which the
     * monthly plan click checks before launching.
     */
    SkuDetails p1mSkuDetail = null;
    /**
     * Set by getSkuList from the yearly product and used by the third plan click.
     */
    SkuDetails p1ySkuDetail = null;
    /**
     * Set by getSkuList from the six-month product and used by the second plan click.
     */
    SkuDetails p6mSkuDetail = null;
    /**
     * Request body for volleyPost. handlePurchase overwrites its "data" and "key" entries for each
     * purchased item, and volleyPost reads it only when an acknowledgement completes, so it posts
     * whatever the last handled purchase wrote.
     */
    private JSONObject postData = new JSONObject();
    /**
     * Endpoint that receives the purchase JSON, built from Constant.domain.
     */
    String postUrl = Constant.domain + "/subscriptions/restore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those calls return
        // null.
        setContentView(R.layout.activity_premium);

        activity_premium_main = findViewById(R.id.activity_premium_main);
        activity_premium_processing = findViewById(R.id.activity_premium_processing);
        activity_premium_processing_message = findViewById(R.id.activity_premium_processing_message);



        // Logs that the paywall was opened, with fixed version fields; the plan clicks log their
        // own events with the same bundle shape.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        Bundle bundle = new Bundle();
        bundle.putString("VERSION","3.18");
        bundle.putInt("VERSION_CODE",78);
        mFirebaseAnalytics.logEvent("premium_activity_opened", bundle);

        // Both animations are loaded once and reused by the open and close handlers; they are
        // final so the anonymous listeners can capture them.
        final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_1000);
        final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in_1000);


        tv_activity_premium_pricing_notice = findViewById(R.id.tv_activity_premium_pricing_notice);
        tv_activity_premium_view_subscriptions = findViewById(R.id.tv_activity_premium_view_subscriptions);

        ll_activity_premium_s1 = findViewById(R.id.ll_activity_premium_s1);
        ll_activity_premium_s2 = findViewById(R.id.ll_activity_premium_s2);
        ll_activity_premium_s3 = findViewById(R.id.ll_activity_premium_s3);
        ll_activity_premium_close = findViewById(R.id.ll_activity_premium_close);
        ll_activity_premium_start_trial = findViewById(R.id.ll_activity_premium_start_trial);
        ll_activity_premium_pricing = findViewById(R.id.ll_activity_premium_pricing);

        tv_activity_premium_pricing_description = findViewById(R.id.tv_activity_premium_pricing_description);

        tv_activity_premium_s1_title = findViewById(R.id.tv_activity_premium_s1_title);
        tv_activity_premium_s2_title = findViewById(R.id.tv_activity_premium_s2_title);
        tv_activity_premium_s3_title = findViewById(R.id.tv_activity_premium_s3_title);

        tv_activity_premium_s1_description = findViewById(R.id.tv_activity_premium_s1_description);
        tv_activity_premium_s2_description = findViewById(R.id.tv_activity_premium_s2_description);
        tv_activity_premium_s3_description = findViewById(R.id.tv_activity_premium_s3_description);

        tv_activity_premium_restore_purchase =  findViewById(R.id.tv_activity_premium_restore_purchase);
        tv_activity_premium_trial_info =  findViewById(R.id.tv_activity_premium_trial_info);
        tv_activity_premium_trial_info2 =  findViewById(R.id.tv_activity_premium_trial_info2);
        ll_activity_premium_trial_info = findViewById(R.id.ll_activity_premium_trial_info);

        // Tapping the trial banner acts as a tap on the monthly plan, so it starts the same
        // billing flow and logs the same event.
        ll_activity_premium_trial_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ll_activity_premium_s1.performClick();
            }
        });

        tv_activity_premium_restore_purchase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PremiumActivity.this, RestorePurchaseActivity.class));
            }
        });

        // Monthly plan. Prices load asynchronously, so a tap before loading finishes only shows a
        // toast; if launching throws, the catch restarts price loading.
        ll_activity_premium_s1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {



                    if (p1mSkuDetail != null) {
                        // Set Plan to purchase
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(p1mSkuDetail)
                                .build();

                        // Launch billing flow dialog
                        int responseCode = billingClient.launchBillingFlow(PremiumActivity.this, billingFlowParams).getResponseCode();
                        // Only the launch code is logged; the purchase result itself arrives later
                        // through onPurchasesUpdated.
                        TST.log(responseCode + "");

                        mFirebaseAnalytics = FirebaseAnalytics.getInstance(PremiumActivity.this);
                        Bundle bundle = new Bundle();
                        bundle.putString("VERSION","3.18");
                        bundle.putInt("VERSION_CODE",78);
                        mFirebaseAnalytics.logEvent("premium_s1_clicked", bundle);

                    } else {
                        TST.normal("Pricing not loaded properly");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Restarting the query also shows the processing overlay until the prices come
                    // back.
                    getSkuDetailsNow();
                }
            }
        });

        // Six-month plan, launched with the details getSkuList stored in p6mSkuDetail.
        ll_activity_premium_s2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set Plan to purchase
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(p6mSkuDetail)
                        .build();

                // Launch billing flow dialog
                int responseCode = billingClient.launchBillingFlow(PremiumActivity.this, billingFlowParams).getResponseCode();
                TST.log(responseCode + "");

                mFirebaseAnalytics = FirebaseAnalytics.getInstance(PremiumActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString("VERSION","3.18");
                bundle.putInt("VERSION_CODE",78);
                mFirebaseAnalytics.logEvent("premium_s2_clicked", bundle);
            }
        });

        // Yearly plan, launched with the details getSkuList stored in p1ySkuDetail.
        ll_activity_premium_s3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Set Plan to purchase
                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(p1ySkuDetail)
                        .build();

                int responseCode = billingClient.launchBillingFlow(PremiumActivity.this, billingFlowParams).getResponseCode();
                TST.log(responseCode + "");

                mFirebaseAnalytics = FirebaseAnalytics.getInstance(PremiumActivity.this);
                Bundle bundle = new Bundle();
                bundle.putString("VERSION","3.18");
                bundle.putInt("VERSION_CODE",78);
                mFirebaseAnalytics.logEvent("premium_s3_clicked", bundle);
            }
        });


        // Hides the pricing panel. reset and clearAnimation let the fade-out restart even while an
        // earlier fade is still running.
        ll_activity_premium_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_activity_premium_pricing.setVisibility(View.GONE);
                fadeOut.reset();
                ll_activity_premium_pricing.clearAnimation();
                ll_activity_premium_pricing.startAnimation(fadeOut);
            }
        });




        // Shows the pricing panel with a fade-in, reset the same way as the close handler.
        ll_activity_premium_start_trial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_activity_premium_pricing.setVisibility(View.VISIBLE);
                fadeIn.reset();
                ll_activity_premium_pricing.clearAnimation();
                ll_activity_premium_pricing.startAnimation(fadeIn);
            }
        });


        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

            }
        };

        // Opens the subscription list for a result. Request code 1234 is matched in
        // onActivityResult, which turns the chosen PLAN back into a plan click.
        tv_activity_premium_view_subscriptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivityForResult(new Intent(PremiumActivity.this, SubscriptionsActivity.class), 1234);
            }
        });

        // Initialize billing
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        // The overlay goes up at once; startBillingClient then replaces this message with its own.
        setProgressing(true);
        setProgressingMessage("Optimizing...");
        startBillingClient();

        billingClient.queryPurchases(BillingClient.SkuType.SUBS);


        // Makes the words "Terms" and "Privacy Policy" inside the notice text clickable, using the
        // link specs from getPolicyLinks.
        LinkBuilder.on(tv_activity_premium_pricing_notice)
                .addLinks(getPolicyLinks()).build();

    }

    /**
     * Connects asynchronously. Only an OK setup goes on to load prices; any other result shows a
     * toast, and the processing overlay stays visible.
     */
    private void startBillingClient() {
        setProgressing(true);
        setProgressingMessage("Getting Ready...");
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    setProgressing(true);
                    setProgressingMessage("Getting Ready...");

                    getSkuDetailsNow();
                } else {
                    TST.normal("Not Ready");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    /**
     * Counts one attempt, shows the overlay and queries. The callback in getSkuList then decides
     * whether to call this again or give up.
     */
    private void getSkuDetailsNow() {
        skuDetailsCounter++;
        setProgressingMessage("Checking...");
        setProgressing(true);
        getSkuList();
    }

    /**
     * true shows the processing overlay and hides the main layout; false does the reverse. Every
     * billing stage passes through here.
     */
    private void setProgressing(boolean progressing) {
        if(progressing) {
            activity_premium_main.setVisibility(View.GONE);
            activity_premium_processing.setVisibility(View.VISIBLE);
        } else {
            activity_premium_main.setVisibility(View.VISIBLE);
            activity_premium_processing.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the text under the overlay; it is visible only while setProgressing(true) is in effect.
     */
    private void setProgressingMessage(String message) {
        activity_premium_processing_message.setText(message);
    }

    /**
     * Opens WebViewActivity with the page address in the URL extra and a heading in the TITLE
     * extra.
     */
    private void openLink(String url, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("URL", url);
        intent.putExtra("TITLE",title);
        startActivity(intent);
    }

    /**
     * Builds two link specs that LinkBuilder matches by their text. Both use the same colours, and
     * a highlight alpha of 0 means a press shows only the colour change, with no highlight box.
     */
    private List<Link> getPolicyLinks() {
        List<Link> links = new ArrayList<>();
        Link termsLink = new Link("Terms");
        termsLink.setTextColor(Color.parseColor("#FF9800"));
        termsLink.setTextColorOfHighlightedLink(Color.parseColor("#FF6600"));
        termsLink.setHighlightAlpha(0);
        termsLink.setOnClickListener(new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                openLink(getResources().getString(R.string.terms_url), "Terms and Conditions");
            }
        });

        Link privacyPolicyLink = new Link("Privacy Policy");
        privacyPolicyLink.setTextColor(Color.parseColor("#FF9800"));
        privacyPolicyLink.setTextColorOfHighlightedLink(Color.parseColor("#FF6600"));
        privacyPolicyLink.setHighlightAlpha(0);
        privacyPolicyLink.setOnClickListener(new Link.OnClickListener() {
            @Override
            public void onClick(String clickedText) {
                openLink(getResources().getString(R.string.privacy_policy_url), "Privacy Policy");
            }
        });



        links.add(termsLink);
        links.add(privacyPolicyLink);

        return links;
    }

    /**
     * Maps the plan chosen in SubscriptionsActivity to a click: "p1m" to s1, "p6m" to s2, "p1y" to
     * s3. For example, PLAN "p6m" performs a click on s2, which launches the six-month flow. Any
     * other value does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1234 && resultCode == RESULT_OK) {
            String plan = data.getStringExtra("PLAN");

            if (plan.equals("p1m")) {
                ll_activity_premium_s1.performClick();

            } else if (plan.equals("p1y")) {
                ll_activity_premium_s3.performClick();

            } else if (plan.equals("p6m")) {
                ll_activity_premium_s2.performClick();

            }
        }
    }

    /**
     * Queries subscription purchase history, logs each record and adds its JSON to a local array,
     * then opens RestorePurchaseActivity with AUTO_CHECK set. The readiness check shows only a
     * toast, and the query runs either way.
     */
    private void getPurchaseItemList() {


        if (!billingClient.isReady()) {
            TST.normal("Try after few seconds...");
        }

        final JSONArray jsonArray = new JSONArray();

        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                // A null history list returns early, so the restore screen is not opened.
                if (purchaseHistoryRecordList == null) return;

                for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                    Log.e("RestorePurchase","Time : "+purchaseHistoryRecord.getPurchaseTime());
                    Log.e("RestorePurchase","Sku : "+purchaseHistoryRecord.getSku());
                    Log.e("RestorePurchase","DeveloperPayload : "+purchaseHistoryRecord.getDeveloperPayload());

                    jsonArray.put(purchaseHistoryRecord.getOriginalJson());
                }

                Intent intent = new Intent(PremiumActivity.this, RestorePurchaseActivity.class);
                intent.putExtra("AUTO_CHECK",true);
                startActivity(intent);
            }
        });
    }

    /**
     * Queries the three subscription products if connected. Otherwise it reconnects, and the
     * connection callback returns here through getSkuDetailsNow.
     */
    private void getSkuList() {
        if (billingClient.isReady()) {
            List<String> skuList = new ArrayList<>();
            skuList.add("speedboostervpn4");
            skuList.add("speedboostervpn5");
            skuList.add("speedboostervpn7");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                         List<SkuDetails> skuDetailsList) {

                            mSkuDetailsList = skuDetailsList;


                            // Retry a limited number of times when no details came back
                            if (mSkuDetailsList == null) {
                                if (skuDetailsCounter < 5) {
                                    getSkuDetailsNow();
                                } else {
                                    setProgressing(false);
                                }
                                return;
                            }

                            // Matches each returned product by id: ...4 fills the monthly plan
                            // (s1), ...7 the yearly plan (s3) and ...5 the six-month plan (s2).
                            // Any other id is ignored, and a plan whose product is missing keeps
                            // its previous labels.
                            for (SkuDetails plan : mSkuDetailsList) {
                                if (plan.getSku().equals("speedboostervpn4")) {
                                    p1mSkuDetail = plan;
                                    tv_activity_premium_s1_title.setText("Get premium for " + p1mSkuDetail.getPrice());
                                    tv_activity_premium_s1_description.setText("per 1 month");



                                    // Fallback used only if getFreeTrialPeriod throws. "3" matches
                                    // no code in getHumanPeriod, so it passes through unchanged.
                                    String trialPeriod = "3";
                                    try {
                                        trialPeriod = p1mSkuDetail.getFreeTrialPeriod();
                                    } catch (Exception e) {
                                    }


                                    String trialDescription;
                                    // For example, a trial period of "P1W" and a price of "$4.99"
                                    // give "7 days free trial then $4.99 / month".
                                    trialDescription = getHumanPeriod(trialPeriod).toLowerCase() + " free trial then " + p1mSkuDetail.getPrice() + " / month";

                                    tv_activity_premium_pricing_description.setText(trialDescription);

                                    // The banner texts upper-case the same label; for example,
                                    // "P3D" becomes "TRY 3 DAYS FREE" and "START 3 DAYS TRIAL".
                                    tv_activity_premium_trial_info.setText("TRY " + getHumanPeriod(p1mSkuDetail.getFreeTrialPeriod()).toUpperCase() + " FREE");

                                    tv_activity_premium_trial_info2.setText("START " + getHumanPeriod(p1mSkuDetail.getFreeTrialPeriod()).toUpperCase() + " TRIAL");

                                } else if (plan.getSku().equals("speedboostervpn7")) {
                                    p1ySkuDetail = plan;
                                    tv_activity_premium_s3_title.setText("Get premium for " + p1ySkuDetail.getPrice());
                                    tv_activity_premium_s3_description.setText("per 1 year");

                                } else if (plan.getSku().equals("speedboostervpn5")) {
                                    p6mSkuDetail = plan;
                                    tv_activity_premium_s2_title.setText("Get premium for " + p6mSkuDetail.getPrice());
                                    tv_activity_premium_s2_description.setText("per 6 month");

                                }
                            }


                            // Success resets the retry counter, so a later failure again gets the
                            // full number of attempts, and it reveals the main layout.
                            skuDetailsCounter = 0;
                            setProgressing(false);
                        }
                    });
        } else {
            startBillingClient();
        }
    }

    /**
     * Maps ISO 8601 period codes to labels: "P1M" gives "1 Month", and an unmatched code such as
     * "P2W" is returned unchanged. The argument must not be null, since equals is called on it.
     */
    public static String getHumanPeriod(String period) {
        String humanPeriod = period;
        if (period.equals("P1W")) {
            humanPeriod = "7 Days";
        } else if (period.equals("P1M")) {
            humanPeriod = "1 Month";
        } else if (period.equals("P6M")) {
            humanPeriod = "6 Months";
        } else if (period.equals("P1Y")) {
            humanPeriod = "1 Year";
        } else if (period.equals("P3D")) {
            humanPeriod = "3 Days";
        }

        return humanPeriod;
    }

    /**
     * Receives the result of every billing flow launched by the plan clicks.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        // An OK result with a list handles each purchase under the overlay. A user cancel is only
        // logged. ITEM_ALREADY_OWNED opens the restore screen with AUTO_CHECK. Any other code is
        // logged.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {

            setProgressingMessage("Handling purchase...");
            setProgressing(true);

            Log.e("ONPURCHASEUPDATED", purchases.size()+"");

            for(Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            TST.log("cancelled");
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            Intent intent = new Intent(PremiumActivity.this, RestorePurchaseActivity.class);
            intent.putExtra("AUTO_CHECK",true);
            startActivity(intent);
        } else {
            TST.log("Something went wrong");
        }

    }



    /**
     * Only PURCHASED purchases are acted on. Their token and SKU go to SubscriptionHandler,
     * postData gets a one-element array with the purchase JSON plus a fixed key, and then the
     * purchase is acknowledged. PENDING shows a toast, and other states are ignored.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            SubscriptionHandler.setPurchaseToken(purchase.getPurchaseToken());
            SubscriptionHandler.setSku(purchase.getSku());

            Log.e("SUBSCRIPTION", SubscriptionHandler.getSku()+" - "+purchase.getOrderId());

            JSONArray jsonArray = new JSONArray();
            jsonArray.put(purchase.getOriginalJson());

            try {
                postData.put("data", jsonArray);
                postData.put("key","speedboostervpn");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            setProgressingMessage("Processing purchase...");
            setProgressing(true);

            acknowledgePurchase(purchase);


        } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
            TST.normal("Your purchase is in pending state.");
        }
    }

    /**
     * Only an unacknowledged PURCHASED purchase is acknowledged. The callback calls volleyPost
     * whatever code it gets, while an already acknowledged purchase reaches neither the
     * acknowledgement nor the post.
     */
    private void acknowledgePurchase(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if(!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                        TST.log(billingResult.getResponseCode()+" : billing result");
                        volleyPost();
                    }
                });
            }
        } else if(purchase.getPurchaseState() == Purchase.PurchaseState.PENDING){
            // Pending purchases are not handled here.
        }
    }

    /**
     * Posts postData to the server. A new request queue is created on every call.
     */
    public void volleyPost() {
        setProgressingMessage("Saving...");
        setProgressing(true);

        RequestQueue restoreRequestQueue = Volley.newRequestQueue(this);

        JsonObjectRequest restoreRequest = new JsonObjectRequest(
                Request.Method.POST,
                postUrl,
                postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // The defaults make a missing field count as failure. The outcome
                            // depends only on whether active_token is non-empty, not on status.
                            String status = "failed", activeToken = "", activePlan = "";
                            if (response.has("status")) {
                                status = response.getString("status");
                            }
                            if (response.has("active_token")) {
                                activeToken = response.getString("active_token");
                            }
                            if (response.has("active_sku")) {
                                activePlan = response.getString("active_sku");
                            }


                            // Stores the server's token and SKU, replacing those saved in
                            // handlePurchase, then restarts the app at SplashActivity and closes
                            // this screen.
                            if (!activeToken.equals("")) {
                                SubscriptionHandler.setPurchaseToken(activeToken);
                                SubscriptionHandler.setSku(activePlan);
                                setProgressing(false);


                                startActivity(new Intent(PremiumActivity.this, SplashActivity.class));
                                finish();


                            } else {
                                setProgressing(false);
                                TST.normal("Something went wrong.");
                            }

                        } catch (JSONException e) {
                            // A malformed field lands here without hiding the overlay or showing a
                            // message.
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or server error hides the overlay without showing any message.
                        setProgressing(false);
                        error.printStackTrace();
                    }
                });

        // Each attempt waits up to 50000 ms for a response. retry rethrows the error, so Volley
        // never retries: the first failure goes straight to the error listener, and the returned
        // retry count is only reported.
        restoreRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        // Adding the request starts it. Volley delivers responses on the main thread, which is why
        // the listeners can update views directly.
        restoreRequestQueue.add(restoreRequest);

    }
}
