package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Helper for runtime permission checks and requests. Callers create plain instances of it; the
 * activity is never started. The answer goes to the asking activity, which hands it on to the
 * helper's onRequestPermissionsResult.
 */
public class PermissionsActivity extends Activity {

    private PermissionCallback mPermissionCallback;

    /**
     * Does this activity have specific permissions?
     * Returns true if it does, else false
     */
    public boolean hasPermission(final String[] permissionsArray, Activity activity) {
        // Below API level M, permissions are granted at install time, so every array counts as
        // held.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        boolean hasPermission = true;
        // An empty array leaves the result true. The loop stops at the first denied entry, so one
        // denial makes the whole result false.
        for (String permission : permissionsArray) {
            if (PackageManager.PERMISSION_DENIED == ContextCompat.checkSelfPermission(activity, permission)) {
                hasPermission = false;
                break;
            }
        }

        return hasPermission;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 10) {
            // Only the first result is checked. An empty grantResults, as when the request is
            // interrupted, goes to error().
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (mPermissionCallback != null) {
                    mPermissionCallback.success();
                }
            } else {
                if (mPermissionCallback != null) {
                    mPermissionCallback.error();
                }
            }
        }
    }

    public void requestPermission(final String[] permissions, final Activity activity, final PermissionCallback callback) {
        // Only one callback is kept per instance, so a later request replaces the earlier one.
        mPermissionCallback = callback;
        androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, 10);
    }

    public interface PermissionCallback {
        void success();
        void error();
    }
}
