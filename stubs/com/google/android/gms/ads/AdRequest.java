// Stand-in for Google Mobile Ads' ad request: it only records whether ads may be personalized.
package com.google.android.gms.ads;

public class AdRequest {
    private final boolean personalized;

    /**
     * The real library builds requests through AdRequest.Builder; this stub takes a
     * personalization flag in its constructor instead.
     */
    public AdRequest(boolean personalized) {
        this.personalized = personalized;
    }
}
