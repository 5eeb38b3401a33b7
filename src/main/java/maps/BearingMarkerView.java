/*
 * Image view that stores a bearing at construction and rotates every non-null bitmap it is given
 * by that angle before showing it. The rotated copy replaces the input, so getDrawable() already
 * returns the turned image.
 */
package maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Image view whose bitmap is turned by a bearing in degrees (clockwise from north). The view is
 * not laid out by the map screens; they take getDrawable() as the marker, so the rotation is
 * applied to the bitmap itself.
 */
public class BearingMarkerView extends ImageView {

    private final float bearing;

    public BearingMarkerView(Context context, float bearing) {
        super(context);
        this.bearing = bearing;
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A null bitmap or a multiple of 360 (for example 0, 720 or -360) is shown as given, with
        // no copy made.
        if (bitmap == null || bearing % 360f == 0f) {
            super.setImageBitmap(bitmap);
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(bearing);
        // createBitmap returns a new bitmap big enough for the rotated image, and filtering
        // smooths it. At 90 degrees, a 20x40 bitmap becomes 40x20.
        super.setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }
}
