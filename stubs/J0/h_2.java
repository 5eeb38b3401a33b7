// Stand-in for Google Mobile Ads' banner size, under the name the app was built with:
// a full-width adaptive banner whose height follows the width, as an anchored banner's does.
package J0;

import android.content.Context;

public class h_2 {
    private final int heightDp;

    private h_2(int heightDp) {
        this.heightDp = heightDp;
    }

    public static h_2 a(Context context, int widthDp) {
        return new h_2(Math.max(50, Math.min(90, widthDp / 8)));
    }

    public int getHeightDp() {
        return heightDp;
    }
}
