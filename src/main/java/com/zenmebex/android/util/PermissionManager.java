/*
 * Asks the user for storage write permission when it is not yet held.
 */
package com.zenmebex.android.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

public class PermissionManager {
    /** Asks for the permission unless it is granted; needs API 23. */
    public static void requestWriteExternalStoragePermission(Activity activity, int requestCode) {
        // When the permission is already granted, nothing is asked and no result callback follows.
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The answer arrives in the activity's onRequestPermissionsResult with this
            // requestCode.
            activity.requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
    }
}
