/*
 * Holds one entry of the app list: a display name set with setLabel and read with getName, the
 * package name used to select it, and its icon, as plain fields with no checks.
 */
package me.zallefen.go.core;

import android.graphics.drawable.Drawable;

/**
 * One launchable app in the per-app proxy list.
 */
public class AppInfo {
    private String name;
    private String packageName;
    private Drawable icon;

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.name = label;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }
}
