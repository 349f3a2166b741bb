/*
 * Keeps the per-app proxy state in a singleton created by init: the selected package names and the
 * on/off switch, both loaded from AppSettings by reset and saved back on every change.
 * LocalVpnService reads getSelectedApps and proxyEnabled when it establishes the interface.
 * Listeners are told only by enableProxy and disableProxy, and getInstance returns null until init
 * has run.
 */
package me.zallefen.go.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.zallefen.go.common.AppSettings;

/**
 * Per-app proxy: the launchable apps, the ones selected to go through the tunnel, and the switch.
 * The selection and the switch are saved in AppSettings.
 */
public class AppListManager {
    /**
     * VpnService.Builder can limit the tunnel to chosen apps from API 21 on.
     */
    public static boolean supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    private static AppListManager instance;

    public interface AppProxyListener {
        void onProxyChanged();
    }

    public List<AppInfo> appList = new ArrayList<>();
    public List<String> packageNames = new ArrayList<>();
    public boolean proxyEnabled = false;
    private final Set<String> selected = new HashSet<>();
    private final List<AppProxyListener> listeners = new ArrayList<>();
    private final AppSettings settings;

    private AppListManager(Context context) {
        settings = AppSettings.getInstance(context);
        reset();
    }

    /**
     * Only the first call's context is used; later calls do nothing.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new AppListManager(context);
        }
    }

    public static AppListManager getInstance() {
        return instance;
    }

    /**
     * Reloads the saved selection and switch; the app list is kept.
     */
    public synchronized void reset() {
        selected.clear();
        // Saved as one comma-joined string such as org.example.mail,org.example.books; the empty
        // string means no selection, since splitting it would give one empty name.
        String saved = settings.getString("papp", "");
        if (saved.length() > 0) {
            selected.addAll(Arrays.asList(saved.split(",")));
        }
        proxyEnabled = settings.getBoolean("ppxy", false);
    }

    public synchronized boolean isSelected(String packageName) {
        return selected.contains(packageName);
    }

    public synchronized void addApp(String packageName) {
        selected.add(packageName);
        // The whole set is rewritten on every change, in HashSet order rather than the order apps
        // were added.
        settings.putString("papp", TextUtils.join(",", selected)).save();
    }

    public synchronized void removeApp(String packageName) {
        selected.remove(packageName);
        settings.putString("papp", TextUtils.join(",", selected)).save();
    }

    public synchronized Set<String> getSelectedApps() {
        // Returns a copy, so callers can iterate while other threads add or remove apps.
        return new HashSet<>(selected);
    }

    public void setProxyEnabled(boolean enabled) {
        // Saves without notifying; only enableProxy and disableProxy tell the listeners.
        proxyEnabled = enabled;
        settings.putBoolean("ppxy", enabled).save();
    }

    public void enableProxy() {
        setProxyEnabled(true);
        notifyProxyChanged();
    }

    public void disableProxy() {
        setProxyEnabled(false);
        notifyProxyChanged();
    }

    private void notifyProxyChanged() {
        // Iterates over a copy, so a listener may add listeners while it is being notified.
        for (AppProxyListener listener : new ArrayList<>(listeners)) {
            listener.onProxyChanged();
        }
    }

    public void addListener(AppProxyListener listener) {
        // Duplicates are ignored, so each listener is called once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void release() {
        listeners.clear();
    }
}
