// Stand-in for Google Mobile Ads' banner size:
// a full-width adaptive banner whose height follows the width, as an anchored banner's does.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
        // The context is ignored, and the height depends on the width alone: width/8, kept between
        // 50 and 90 dp. A width of 320 gives 50, 600 gives 75, and 800 gives 90.
        return new AdSize(Math.max(50, Math.min(90, widthDp / 8)));
    }

    public int getHeight() {
        return heightDp;
    }
}
