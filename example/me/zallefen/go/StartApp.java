package me.zallefen.go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import me.zallefen.global.R;
import me.zallefen.go.a.ProxyEngine;
import me.zallefen.go.core.LocalVpnService;
import me.zallefen.go.core.LocalVpnServiceTest;
import me.zallefen.go.ui.AppManagerTest;
import me.zallefen.go.ui.FeedbackFinishActivity;
import me.zallefen.go.ui.MainActivity;
import me.zallefen.go.util.ByteWriter;

/**
 * Starts the app as the launcher would and does the host's part: it runs the main looper,
 * creates each activity the app starts, destroys those that finish and hands their results back,
 * installs two apps and supplies the VPN's network device, and prints each screen's class and
 * texts. As the user, it closes the ad once it can, picks a server, ticks an app for the per-app
 * proxy, sends a feedback, connects, makes one connection through the tunnel and disconnects.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalVpnServiceTest.ShadowBuilder.class)
public class StartApp {
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void start() throws Exception {
        AppManagerTest.install("org.example.mail", "Mail", "org.example.books", "Books");
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        for (int tick = 0; tick < 400 && !(top() instanceof MainActivity); tick++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            follow();
            View close = top().findViewById(R.id.count_down);
            if (close != null && ((TextView) close).getText().equals(top().getString(R.string.close_native_ad))) {
                close.performClick();
            }
        }
        // From here the clock stays: the main screen's waves start a second after it opens and
        // never let the looper idle again.
        Activity main = top();
        main.findViewById(R.id.switch_container).performClick();
        follow();
        ((RecyclerView) top().findViewById(R.id.list_vpn)).getChildAt(1).performClick();
        follow();
        print(main);

        ((NavigationView) main.findViewById(R.id.main_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_proxy, 0);
        follow();
        RecyclerView apps = top().findViewById(R.id.list);
        for (int tick = 0; tick < 50 && apps.getChildCount() == 0; tick++) {
            idle();
        }
        apps.getChildAt(0).performClick();
        print(top());
        top().onBackPressed();
        follow();

        ((NavigationView) main.findViewById(R.id.main_navigation_view)).getMenu()
                .performIdentifierAction(R.id.menu_feedback, 0);
        follow();
        ((TextView) top().findViewById(R.id.feedback_content)).setText("Fast servers, thanks.");
        ((TextView) top().findViewById(R.id.feedback_email)).setText("user@example.com");
        top().findViewById(R.id.feedback_submit).performClick();
        for (int tick = 0; tick < 50 && !(top() instanceof FeedbackFinishActivity); tick++) {
            idle();
        }
        top().onBackPressed();
        follow();

        // The user taps connect; the VPN permission is granted and the host supplies the device.
        ShadowVpnService.setPrepareResult(null);
        File tun = LocalVpnServiceTest.useFileDevice();
        main.findViewById(R.id.connect_bg_container).performClick();
        Robolectric.buildService(LocalVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int tick = 0; tick < 100 && !LocalVpnService.connecting; tick++) {
            idle();
        }
        System.out.println("== ConnectPopup");
        texts(shadowOf(app).getLatestPopupWindow().getContentView());
        print(main);
        // An app asks the tunnel's DNS for localhost and connects to the API's port, as the host's
        // network stack would: the connection goes through ProxyEngine and the shadowsocks server.
        byte[] answer = LocalVpnServiceTest.exchange(tun, LocalVpnServiceTest.dnsQuery("localhost"));
        try (Socket socket = new Socket()) {
            socket.bind(new InetSocketAddress("127.0.0.1", 0));
            LocalVpnServiceTest.exchange(tun, LocalVpnServiceTest.packet(6, LocalVpnServiceTest.LOCAL, socket.getLocalPort(),
                    ByteWriter.readInt(answer, answer.length - 4), 3000, new byte[0]));
            socket.connect(new InetSocketAddress("127.0.0.1", ProxyEngine.getInstance().getPort()));
            socket.getOutputStream().write("GET /servers HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes());
            System.out.println("   (an app read " + socket.getInputStream().read(new byte[65536]) + " bytes through the tunnel)");
        }
        for (int tick = 0; tick < 15; tick++) {
            idle();
        }
        print(main);
        // The waves that start again on disconnect never let the looper idle: one task at a time.
        main.findViewById(R.id.connect_bg_container).performClick();
        TextView status = main.findViewById(R.id.connect_status_desc);
        for (int tick = 0; tick < 500 && !status.getText().equals(main.getString(R.string.go)); tick++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        print(main);
    }

    static void idle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Opens what the app started; destroys what finished, handing its result to the screen below.
     */
    void follow() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            open(next);
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity screen = screens.get(i).get();
            if (screen.isFinishing()) {
                screens.remove(i).pause().stop().destroy();
                if (shadowOf(screen).getResultIntent() != null) {
                    shadowOf(screens.get(i - 1).get()).receiveResult(screen.getIntent(),
                            shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    void open(Intent intent) throws Exception {
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(cls, intent).setup());
        shadowOf(Looper.getMainLooper()).idle();
        print(top());
    }

    static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName());
        texts(screen.getWindow().getDecorView());
    }

    static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
