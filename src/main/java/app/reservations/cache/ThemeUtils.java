/*
 * Maps the stored theme index to one of two styles and applies it, and resolves theme attributes
 * into colours, resource ids and bitmaps for views built in code. getThemeIndex is the single
 * source of the choice: getThemeMode, applyTheme and getThemeStyle all derive from it, and any
 * index at or above 4 counts as light. The index is read from preferences on every call, so a
 * newly stored choice takes effect at the next applyTheme.
 */
package app.reservations.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import gmin.app.reservations.hr2g.free.R;

/**
 * The app theme: which of the four themes the user picked (1..4, 4 is the light one), applying
 * it to a screen, and reading colours and drawables from the current theme's attributes.
 */
public abstract class ThemeUtils {

    /** Index of the light theme; the indexes below it are dark themes. */
    private static final int LIGHT_THEME = 4;

    /** The picked theme, 1..4, kept in the app's preferences. */
    public static int getThemeIndex(Context context) {
        // Reads from the preferences file named after the package; when no index was ever stored,
        // the light theme, 4, is returned.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getInt(context.getString(R.string.pref_theme_index), LIGHT_THEME);
    }

    /** 1 for the light theme (dark status bar icons), 0 for the dark ones. */
    public static int getThemeMode(Context context) {
        // For example, index 2 gives 0 and index 4 gives 1.
        return getThemeIndex(context) >= LIGHT_THEME ? 1 : 0;
    }

    /** Sets the picked theme on the activity; call before setContentView. */
    public static void applyTheme(Activity activity) {
        activity.setTheme(getThemeStyle(getThemeIndex(activity)));
    }

    /** The style of the theme with that index: the light one, or the dark one below it. */
    public static int getThemeStyle(int themeIndex) {
        // Indexes 1 to 3, and also 0 or negative values, all map to the same dark style; only 4
        // and above give the light style.
        return themeIndex >= LIGHT_THEME ? R.style.AppTheme : R.style.AppTheme_Dark;
    }

    /**
     * Sets the dark style directly, ignoring the stored index.
     */
    public static void applyDarkTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme_Dark);
    }

    /**
     * Sets the light style directly, ignoring the stored index.
     */
    public static void applyLightTheme(Activity activity) {
        activity.setTheme(R.style.AppTheme);
    }

    /** Gives the view (the screen's root or content view) the theme's background colour. */
    public static void applyViewTheme(Activity activity, int viewId) {
        View view = activity.findViewById(viewId);
        // When the layout has no view with that id, nothing happens.
        if (view != null) view.setBackgroundColor(resolveColor(activity, android.R.attr.colorBackground));
    }

    /** The colour a theme attribute points to. */
    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so a chain of references is followed to its end.
        context.getTheme().resolveAttribute(attr, value, true);
        // An attribute may point to a colour resource, whose colour is then looked up, or may hold
        // the colour inline in data.
        if (value.resourceId != 0) return ContextCompat.getColor(context, value.resourceId);
        return value.data;
    }

    /** The resource (drawable) id a theme attribute points to, 0 if it points to none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // Returns 0 when the attribute holds an inline value such as a colour, or when the theme
        // lacks it.
        return value.resourceId;
    }

    /** Sets the text appearance style on the view. */
    public static void applyTextStyle(Context context, TextView view, int styleRes) {
        TextViewCompat.setTextAppearance(view, styleRes);
    }

    /** Draws a drawable resource (bitmap or shape) into a bitmap, e.g. for map markers. */
    public static Bitmap loadBitmap(Context context, int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // A plain bitmap drawable hands back its own bitmap, without any drawing.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // Shapes and colours may report no intrinsic size (0 or below), in which case they are
        // drawn at 64 by 64.
        int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 64;
        int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 64;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A drawable draws into its bounds, so the bounds must cover the whole bitmap first.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Puts a view back into its plain state (not selected, pressed or activated). */
    public static void resetView(Activity activity, View view) {
        if (view == null) return;
        view.setSelected(false);
        view.setPressed(false);
        view.setActivated(false);
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // view must not be null, since its window token is read; the keyboard is hidden for that
        // view's window.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
