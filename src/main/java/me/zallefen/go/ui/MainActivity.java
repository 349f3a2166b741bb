/*
 * Drives the main connect screen: it picks a server, starts or stops the local VPN service, and
 * shows connection state, speeds and traffic totals. Service callbacks arrive through the
 * VpnStateListener methods. Most state changes go through one Handler keyed by message code: 1
 * starts a pulsing wave, 2 marks connected, 3 marks disconnected, and 4 polls the proxy engine
 * after a connect. setupListeners registers with the service and picks a server, and onDestroy
 * unregisters. The chosen server is saved under the "dsrid" setting, and lastConnectTime spaces
 * out proxy engine starts across connects and disconnects.
 */
package me.zallefen.go.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import java.util.Random;

import me.zallefen.global.R;
import me.zallefen.go.a.ProxyEngine;
import me.zallefen.go.event.VpnConnectEvent;
import me.zallefen.go.common.AppSettings;
import me.zallefen.go.core.AppListManager;
import me.zallefen.go.core.LocalVpnService;
import me.zallefen.go.core.ServerManager;
import me.zallefen.go.f.Formats;
import me.zallefen.go.image.CountryFlagLoader;
import me.zallefen.go.ui.base.BaseActivity;

public class MainActivity extends BaseActivity implements View.OnClickListener,
        NavigationView.OnNavigationItemSelectedListener,
        LocalVpnService.VpnStateListener {
    public static boolean running = false;
    private DrawerLayout drawerLayout;
    private TextView connectAction;
    private ImageView connectStatus;
    private TextView connectStatusDesc;
    /**
     * Three wave views, indexed 0 to 2 to match the arg1 of message 1.
     */
    private ImageView[] waveViews;
    private ImageView countryFlag;
    private TextView countryName;
    private TextView speedUpload;
    private TextView speedDownload;
    private TextView trafficUpload;
    private TextView trafficDownload;
    private Handler handler;
    private ServerManager serverManager;
    /**
     * Set in setupListeners only when AppListManager is supported; openAppManager refuses to open
     * the app list otherwise.
     */
    private boolean proxyAppsSupported = false;
    protected NavigationView navigationView;
    protected View navHeader;
    private View speedContainer;
    private View changeVpnContainer;
    /**
     * Popup created in startVpn; progress callbacks are ignored while it is null.
     */
    private ConnectPopup progressView = null;
    /**
     * Counts polls in checkConnectRetry; reset to 0 when a poll series starts and when it ends.
     */
    private int connectRetryCount = 0;
    /**
     * Together with lastDownloadSpeed, this holds the last rate drawn, so onTrafficChanged redraws
     * a speed label only when its value changes.
     */
    private int lastUploadSpeed = 0;
    private int lastDownloadSpeed = 0;
    /**
     * Time in ms of the last connect or engine start; onVpnDisconnected starts the engine again
     * only when more than 20000 ms have passed since then.
     */
    private long lastConnectTime = 0;

    @Override
    protected int getMenuResId() {
        return 0;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        drawerLayout = findViewById(R.id.drawer_layout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.main_navigation_view);
        navHeader = navigationView.inflateHeaderView(R.layout.navigation_header);
        navigationView.setNavigationItemSelectedListener(this);
        connectAction = findViewById(R.id.connect_action);
        connectStatus = findViewById(R.id.connect_status);
        connectStatusDesc = findViewById(R.id.connect_status_desc);
        countryFlag = findViewById(R.id.country_flag);
        countryName = findViewById(R.id.country_name);

        setClickListeners(
                R.id.connect_bg_container,
                R.id.switch_container,
                R.id.traffic_container);
        initWaveViews();
        changeVpnContainer = findViewById(R.id.change_vpn_container);
        speedContainer = findViewById(R.id.speed_container);
        speedUpload = findViewById(R.id.speed_upload);
        speedDownload = findViewById(R.id.speed_download);
        trafficUpload = findViewById(R.id.traffic_upload);
        trafficDownload = findViewById(R.id.traffic_download);

        setConnectedLayout(false);
        resetSpeedText();

        // Created on the UI thread here, so every message and posted runnable runs on that thread,
        // whichever thread sends it.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        animateWave(msg.arg1);
                        break;

                    case 2:
                        onVpnConnected();
                        break;

                    case 3:
                        onVpnDisconnected();
                        break;

                    case 4:
                        checkConnectRetry();
                }
            }
        };

        // A VPN that is already running is shown as connected. lastConnectTime is set 20000 ms
        // back, so a disconnect a moment later already passes the > 20000 check in
        // onVpnDisconnected and starts the engine.
        if (LocalVpnService.isRunning()) {
            showConnectedState();
            lastConnectTime = System.currentTimeMillis() - 20000;
        } else {
            // The waves start 1 s later, and core setup runs on its own thread so it doesn't block
            // the UI thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startWaveAnimations();
                }
            }, 1000);
            initCoreInBackground();
        }
    }

    private void initCoreInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The engine is restarted here only when the ad proxy setting is off; with it on,
                // onProgressChanged restarts it once the VPN reports 100.
                if (!AppSettings.peekInstance().isAdProxy()) {
                    ProxyEngine.getInstance().restart(ProxyEngine.getMode());
                }
            }
        }).start();
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void setupListeners() {
        // Must be assigned before selectAndConnectServer, which reads it.
        serverManager = ServerManager.peekInstance();

        LocalVpnService.register(this);

        // AppListManager is initialised only when supported, and the flag set here gates the app
        // list menu.
        if (AppListManager.supported) {
            AppListManager.init(this);
            proxyAppsSupported = true;
        }

        selectAndConnectServer();
    }

    private void initWaveViews() {
        waveViews = new ImageView[3];
        waveViews[0] = findViewById(R.id.connect_oval_wave1);
        waveViews[1] = findViewById(R.id.connect_oval_wave2);
        waveViews[2] = findViewById(R.id.connect_oval_wave3);
    }

    private void setClickListeners(int... resIds) {
        for (int resId : resIds) {
            View v = findViewById(resId);
            v.setClickable(true);
            v.setOnClickListener(this);
        }
    }

    private void startWaveAnimations() {
        // Sends message 1 for waves 0, 1 and 2 after 0, 700 and 1400 ms; with a 2100 ms cycle,
        // each ring runs a third of a cycle behind the previous one.
        for (int i = 0; i < 3; ++i) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = i;
            handler.sendMessageDelayed(msg, i * 700);
        }
    }

    private void animateWave(int waveIdx) {
        // Ignores indexes past the three views.
        if (waveIdx >= waveViews.length)
            return;

        ImageView imageView = waveViews[waveIdx];
        // Grows from 1.0 to 1.2 around the view's centre and repeats without end, together with
        // the fade from 1.0 to 0.1 alpha.
        ScaleAnimation scale = new ScaleAnimation(
                1.0f, 1.2f,
                1.0f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        scale.setDuration(2100);
        scale.setRepeatCount(Animation.INFINITE);
        AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.1f);
        alpha.setDuration(2100);
        alpha.setRepeatCount(Animation.INFINITE);
        // true makes the scale and alpha share one interpolator, so they stay in step.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(scale);
        animationSet.addAnimation(alpha);
        imageView.startAnimation(animationSet);
    }

    private void stopWaveAnimations() {
        for (ImageView waveView : waveViews)
            waveView.clearAnimation();

        // Pending message 1s are removed too, so a wave still waiting in the 700 or 1400 ms
        // stagger doesn't start after the stop.
        handler.removeMessages(1);
    }

    /**
     * Reads the saved server id and falls back to another choice when that id isn't in the server
     * map. It then saves the result, shows its flag and name, and connects unless the VPN is
     * already running. With no server data, it shows the "DEFAULT" flag and a no-server name and
     * doesn't connect.
     */
    private void selectAndConnectServer() {
        if (!checkServerInfoLoaded()) {
            countryName.setText(R.string.no_server);
            CountryFlagLoader.loadFlag(this, "DEFAULT", countryFlag);
            return;
        }

        AppSettings cfg = AppSettings.peekInstance();
        int serverId = cfg.getInt("dsrid", 0);

        // With no configured default (defaultServer 0), up to 10 random ids are drawn and the
        // first with is_vip 0 wins; if all 10 draws land on is_vip servers, the last draw is used.
        // For example, with servers 5 (is_vip 1) and 7 (is_vip 0), drawing goes on until 7 comes
        // up or ten draws are made.
        if (!serverManager.servers.containsKey(serverId)) {
            Random random = new Random();
            serverId = 1001;
            if (serverManager.defaultServer == 0) {
                Integer[] sids = serverManager.servers.keySet().toArray(new Integer[0]);
                for (int i = 0; i < 10; ++i) {
                    serverId = sids[random.nextInt(sids.length)];
                    if (serverManager.servers.get(serverId).is_vip == 0)
                        break;
                }
            } else {
                serverId = serverManager.defaultServer;
            }
        }

        String countryNameStr = serverManager.servers.get(serverId).country_name;
        String ssUrl = serverManager.servers.get(serverId).server_url;
        int capacity = serverManager.servers.get(serverId).is_vip;
        String addressNameStr = serverManager.servers.get(serverId).server_name;

        // Saved even when the id came from the fallback, so later launches start from the same
        // server.
        cfg.putInt("dsrid", serverId).save();

        CountryFlagLoader.loadFlag(this, countryNameStr, countryFlag);
        countryName.setText(addressNameStr);
        if (!LocalVpnService.isRunning())
            LocalVpnService.connect(ssUrl, serverId, capacity);
    }

    /**
     * Polls every 500 ms after the VPN reports 100 with ad proxy on. Once the engine runs, or at
     * the 16th poll, the popup is set to 100 and the connected message is sent. The first poll
     * comes 500 ms after progress 100 and the 16th 8000 ms after it, so the screen shows connected
     * within 8 s even if the engine never reports running.
     */
    protected void checkConnectRetry(){
        ++connectRetryCount;
        if(ProxyEngine.getInstance().isRunning(ProxyEngine.getMode()) ||
                connectRetryCount >= 16) {
            if (progressView != null) {
                progressView.setProgress(100);
            }
            handler.sendEmptyMessage(2);
            connectRetryCount = 0;
        } else {
            handler.sendEmptyMessageDelayed(4, 500);
        }
    }

    @Override
    protected void onActivityResult(int request, int response, Intent data) {
        // Request 1 is the VPN consent screen opened by startVpn; the service starts only if the
        // user accepted.
        if (request == 1) {
            if (response == RESULT_OK) {
                startService(new Intent(MainActivity.this, LocalVpnService.class));
            }
        } else if (request == 2) {
            // Request 2 is the server list from openVpnList; its extras describe the chosen
            // server, which connects at once and becomes the saved "dsrid".
            if (response == RESULT_OK) {
                Bundle bundle = data.getExtras();

                // Missing keys give "" and 0 through these defaults.
                String ssUrl = bundle.getString("ssurl", "");
                int capacity = bundle.getInt("capacity", 0);
                int serverId = bundle.getInt("server_id", 0);
                String addressNameStr = bundle.getString("address_name", "");

                LocalVpnService.connect(ssUrl, serverId, capacity);
                String countryNameStr = bundle.getString("country");
                CountryFlagLoader.loadFlag(this, countryNameStr, countryFlag);
                AppSettings.peekInstance().putInt("dsrid", serverId).save();
                countryName.setText(addressNameStr);
            }
        }
    }

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onStatusChanged(String message) {
        Log.d("ct_tag", "onStatusChanged "+message);
    }

    @Override
    public void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
    }

    public void showStringToast(int resId) {
        showToast(getString(resId));
    }

    @Override
    public void onDisconnect() {
        Log.d("ct_tag", "onDisconect");
        handler.sendEmptyMessage(3);
    }

    @Override
    public void onProgressChanged(int progress) {
        Log.d("ct_tag", "onProgressChange "+progress);
        if (progressView == null)
            return;

        if (progress != 100)
            progressView.setProgress(progress);

        if(progress == 100){
            if(AppSettings.peekInstance().isAdProxy()) {
                progressView.setProgress(95);
                ProxyEngine.getInstance().restart(ProxyEngine.getMode());
                connectRetryCount = 0;
                handler.sendEmptyMessageDelayed(4, 500);
            } else {
                progressView.setProgress(100);
                handler.sendEmptyMessage(2);
            }
        }
    }

    @Override
    public void onTrafficChanged(int deviceDown, int deviceUp) {
        if (lastUploadSpeed != deviceUp) {
            speedUpload.setText(Formats.formatSpeed(deviceUp));
            lastUploadSpeed = deviceUp;
        }

        if (lastDownloadSpeed != deviceDown) {
            speedDownload.setText(Formats.formatSpeed(deviceDown));
            lastDownloadSpeed = deviceDown;
        }

        if (deviceUp != 0) {
            trafficUpload.setText(Formats.formatTraffic(LocalVpnService.instance.uploadBytes));
        }

        if (deviceDown != 0) {
            trafficDownload.setText(Formats.formatTraffic(LocalVpnService.instance.downloadBytes));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.connect_bg_container:
                onConnectClicked();
                break;

            case R.id.switch_container:
                openVpnList();
                break;
        }
    }

    /**
     * Shows an error toast whenever it returns false, so callers just return.
     */
    private boolean checkServerInfoLoaded() {
        if (serverManager == null ||
                !serverManager.isInitialized() ||
                serverManager.servers.size() == 0) {
            showToast("load server info error, please restart.");
            return false;
        }

        return true;
    }

    private void onConnectClicked() {
        if (!checkServerInfoLoaded())
            return;

        // A click while the VPN runs either clears the service's connecting flag or shows a toast,
        // and never calls startVpn.
        if (LocalVpnService.isRunning()) {
            if (LocalVpnService.connecting) {
                LocalVpnService.setConnecting(false);
            } else {
                showToast("connecting is in progress");
            }
        } else {
            startVpn();
        }
    }

    private void startVpn() {
        LocalVpnService.prepareRequested = true;
        Intent intent = LocalVpnService.prepare(this);
        // A null intent from prepare means consent is already given, so the popup opens and the
        // service starts directly; otherwise the consent screen opens, and request 1 in
        // onActivityResult starts the service.
        if (intent == null) {
            ensureProgressView();
            stopWaveAnimations();
            startService(new Intent(MainActivity.this, LocalVpnService.class));
        } else {
            startActivityForResult(intent, 1);
        }
    }

    private void ensureProgressView() {
        // Reuses an existing popup, so repeated starts don't open several.
        if (progressView == null) {
            progressView = new ConnectPopup(this);
            progressView.show();
        }
    }

    private void showConnectedState() {
        connectStatus.setImageResource(R.drawable.ok);
        connectAction.setText(R.string.tap_to_disconnect);
        connectStatusDesc.setText(R.string.connected);
        setConnectedLayout(true);
    }

    private void onVpnConnected() {
        showConnectedState();
        showToast(getString(R.string.vpn_connected));

        // Stamped before the engine start below; the 20000 ms check in onVpnDisconnected measures
        // from this moment.
        lastConnectTime = System.currentTimeMillis();

        // The event carries the ad proxy setting only when the engine is already running;
        // otherwise it reports ad proxy off.
        if (ProxyEngine.getInstance().isRunning(ProxyEngine.getMode())) {
            new VpnConnectEvent().withAction().withAdProxy(
                    AppSettings.peekInstance().isAdProxy()).report();
        } else {
            new VpnConnectEvent().withAction().withAdProxyOff().report();
        }

        ProxyEngine.getInstance().start(ProxyEngine.getMode(), 0, null);
    }

    private void onVpnDisconnected() {
        connectStatus.setImageResource(R.drawable.airplane);
        connectAction.setText(R.string.tap_to_connect);
        connectStatusDesc.setText(R.string.go);
        startWaveAnimations();
        // Zero rates reset the speed labels while keeping the totals.
        onTrafficChanged(0, 0);
        setConnectedLayout(false);

        showToast(getString(R.string.vpn_disconnected));

        if (ProxyEngine.getInstance().isRunning(ProxyEngine.getMode())) {
            new VpnConnectEvent().withAction().withAdProxy(
                    AppSettings.peekInstance().isAdProxy()).report();
        } else {
            new VpnConnectEvent().withAction().withAdProxyOff().report();
        }

        // Engine starts stay more than 20000 ms after the last stamp. With a connect at t, a drop
        // at t+5 s starts nothing; a drop at t+30 s starts the engine and moves lastConnectTime to
        // that moment.
        if (System.currentTimeMillis() - lastConnectTime > 20000) {
            lastConnectTime = System.currentTimeMillis();
            ProxyEngine.getInstance().start(ProxyEngine.getMode(), 0, null);
        }
    }

    /**
     * Shows the speed row while connected and the server switch row otherwise, so only one of the
     * two is visible.
     */
    private void setConnectedLayout(boolean connected) {
        if (connected) {
            speedContainer.setVisibility(View.VISIBLE);
            changeVpnContainer.setVisibility(View.GONE);
        } else {
            speedContainer.setVisibility(View.GONE);
            changeVpnContainer.setVisibility(View.VISIBLE);
        }
    }

    private void resetSpeedText() {
        speedUpload.setText(Formats.formatSpeed(0.0));
        speedDownload.setText(Formats.formatSpeed(0.0));
    }

    private void openVpnList() {
        if (!checkServerInfoLoaded())
            return;

        // Choosing a server is refused while the VPN runs.
        if (LocalVpnService.isRunning()) {
            showStringToast(R.string.select_need_stop);
            return;
        }

        Intent intent = new Intent(MainActivity.this, VpnListActivity.class);
        startActivityForResult(intent, 2);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void openAppManager() {
        if (!checkServerInfoLoaded()) {
            return;
        } else if (proxyAppsSupported) {
            Intent intent = new Intent(MainActivity.this, AppManagerActivity.class);
            startActivityForResult(intent, 3);
        } else {
            showToast("app select not supoort.");
        }
    }

    private void openFeedback() {
        Intent intent = new Intent();
        intent.setClass(this, FeedbackActivity.class);
        startActivity(intent);
    }
    private void onProxyMenuClicked() {
        openAppManager();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_proxy:
                onProxyMenuClicked();
                break;
            case R.id.menu_feedback:
                openFeedback();
                break;
        }
        // Returning false leaves the tapped drawer item unselected.
        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // This activity is removed from the service's listeners before it is destroyed.
        LocalVpnService.unregister(this);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
