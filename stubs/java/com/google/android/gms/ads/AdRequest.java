// Stand-in for the Google Mobile Ads library (com.google.android.gms.ads), which no registry we
// can reach serves: a request for one ad; it carries no targeting.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
