/*
 * Shows a Google Mobile Ads unified native ad full-screen, with a countdown that blocks closing
 * until it reaches zero. The ad and an optional listener arrive through the ActivityDataStore
 * singleton under the two public keys. Without a store or an ad, the activity finishes at once. A
 * Handler ticks once per second, lowering secondsLeft and refreshing the label until it reaches
 * zero; after that, the label and the back key close the screen. On destroy, the listener receives
 * the ad, the media view is detached for video ads, and the ad is destroyed.
 */
package me.zallefen.go.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.VideoController;
import com.google.android.gms.ads.formats.MediaView;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import me.zallefen.global.R;
import me.zallefen.go.data.ActivityDataStore;

public class NativeAdActivity extends AppCompatActivity {
    /**
     * onCreate reads the ad and the listener from ActivityDataStore under these keys, so both must
     * be stored there before this activity is created.
     */
    public static String unifiedNativeAdKey = "unifiedNativeAd";
    public static String nativeAdListenerKey = "nativeAdListener";

    public interface NativeAdListener {
        void onNativeAdReady(UnifiedNativeAd nativeAd);
    }

    protected NativeAdListener adListener;
    protected UnifiedNativeAd nativeAd;
    protected UnifiedNativeAdView adView;
    /**
     * onCreate overwrites this with 6 before the countdown starts.
     */
    protected int secondsLeft = 5;

    protected TextView countDownView;
    protected Handler countDownHandler;
    /**
     * The only message code the countdown handler reacts to.
     */
    protected static int MSG_COUNT_DOWN = 1;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_native_ad);

        ActivityDataStore store = ActivityDataStore.getInstance();
        if (store == null) {
            finish();
            return;
        }

        nativeAd = (UnifiedNativeAd)store.get(unifiedNativeAdKey);
        if (nativeAd == null) {
            finish();
            return;
        }

        // The listener may be null; onDestroy checks it before calling it.
        adListener = (NativeAdListener)store.get(nativeAdListenerKey);

        // Starting at 6 with the first tick one second later, the label shows 6, 5, 4, 3, 2, 1 and
        // then the close text, about six seconds after creation.
        secondsLeft = 6;
        adView = (UnifiedNativeAdView)getLayoutInflater().inflate(R.layout.view_native_ad, null);
        populateAdView(nativeAd, adView);

        FrameLayout adHolder = findViewById(R.id.ad_place_holder);
        // Clears whatever the layout put in the holder, so only the ad view is shown.
        adHolder.removeAllViews();
        adHolder.addView(adView);

        countDownView = findViewById(R.id.count_down);
        updateCountDownText();
        countDownView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before the countdown ends are ignored.
                if (secondsLeft == 0) {
                    finish();
                }
            }
        });

        countDownHandler = new Handler() {
            public void handleMessage(Message msg) {
                if (msg.what == MSG_COUNT_DOWN) {
                    // This guard keeps secondsLeft from going below zero if a message still
                    // arrives after zero.
                    if (secondsLeft > 0) {
                        secondsLeft--;
                    }
                    updateCountDownText();
                    // No further tick is scheduled once zero is reached, which ends the loop.
                    if (secondsLeft > 0) {
                        countDownHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
                    }
                }
            }
        };
        countDownHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 1000);
    }

    /**
     * Values above zero show the formatted seconds, and zero shows the close text; any other value
     * leaves the text as it was.
     */
    protected void updateCountDownText() {

        if (secondsLeft > 0) {
            countDownView.setText(String.format(this.getString(R.string.count_down_second), secondsLeft));
        } else if (secondsLeft == 0) {
            countDownView.setText(this.getString(R.string.close_native_ad));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending ticks are dropped so the handler does not outlive this activity.
        if (countDownHandler != null) countDownHandler.removeMessages(MSG_COUNT_DOWN);
        // The listener gets the ad back just before it is destroyed below.
        if (adListener != null) {
            adListener.onNativeAdReady(nativeAd);
        }

        if (nativeAd != null) {
            VideoController vc = nativeAd.getVideoController();
            // For video ads, the media view is detached from adView before the ad is destroyed.
            if (vc != null && vc.hasVideoContent()) {
                adView.setMediaView(null);
            }

            nativeAd.destroy();
        }
    }

    /**
     * Registers each asset view of adView by id, fills the text assets, and hides each optional
     * asset the ad lacks. setNativeAd runs last, after every asset view has been registered and
     * filled.
     */
    protected void populateAdView(UnifiedNativeAd unifiedNativeAd, UnifiedNativeAdView adView) {
        VideoController vc = unifiedNativeAd.getVideoController();
        // The callback adds nothing beyond the base class behaviour.
        vc.setVideoLifecycleCallbacks(new VideoController.VideoLifecycleCallbacks() {
            @Override
            public void onVideoEnd() {
                super.onVideoEnd();
            }
        } );

        MediaView mediaView = adView.findViewById(R.id.ad_media);
        ImageView mainImageView = adView.findViewById(R.id.ad_image);
        adView.setMediaView(mediaView);
        // The separate image view is always hidden, and media is shown through the MediaView.
        mainImageView.setVisibility(View.GONE);

        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setBodyView(adView.findViewById(R.id.ad_body));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_app_icon));
        adView.setPriceView(adView.findViewById(R.id.ad_price));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setStoreView(adView.findViewById(R.id.ad_store));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(unifiedNativeAd.getHeadline());
        ((TextView) adView.getBodyView()).setText(unifiedNativeAd.getBody());
        ((Button) adView.getCallToActionView()).setText(unifiedNativeAd.getCallToAction());

        // A missing icon is hidden with GONE, which frees its space. A missing price, store,
        // rating or advertiser uses INVISIBLE, which keeps its slot in the layout.
        if (unifiedNativeAd.getIcon() == null) {
            adView.getIconView().setVisibility(View.GONE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(unifiedNativeAd.getIcon().getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.getPrice() == null) {
            adView.getPriceView().setVisibility(View.INVISIBLE);
        } else {
            adView.getPriceView().setVisibility(View.VISIBLE);
            ((TextView) adView.getPriceView()).setText(unifiedNativeAd.getPrice());
        }

        if (unifiedNativeAd.getStore() == null) {
            adView.getStoreView().setVisibility(View.INVISIBLE);
        } else {
            adView.getStoreView().setVisibility(View.VISIBLE);
            ((TextView) adView.getStoreView()).setText(unifiedNativeAd.getStore());
        }

        if (unifiedNativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.INVISIBLE);
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(unifiedNativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
        }

        if (unifiedNativeAd.getAdvertiser() == null) {
            adView.getAdvertiserView().setVisibility(View.INVISIBLE);
        } else {
            ((TextView) adView.getAdvertiserView()).setText(unifiedNativeAd.getAdvertiser());
            adView.getAdvertiserView().setVisibility(View.VISIBLE);
        }

        adView.setNativeAd(unifiedNativeAd);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored until the countdown reaches zero.
        if (secondsLeft == 0) {
            finish();
        }
    }
}
