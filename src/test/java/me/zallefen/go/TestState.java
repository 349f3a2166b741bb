package me.zallefen.go;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import me.zallefen.go.common.AppSettings;

/**
 * Robolectric keeps static fields from one test to the next: each test starts from a new app.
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
        AppSettings.getInstance(RuntimeEnvironment.getApplication());
    }
}
