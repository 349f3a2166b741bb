/*
 * Runs the welcome screen under Robolectric against a local HTTP server from AdManagerTest and
 * checks which activity it opens next and which requests reach the server. Each test gets a new
 * server in setUp, and tearDown stops it. The server records each request line in a shared queue,
 * which the tests poll or expect to be empty.
 */
package me.zallefen.go.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import me.zallefen.go.ad.AdManager;
import me.zallefen.go.ad.AdManagerTest;
import me.zallefen.go.common.AppSettings;
import me.zallefen.go.core.ServerManager;

@RunWith(RobolectricTestRunner.class)
public class WelcomeFlowTest {
    /**
     * Holds strings such as "GET /servers ", one for each request the server receives.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer api;

    @Before
    public void setUp() throws Exception {
        api = AdManagerTest.startApi(requests);
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server without waiting for open exchanges.
        api.stop(0);
    }

    @Test
    public void firstStartFetchesListAndShowsAdSecondStartGoesStraightToMain() throws Exception {
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // With no saved list, the first start leads to the ad screen.
        assertEquals(NativeAdActivity.class.getName(), AdManagerTest.awaitStarted());
        AdManagerTest.await(() -> ServerManager.peekInstance().isInitialized());
        // Exactly one request, for the server list, was made, and its body was saved in settings.
        assertEquals("GET /servers ", requests.poll());
        assertEquals(AdManagerTest.SERVERS, AppSettings.peekInstance().getString(AdManager.SERVER_LIST_KEY, ""));

        // The ad screen must be finished and destroyed before the flow moves on to the main
        // screen.
        ActivityController<NativeAdActivity> ad = Robolectric.buildActivity(NativeAdActivity.class).setup();
        ad.get().finish();
        ad.pause().stop().destroy();
        assertEquals(MainActivity.class.getName(), AdManagerTest.awaitStarted());

        // The second start finds the saved list, so it goes straight to the main screen, loads
        // server 1001 from that list and sends no request.
        api.stop(0);
        api = AdManagerTest.startApi(requests);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertEquals(MainActivity.class.getName(), AdManagerTest.awaitStarted());
        assertTrue(ServerManager.peekInstance().servers.containsKey(1001));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void adErrorRetriesOnceThenGivesUp() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(NativeAdActivity.class.getName(), AdManagerTest.awaitStarted());
        // The first error event starts the ad screen once more; the second gives up and opens the
        // main screen.
        welcome.onEvent(1, 3, null);
        assertEquals(NativeAdActivity.class.getName(), AdManagerTest.awaitStarted());
        welcome.onEvent(1, 3, null);
        assertEquals(MainActivity.class.getName(), AdManagerTest.awaitStarted());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaIsBlocked() throws Exception {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        AdManagerTest.await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click, so the finish is done before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(welcome.isFinishing());
        // Blocked users see only the dialog: no activity is started and no request is sent.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(requests.isEmpty());
    }
}
