package com.dranoto.asset.ixritra.ui.utils;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionHandler {
    private static final String TAG = PermissionHandler.class.getSimpleName();

    /**
     * Stays 0 until requestPermissionsWithCode sends a request; results are matched against the
     * last code sent.
     */
    private int requestCode = 0;
    private AppCompatActivity activity;
    private String[] permissions;

    public PermissionHandler(final AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * @param permissions the permissions to check and request
     */
    public void setPermissions(String... permissions) {
        this.permissions = permissions;
    }

    /**
     * @param requestCode requestCode integer request code originated with requestPermissions(String[], int).
     * @param permissions permissions The requested permissions. Never null.
     * @param grantResults grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     * @return {@code true} If the request is matched with the checking request and all permissions have been granted,
     * {@code false} otherwise.
     */
    public boolean checkPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = false;

        // A result counts only if its code matches and it names the same permissions in the same
        // order. Any other result returns false.
        if (requestCode == this.requestCode && arePermissionsTheSame(permissions)) {
            boolean granted = true;
            // An empty grantResults array leaves granted true.
            for (int r : grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            result = granted;
        }

        return result;
    }

    /**
     * @param requestCode requestCode integer request code originated with requestPermissions(String[], int).
     */
    public void requestPermissionsWithCode(int requestCode) {
        // With no permissions set, nothing is requested and the stored request code stays
        // unchanged.
        if (permissions == null || permissions.length == 0)
            return;

        this.requestCode = requestCode;

        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * Check whether all permissions has been granted
     *
     * @return {@code true} If all permissions have been granted otherwise return {@code false}
     */
    public boolean hasGrantedAllPermissions() {
        // With no permissions set there is nothing to grant, so this reports true.
        if (permissions == null || permissions.length == 0)
            return true;

        for (String permission : permissions) {
            // Only PERMISSION_DENIED fails the check, and it is evaluated against the activity's
            // application context.
            if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_DENIED)
                return false;
        }

        return true;
    }

    /**
     * Check if the permissions set on this handler are the same as the provided {@code permissions}
     *
     * @param permissions permissions The requested permissions. Never null.
     * @return {@code true} If all of the provided {@code permissions}
     * are the same as the ones set on this handler, in the same order
     */
    private boolean arePermissionsTheSame(String[] permissions) {
        // Order matters here: the same permissions listed in a different order do not match.
        if (permissions.length != this.permissions.length)
            return false;

        for (int i = 0; i < permissions.length; i++) {
            if (!permissions[i].equals(this.permissions[i]))
                return false;
        }

        return true;
    }
}
