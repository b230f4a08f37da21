package com.lantavel.shakira;

import android.content.Context;
import android.content.res.TypedArray;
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
}
