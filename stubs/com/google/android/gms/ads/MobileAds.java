// Stand-in for Google Mobile Ads' initializer: there is no ad service, so initialization
// completes at once and reports that through the listener.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    public static void a(Context context, P0.c_2 listener) {
        listener.a(new P0.b_2());
    }
}
