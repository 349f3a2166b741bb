/*
 * Shows the device's launcher apps in a scrolling list, with a menu switch that turns the per-app
 * proxy on or off. On create, a task on the io scheduler fills the shared AppListManager list with
 * sorted launcher entries, builds the adapter, and then completes. On the main thread, the
 * completion handler resets the manager, registers this activity as its listener, attaches the
 * adapter and fast scroller, and swaps the loading view for the list. The menu switch and the
 * manager's onProxyChanged callback keep the switch in step with the manager's proxyEnabled flag,
 * and the up button releases the manager before closing.
 */
package me.zallefen.go.ui;

import android.animation.Animator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

import java.util.Collections;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import me.zallefen.global.R;
import me.zallefen.go.core.AppInfo;
import me.zallefen.go.core.AppListManager;

public class AppManagerActivity extends AppCompatActivity implements AppListManager.AppProxyListener {
    private RecyclerView appList;
    private FastScroller fastScroller;
    /**
     * Built on the io thread inside the load task and read on the main thread after completion; it
     * stays null until then, which is why the switch listener checks it before redrawing.
     */
    private AppsAdapter appAdapter;
    /**
     * Assigned when the options menu is created; onProxyChanged writes the manager's state back
     * into it.
     */
    private Switch proxySwitch;
    /**
     * Visible while apps load, faded out and set to GONE once the list is attached.
     */
    private View loadingView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_apps);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setOnCreateContextMenuListener(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null){
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.proxy_setting);
        }
        loadingView = findViewById(R.id.loading);
        appList = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        appList.setLayoutManager(layoutManager);
        appList.setItemAnimator(new DefaultItemAnimator());
        fastScroller = findViewById(R.id.fastscroller);
        // The task emits no list of its own; only its completion, or an error routed to the same
        // handler, moves the screen from loading to the list, and the adapter works from whatever
        // loadInstalledApps put in the manager.
        Observable.create(new ObservableOnSubscribe<List<AppInfo>>() {
            @Override
            public void subscribe(ObservableEmitter<List<AppInfo>> emitter) {
                // Runs on the io scheduler set below, which keeps the package queries and the
                // label and icon loads off the main thread.
                loadInstalledApps();
                appAdapter = new AppsAdapter();
                emitter.onComplete();
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<List<AppInfo>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(List<AppInfo> apps) {
                        setApps(apps);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // An error ends loading the same way success does, so the loading view is
                        // replaced in both cases.
                        onComplete();
                    }

                    @Override
                    public void onComplete() {
                        // The manager is reset before this activity registers as its listener, and
                        // only then is the list shown.
                        AppListManager.getInstance().reset();
                        AppListManager.getInstance().addListener(AppManagerActivity.this);
                        appList.setAdapter(appAdapter);
                        fastScroller.setRecyclerView(appList);
                        // The list starts transparent and fades in while the loading view fades
                        // out; both fades last 1 ms, so the swap is effectively immediate.
                        appList.setAlpha(0f);
                        appList.setVisibility(View.VISIBLE);
                        appList.animate().alpha(1f).setDuration(1);
                        loadingView.animate().alpha(0f).setDuration(1).setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // GONE, set only when the fade has finished, also removes the
                                // loading view from layout so it no longer sits over the list.
                                loadingView.setVisibility(View.GONE);
                            }
                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                    }

                    public void setApps(List<AppInfo> apps) {
                    }
                });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_apps, menu);
        MenuItem item = menu.findItem(R.id.appSwitch);
        item.setActionView(R.layout.switch_layout);
        proxySwitch = item.getActionView().findViewById(R.id.switchAppProxy);
        proxySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only a real change reaches the manager: when setChecked below or in
                // onProxyChanged moves the switch to match proxyEnabled, the two values are
                // already equal and nothing is called again.
                if (isChecked != AppListManager.getInstance().proxyEnabled){
                    AppListManager.getInstance().setProxyEnabled(isChecked);
                    if (isChecked){
                        AppListManager.getInstance().enableProxy();
                        // Rows are redrawn after either change of proxy state, once the list has
                        // loaded.
                        if (appAdapter != null) appAdapter.notifyDataSetChanged();
                    }else{
                        AppListManager.getInstance().disableProxy();
                        if (appAdapter != null) appAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
        // Sets the starting position after the listener is attached; because the new value equals
        // proxyEnabled, the guard above skips the manager.
        proxySwitch.setChecked(AppListManager.getInstance().proxyEnabled);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // The shared manager is released before the activity closes through the up button.
                AppListManager.getInstance().release();
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Queries every activity that answers a MAIN intent with the LAUNCHER category and sorts them
     * by display label. It then appends one AppInfo per entry to the manager's appList, and that
     * entry's package name to packageNames, skipping this app's own package. When the manager's
     * appList is null, nothing is added; otherwise appList is cleared first, so each call rebuilds
     * it.
     */
    public void loadInstalledApps() {
        PackageManager packageManager = getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(mainIntent, 0);
        // Sorting before the copy makes the list appear in display-name order.
        Collections.sort(resolveInfoList, new ResolveInfo.DisplayNameComparator(packageManager));
        if (AppListManager.getInstance().appList != null) {
            AppListManager.getInstance().appList.clear();
            String packageName = getPackageName();
            for(ResolveInfo info : resolveInfoList) {
                String packName = info.activityInfo.packageName;
                String appLabel = info.loadLabel(packageManager).toString();
                Drawable icon = info.loadIcon(packageManager);

                AppInfo app = new AppInfo();
                app.setLabel(appLabel);
                app.setPackageName(packName);
                app.setIcon(icon);
                // This app's own launcher entry is left out, so it never appears in its own list.
                if(packName.equals(packageName))
                    continue;

                AppListManager.getInstance().appList.add(app);
                AppListManager.getInstance().packageNames.add(packName);
            }
        }
    }

    @Override
    public void onProxyChanged() {
        proxySwitch.setChecked(AppListManager.getInstance().proxyEnabled);
    }
}
