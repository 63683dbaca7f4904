package com.obmeno.Nightingalebirdsounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The label of the screen at index, or the app's name for -1 or a screen that is not found.
     */
    public static String get(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Only a valid index is looked up. -1, or any index past the array's end, falls through to
        // the app's name.
        if (index >= 0 && index < classes.length) {
            try {
                // Entries are class names relative to the app's package, so the package name is
                // put in front.
                ComponentName component = new ComponentName(context,
                        context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(component, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // falls back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
