/*
 * Tracks the device location through one shared instance. startMonitoring stores a one-shot
 * completion callback. It then enables tracking at once, or first asks for location permission
 * through PermissionsActivity. A denial shows a toast, stops tracking and fires the callback; a
 * grant enables tracking. Enabling fires the callback, seeds mLocation from the last known passive
 * fix and then the network fix, and registers for network updates that keep mLocation current
 * until stopMonitoring. getCoordinates turns mLocation into a string.
 */
package com.weldero.mobile.android.appControllers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.weldero.mobile.android.activities.PermissionsActivity;

/**
 * LocationController, controls location monitoring
 */
public class LocationController implements LocationListener {

    private static final String DEFAULT_LOCATION = "";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile LocationController mInstance = null;

    /**
     * Latest known fix, or null until one is obtained.
     */
    private Location mLocation = null;
    private LocationManager mLocationManager;
    private LocationListener mLocationListener = null;
    private LocationPermissionCallback mPermissionCallback = null;

    /**
     * Both the coarse and fine location permissions are checked and requested together.
     */
    public static final String[] PERMISSIONS = {

        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_FINE_LOCATION
    };


    public static LocationController getInstance() {

        if (mInstance == null) {
            synchronized (LocationController.class) {
                if (mInstance == null) {
                    mInstance = new LocationController();
                }
            }
        }
        return mInstance;
    }

    private LocationController() {

        // Do nothing
    }

    private void enableLocationManager (Activity activity) {

        // The callback fires before any location is read, so coordinates read inside onComplete
        // show whatever fix was stored earlier.
        notifyCallback ();

        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean network_enabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // This listener only stores each new fix. It is kept in a field so stopMonitoring can
        // unregister it.
        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                mLocation = location;
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };

        // Only coarse permission is checked here. Without it, no fix is read and no updates are
        // registered, though the callback has already fired.
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The passive provider may return null, which replaces any earlier fix with null.
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            mLocation = loc;

            // See if we can update to a better location
            if (network_enabled) {

                // Zero minimum time and distance ask for every update the network provider
                // produces.
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);
                loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                // A network fix, when one exists, is preferred over the passive one.
                if (loc != null) {
                    mLocation = loc;
                }
            }
        }
    }

    /*
     * Notifies and clears the permission callback
     */
    private void notifyCallback () {

        if (mPermissionCallback != null) {
            mPermissionCallback.onComplete();
            // Cleared after firing, so the callback runs at most once per startMonitoring call.
            mPermissionCallback = null;
        }
    }

    public interface LocationPermissionCallback {
        void onComplete();
    }

    public String getCoordinates () {

        // Latitude and longitude are separated by one space. For example, 51.5 and -0.12 give
        // "51.5 -0.12". DEFAULT_LOCATION is returned while no fix is known.
        return (mLocation == null) ? DEFAULT_LOCATION : mLocation.getLatitude() + " " + mLocation.getLongitude();
    }

    public boolean hasPermissions(String[] permissions, Activity activity) {

        // If Build.VERSION is < Marshmallow we get permission at install
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        PermissionsActivity pa = new PermissionsActivity ();
        return pa.hasPermission(permissions, activity);
    }

    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    public void requestPermissions(String[] permissions, final Activity activity) {

        PermissionsActivity permissionsActivity = new PermissionsActivity ();

        permissionsActivity.requestPermission(permissions, activity, new PermissionsActivity.PermissionCallback() {
            @Override
            public void error() {

                // On denial, tracking is stopped and the waiting callback is still completed.
                Toast.makeText(activity, "Permission Denied", Toast.LENGTH_SHORT).show();
                stopMonitoring();
                notifyCallback ();
            }

            @Override
            public void success() {

                enableLocationManager(activity);
            }
        });
    }

    public void startMonitoring(Activity activity, LocationPermissionCallback permissionCallback) {

        mPermissionCallback = permissionCallback;

        if (hasPermissions(PERMISSIONS, activity)) {
            enableLocationManager(activity);
        } else {
            requestPermissions(PERMISSIONS, activity);
        }
    }

    public void stopMonitoring () {

        if (mLocationManager != null) {
            // The manager is nulled so that repeated calls do nothing. Updates resume only through
            // a later startMonitoring.
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
    }

}
