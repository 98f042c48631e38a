/*
 * Gates app start-up and fills the local database before the VPN screens open. onCreate stops on
 * Android below 7.0, sends unsubscribed users to the premium screen, and opens the main screen at
 * once when a VPN server is already set; otherwise it downloads a JSON file into the cache
 * directory. parseJSONData turns that text, held in AppDetails, into LitePal rows for servers,
 * ads, config data and blocked apps, then opens the premium or main screen. Failures go through
 * downloadRestart, which allows five file downloads, then the Volley API call, then a
 * retry-or-exit dialog.
 */
package app.cytario.speedboostervpn;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cytario.speedboostervpn.Database.LitepalHelper;
import app.cytario.speedboostervpn.Model.Ad;
import app.cytario.speedboostervpn.Model.BlockApp;
import app.cytario.speedboostervpn.Model.ConfigData;
import app.cytario.speedboostervpn.Model.Server;
import app.cytario.speedboostervpn.Util.AppHistory;
import app.cytario.speedboostervpn.Util.NetworkState;
import app.cytario.speedboostervpn.Util.SubscriptionHandler;
import app.cytario.speedboostervpn.Util.TST;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.downloader.OnCancelListener;
import com.downloader.OnDownloadListener;
import com.downloader.OnPauseListener;
import com.downloader.OnProgressListener;
import com.downloader.OnStartOrResumeListener;
import com.downloader.PRDownloader;
import com.downloader.Progress;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import de.blinkt.openvpn.core.OpenVPNService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * PurchasesUpdatedListener is implemented only through the empty onPurchasesUpdated at the end, so
 * purchase updates sent here change nothing.
 */
