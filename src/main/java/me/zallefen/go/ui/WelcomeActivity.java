/*
 * Runs the splash step. It starts loading servers, checks the device region on a background
 * thread, and then shows a blocking dialog, goes to MainActivity, or first tries to load and show
 * an ad through AdManager. Every step funnels into the main-thread handler by message code: 1
 * applies region settings and opens main, 2 loads an ad, 3 shows one, and 4 shows the region
 * dialog. AdManager reports back through onEvent. Provider 2 proceeds at once, while provider 1
 * delivers an ad result that shows the ad, retries the load once, or gives up and proceeds.
 */
package me.zallefen.go.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.util.Random;

import me.zallefen.global.R;
import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.ad.AdEventListener;
import me.zallefen.go.ad.AdManager;
import me.zallefen.go.common.AppSettings;
import me.zallefen.go.core.PreferenceHolder;
import me.zallefen.go.core.ServerManager;
import me.zallefen.go.ui.base.BaseActivity;
import me.zallefen.go.util.DeviceUtils;

public class WelcomeActivity extends BaseActivity implements AdEventListener {

    /**
     * Created in setupListeners, so its messages run on the thread that called it; the background
     * thread only posts to it.
     */
    Handler handler = null;
    private ProgressBar loadingBar = null;
    /**
     * Counts failed ad results; the second failure stops retrying.
     */
    private int retryCount = 0;
    private boolean regionCheckEnabled = true;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected int getMenuResId() {
        return 0; // No menu
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        resetStatusBarColor();
        loadingBar = findViewById(R.id.loading);
        loadingBar.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void setupListeners() {
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        WelcomeActivity.this.applyRegionSettings();
                        break;
                    case 2:
                        AdManager.getInstance().loadAd();
                        break;
                    case 3:
                        AdManager.getInstance().showAd();
                        break;
                    case 4:
                        WelcomeActivity.this.showRegionBlockedDialog();
                        break;
                    default:
                        break;
                }
            }
        };

        // The loading bar stays hidden for the first three seconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadingBar.setVisibility(View.VISIBLE);
            }
        }, 3000);


        // load is started before the background check. Whether isInitialized is already true when
        // the check runs decides between going straight to main and taking the ad path.
        ServerManager.getInstance(ZalleFenApplication.getInstance()).load();

        startBackgroundCheck();
    }

    private void startBackgroundCheck() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // check we are not in china now
                if (regionCheckEnabled) {
                    String mccMnc = DeviceUtils.getMccMnc(WelcomeActivity.this);
                    String localeTag = DeviceUtils.getLocaleTag(WelcomeActivity.this);
                    // getMccMnc returning exactly "460" or a locale tag of zh-CN sends message 4,
                    // and nothing else runs on this thread.
                    if (mccMnc.equals("460") || localeTag.equals("zh-CN"))   {
                        // In china
                        WelcomeActivity.this.handler.sendEmptyMessage(4);
                        return;
                    }
                }

                ServerManager sm = ServerManager.peekInstance();
                // With servers already initialized, the ad path is skipped and message 1 goes
                // straight to main.
                if (sm.isInitialized()) {
                    WelcomeActivity.this.handler.sendEmptyMessage(1);
                } else {
                    AdManager adm = AdManager.getInstance();
                    // Registering here routes AdManager's results to onEvent; goToMain and
                    // onDestroy unregister it.
                    adm.addListener(WelcomeActivity.this);
                    adm.init();
                    String adId = AdManager.getInstance().getAdId();
                    // With an ad id already present, it tries to show an ad directly; otherwise it
                    // loads one first.
                    if (adId != null && adId.length() != 0) {
                        adm.showAd();
                    } else {
                        adm.loadAd();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy()
    {
        loadingBar.setVisibility(View.INVISIBLE);
        AdManager.getInstance().removeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onContentReady() {}

    private void applyRegionSettings()
    {
        // adProxy keeps the saved setting unless the device is in China, servers exist, and the
        // server chance differs from the saved channel.
        boolean adProxy = AppSettings.peekInstance().isAdProxy();
        boolean inChina = DeviceUtils.isInChina(this);
        if (inChina) {
            ServerManager sm = ServerManager.peekInstance();
            if (sm.hasServers()) {
                int newChance = ServerManager.peekInstance().chance;
                int currentChannel = AppSettings.peekInstance().getApiChannel();
                if (newChance != currentChannel) {
                    // chance works as a percentage. With chance 30, nextInt(100) gives 0 to 99, so
                    // adProxy is true only for draws 0 to 29.
                    adProxy = newChance > new Random().nextInt(100);
                    AppSettings.peekInstance().setApiChannel(newChance).setAdProxy(adProxy).save();
                }
            }
        } else {
            // Outside China, the channel resets to 0 and adProxy is saved as false.
            AppSettings.peekInstance().setApiChannel(0).setAdProxy(false).save();
            adProxy = false;
        }
        PreferenceHolder.instance.setAdProxy(adProxy);
        goToMain();
    }

    private void goToMain() {
        // Unregistering first stops later ad events from posting more messages once this screen is
        // left.
        AdManager.getInstance().removeListener(this);
        this.startActivity(new Intent(WelcomeActivity.this, MainActivity.class));
        this.finish();
    }

    @Override
    public boolean isEventHandled(int source, int event)
    {
        // Only providers 1 and 2 are claimed, matching the branches in onEvent.
        return source == 2 || source == 1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void releaseResources()
    {
        // No resources to release
    }

    private void proceed()
    {
        handler.sendEmptyMessage(1);
    }

    private void handleAdResult(int adResult)
    {
        // A result of 0 shows the ad after 100 ms. The first non-zero result reloads after 100 ms
        // (retryCount becomes 1). The second makes retryCount 2, which is above 1, so the activity
        // proceeds to main.
        if (adResult == 0) {
            handler.sendEmptyMessageDelayed(3, 100);
        } else {
            retryCount++;
            if (retryCount > 1) {
                handler.sendEmptyMessage(1);
            } else {
                handler.sendEmptyMessageDelayed(2, 100);
            }
        }
    }

    private void showRegionBlockedDialog()
    {
        new AlertDialog.Builder(WelcomeActivity.this)
        .setTitle(getString(R.string.app_name) + getString(R.string.attention))
        .setMessage(getString(R.string.disable_in_china))
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // OK closes the splash without opening main.
                finish();
            }
        })
        .show();
    }

    @Override
    public void onEvent(int provider, int event, Bundle args)
    {
        if (provider == 2) {
            proceed();
        } else if (provider == 1) {
            handleAdResult(event);
        }
    }
}
