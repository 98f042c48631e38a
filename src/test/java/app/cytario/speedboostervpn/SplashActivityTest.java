/*
 * Covers the splash's start-up paths and the screen it opens on each: the paywall without a stored
 * token, the main screen after servers are stored, and a retry-or-exit dialog without a network or
 * once retries run out. All tests but the first subscribe through the restore screen, and most
 * then script the two splash endpoints, where a null answer fails with the failure status. Hit
 * counts per path pin how often each endpoint is asked.
 */
package app.cytario.speedboostervpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.cytario.speedboostervpn.Model.Server;
import app.cytario.speedboostervpn.Util.SubscriptionHandler;

import de.blinkt.openvpn.core.OpenVPNService;

import org.json.JSONObject;
import org.junit.Test;
import org.litepal.LitePal;
import org.robolectric.shadows.ShadowAlertDialog;

public class SplashActivityTest extends AppTest {

    // README's start command.
    @Test
    public void unsubscribedStartOpensPaywall() {
        Activity splash = start();
        assertTrue(next() instanceof PremiumActivity);
        // The splash finishes itself, so it is not left under the paywall.
        assertTrue(splash.isFinishing());
    }

    @Test
    public void subscribedStartStoresServersAndOpensMainScreen() throws Exception {
        subscribe();
        script(new String[]{list("premium", 2)}, new String[]{null});
        Activity splash = start();
        Activity main = next();
        assertTrue(main instanceof MainActivity);
        // The progress bar stands at 100 by the time the main screen opens.
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.number_progress_bar)).getProgress());
        assertEquals(2, LitePal.count(Server.class));
        ListView servers = main.findViewById(R.id.lv_servers);
        // The first stored server, labelled with its country, then its city.
        assertEquals("United States - New York", servers.getAdapter().getItem(0));
        assertEquals(2, servers.getAdapter().getCount());
    }

    @Test
    public void demoFileClearsTokenAndOpensPaywall() throws Exception {
        subscribe();
        // The same two servers with file_type demo are expected to clear the stored token and open
        // the paywall.
        script(new String[]{list("demo", 2)}, new String[]{null});
        start();
        assertTrue(next() instanceof PremiumActivity);
        assertFalse(SubscriptionHandler.isSubscribed());
    }

    @Test
    public void offlineStartAsksToRetryOrExit() throws Exception {
        subscribe();
        // With no active network, NetworkState.isOnline returns false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity splash = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No Internet", shadowOf(dialog).getTitle());
        // The negative button retries; still offline, the splash builds a new dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(100);
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, again);
        // The positive button exits by finishing the splash.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertTrue(splash.isFinishing());
    }

    // A failed API request was asked again twice, the main screen opened twice, and a malformed
    // file or a server without a key left the splash waiting for good.
    @Test
    public void failedDownloadsFallBackToApi() throws Exception {
        subscribe();
        JSONObject keyless = new JSONObject(list("premium", 2));
        keyless.getJSONArray("servers").getJSONObject(1).remove("vip");
        // Downloads answer fail, "{", the keyless list, then fail for every further hit, five hits
        // in all; the API fails once and then answers the full two-server list.
        script(new String[]{null, "{", keyless.toString(), null}, new String[]{null, list("premium", 2)});
        start();
        assertTrue(next() instanceof MainActivity);
        // Exactly one main screen may start.
        assertNoNextScreen();
        assertEquals(5, (int) hits.get("/uploads/speedboostervpn"));
        assertEquals(2, (int) hits.get("/api/singleapi/speedboostervpn"));
        assertEquals(2, LitePal.count(Server.class));
    }

    // With both retry budgets spent the splash asks to retry or exit. A refused request (403) was
    // asked again by Volley without end, the API without a limit, and the spent budgets crashed.
    @Test
    public void spentRetryBudgetsAskToRetryOrExit() throws Exception {
        subscribe();
        failure = 403;
        script(new String[]{null}, new String[]{null});
        Activity splash = start();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("No Internet", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // Every request is refused with 403: the splash is expected to stop after five download
        // and eleven API requests and wait on the dialog instead of finishing.
        assertEquals(5, (int) hits.get("/uploads/speedboostervpn"));
        assertEquals(11, (int) hits.get("/api/singleapi/speedboostervpn"));
        assertFalse(splash.isFinishing());
    }

    // An empty server list started two downloads at once.
    @Test
    public void emptyServerListIsDownloadedAgainOnce() throws Exception {
        subscribe();
        // The first download returns an empty list and the second two servers; exactly two
        // download hits mean a single repeat.
        script(new String[]{list("premium", 0), list("premium", 2)}, new String[]{null});
        start();
        assertTrue(next() instanceof MainActivity);
        assertNoNextScreen();
        assertEquals(2, (int) hits.get("/uploads/speedboostervpn"));
    }

    // The splash went on to download and open the main screen again.
    @Test
    public void runningVpnOpensMainScreenAtOnce() throws Exception {
        subscribe();
        script(new String[]{list("premium", 2)}, new String[]{null});
        // A server set on the connection details is expected to send the splash to the main screen
        // without any download request.
        OpenVPNService.connectionDetails.setServer("New York");
        start();
        assertTrue(next() instanceof MainActivity);
        assertNoNextScreen();
        assertNull(hits.get("/uploads/speedboostervpn"));
    }
}
