/*
 * Robolectric tests against a loopback HTTP API. They cover an event report reaching the API, the
 * native ad screen staying open through its countdown, ServerManager rejecting bad server JSON,
 * and AppSettings round-tripping encrypted strings. Before each test a new API server starts and
 * the singletons are reset; after it the server stops. startApi, await and awaitStarted are public
 * static, so other test classes can reuse them.
 */
package me.zallefen.go.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import me.zallefen.global.R;
import me.zallefen.go.TestState;
import me.zallefen.go.common.AppSettings;
import me.zallefen.go.core.ServerManager;
import me.zallefen.go.event.VpnConnectEvent;
import me.zallefen.go.ui.NativeAdActivity;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {
    public static final String SERVERS = "{\"default_server\":0,\"enc\":0,\"chance\":0,\"server_infos\":[{\"server_id\":1001,"
            + "\"country_name\":\"Japan\",\"server_url\":\"ss://aes-256-ctr:zallefen@127.0.0.1:8388\",\"is_vip\":0,\"server_name\":\"Tokyo\"}]}";
    /**
     * The server thread adds to this queue and the test thread polls it, so the blocking queue
     * hands requests across threads.
     */
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer api;

    /**
     * The API on loopback: GET /servers answers SERVERS, the rest 201. Each request is queued as
     * "METHOD /path body". AdManager is pointed at it, and the singletons an earlier test left in
     * this sandbox are dropped.
     */
    public static HttpServer startApi(BlockingQueue<String> requests) throws Exception {
        // Port 0 lets the system choose a free port, which is read back later through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The "\\A" delimiter makes next() return the whole body as one token. An empty body
            // has no token, so "" is queued instead.
            Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
            requests.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + (body.hasNext() ? body.next() : ""));
            byte[] answer = (ex.getRequestMethod().equals("GET") ? SERVERS : "{}").getBytes(StandardCharsets.UTF_8);
            // Every GET, whatever its path, gets SERVERS with status 200; any other method gets
            // "{}" with 201. The content length is the answer's exact byte count.
            ex.sendResponseHeaders(ex.getRequestMethod().equals("GET") ? 200 : 201, answer.length);
            ex.getResponseBody().write(answer);
            ex.close();
        });
        server.start();
        // Reset must come first: it drops the old AdManager, and getInstance then creates the one
        // that receives apiBase. In the other order the reset would discard that setting.
        TestState.reset();
        AdManager.getInstance().apiBase = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    /**
     * Runs the main looper, its clock too, while other threads work, until cond holds (5 s at most).
     */
    public static void await(BooleanSupplier cond) throws InterruptedException {
        // Each round advances the main looper's clock by 50 ms, so delayed posts run, and also
        // sleeps 50 ms of real time for background threads. The assert fails on round 100, about 5
        // s in.
        for (int i = 0; !cond.getAsBoolean(); i++) {
            assertTrue("timed out", i < 100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Waits for the next activity start and answers its class name.
     */
    public static String awaitStarted() throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it found. getNextStartedActivity
        // takes each started intent off the queue, so no start is seen twice.
        await(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0].getComponent().getClassName();
    }

    @Before
    public void setUp() throws Exception {
        api = startApi(requests);
    }

    @After
    public void tearDown() {
        api.stop(0);
    }

    @Test
    public void reportReachesTheApi() throws Exception {
        new VpnConnectEvent().withAction().report();
        // Waits up to 5 s for the request. It must be a POST to /report whose JSON names the
        // vpn_connect function with action 1.
        String request = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(request, request.startsWith("POST /report {") && request.contains("\"func\":\"vpn_connect\"")
                && request.contains("\"action\":1"));
    }

    @Test
    public void adScreenClosesOnlyAfterItsCountdown() {
        List<Integer> events = new ArrayList<>();
        // The listener claims every event and records it as source * 10 + code.
        AdManager.getInstance().addListener(new AdEventListener() {
            @Override
            public boolean isEventHandled(int source, int code) {
                return true;
            }

            @Override
            public void onEvent(int source, int code, Bundle args) {
                events.add(source * 10 + code);
            }
        });
        AdManager.getInstance().loadAd();
        // idle runs what loadAd posted to the main looper; after that the ad id is no longer "".
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals("", AdManager.getInstance().getAdId());
        AdManager.getInstance().showAd();
        // showAd starts an activity, and its intent is used to build the real NativeAdActivity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<NativeAdActivity> controller = Robolectric.buildActivity(NativeAdActivity.class, intent).setup();
        NativeAdActivity activity = controller.get();
        TextView label = activity.findViewById(R.id.count_down);

        // Six ticks of 1.1 s each, 6.6 s in all. On every tick, back and a tap on the label must
        // leave the screen open.
        for (int tick = 0; tick < 6; tick++) {
            activity.onBackPressed();
            label.performClick();
            assertFalse(activity.isFinishing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        }
        // Once the countdown ends the label shows the close text, and only then does a tap finish
        // the activity.
        assertEquals(activity.getString(R.string.close_native_ad), label.getText().toString());
        label.performClick();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        // Exactly two events reach the listener, 10 before 20, and after destroy the ad id is ""
        // again.
        assertEquals(Arrays.asList(10, 20), events);
        assertEquals("", AdManager.getInstance().getAdId());
    }

    @Test
    public void loadServersRefusesBadInput() {
        ServerManager sm = ServerManager.getInstance(RuntimeEnvironment.getApplication());
        // reset empties the manager first, so nothing from an earlier load can make the checks
        // below pass.
        sm.reset();
        // Empty text, truncated JSON and JSON without server_infos must each return false and
        // leave the manager uninitialised and without servers.
        assertFalse(sm.loadServers(""));
        assertFalse(sm.loadServers("{\"server_infos\":[{"));
        assertFalse(sm.loadServers("{\"chance\":30}"));
        assertFalse(sm.isInitialized());
        assertFalse(sm.hasServers());
    }

    @Test
    public void encryptedStringsRoundTrip() {
        AppSettings settings = AppSettings.peekInstance();
        settings.putEncryptedString("k", "tökén 1", "pw").save();
        // The stored value differs from the text, so it is kept encrypted. The non-ASCII text
        // checks that UTF-8 survives the round trip, and a wrong password reads back null rather
        // than the default.
        assertNotEquals("tökén 1", settings.getString("k", ""));
        assertEquals("tökén 1", settings.getEncryptedString("k", "", "pw"));
        assertNull(settings.getEncryptedString("k", "", "other"));
    }
}
