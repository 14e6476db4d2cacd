/*
 * Static helpers that read colours and styles from a context's theme and derive contrast and faded
 * colours from a background colour.
 */
package com.zenvinia.quranpage30;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme lookups for the colours of the music controls. Two ways are in use: the text colours of
 * the toolbar theme (resolveThemeResId, themedContext, getTextColor, getSecondaryTextColor), or
 * colours worked out from the toolbar theme's background (getThemeBackgroundColor,
 * getContrastColor, getDisabledColor).
 */
public class ThemeAttrs {
    /** The style a theme attribute names, or 0 when the theme does not set it. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // The final true resolves through references to the actual style resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeRes) {
        // Lays the given theme over the context's own, so its attributes win.
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getColor(Context context, int attr) {
        // 0 is a fully transparent colour, returned when the theme lacks the attribute.
        return colorOf(context, attr, 0);
    }

    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return colorOf(context, android.R.attr.textColorSecondary, fallback);
    }

    public static int getThemeBackgroundColor(Context context, int themeRes) {
        // Reads colorBackground from the given theme rather than the context's own.
        return getColor(themedContext(context, themeRes), android.R.attr.colorBackground);
    }

    /** Black or white, whichever reads better on the background. */
    public static int getContrastColor(int background) {
        // Luminance runs from 0 for black to 1 for white; a white background (1.0) gives black
        // text, a dark grey one white.
        return ColorUtils.calculateLuminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /** The accent faded halfway into the background. */
    public static int getDisabledColor(int background, int accent) {
        // Ratio 0.5 takes each channel halfway, alpha included: accent 0xFFFF0000 on 0xFFFFFFFF
        // gives 0xFFFF7F7F or close to it.
        return ColorUtils.blendARGB(accent, background, 0.5f);
    }

    private static int colorOf(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[] { attr });
        int color = values.getColor(0, fallback);
        // A TypedArray must be recycled once read, so the colour is copied out first.
        values.recycle();
        return color;
    }
}
