package com.weldero.mobile.android.appControllers;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * ShakeDetector, listens to the accelerometer and tells its listener when the device is shaken.
 */
public class ShakeDetector implements SensorEventListener {

    /**
     * Acceleration, in multiples of gravity, above which a reading counts as a shake.
     */
    private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;

    /**
     * Readings this soon after a shake belong to the same shake.
     */
    private static final long SHAKE_SLOP_MS = 500;

    /**
     * A pause this long without a shake starts the count again.
     */
    private static final long SHAKE_COUNT_RESET_MS = 3000;

    private OnShakeListener mListener = null;
    private long mShakeTimestamp = 0;
    private int mShakeCount = 0;

    public void setOnShakeListener(OnShakeListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (mListener == null) {
            return;
        }

        float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
        float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
        float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
        double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

        if (gForce <= SHAKE_THRESHOLD_GRAVITY) {
            return;
        }

        long now = SystemClock.elapsedRealtime();
        if (mShakeCount > 0 && now - mShakeTimestamp < SHAKE_SLOP_MS) {
            return;
        }
        if (now - mShakeTimestamp > SHAKE_COUNT_RESET_MS) {
            mShakeCount = 0;
        }

        mShakeTimestamp = now;
        mShakeCount++;
        mListener.onShake(mShakeCount);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    public interface OnShakeListener {
        void onShake(int count);
    }
}
