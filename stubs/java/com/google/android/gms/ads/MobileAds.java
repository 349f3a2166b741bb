// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads), which no registry we
// can reach serves: the SDK entry point.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    /**
     * The stand-in serves its ads locally, so there is nothing to set up.
     */
    public static void initialize(Context context) {
    }
}
