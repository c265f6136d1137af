package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and themes from the current theme's attributes.
 */
public class ThemeUtils {

    /** The resource id the theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveThemeAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The colour the theme attribute holds, or 0 when the theme does not set it. */
    public static int resolveColorAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // An inline colour is in data; otherwise a colour resource id is looked up against the
            // theme.
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            if (value.resourceId != 0) {
                return context.getResources().getColor(value.resourceId, context.getTheme());
            }
        }
        // 0 is also transparent black, so callers cannot tell an unset attribute from a
        // transparent one.
        return 0;
    }

    /**
     * A new theme holding only this style, apart from the context's own theme.
     */
    public static Resources.Theme loadTheme(Context context, int themeResId) {
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeResId, true);
        return theme;
    }

    /** The theme's primary text colour, the colour of text and icons drawn on it; white if unset. */
    public static int extractColor(Resources.Theme theme) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, Color.WHITE);
        a.recycle();
        return color;
    }

    /**
     * The accent mixed half and half with the theme's background colour, for inactive controls;
     * the accent itself when the theme has no background colour.
     */
    public static int blendColor(Resources.Theme theme, int accentColor) {
        TypedArray a = theme.obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
        int background = a.getColor(0, accentColor);
        a.recycle();
        // Accent (255,0,0) on a white background gives (255,127,127). The accent's alpha is kept,
        // and the background's alpha is ignored.
        return Color.argb(Color.alpha(accentColor),
                (Color.red(accentColor) + Color.red(background)) / 2,
                (Color.green(accentColor) + Color.green(background)) / 2,
                (Color.blue(accentColor) + Color.blue(background)) / 2);
    }
}
