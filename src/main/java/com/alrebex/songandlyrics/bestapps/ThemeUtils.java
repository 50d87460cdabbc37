/*
 * Looks up theme values: a grid column's reference width, the resource id an attribute points to
 * and the style it stands for, and colours taken from the theme or from a style for drawing
 * indicators. Colours from styles are read through the application context, not the caller's.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads values from the current theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * Whether the theme sets the reference width of a grid column.
     */
    static boolean hasReferenceWidth(Context context) {
        TypedValue value = new TypedValue();
        // Passing true follows references, so the type is checked as a dimension only after
        // resolving.
        return context.getTheme().resolveAttribute(R.attr.referenceWidth, value, true)
                && value.type == TypedValue.TYPE_DIMENSION;
    }

    /**
     * The theme's reference width of a grid column in pixels, or 0 when it sets none.
     */
    static int getReferenceWidth(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.referenceWidth, value, true)) {
            // Converts the dimension to pixels; for example, 120dp on a screen of density 2 gives
            // 240 px.
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    /**
     * The resource id the theme attribute points to, or 0 when the theme does not set it.
     */
    static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false does not follow references, so data holds the id the attribute points to,
        // either a resource or another attribute. getThemeStyle tells these two apart later.
        if (context.getTheme().resolveAttribute(attr, value, false)
                && (value.type == TypedValue.TYPE_REFERENCE || value.type == TypedValue.TYPE_ATTRIBUTE)) {
            return value.data;
        }
        return 0;
    }

    /**
     * The colour the theme attribute resolves to, or 0 when the theme does not set it.
     */
    static int resolveColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[] { attr });
        try {
            // The 0 fallback is the same int as a fully transparent colour.
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /**
     * The style an attribute value from {@link #resolveAttr} stands for: the style itself, or the
     * style that the theme sets for the attribute it names. 0 when the theme sets none.
     */
    static int getThemeStyle(Context context, int attrValue) {
        // An id of type attr is resolved once more against the current theme, giving the style the
        // theme sets for that attribute.
        if ("attr".equals(context.getResources().getResourceTypeName(attrValue))) {
            TypedValue value = new TypedValue();
            return context.getTheme().resolveAttribute(attrValue, value, true) ? value.resourceId : 0;
        }
        return attrValue;
    }

    /**
     * The controls' colour that the style sets: its primary text colour, else its normal control
     * colour.
     */
    static int getStyleColor(int styleId) {
        TypedArray array = AndromoApplication.getAppContext().obtainStyledAttributes(styleId,
                new int[] { android.R.attr.textColorPrimary, R.attr.colorControlNormal });
        try {
            // The primary text colour wins. The control colour is used only when that is missing,
            // and black when both are missing.
            return array.getColor(0, array.getColor(1, Color.BLACK));
        } finally {
            array.recycle();
        }
    }

    /**
     * The colour at the style's disabled alpha, for indicators that are off.
     */
    static int getTintedColor(int styleId, int color) {
        TypedArray array = AndromoApplication.getAppContext().obtainStyledAttributes(styleId,
                new int[] { android.R.attr.disabledAlpha });
        try {
            // Scales the colour's own alpha. An opaque colour with disabledAlpha 0.5 gives
            // round(255 * 0.5) = 128, so 0xFF112233 becomes 0x80112233, and 0.5 is also the factor
            // when the style sets none.
            int alpha = Math.round(Color.alpha(color) * array.getFloat(0, 0.5f));
            // The low 24 bits keep the RGB, and the new alpha replaces the top byte.
            return (color & 0x00FFFFFF) | (alpha << 24);
        } finally {
            array.recycle();
        }
    }
}
