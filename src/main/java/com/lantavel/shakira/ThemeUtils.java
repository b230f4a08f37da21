package com.lantavel.shakira;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads the values the screens take from the app's theme.
 */
public final class ThemeUtils
{
    private ThemeUtils() {}


    /** Whether the theme gives a column width for grids. */
    public static boolean hasColumnWidth(Context context)
    { return context.getTheme().resolveAttribute(R.attr.column_width, new TypedValue(), true); }


    /** The theme's column width for grids, in pixels. */
    public static int getColumnWidth(Context context)
    {
        final TypedArray a = context.obtainStyledAttributes(new int[] { R.attr.column_width });
        final int width = a.getDimensionPixelSize(0, 0);
        a.recycle();
        return width;
    }


    /** The resource a theme attribute names, 0 when the theme has none. */
    public static int resolveThemeAttr(Context context, int attr)
    {
        final TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }


    /** A context with the theme overlay laid over the context's theme. */
    public static Context createThemedContext(Context context, int themeResId)
    { return new ContextThemeWrapper(context, themeResId); }


    /** The colour of a theme attribute, black when the theme has none. */
    public static int resolveColor(Context context, int attr)
    {
        final TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        final int color = a.getColor(0, Color.BLACK);
        a.recycle();
        return color;
    }


    /** The colour of primary text in the theme, which icons and text on it take. */
    public static int getPrimaryColor(Context themedContext)
    { return resolveColor(themedContext, android.R.attr.textColorPrimary); }


    /** The colour of secondary text in the theme; the primary colour at half strength when it has none. */
    public static int getSecondaryColor(Context themedContext, int primaryColor)
    {
        final TypedArray a = themedContext.obtainStyledAttributes(new int[] { android.R.attr.textColorSecondary });
        final int color = a.getColor(0, (primaryColor & 0x00FFFFFF) | 0x80000000);
        a.recycle();
        return color;
    }
}
