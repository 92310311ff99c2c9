/*
 * Reads colours and resource ids from theme attributes and derives the player controls' main and
 * "off" colours from a theme's primary text colour. The attribute readers return 0 when the theme
 * lacks a value. getAccentColor and getSecondaryColor treat that 0 as "none" and replace it with
 * the default or a half-transparent accent.
 */
package com.calrera.muraioffline;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;

/** Colours of the toolbar theme for the player controls. */
public final class ThemeUtils {
    /** The controls' colour when a theme gives none (white at 87 %). */
    private static final int DEFAULT_COLOR = 0xDFFFFFFF;

    private ThemeUtils() {
    }

    /** Colour of a theme attribute (the default colour of a colour state list), 0 if none. */
    public static int resolveColor(Context context, int attrRes) {
        // The TypedArray is recycled in finally because obtained arrays must be returned, even
        // when the read throws.
        TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** Resource id a theme attribute points to, 0 if none. */
    public static int getAttrResourceId(Context context, int attrRes) {
        TypedArray a = context.obtainStyledAttributes(new int[] { attrRes });
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    /**
     * Wraps the context so attribute lookups resolve against themeRes, layered on the context's
     * own theme.
     */
    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Control colour of a theme: its primary text colour. */
    public static int getPrimaryColor(Context themed) {
        return getAccentColor(resolveColor(themed, android.R.attr.textColorPrimary));
    }

    /** Colour of "off" indicators in a theme whose controls use primaryColor. */
    public static int getSecondaryColor(Context themed, int primaryColor) {
        return getSecondaryColor(resolveColor(themed, android.R.attr.textColorPrimary), primaryColor);
    }

    public static int getThemeTextColor(Context context, int themeRes) {
        return resolveColor(themedContext(context, themeRes), android.R.attr.textColorPrimary);
    }

    /** Control colour for a theme text colour; the default when the theme has none. */
    public static int getAccentColor(int textColor) {
        return textColor != 0 ? textColor : DEFAULT_COLOR;
    }

    /** The text colour where the accent differs from it, else the accent at half its alpha. */
    public static int getSecondaryColor(int textColor, int accentColor) {
        if (textColor != 0 && textColor != accentColor) {
            return textColor;
        }
        // Keeps the RGB and halves the alpha. For 0xDFFFFFFF the alpha is 0xDF (223); shifted
        // right 25 and back left 24 it becomes 0x6F (111), giving 0x6FFFFFFF. A text colour equal
        // to the accent, as from getPrimaryColor, also ends here.
        return (accentColor & 0x00FFFFFF) | ((accentColor >>> 25) << 24);
    }
}
