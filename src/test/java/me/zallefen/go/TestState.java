package me.zallefen.go;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import me.zallefen.go.common.AppSettings;
import me.zallefen.go.core.LocalVpnService;

/**
 * Robolectric keeps static fields from one test to the next: each test starts from a new app, and
 * no screen of an earlier test still listens to the VPN.
 */
public class TestState {
    public static void reset() throws Exception {
        String[][] singletons = {
                {"me.zallefen.go.common.AppSettings", "_instance"},
                {"me.zallefen.go.core.ServerManager", "instance"},
                {"me.zallefen.go.core.AppListManager", "instance"},
                {"me.zallefen.go.ad.AdManager", "instance"},
        };
        for (String[] s : singletons) {
            Field f = Class.forName(s[0]).getDeclaredField(s[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field listeners = LocalVpnService.class.getDeclaredField("listeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(null)).clear();
        AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }
}
