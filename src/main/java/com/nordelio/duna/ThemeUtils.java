/*
 * Reads colours and style ids from Android themes. The public resolveColor uses the context's own
 * theme, while getThemeById builds a separate theme from a style id, which can then be passed to
 * defaultTint and tintFor.
 */
package com.nordelio.duna;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils {

    /** The theme resource an attribute of the context's theme names, 0 when it names none. */
    static int resolveThemeId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    static Resources.Theme getThemeById(Context context, int themeId) {
        // newTheme starts empty rather than copying the context's theme.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /** The theme's primary text colour. */
    static int defaultTint(Resources.Theme theme) {
        return resolveColor(theme, android.R.attr.textColorPrimary);
    }

    /** The colour as the theme shows it disabled: faded by its disabledAlpha. */
    static int tintFor(Resources.Theme theme, int color) {
        TypedValue value = new TypedValue();
        // Without a disabledAlpha the opacity is halved, so an opaque 255 becomes
        // Math.round(127.5) = 128.
        float alpha = theme.resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(color) * alpha), Color.red(color), Color.green(color), Color.blue(color));
    }

    static int resolveColor(Context context, int attr) {
        return resolveColor(context.getTheme(), attr);
    }

    private static int resolveColor(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            // -1 as an ARGB int is opaque white.
            return -1;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        // Any other value, for example a colour state list resource, is read through the theme and
        // its default colour is returned.
        return theme.getResources().getColorStateList(value.resourceId, theme).getDefaultColor();
    }
}
