/*
 * Tests the feedback form against a local HTTP server from AdManagerTest.startApi, which puts each
 * received request as a string into requests. Empty content or a bad email gets a toast and sends
 * nothing. A valid submit posts JSON and opens the finish screen. A stopped server gives a network
 * error toast and leaves the form filled in.
 */
package me.zallefen.go.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import me.zallefen.global.R;
import me.zallefen.go.ad.AdManagerTest;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private final BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    private HttpServer api;
    private FeedbackActivity activity;

    @Before
    public void setUp() throws Exception {
        api = AdManagerTest.startApi(requests);
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges; the third test has already
        // stopped it once.
        api.stop(0);
    }

    private void submit(String content, String email) {
        ((EditText) activity.findViewById(R.id.feedback_content)).setText(content);
        ((EditText) activity.findViewById(R.id.feedback_email)).setText(email);
        activity.findViewById(R.id.feedback_submit).performClick();
    }

    @Test
    public void emptyContentAndBadEmailAreRefused() {
        submit("", "me@example.com");
        assertEquals(activity.getString(R.string.feedback_content_empty), ShadowToast.getTextOfLatestToast());
        submit("hello", "me@example");
        assertEquals(activity.getString(R.string.feedback_email_invalid), ShadowToast.getTextOfLatestToast());
        assertTrue(requests.isEmpty());
    }

    @Test
    public void sentFeedbackOpensFinishScreen() throws Exception {
        submit("hello", "me@example.com");
        // Method, path and body as one string, as startApi records them; waits up to 5 seconds.
        String request = requests.poll(5, TimeUnit.SECONDS);
        assertTrue(request, request.startsWith("POST /feedback {") && request.contains("\"content\":\"hello\"")
                && request.contains("\"email\":\"me@example.com\"") && request.contains("\"attachment\":"));
        assertEquals(FeedbackFinishActivity.class.getName(), AdManagerTest.awaitStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverDownShowsNetworkErrorAndKeepsTheForm() throws Exception {
        // With the server already stopped the request must fail; await polls until the network
        // error toast shows.
        api.stop(0);
        submit("hello", "me@example.com");
        AdManagerTest.await(() -> activity.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("hello", ((EditText) activity.findViewById(R.id.feedback_content)).getText().toString());
        assertFalse(activity.isFinishing());
        // No finish screen or other activity was started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