public class SplashActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    private String TAG = "SplashActivity";
    /**
     * Address of the JSON file; onCreate appends the purchase token, a fixed version code and the
     * SKU as query parameters before the first download.
     */
    private String BASE_URL = Constant.domain + "/uploads/speedboostervpn";
    /**
     * Name of the file in the cache directory: downloadData saves under it, and onDownloadComplete
     * and parseJSONData read it back.
     */
    private final String BASE_FILE_NAME = "own_generated.json";
    SharedPreferences SharedAppDetails;
    /**
     * AppDetails carries the JSON text between steps: getAppDetails stores the API response there,
     * and parseJSONData overwrites it with the file contents before parsing.
     */
    String AppDetails, FileDetails, StringGetConnectionURL;
    int Random;
    /**
     * API address used once the file downloads run out; it gets the same query parameters as
     * BASE_URL.
     */
    String StringGetAppURL = Constant.domain + "/api/singleapi/speedboostervpn";
    TextView tv_welcome_app,tv_welcome_status;
    /**
     * requestCount counts file downloads and databaseRequestCount counts API calls;
     * downloadRestart compares them with 5 and 10 to pick the next step. Both start at zero for
     * each new activity instance.
     */
    private int percentDownload = 0 , requestCount = 0 , databaseRequestCount = 0 ;
    private ProgressBar progressBar;
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Below API 24 only this dialog is shown, and its OK button closes the activity. The file
        // parsing later uses BufferedReader.lines, which needs API 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            AlertDialog notSupportedDialog=new AlertDialog.Builder(this).create();
            notSupportedDialog.setTitle("Not Supported");
            notSupportedDialog.setCancelable(false);
            notSupportedDialog.setMessage("Currently we do not support Android Version less than 7.0 (Android Naught)");
            notSupportedDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            notSupportedDialog.show();

        } else if (!SubscriptionHandler.isSubscribed()) {
            startActivity(new Intent(SplashActivity.this, PremiumActivity.class));
            finish();
        } else {

            if (SubscriptionHandler.isSubscribed()) {
                // The query string carries the token and SKU read from SubscriptionHandler. Both
                // URLs are extended only here, once per activity instance.
                BASE_URL += "?purchase_token=" + SubscriptionHandler.getPurchaseToken() + "&version_code=78&sku=" + SubscriptionHandler.getSku();
                StringGetAppURL += "?purchase_token=" + SubscriptionHandler.getPurchaseToken() + "&version_code=78&sku=" + SubscriptionHandler.getSku();
            }

            Log.e("BASE_URL", BASE_URL);
            Log.e("StringURL", StringGetAppURL);
            AppHistory.getSession(true);
            Log.e(TAG, OpenVPNService.connectionDetails.getServer() + "");
            // An existing VPN server means a session is already up: the main screen opens and the
            // splash stops here, before any view is bound or download started.
            if (OpenVPNService.connectionDetails.getServer() != null) {
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
                return;
            }
            tv_welcome_status = findViewById(R.id.tv_welcome_status);
            progressBar = findViewById(R.id.number_progress_bar);
            // A determinate bar from 0 to 100, so download percentages and the fixed 50, 80 and
            // 100 steps in getAppDetails map directly onto it.
            progressBar.setIndeterminate(false);
            progressBar.setMax(100);
            downloadData();
        }
    }

    /**
     * Fetches the object named BASE_FILE_NAME from Firebase Storage into memory, capped at 1024 ×
     * 1024 = 1,048,576 bytes; the task fails if the object is larger. The result is only logged as
     * UTF-8 text, not saved or parsed.
     */
    private void downloadFile() {
        StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://speed-booster-vpn-2.appspot.com");
        StorageReference fileRef = storageRef.child(BASE_FILE_NAME);
        final long ONE_MEGABYTE = 1024 * 1024;
        fileRef.getBytes(ONE_MEGABYTE).addOnSuccessListener(new OnSuccessListener<byte[]>() {
            @Override
            public void onSuccess(byte[] bytes) {
                Log.e("fstorage success", ";local tem file created  created " + new String(bytes, StandardCharsets.UTF_8));
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                Log.e("fstorage error", exception.getMessage() + "");
            }
        });
    }

    /**
     * Asks the billing client for the subscription purchase history and logs each record's time,
     * token, SKU, JSON and payload; nothing is stored or acted on.
     */
    private void getPurchaseItemList() {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                for (PurchaseHistoryRecord purchaseHistoryRecord : list) {
                    Log.e("SplashPurchase", "Time : " + purchaseHistoryRecord.getPurchaseTime());
                    Log.e("SplashPurchase", "Purchase Token : " + purchaseHistoryRecord.getPurchaseToken());
                    Log.e("SplashPurchase", "Sku : " + purchaseHistoryRecord.getSku());
                    Log.e("SplashPurchase", "OriginalJSON : " + purchaseHistoryRecord.getOriginalJson());
                    Log.e("SplashPurchase", "DeveloperPayload : " + purchaseHistoryRecord.getDeveloperPayload());
                }
            }
        });
    }

    /**
     * A download starts only when NetworkState reports a connection; otherwise the dialog offers
     * retry or exit. The bar is reset to 0 after this, since the download runs asynchronously and
     * its progress listener moves the bar later.
     */
    private void downloadData() {
        if (NetworkState.isOnline()) {
            downloadJSONFile(BASE_URL, BASE_FILE_NAME);
        } else {
            showInternetConnectionDialog();
        }
        progressBar.setProgress(0);
    }

    private void showInternetConnectionDialog() {
        try {
            // The dialog can't be cancelled, so the user must pick Exit, which closes the
            // activity, or Retry, which runs downloadData again and rechecks the network. Retry
            // keeps the counters as they are, so a later failure returns to downloadRestart with
            // the same spent budgets.
            new AlertDialog.Builder(SplashActivity.this)
                    .setCancelable(false)
                    .setTitle("No Internet")
                    .setMessage("No internet connection, please connect to internet and retry.")
                    .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    downloadData();
                }
            }).show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button goes to the empty onBackPressed, so it does nothing beyond the
        // default handling in super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    void getAppDetails() {
        // This counts every call, including the activity's own retries. Only downloadRestart
        // compares it with its limit.
        databaseRequestCount++;
        tv_welcome_status.setText("GETTING APP DETAILS");

        // A new queue with a cleared cache per call makes each attempt hit the network and keeps
        // the finished listener tied to this one request. That listener stops the queue.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.getCache().clear();
        StringRequest stringRequest = new StringRequest(Request.Method.GET, StringGetAppURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // 50 marks a received response; the finished listener then moves the bar
                        // to 80 and 100.
                        progressBar.setProgress(50);
                        Log.e(TAG, "GetAPPDetails : " + response);
                        // The raw body is kept for parseJSONData, which reads AppDetails when
                        // called with an empty file name.
                        AppDetails = response;
                        Data.isAppDetails = true;
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "VolleyError : " + error.getMessage());
                // A failed request leaves AppDetails unchanged; the flag alone sends the finished
                // listener to downloadRestart.
                Data.isAppDetails = false;
            }
        });

        // Each attempt may take 50000 ms. retry() rethrows, so Volley reports a timeout or a
        // refusal to the listeners instead of retrying it. The returned retry count is only
        // reported.
        stringRequest.setRetryPolicy(new RetryPolicy() {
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

        queue.add(stringRequest);

        // The listener branches on Data.isAppDetails as set by the response or error listener
        // above.
        queue.addRequestFinishedListener(new RequestQueue.RequestFinishedListener<String>() {
            @Override
            public void onRequestFinished(Request<String> request) {
                // Stopping the queue ends its dispatcher threads; the next call builds a new
                // queue.
                queue.stop();
                if (Data.isAppDetails) {
                    progressBar.setProgress(80);
                    // An empty file name makes parseJSONData use the response already held in
                    // AppDetails. It also opens the next screen.
                    parseJSONData("");
                    progressBar.setProgress(100);
                } else {
                    tv_welcome_status.setText("CONNECTION INTERRUPTED");
                    downloadRestart();
                }
            }
        });
    }

    public void downloadJSONFile(String url, String fileName) {
        // Each attempt is counted so downloadRestart can switch to the API after five downloads.
        requestCount++;
        PRDownloader.download(url, getCacheDir().getPath(), fileName).build().setOnStartOrResumeListener(new OnStartOrResumeListener() {
            @Override
            public void onStartOrResume() {

            }
        }).setOnPauseListener(new OnPauseListener() {
            @Override
            public void onPause() {

            }
        }).setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel() {

            }
        }).setOnProgressListener(new OnProgressListener() {
            @Override
            public void onProgress(Progress progress) {
                // When the server sends no length, totalBytes is not positive and 12000 is used as
                // the divisor: 6000 bytes received gives 6000 × 100 / 12000 = 50. Past 12000 bytes
                // the value goes above 100, and the bar, with max 100, shows it full.
                long totalBytes = progress.totalBytes > 0 ? progress.totalBytes : 12000;
                percentDownload = (int) ((progress.currentBytes * 100) / totalBytes);
                progressBar.setProgress(percentDownload);
                Log.e(TAG, "File download progress " + progress);
            }
        }).start(new OnDownloadListener() {
            @Override
            public void onDownloadComplete() {
                // Parses the file under BASE_FILE_NAME, the name downloadData passes to this
                // method.
                parseJSONData(BASE_FILE_NAME);
            }

            @Override
            public void onError(com.downloader.Error error) {
                Log.e(TAG, "Error Body: " + error.getResponseCode());
                Log.e(TAG, "Error Details: " + error.getConnectionException());
                TST.normal("Optimizing...");
                // Each failure feeds the retry chain; with requestCount below 5 this starts
                // another download.
                downloadRestart();
            }
        });
    }

    /**
     * Loads JSON text from the cache file when a name is given, or uses AppDetails when the name
     * is empty, then replaces the stored servers, ads, config data and blocked apps and picks the
     * next screen. Any JSONException sends control to downloadRestart.
     */
    private void parseJSONData(String fileName) {
        BufferedReader br = null;

        if (!fileName.equals("")) {
            try {
                br = new BufferedReader(new FileReader(getCacheDir().getPath().concat("/").concat(fileName)));
            } catch (IOException e) {
                e.printStackTrace();
            }

            // This read only happens on API 24 and up; onCreate never reaches here below that
            // level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (br != null) {
                    // Lines are joined with no separator, so the text loses its line breaks; the
                    // JSON parsing below does not depend on them.
                    AppDetails = br.lines().collect(Collectors.joining());
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    // A missing file starts a new download, which parses its own file.
                    downloadData();
                    return;
                }
            }
        }

        try {
            Log.e("received data", AppDetails);
            JSONObject mainObject = new JSONObject(AppDetails);
            JSONArray serverArray = mainObject.getJSONArray("servers");


            // getString throws when file_type is missing, which goes to the catch and
            // downloadRestart.
            String type = mainObject.getString("file_type");

            // A demo file for a subscribed user clears the stored token and SKU, and the same demo
            // type later opens the premium screen instead of the main one.
            if (type.equals("demo") && SubscriptionHandler.isSubscribed()) {
                SubscriptionHandler.setPurchaseToken("");
                SubscriptionHandler.setSku("");
            }

            Log.e(TAG, "DemoArray " + serverArray.length());
            TST.log("DemoArray " + serverArray.length());
            // Old servers are cleared only when the new list has entries, so an empty servers
            // array keeps the rows from an earlier run and the count check below can still pass.
            if (serverArray.length() > 0) {
                LitepalHelper.clearServers();
                for (int i = 0; i < serverArray.length(); i++) {
                    JSONObject serverObj = serverArray.getJSONObject(i);
                    Server server = new Server();
                    // getString and getBoolean throw on a missing key. Servers saved before the
                    // failure stay, and the catch below tries again through downloadRestart.
                    server.setFile(serverObj.getString("file"));
                    server.setActive(serverObj.getString("active"));
                    server.setCity(serverObj.getString("city"));
                    server.setCountry(serverObj.getString("country"));
                    server.setCountryCode(serverObj.getString("country_code"));
                    server.setIp(serverObj.getString("ip"));
                    server.setSignal(serverObj.getString("signal"));
                    server.setVip(serverObj.getBoolean("vip"));
                    server.setDemo(serverObj.getBoolean("demo"));
                    server.setPremium(serverObj.getBoolean("premium"));
                    server.setFastest(serverObj.getBoolean("fastest"));
                    server.save();
                }
            }

            // Ads, config data and blocked apps are optional sections. When a key is present its
            // table is cleared even if the array is empty; when it is absent the stored rows stay.
            if (mainObject.has("ads")) {
                JSONArray adArray = mainObject.getJSONArray("ads");
                LitepalHelper.clearAds();
                for (int i = 0; i < adArray.length(); i++) {
                    JSONObject adJSONObject = adArray.getJSONObject(i);
                    Ad ad = new Ad();
                    ad.setKey(adJSONObject.getString("key"));
                    ad.setValue(adJSONObject.getString("value"));
                    ad.save();
                    Log.e(TAG, adJSONObject.getString("key") + " : " + adJSONObject.getString("value"));
                }
            }

            if (mainObject.has("config_datas")) {
                JSONArray configDataArray = mainObject.getJSONArray("config_datas");
                LitepalHelper.clearConfigDatas();
                for (int i = 0; i < configDataArray.length(); i++) {
                    JSONObject configJSONObject = configDataArray.getJSONObject(i);
                    ConfigData configData = new ConfigData();
                    configData.setKey(configJSONObject.getString("key"));
                    configData.setValue(configJSONObject.getString("value"));
                    configData.save();
                    Log.e(TAG, configJSONObject.getString("key") + " : " + configJSONObject.getString("value"));
                }
            }

            if (mainObject.has("blocked_apps")) {
                JSONArray blockedArray = mainObject.getJSONArray("blocked_apps");
                LitepalHelper.clearBlockedApps();
                for (int i = 0; i < blockedArray.length(); i++) {
                    JSONObject blocked_app_json = blockedArray.getJSONObject(i);
                    // Each blocked app is stored by package name only.
                    BlockApp blockApp = new BlockApp(blocked_app_json.getString("package_name"));
                    blockApp.save();
                }
            }

            // The count covers all stored Server rows, not only the ones saved in this call. With
            // none, the download or API chain starts again.
            if (LitePal.count(Server.class) > 0) {
                progressBar.setProgress(100);
                if (type.equals("demo")) {
                    startActivity(new Intent(SplashActivity.this, PremiumActivity.class));
                    finish();
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    finish();
                    // The slide animation is set only for the main screen and applies to the
                    // transition started just above.
                    overridePendingTransition(R.anim.anim_slide_in_right, R.anim.anim_slide_out_left);
                }
            } else {
                downloadRestart();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            downloadRestart();
        }
    }

    private void downloadRestart() {
        // With steady failures, downloads run while requestCount goes from 1 to 5. getAppDetails
        // then runs while databaseRequestCount is 0 through 10 before its increment, which allows
        // up to eleven API calls, and the next failure shows the dialog.
        if (requestCount < 5) {
            downloadData();
        } else if (databaseRequestCount <= 10) {
            TST.normal("Optimizing for your device...");
            getAppDetails();
        } else {
            // Once both retry budgets are spent the user chooses to retry or exit.
            showInternetConnectionDialog();
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
