// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads), which no registry we
// can reach serves: callbacks of an ad load.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
