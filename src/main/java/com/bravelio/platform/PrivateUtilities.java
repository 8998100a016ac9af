/*
 * Provides tagged debug and error logging that stays off until enabled, and a check that the
 * Bluetooth permissions required for the running API level are granted.
 */
package com.bravelio.platform;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * PrivateUtilities contains private utilities for the SDK.
 */
class PrivateUtilities {

    /**
     * Contains the logging prefix.
     */
    private String _logPrefix = null;
    void setLogPrefix(String logPrefix)
    { _logPrefix = logPrefix; }

    /**
     * Static, so enableLogging on any instance turns logging on or off for every instance, while
     * each instance keeps its own tag.
     */
    private static boolean _enabled = false;
    void log(String message)
    {
        if(_enabled==false){
            return;
        }
        Log.d(_logPrefix,message);
    }

    void error(String message)
    {
        if(_enabled==false){
            return;
        }
        Log.e(_logPrefix,message);
    }

    void enableLogging(boolean enable)
    {
        _enabled = enable;
    }

    public static boolean hasScanningPermissions(Context context) {
        // API 31 is Android 12. Below it, BLUETOOTH, BLUETOOTH_ADMIN and ACCESS_FINE_LOCATION must
        // all be granted; from it, BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be. Any one missing
        // permission makes the result false.
        if (Build.VERSION.SDK_INT < 31) {
            boolean perm1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
            boolean perm2 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED;
            boolean perm3 = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if(!perm1 || !perm2 || !perm3){
                return false;
            }
        } else { // Running Android 12 (S) or higher
            boolean perm1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
            boolean perm2 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
            if(!perm1 || !perm2){
                return false;
            }
        }
        return true;
    }
}
