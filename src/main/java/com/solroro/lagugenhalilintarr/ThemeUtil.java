/*
 * Static helpers over the context's theme and plain ARGB ints; none of them keep state.
 */
package com.solroro.lagugenhalilintarr;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from the theme and derives readable and dimmed colours from them.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * The resource an attribute of the current theme points at, 0 when it is not set.
     */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs false, data holds the referenced resource id rather than the value
        // behind it.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /**
     * The primary colour of the given theme or style.
     */
    public static int getThemeColor(Context context, int themeResId) {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[]{R.attr.colorPrimary});
        int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }

    /**
     * Black or white, whichever reads better on the given colour.
     */
    public static int contrastColor(int color) {
        // Weighted sum of the 0 to 255 channels. Pure yellow (255,255,0) gives about 226, so black
        // text; pure red gives about 76, so white.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        return luminance > 150 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The foreground colour halfway towards the background.
     */
    public static int dimColor(int background, int foreground) {
        // Integer halves truncate: white with black gives 127 in each channel. Alpha is dropped,
        // so the result is always opaque.
        return Color.rgb((Color.red(background) + Color.red(foreground)) / 2,
                (Color.green(background) + Color.green(foreground)) / 2,
                (Color.blue(background) + Color.blue(foreground)) / 2);
    }

    /**
     * The colour an attribute of the current theme resolves to.
     */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value, so data is the colour int
        // itself.
        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }
}
