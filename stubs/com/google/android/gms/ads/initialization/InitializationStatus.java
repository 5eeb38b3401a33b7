// Stand-in for Google Mobile Ads' initialization status.
package com.google.android.gms.ads.initialization;

/**
 * This is an empty class, whereas the real InitializationStatus is an interface that reports each
 * adapter's status.
 */
public class InitializationStatus {
}
