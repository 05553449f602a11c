/*
 * Requests and checks a set of runtime permissions for one activity. Call setPermissions first.
 * requestPermissionsWithCode then asks the system and remembers the code. The activity's
 * permission-result callback passes its arguments to checkPermissionResult, which accepts them
 * only for that code and the same permissions in the same order. hasGrantedAllPermissions reads
 * the current grant state without prompting.
 */
package ai.dalridex.ixritra.permission;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionHandler {

    private static final String TAG = "PermissionHandler";
    private AppCompatActivity activity;
    private String[] permissions;
    /**
     * Updated only when a request is actually sent, so it stays 0 until the first non-empty
     * request.
     */
    private int requestCode = 0;

    public PermissionHandler(AppCompatActivity activity) {
        this.activity = activity;
    }

    public void setPermissions(String... permissions) {
        this.permissions = permissions;
    }

    /**
     * Returns true only when the code matches, the permission arrays match element by element, and
     * every grant result is PERMISSION_GRANTED. An empty grantResults array passes the loop and
     * yields true.
     */
    public boolean checkPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == this.requestCode && arePermissionsTheSame(permissions)) {
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        } else {
            return false;
        }
        return true;
    }

    public void requestPermissionsWithCode(int requestCode) {
        // With null or empty permissions nothing is sent, and the stored request code keeps its
        // previous value.
        if (permissions != null && permissions.length != 0) {
            this.requestCode = requestCode;
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    public boolean hasGrantedAllPermissions() {
        boolean hasGranted = true;

        // With no permissions configured the loop is skipped and the result is true.
        if (permissions != null && permissions.length != 0) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(activity.getApplicationContext(), permission) == PackageManager.PERMISSION_DENIED) {
                    hasGranted = false;
                    break;
                }
            }
        }

        return hasGranted;
    }

    /**
     * Order-sensitive: the same permissions listed in a different order count as different.
     */
    private boolean arePermissionsTheSame(String[] permissions) {
        if (permissions.length != this.permissions.length) {
            return false;
        }
        for (int i = 0; i < permissions.length; i++) {
            if (!permissions[i].equals(this.permissions[i])) {
                return false;
            }
        }
        return true;
    }
}
