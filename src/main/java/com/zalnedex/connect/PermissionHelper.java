/*
 * Requests the app's Bluetooth scan, connect and location permissions in one platform call, and
 * checks single permissions against the granted state. start and checkPermissions make the same
 * request, whose answers come back through the activity's onRequestPermissionsResult under request
 * code 100.
 */
package com.zalnedex.connect;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Asks the platform for the app's permissions with request code 100. Location sits at index 1,
 * because the result handlers read grantResults[1] as the location result.
 */
public class PermissionHelper {
    private final Activity activity;

    private static final String[] PERMISSIONS = new String[] {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void checkPermissions() {
        activity.requestPermissions(PERMISSIONS, 100);
    }

    public void start() {
        checkPermissions();
    }

    /**
     * True only for PERMISSION_GRANTED, and it asks the context passed in, which need not be the
     * stored activity.
     */
    public boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
