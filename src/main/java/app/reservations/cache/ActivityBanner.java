/*
 * Places an adaptive banner ad in a screen's bannerContainer. Its width is the display width in
 * dp. show is the entry point and always uses the non-personalised variant. The three show…Ad
 * methods differ only in the personalised flag passed to loadAd, which turns it into an
 * AdRequestFactory request. Each of those methods empties the container before adding its AdView.
 */
package app.reservations.cache;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import gmin.app.reservations.hr2g.free.R;

public class ActivityBanner {

    /**
     * Shows the non-personalised banner in the activity's bannerContainer when the app is not
     * premium and the container holds no banner yet; screens without that container get none.
     */
    public void show(Activity activity) {
        View container = activity.findViewById(R.id.bannerContainer);

        // The instanceof test also rejects a null result from findViewById. The empty-container
        // test keeps a repeated show from reloading a banner already present.
        if (container instanceof LinearLayout && ((LinearLayout) container).getChildCount() == 0 && !PremiumChecker.isPremium(activity)) {
            // The container is made visible only here, so screens that hide it by default stay
            // hidden for premium users.
            container.setVisibility(View.VISIBLE);
            showNonPersonalizedAd(activity, (LinearLayout) container);
        }
    }

    /**
     * The width is converted to dp and truncated. For example, 1080 px at density 2.625 gives 411.
     */
    private AdSize getAdSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // The size is anchored to the current orientation, so a rotation needs a new size.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, (int) (displayMetrics.widthPixels / displayMetrics.density));
    }

    /**
     * A null personalized flag uses the one-argument createRequest. TRUE or FALSE passes the
     * choice explicitly.
     */
    private void loadAd(Activity activity, AdView adView, Boolean personalized) {
        AdRequestFactory adRequestFactory = new AdRequestFactory();
        // The size must be set before loadAd; an AdView without a size cannot request an ad.
        adView.setAdSize(getAdSize(activity));

        if (personalized == null) {
            // The one-argument createRequest passes true, so the default banner asks for
            // personalised ads.
            adView.loadAd(adRequestFactory.createRequest(activity));
        } else {
            adView.loadAd(adRequestFactory.createRequest(activity, personalized.booleanValue()));
        }
    }

    /**
     * The container is emptied and a new AdView added on each call, so repeated calls leave one
     * banner. The initialization callback is empty, and the request is made without waiting for
     * it.
     */
    public void showDefaultAd(final Activity activity, LinearLayout adContainer) {
        // Initialising again on each call is harmless; nothing waits for completion.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainer.removeAllViews();
        AdView adView = new AdView(activity);
        adContainer.addView(adView);
        // The unit id is set before loadAd requests an ad for this view.
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        loadAd(activity, adView, null);
    }

    public void showNonPersonalizedAd(final Activity activity, LinearLayout adContainer) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainer.removeAllViews();
        AdView adView = new AdView(activity);
        adContainer.addView(adView);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // FALSE sends an explicit non-personalised request, which is the only variant show uses.
        loadAd(activity, adView, Boolean.FALSE);
    }

    public void showPersonalizedAd(final Activity activity, LinearLayout adContainer) {
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainer.removeAllViews();
        AdView adView = new AdView(activity);
        adContainer.addView(adView);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // TRUE gives the same request as showDefaultAd, since its null also ends in createRequest
        // with true.
        loadAd(activity, adView, Boolean.TRUE);
    }
}
