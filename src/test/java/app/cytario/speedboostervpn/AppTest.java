package app.cytario.speedboostervpn;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cytario.speedboostervpn.Activities.RestorePurchaseActivity;
import app.cytario.speedboostervpn.Util.SubscriptionHandler;
import backend.Backend;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.sun.net.httpserver.HttpServer;

import de.blinkt.openvpn.core.OpenVPNService;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app as its host does: the launcher activity of the manifest, the backend stand-in on
 * localhost, each screen that the app starts started in turn and printed with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final String PURCHASE = "{\"productId\":\"speedboostervpn4\",\"purchaseToken\":\"token-1\",\"orderId\":\"GPA.1\","
            + "\"purchaseState\":0,\"acknowledged\":false,\"purchaseTime\":1700000000000,\"developerPayload\":\"\"}";

    Application app;
    Backend backend;
    HttpServer scripted;
    final Map<String, Integer> hits = new ConcurrentHashMap<>();
    int failure = 500;

    @Before
    public void startBackend() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = new Backend(0);
        Constant.domain = "http://localhost:" + backend.port();
        BillingClient.catalogue.clear();
        BillingClient.purchases.clear();
        BillingClient.history.clear();
        OpenVPNService.connectionDetails.setServer(null);
    }

    @After
    public void stopServers() {
        backend.stop();
        if (scripted != null) {
            scripted.stop(0);
        }
    }

    /** Starts the manifest's launcher activity. */
    Activity start() {
        return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(100);
            System.out.println("== " + type.getSimpleName());
            print(activity.getWindow().getDecorView());
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("   " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The next screen that the app starts. */
    Intent nextIntent() {
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).getNextStartedActivity();
    }

    Activity next() {
        return launch(nextIntent());
    }

    /** Runs the main looper a while and checks that no further screen was started. */
    void assertNoNextScreen() {
        idle(500);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    void idleUntil(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Subscribes as only a test may: a purchase record put into the billing stand-in, restored by
     * the restore screen through the backend stand-in. The splash that it starts is not run.
     */
    void subscribe() throws Exception {
        BillingClient.history.add(new PurchaseHistoryRecord(PURCHASE));
        launch(new Intent(app, RestorePurchaseActivity.class).putExtra("AUTO_CHECK", true));
        assertTrue(nextIntent().getComponent().getClassName().endsWith("SplashActivity"));
        assertTrue(SubscriptionHandler.isSubscribed());
    }

    /**
     * Points the app at a server that answers each of the splash's two endpoints from its script
     * in turn, the last answer repeating; null fails with status failure, 500 unless a test sets it. Counts the hits per path.
     */
    void script(String[] downloads, String[] api) throws Exception {
        scripted = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        answer("/uploads/speedboostervpn", downloads);
        answer("/api/singleapi/speedboostervpn", api);
        scripted.start();
        Constant.domain = "http://localhost:" + scripted.getAddress().getPort();
    }

    void answer(final String path, final String[] answers) {
        scripted.createContext(path, exchange -> {
            String body = answers[Math.min(hits.merge(path, 1, Integer::sum), answers.length) - 1];
            byte[] bytes = (body == null ? "failed" : body).getBytes(UTF_8);
            exchange.sendResponseHeaders(body == null ? failure : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    /** The backend stand-in's server list, cut to its first servers, with that file_type. */
    static String list(String fileType, int servers) throws Exception {
        JSONObject list = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/servers.json")), UTF_8));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < servers; i++) {
            kept.put(list.getJSONArray("servers").get(i));
        }
        return list.put("servers", kept).put("file_type", fileType).toString();
    }
}
