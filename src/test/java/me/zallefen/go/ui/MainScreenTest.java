/*
 * Exercises the main screen, the server list and the connect flow under Robolectric, with servers
 * loaded from the SERVERS JSON and the tunnel device supplied through LocalVpnServiceTest's shadow
 * builder. Tests set the saved server id under "dsrid" and the manager's defaultServer, then build
 * MainActivity to see which server it shows. The list test passes the tapped server back to
 * MainActivity through an activity result. setUp only resets shared state, so a test that skips
 * loadServers starts with no servers.
 */
package me.zallefen.go.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;

import me.zallefen.global.R;
import me.zallefen.go.TestState;
import me.zallefen.go.common.AppSettings;
import me.zallefen.go.core.AppListManager;
import me.zallefen.go.core.LocalVpnService;
import me.zallefen.go.core.LocalVpnServiceTest;
import me.zallefen.go.core.ServerManager;
import me.zallefen.go.model.ServerData;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocalVpnServiceTest.ShadowBuilder.class)
public class MainScreenTest {
    /**
     * %d fills default_server. The four servers are listed in the order 1003, 1001, 1004, 1002;
     * only New York is VIP, and Atlantis has no flag of its own. Every URL points at port 1 on
     * loopback, which the connect test replaces.
     */
    static final String SERVERS = "{\"default_server\":%d,\"enc\":1,\"chance\":0,\"server_infos\":["
            + "{\"server_id\":1003,\"country_name\":\"Japan\",\"server_url\":\"ss://aes-256-ctr:pw@127.0.0.1:1\",\"is_vip\":0,\"server_name\":\"Tokyo\"},"
            + "{\"server_id\":1001,\"country_name\":\"United States\",\"server_url\":\"ss://aes-256-ctr:pw@127.0.0.1:1\",\"is_vip\":1,\"server_name\":\"New York\"},"
            + "{\"server_id\":1004,\"country_name\":\"Atlantis\",\"server_url\":\"ss://aes-256-ctr:pw@127.0.0.1:1\",\"is_vip\":0,\"server_name\":\"Deep\"},"
            + "{\"server_id\":1002,\"country_name\":\"Germany\",\"server_url\":\"ss://aes-256-ctr:pw@127.0.0.1:1\",\"is_vip\":0,\"server_name\":\"Berlin\"}]}";
    Application app;

    @Before
    public void setUp() throws Exception {
        TestState.reset();
        app = RuntimeEnvironment.getApplication();
    }

    static void loadServers(int defaultServer) {
        ServerManager sm = ServerManager.getInstance(RuntimeEnvironment.getApplication());
        // Reset first so servers from an earlier test do not remain.
        sm.reset();
        sm.loadServers(String.format(SERVERS, defaultServer));
    }

    static int flagOf(Activity activity, int id) {
        // The resource id the ImageView's drawable was made from, so flags are compared by
        // resource.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherActivityReachesItsFirstScreen() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        assertNotNull(welcome.findViewById(R.id.loading));
    }

    @Test
    public void mainScreenOpensWithDrawerMenuAndViews() {
        loadServers(1002);
        // Default 1002 is Berlin, shown with the Germany flag.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        Menu menu = ((NavigationView) main.findViewById(R.id.main_navigation_view)).getMenu();
        assertNotNull(menu.findItem(R.id.menu_proxy));
        assertNotNull(menu.findItem(R.id.menu_feedback));
        assertEquals(main.getString(R.string.tap_to_connect), text(main, R.id.connect_action));
        assertEquals("Berlin", text(main, R.id.country_name));
        assertEquals(R.drawable.flag_germany, flagOf(main, R.id.country_flag));
    }

    @Test
    public void pickPrefersSavedThenDefaultThenRandomNonVip() {
        loadServers(0);
        // A saved id that exists (1003) wins even when no default is set.
        AppSettings.peekInstance().putInt("dsrid", 1003).save();
        assertEquals("Tokyo", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.country_name));

        // Saved id 7 matches no server, so default 1001 is shown and written back as the saved id.
        AppSettings.peekInstance().putInt("dsrid", 7).save();
        ServerManager.peekInstance().defaultServer = 1001;
        assertEquals("New York", text(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.country_name));
        assertEquals(1001, AppSettings.peekInstance().getInt("dsrid", 0));

