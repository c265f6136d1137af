package com.jallafen.baltiyalili.baltiyalilisong.baltiyalilihamouda.baltiyaliliringtone;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Names of the app and its screens.
 */
public class AppInfo {

    /**
     * The title of the screen at activityIndex in activity_000_classes, or the app's name when the
     * index is -1 (a screen that is not listed).
     */
    public static String getName(Context context, int activityIndex) {
        PackageManager packageManager = context.getPackageManager();
        // Any negative index, not only -1, gives the app's name. An index past the end of the
        // array throws.
        if (activityIndex >= 0) {
            // Names are relative to the package: "Main" becomes "<package>.Main".
            String className = context.getResources().getStringArray(R.array.activity_000_classes)[activityIndex];
            try {
                return packageManager.getActivityInfo(new ComponentName(context.getPackageName(),
                        context.getPackageName() + "." + className), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // A listed class that is not in the manifest falls back to the app's name.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
