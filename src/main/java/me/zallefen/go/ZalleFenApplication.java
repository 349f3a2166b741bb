/*
 * Sets up process-wide singletons at startup: onCreate stores this object for the static getters,
 * then creates the settings, preference and data-store instances. getContext dereferences the
 * stored instance, so it may only be called after onCreate has run.
 */
package me.zallefen.go;

import android.app.Application;
import android.content.Context;

import me.zallefen.go.common.AppSettings;
import me.zallefen.go.core.PreferenceHolder;
import me.zallefen.go.data.ActivityDataStore;

/**
 * Creates the shared objects that the screens only peek at.
 */
public class ZalleFenApplication extends Application {
    private static ZalleFenApplication instance;

    public static ZalleFenApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppSettings.getInstance(this);
        PreferenceHolder.instance = new PreferenceHolder();
        ActivityDataStore.getInstance();
    }
}
