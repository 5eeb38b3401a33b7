// Stand-in for Google Mobile Ads' banner view (ads are not rebuilt here): a plain placeholder
// strip that loads nothing. Members are the ones the app calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The real banner is a ViewGroup; this stub is a TextView that shows a gray "Ad" strip.
 */
public class AdView extends TextView {
    private AdSize adSize;
    private String adUnitId;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.GRAY);
    }

    public void setAdSize(AdSize size) {
        adSize = size;
        setMinHeight((int) (size.getHeight() * getResources().getDisplayMetrics().density));
    }

    public void setAdUnitId(String id) {
        adUnitId = id;
    }

    /** Loads an ad: the stand-in has no ad server and keeps showing its placeholder. */
    public void loadAd(AdRequest request) {
    }

    /**
     * These three are empty here, while the real banner pauses its ad processing, resumes it, and
     * releases it.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
