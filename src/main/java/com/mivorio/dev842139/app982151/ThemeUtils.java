/*
 * Resolves theme attributes into resource ids and colours, and wraps a context in a theme so the
 * same lookups read that theme's values. Each colour lookup reads one attribute through a
 * TypedArray and recycles it straight away.
 */
package com.mivorio.dev842139.app982151;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the audio pages colour their playback controls with the toolbar theme's
 * colours and tint the repeat indicator with colorPrimary.
 */
public class ThemeUtils {

    /** The resource id a theme attribute holds, 0 if the theme has none. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a chain of references is followed to its end, so the id of the
        // final resource comes back.
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context seen through the given theme (e.g. the toolbar's ThemeOverlay). */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The foreground colour of a themed context: its primary text colour. */
    public static int getControlColor(Context themed) {
        return resolveColor(themed, android.R.attr.textColorPrimary);
    }

    /** The colour of inactive controls: the secondary text colour, or the active colour dimmed. */
    public static int getInactiveColor(Context themed, int activeColor) {
        // Halves the alpha and keeps the RGB: for 0xFF112233 the top seven alpha bits, 0x7F, go
        // back into the alpha byte, giving 0x7F112233.
        int dimmed = (activeColor & 0x00ffffff) | ((activeColor >>> 25) << 24);
        TypedArray a = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
        // The dimmed colour is used only when the theme has no secondary text colour.
        int color = a.getColor(0, dimmed);
        a.recycle();
        return color;
    }

    /** The colour value of a theme attribute (a colour state list gives its default colour). */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        // A theme without the attribute yields 0, which is fully transparent black.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
