/*
 * Theme lookups used when styling controls and sizing grids: attribute resolution through the
 * Context's theme, colour reads through obtainStyledAttributes with fixed fallbacks, and a
 * dp-to-pixel conversion of a fixed reference width. Every method is static and keeps no state, so
 * calls can come in any order.
 */
package com.car.insurance.music.kenny.g;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from the current theme.
 */
public class ThemeUtils {

    /** Control colour used when the theme gives none. */
    private static final int DEFAULT_CONTROL_COLOR = 0xDFFFFFFF;

    /** Width in dp that the default number of grid columns fills. */
    private static final int REFERENCE_WIDTH_DP = 600;

    /**
     * @return the style resource that a theme attribute points at, or 0 when it is not set
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so an attribute that points at another attribute still
        // ends at a concrete resource; an unset attribute returns false.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    public static Context getThemedContext(Context context, int styleRes) {
        return new ContextThemeWrapper(context, styleRes);
    }

    /**
     * @return the theme's primary text colour, which the controls use when active
     */
    public static int getPrimaryTextColor(Context themedContext) {
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
        // The fallback applies only when the theme does not define textColorPrimary; recycle
        // returns the TypedArray to the framework pool, so it must not be used afterwards.
        int color = a.getColor(0, DEFAULT_CONTROL_COLOR);
        a.recycle();
        return color;
    }

    /**
     * @return the theme's secondary text colour, or the active colour at half opacity
     */
    public static int getInactiveColor(Context themedContext, int activeColor) {
        // Halves the alpha and keeps the RGB: for 0xDFFFFFFF the alpha 0xDF (223) shifted unsigned
        // by 25 gives 0x6F (111), and shifting that back by 24 yields 0x6FFFFFFF; the unsigned
        // shift stops a high alpha from sign-extending into the colour bits.
        int dimmed = (activeColor & 0x00FFFFFF) | ((activeColor >>> 25) << 24);
        TypedArray a = themedContext.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        int color = a.getColor(0, dimmed);
        a.recycle();
        return color;
    }

    public static int resolveColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return DEFAULT_CONTROL_COLOR;
        }
        // A theme can hold a colour literal directly or a reference to a colour resource; literals
        // fall in the colour-int type range and carry the value in data.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Otherwise the attribute resolved to a resource, so the colour is loaded by its id.
        return ContextCompat.getColor(context, value.resourceId);
    }

    public static boolean useAdaptiveColumns(Context context) {
        // Always true, whatever the Context.
        return true;
    }

    /**
     * @return the reference width in pixels
     */
    public static int getReferenceWidth(Context context) {
        // Scales the 600 dp by screen density and rounds, so density 1.5 gives 900 px and 2.625
        // gives 1575 px.
        return Math.round(REFERENCE_WIDTH_DP * context.getResources().getDisplayMetrics().density);
    }
}
