/*
 * Creates the ad requests loadAd sends, with the one-argument form defaulting to personalised.
 */
package app.reservations.cache;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;

/**
 * Builds the banner's ad requests; without an explicit choice ads may be personalized.
 */
public class AdRequestFactory {

    public AdRequest createRequest(Activity activity) {
        // This overload only forwards with personalised set to true.
        return createRequest(activity, true);
    }

    public AdRequest createRequest(Activity activity, boolean personalized) {
        return new AdRequest(personalized);
    }
}
