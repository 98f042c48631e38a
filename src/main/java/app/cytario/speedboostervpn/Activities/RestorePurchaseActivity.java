/*
 * Reads the billing client's subscription purchase history, posts every record's original JSON to
 * the server, and lets the answer decide between restarting the app and showing a message. The
 * billing connection is opened once in onCreate. With AUTO_CHECK the query runs from the setup
 * callback, and only after an OK result, while the button can start it at any time. The status
 * text is the screen's only feedback, moving from Checking to Restoring to one outcome message. A
 * found token and SKU are written through SubscriptionHandler, after which isSubscribed reports
 * true.
 */
package app.cytario.speedboostervpn.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cytario.speedboostervpn.Constant;
import app.cytario.speedboostervpn.R;
import app.cytario.speedboostervpn.SplashActivity;
import app.cytario.speedboostervpn.Util.SubscriptionHandler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Restores a subscription: the purchase history goes to the restore endpoint, and an active token
 * in the answer is stored before the app starts again at SplashActivity. AUTO_CHECK starts at once.
 */
public class RestorePurchaseActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    /**
     * Shows each stage of a restore; every path through restorePurchase and volleyPost ends by
     * changing it or by leaving the screen.
     */
    TextView tv_restore_status;
    Button btn_restore;
    private BillingClient billingClient;
    String postUrl = Constant.domain + "/subscriptions/restore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_restore_purchase);

        tv_restore_status = findViewById(R.id.tv_restore_status);
        btn_restore = findViewById(R.id.btn_restore);
        btn_restore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                restorePurchase();
            }
        });

        // This activity is the purchases listener, so updates from this client land in
        // onPurchasesUpdated below.
        billingClient = BillingClient.newBuilder(this).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The extra defaults to false, and a failed setup skips the automatic check,
                // leaving the button as the only way to start it.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && getIntent().getBooleanExtra("AUTO_CHECK", false)) {
                    restorePurchase();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });
    }

    private void restorePurchase() {
        tv_restore_status.setText("Checking...");
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList) {
                // A null or empty list shows the message and sends nothing; the result code is not
                // read, so a failed query ends here as well.
                if (purchaseHistoryRecordList == null || purchaseHistoryRecordList.isEmpty()) {
                    tv_restore_status.setText("No purchase found.");
                    return;
                }
                JSONArray jsonArray = new JSONArray();
                for (PurchaseHistoryRecord purchaseHistoryRecord : purchaseHistoryRecordList) {
                    // Each record goes in as its JSON text, so the array holds strings, not nested
                    // objects.
                    jsonArray.put(purchaseHistoryRecord.getOriginalJson());
                }
                JSONObject postData = new JSONObject();
                // On a JSONException only the trace is printed, and the request is still sent with
                // the fields put so far.
                try {
                    postData.put("data", jsonArray);
                    postData.put("key", "speedboostervpn");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                volleyPost(postData);
            }
        });
    }

    private void volleyPost(JSONObject postData) {
        tv_restore_status.setText("Restoring...");
        Volley.newRequestQueue(this).add(new JsonObjectRequest(Request.Method.POST, postUrl, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // optString gives an empty string when active_token is missing, which
                        // counts as no subscription.
                        String activeToken = response.optString("active_token");
                        if (!activeToken.equals("")) {
                            SubscriptionHandler.setPurchaseToken(activeToken);
                            SubscriptionHandler.setSku(response.optString("active_sku"));
                            // Finishing removes this screen from the back stack, so the splash
                            // starts over with the stored token.
                            startActivity(new Intent(RestorePurchaseActivity.this, SplashActivity.class));
                            finish();
                        } else {
                            tv_restore_status.setText("No active subscription found.");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Any Volley error, an HTTP error status included, ends here and leaves
                        // the stored token unchanged.
                        tv_restore_status.setText("Could not reach the server. Try again.");
                    }
                }));
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
