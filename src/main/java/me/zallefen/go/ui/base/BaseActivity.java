/*
 * Base for the app's activities: subclasses supply a layout, an optional menu and hook methods,
 * and the base sets the layout's toolbar as the action bar, sends the home button to onBackPressed
 * and offers status-bar colour helpers. It also drives the shared ForegroundState flag: creation
 * clears it, and any window-focus change sets it and notifies listeners, which is what lets
 * BasePopupView show popups it had deferred.
 */
package me.zallefen.go.ui.base;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

import com.trello.rxlifecycle3.components.support.RxAppCompatActivity;

import me.zallefen.global.R;
import me.zallefen.go.state.ForegroundState;

/**
 * onCreate always runs setup in this order: layout, toolbar, initView, setupListeners, initData.
 * onContentReady runs on every onStart, so it repeats when the activity returns to view;
 * releaseResources runs on onDestroy.
 */
public abstract class BaseActivity extends RxAppCompatActivity {
    protected Toolbar toolbar;

    static {
        // Runs once when the class loads, so every subclass can use vector drawables from
        // resources through AppCompat.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ForegroundState.foreground = false;
        // This must come before setContentView, because requesting a window feature after content
        // is set throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(getLayoutResId());
        initToolbar();
        initView(savedInstanceState);
        setupListeners();
        initData();
    }

    @Override
    protected void onStart() {
        super.onStart();
        onContentReady();
    }

    @Override
    protected void onDestroy() {
        // Subclasses free their resources before super.onDestroy runs, while the activity is still
        // intact.
        releaseResources();
        super.onDestroy();
    }

    private void initToolbar() {
        // The layout from getLayoutResId must contain a view with the id toolbar.
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A menu resource id of 0 means the activity has no menu.
        if (getMenuResId() != 0) {
            getMenuInflater().inflate(getMenuResId(), menu);
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected abstract int getLayoutResId();

    protected abstract int getMenuResId();

    protected abstract void initView(Bundle savedInstanceState);

    protected abstract void setupListeners();

    protected void initData() {
    }

    protected void onContentReady() {
    }

    protected abstract void releaseResources();

    protected void resetStatusBarColor() {
        applyStatusBarColor(Color.TRANSPARENT);

    }

    protected void applyStatusBarColor(int color) {

        // Below Lollipop this does nothing, since setStatusBarColor does not exist there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            // Without this flag the window ignores setStatusBarColor.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(color);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is set even when hasFocus is false, so losing focus also counts as foreground.
        ForegroundState.foreground = true;
        ForegroundState.notifyForeground();
    }
}
