package me.zallefen.go.ad;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import me.zallefen.global.R;
import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.common.AppSettings;
import me.zallefen.go.core.ServerManager;
import me.zallefen.go.data.ActivityDataStore;
import me.zallefen.go.ui.NativeAdActivity;

/**
 * Loads and shows the native ad and talks to the API (server list, reports, feedback). Results
 * reach the AdEventListeners as (source, code) events; network work runs on its own threads.
 */
public class AdManager implements NativeAdActivity.NativeAdListener {
    /**
     * AppSettings key of the last server list fetched, which ServerManager.load reads.
     */
    public static final String SERVER_LIST_KEY = "srvl";
    private static final String AD_UNIT_ID = "ca-app-pub-3940256099942544/2247696110";
    private static AdManager instance;

    protected Context context;
    /**
     * The API's base address, ending in "/".
     */
    public String apiBase;
    protected final CopyOnWriteArrayList<AdEventListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * The loaded ad not yet shown, or null.
     */
    protected volatile UnifiedNativeAd loadedAd;
    protected final AtomicBoolean feedbackSending = new AtomicBoolean(false);

    protected AdManager(Context context) {
        this.context = context;
        this.apiBase = context.getString(R.string.api_base);
    }

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager(ZalleFenApplication.getContext());
        }
        return instance;
    }

    public void addListener(AdEventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(AdEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Each listener gets the event in turn, until one says it handled it.
     */
    protected void dispatch(int source, int code) {
        Bundle args = new Bundle();
        for (AdEventListener listener : listeners) {
            listener.onEvent(source, code, args);
            if (listener.isEventHandled(source, code)) {
                break;
            }
        }
    }

    /**
     * Starts the ad library and fetches the server list; a list that loads is cached for
     * ServerManager.load.
     */
    public void init() {
        MobileAds.initialize(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String json = request("servers", null);
                if (json == null) {
                    return;
                }
                ServerManager sm = ServerManager.getInstance(context);
                sm.reset();
                if (sm.loadServers(json)) {
                    AppSettings.getInstance(context).putString(SERVER_LIST_KEY, json).save();
                }
            }
        }).start();
    }

    public void loadAd() {
        AdLoader loader = new AdLoader.Builder(context, AD_UNIT_ID)
                .forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        loadedAd = ad;
                        dispatch(1, 0);
                    }
                })
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                        dispatch(1, errorCode);
                    }
                })
                .build();
        loader.loadAd(new AdRequest.Builder().build());
    }

    /**
     * An id of the loaded ad not yet shown, "" when there is none.
     */
    public String getAdId() {
        UnifiedNativeAd ad = loadedAd;
        return ad == null ? "" : Integer.toHexString(System.identityHashCode(ad));
    }

    /**
     * Opens NativeAdActivity with the loaded ad. Without one, the ad screen counts as closed at
     * once.
     */
    public void showAd() {
        UnifiedNativeAd ad = loadedAd;
        if (ad == null) {
            dispatch(2, 0);
            return;
        }
        ActivityDataStore store = ActivityDataStore.getInstance();
        store.put(NativeAdActivity.unifiedNativeAdKey, ad);
        store.put(NativeAdActivity.nativeAdListenerKey, this);
        Intent intent = new Intent(context, NativeAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * NativeAdActivity closed: the ad has been shown.
     */
    @Override
    public void onNativeAdReady(UnifiedNativeAd nativeAd) {
        if (loadedAd == nativeAd) {
            loadedAd = null;
        }
        dispatch(2, 0);
    }

    public void report(Map<String, Object> params) {
        final String body = new Gson().toJson(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                request("report", body);
            }
        }).start();
    }

    /**
     * Sends in the background and answers true; the result follows as event 3 (0 sent, -1
     * failed). False when nothing could be sent because a send is still in flight.
     */
    public boolean sendFeedback(String content, String email, byte[] attachment) {
        if (!feedbackSending.compareAndSet(false, true)) {
            return false;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("content", content);
        params.put("email", email);
        params.put("attachment", attachment == null ? null : Base64.encodeToString(attachment, Base64.NO_WRAP));
        final String body = new GsonBuilder().serializeNulls().create().toJson(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = request("feedback", body) != null;
                feedbackSending.set(false);
                dispatch(3, sent ? 0 : -1);
            }
        }).start();
        return true;
    }

    /**
     * GET when body is null, else POST of the JSON body. Returns the answer's text when its status
     * is 2xx, otherwise null.
     */
    protected String request(String path, String body) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(apiBase + path).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) {
                answer.write(buf, 0, n);
            }
            in.close();
            return new String(answer.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
