package com.obmeno.Nightingalebirdsounds;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes.
 */
public final class ThemeHelper {
    private ThemeHelper() {
    }

    /**
     * The theme resource an attribute points at, or 0 when it is not set.
     */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is false, so a reference is kept and value.data is the theme's resource id,
        // not what it resolves to.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE)
            return value.data;
        return 0;
    }

    public static Context wrap(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return Color.TRANSPARENT;
        // A colour given as a resource, such as a selector, has a type below the colour range. Its
        // default colour is used.
        if (value.resourceId != 0 && value.type < TypedValue.TYPE_FIRST_COLOR_INT)
            return context.getResources().getColorStateList(value.resourceId).getDefaultColor();
        return value.data;
    }

    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The active colour at 40% opacity, so an off toggle reads as dimmed against the same background.
     */
    public static int getInactiveTextColor(Context context, int activeColor) {
        // Keeps RGB and sets alpha to 0x66 (102/255, about 40%): 0xFF202020 gives 0x66202020. The
        // incoming alpha is dropped.
        return (activeColor & 0x00FFFFFF) | (0x66 << 24);
    }
}
