/*
 * Resolves a theme attribute to a style, lays that style over a copy of the context's theme, and
 * reads text colours from the result, each with a fallback.
 */
package com.mivorio.dev127586.app859697;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours from a theme overlay named by a theme attribute, e.g. toolbar_theme.
 */
final class ThemeAttrs {

    private ThemeAttrs() {
    }

    /** The resource (a style) that the context theme's attribute points at, or 0 when unset. */
    static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value; an attribute missing from the
        // theme gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the style laid over it. */
    static Resources.Theme getThemeStyle(Context context, int styleResId) {
        Resources.Theme theme = context.getResources().newTheme();
        // Working on a copy leaves the context's own theme unchanged; force true lets the style
        // override values the theme already sets.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The theme's primary text colour (white when it has none). */
    static int getForegroundColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary text colour, or color when it has none. */
    static int getTintedColor(Resources.Theme theme, int color) {
        return getColor(theme, android.R.attr.textColorSecondary, color);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, fallback);
        } finally {
            // Recycled in finally so the array is returned even if getColor throws.
            a.recycle();
        }
    }
}
