/*
 * Answers whether premium features are on; isPremium ignores the context and always returns false.
 */
package app.reservations.cache;

import android.content.Context;

/** Premium (ad-free) status. This free build has no premium licence, so it is never premium. */
public abstract class PremiumChecker {

    public static boolean isPremium(Context context) {
        return false;
    }
}
