// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads), which no registry we
// can reach serves: the native ad loader. Each loadAd serves one plain native ad (text and a
// solid-colour icon) on the main looper.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

public class AdLoader {
    private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
    private AdListener adListener;

    private AdLoader(Builder builder) {
        nativeAdListener = builder.nativeAdListener;
        adListener = builder.adListener;
    }

    /**
     * Delivers the ad first to the native ad listener, then onAdLoaded to the AdListener.
     */
    public void loadAd(AdRequest request) {
        final UnifiedNativeAd ad = new UnifiedNativeAd("Sample ad", "A plain native ad.", "Open",
                new UnifiedNativeAd.Image() {
                    @Override
                    public Drawable getDrawable() {
                        return new ColorDrawable(0xFF02B89A);
                    }
                }, "Sample advertiser");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                nativeAdListener.onUnifiedNativeAdLoaded(ad);
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }

    public static class Builder {
        private UnifiedNativeAd.OnUnifiedNativeAdLoadedListener nativeAdListener;
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forUnifiedNativeAd(UnifiedNativeAd.OnUnifiedNativeAdLoadedListener listener) {
            nativeAdListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