        // With neither a valid saved id nor a default the pick is random; each of five runs must
        // land on a non-VIP server, looked up by id in servers.
        for (int i = 0; i < 5; i++) {
            AppSettings.peekInstance().putInt("dsrid", 7).save();
            ServerManager.peekInstance().defaultServer = 0;
            Robolectric.buildActivity(MainActivity.class).setup();
            int picked = AppSettings.peekInstance().getInt("dsrid", 0);
            assertEquals(0, ServerManager.peekInstance().servers.get(picked).is_vip);
        }
    }

    @Test
    public void noServersShowsNoServerAndDefaultFlag() {
        // No servers are loaded, so the main screen must fall back to the no-server text, the
        // default flag and an error toast.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(main.getString(R.string.no_server), text(main, R.id.country_name));
        assertEquals(R.drawable.flag_default, flagOf(main, R.id.country_flag));
        assertEquals("load server info error, please restart.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void serverListIsSortedMarksSavedAndReturnsTappedServer() {
        loadServers(0);
        RecyclerView unpicked = Robolectric.buildActivity(VpnListActivity.class).setup().get().findViewById(R.id.list_vpn);
        unpicked.measure(0, 0);
        unpicked.layout(0, 0, 1080, 1920);
        // With no saved id, the first row shows the connect_no status icon.
        assertEquals(R.mipmap.connect_no, shadowOf(((ImageView) unpicked.getChildAt(0)
                .findViewById(R.id.item_image_status)).getDrawable()).getCreatedFromResId());
        // Saving 1002 before building MainActivity marks Berlin in the list opened from it.
        AppSettings.peekInstance().putInt("dsrid", 1002).save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.switch_container).performClick();
        // The same intent opens the list and delivers its result back to main.
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(VpnListActivity.class.getName(), open.getComponent().getClassName());

        VpnListActivity list = Robolectric.buildActivity(VpnListActivity.class, open).setup().get();
        RecyclerView rows = list.findViewById(R.id.list_vpn);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 1920);
        // Rows follow ascending server_id, 1001 to 1004, not the JSON order.
        String[] names = {"New York", "Berlin", "Tokyo", "Deep"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) rows.getChildAt(i).findViewById(R.id.item_text_address)).getText());
        }
        // Berlin, the saved server, shows connect_success; Deep's unknown country gets
        // flag_default.
        assertEquals(R.mipmap.connect_success, shadowOf(((ImageView) rows.getChildAt(1)
                .findViewById(R.id.item_image_status)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.flag_default, shadowOf(((ImageView) rows.getChildAt(3)
                .findViewById(R.id.item_image_country)).getDrawable()).getCreatedFromResId());

        // Tapping Tokyo saves 1003 and finishes with RESULT_OK and capacity 0; passing that result
        // to main switches it to Tokyo and the Japan flag.
        rows.getChildAt(2).performClick();
        assertTrue(list.isFinishing());
        assertEquals(1003, AppSettings.peekInstance().getInt("dsrid", 0));
        Intent result = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(0, result.getIntExtra("capacity", -1));
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals("Tokyo", text(main, R.id.country_name));
        assertEquals(R.drawable.flag_japan, flagOf(main, R.id.country_flag));
    }

    @Test
    public void connectButtonConnectsWithTheChosenAppsAndDisconnects() throws Exception {
        loadServers(1002);
        // Every server is pointed at a live loopback socket so the tunnel has something to reach.
        ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        for (ServerData sd : ServerManager.peekInstance().servers.values()) {
            sd.server_url = "ss://aes-256-ctr:pw@127.0.0.1:" + ss.getLocalPort();
        }
        // Only org.b.mail is chosen and per-app proxy is on, so the builder must receive exactly
        // that package.
        AppListManager.init(app);
        AppListManager.getInstance().addApp("org.b.mail");
        AppListManager.getInstance().setProxyEnabled(true);
        // allowed gathers packages across tests, so it is cleared first.
        LocalVpnServiceTest.ShadowBuilder.allowed.clear();
        LocalVpnServiceTest.useFileDevice();
        // A null prepare result means VPN permission is already granted, so the tap starts the
        // service at once.
        ShadowVpnService.setPrepareResult(null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.connect_bg_container).performClick();
        // Robolectric records started services without running them, so the test builds the
        // service from that intent itself.
        Intent start = shadowOf(app).getNextStartedService();
        Robolectric.buildService(LocalVpnService.class, start).create().startCommand(0, 1);
        LocalVpnServiceTest.await(() -> text(main, R.id.connect_status_desc).equals(main.getString(R.string.connected)));
        assertEquals(Collections.singletonList("org.b.mail"), LocalVpnServiceTest.ShadowBuilder.allowed);

        // While connected, picking another server is refused with a toast and no list opens.
        main.findViewById(R.id.switch_container).performClick();
        assertEquals(main.getString(R.string.select_need_stop), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The waves that start again never let the looper idle: run it one task at a time.
        main.findViewById(R.id.connect_bg_container).performClick();
        // Waits for up to 500 tasks, 10 ms apart, for the status to read go after the second tap
        // disconnects.
        for (int i = 0; i < 500 && !text(main, R.id.connect_status_desc).equals(main.getString(R.string.go)); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(main.getString(R.string.go), text(main, R.id.connect_status_desc));
        ss.close();
    }
}
