package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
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
        return context.getTheme().resolveAttribute(R.attr.referenceWidth, value, true)
                && value.type == TypedValue.TYPE_DIMENSION;
    }

    /**
     * The theme's reference width of a grid column in pixels, or 0 when it sets none.
     */
    static int getReferenceWidth(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.referenceWidth, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }
}
