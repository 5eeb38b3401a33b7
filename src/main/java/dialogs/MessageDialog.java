/*
 * Shows a bitmap in an alert dialog with a title and an OK button, optionally stretched to fill
 * the window.
 */
package dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Dialog showing a captured screen image under a title, closed with OK.
 */
public class MessageDialog {

    private final Activity activity;
    /**
     * Stays 0 until setScreenType is called, which keeps the normal dialog size.
     */
    private int screenType = 0;

    public MessageDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * 1 shows the image over the whole window; any other value in a dialog of normal size.
     */
    public void setScreenType(int screenType) {
        this.screenType = screenType;
    }

    public void showScreenshot(String title, Bitmap bitmap) {
        ImageView imageView = new ImageView(activity);
        imageView.setAdjustViewBounds(true);
        // FIT_CENTER keeps the image's proportions while scaling it to the view.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bitmap);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(imageView)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.show();
        // The size is set after show, so it replaces the size the window got when it was shown; a
        // null window is skipped.
        if (screenType == 1 && dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
