/*
 * Resolves theme attributes to resource ids and colour values. A TypedArray from getStyle must go
 * to exactly one tint method, which recycles it, so it cannot be read twice.
 */
package turtle.soca.onlinemusic.in;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/**
 * Reads colours from the theme and from the toolbar's theme overlay.
 */
final class ThemeUtils {
    /**
     * The order fixes the indices: getIconTint reads index 0 and getSecondaryTint reads index 1.
     */
    private static final int[] TEXT_COLORS = { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary };

    private ThemeUtils() {
    }

    /**
     * The resource a theme attribute points at, or 0.
     */
    static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();

        // The true argument follows attribute references to the final value, so resourceId names
        // the resource itself; the result is 0 when the theme lacks the attribute.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();

        context.getTheme().resolveAttribute(attr, value, true);
        return value.data;
    }

    /**
     * A style's primary and secondary text colours, read once by getIconTint or getSecondaryTint.
     */
    static TypedArray getStyle(Context context, int styleId) {
        return context.obtainStyledAttributes(styleId, TEXT_COLORS);
    }

    /**
     * Icons take the style's primary text colour.
     */
    static int getIconTint(TypedArray style) {
        // Opaque white when the style gives no primary colour.
        int tint = style.getColor(0, 0xffffffff);

        // A recycled TypedArray must not be used again, so the caller's array is spent here.
        style.recycle();
        return tint;
    }

    /**
     * Inactive icons take the style's secondary text colour.
     */
    static int getSecondaryTint(TypedArray style, int defaultTint) {
        int tint = style.getColor(1, defaultTint);

        style.recycle();
        return tint;
    }
}
