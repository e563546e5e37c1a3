package com.garvalix.mp3.offline.sheikh.abdullah.kamel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Colors of the current theme and of the toolbar theme, for the audio screens' controls.
 */
final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    /** The color a theme attribute holds, directly or through a color resource. */
    static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
        {
            return value.data;
        }
        return ContextCompat.getColor(context, value.resourceId);
    }

    /** The resource id a reference attribute holds, 0 when the theme does not set it. */
    static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
        {
            return 0;
        }
        return value.resourceId;
    }

    /** True when the style's primary text color is light, so the style is a dark one. */
    static boolean isDarkTheme(Context context, int themeResId)
    {
        TypedArray values = context.obtainStyledAttributes(themeResId, new int[] {android.R.attr.textColorPrimary});
        int color = values.getColor(0, Color.BLACK);
        values.recycle();
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5;
    }

    /** The color of active controls: white on a dark theme, 87 % black on a light one. */
    static int getTextColor(boolean dark)
    {
        return dark ? Color.WHITE : 0xDE000000;
    }

    /** The active color dimmed for controls that are off. */
    static int getInactiveColor(boolean dark, int activeColor)
    {
        return ((dark ? 0x80 : 0x61) << 24) | (activeColor & 0x00FFFFFF);
    }
}
