package com.torvevio.libye.elynaapp;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;

/** Reads colours and styles from themes. */
public class ThemeUtils {

    /** The colour the context's theme gives attr, or 0. */
    public static int resolveColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    /** The style or theme resource the context's theme gives attr, or 0 when it is not set. */
    public static int resolveThemeRes(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int res = a.getResourceId(0, 0);
        a.recycle();
        return res;
    }

    /** A new theme holding only the given style. */
    public static Resources.Theme loadTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's colorPrimary, or 0. */
    public static int getToolbarColor(Resources.Theme theme) {
        return getColor(theme, R.attr.colorPrimary, 0);
    }

    /** The theme's android:colorAccent, or fallback when it is not set. */
    public static int getAccentColor(Resources.Theme theme, int fallback) {
        return getColor(theme, android.R.attr.colorAccent, fallback);
    }

    /** The colour the theme gives attr, or fallback when it is not set. */
    static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray a = theme.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, fallback);
        a.recycle();
        return color;
    }
}
