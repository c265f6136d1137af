/*
 * Small replacement of the support library's ActivityCompat, written for this app (the support
 * library is not served here). Only the members the app calls, handing on to the Activity.
 * Before API 23 permissions are granted at install time, so there is nothing to ask.
 */
package android.support.v4.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return activity.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Before API 23 nothing reaches onRequestPermissionsResult, unlike the support
            // library, which posts the current results there.
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
