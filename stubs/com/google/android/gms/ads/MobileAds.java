// Stand-in for Google Mobile Ads' initializer: there is no ad service, so initialization
// completes at once and reports that through the listener.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // The listener runs synchronously, before initialize returns, whereas the real SDK reports
        // completion later. The context is ignored.
        listener.onInitializationComplete(new InitializationStatus());
    }
}
