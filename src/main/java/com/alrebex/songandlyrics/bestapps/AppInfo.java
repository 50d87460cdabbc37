/*
 * Gives the app's label, tinted or not, and the theme's primary text colour; in both, -1 means no
 * tint.
 */
package com.alrebex.songandlyrics.bestapps;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

/**
 * The app's name and default text colour.
 */
final class AppInfo {

    private AppInfo() {
    }

    /**
     * The app's label, coloured with the given tint unless it is -1.
     */
    static CharSequence getAppName(Context context, int defaultTint) {
        CharSequence label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        if (defaultTint == -1) {
            return label;
        }
        SpannableString name = new SpannableString(label);
        // The span covers the whole label, and because it is inclusive at its start, text inserted
        // before the first character also takes the tint.
        name.setSpan(new ForegroundColorSpan(defaultTint), 0, name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return name;
    }

    /**
     * The theme's primary text colour, or -1 when the theme sets none.
     */
    static int getDefaultTint(Context context) {
        TypedArray array = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
        try {
            return array.getColor(0, -1);
        } finally {
            // The styled attributes must be recycled even when getColor throws, hence the finally.
            array.recycle();
        }
    }
}
