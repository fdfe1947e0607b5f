/*
 * Turns Android sensor events and camera autofocus movement into good or bad results for one
 * MotionCallback, tagged with CameraController2 constants. startListening registers the sensors
 * the settings ask for, and stopListening removes them. onSensorChanged dispatches each event by
 * sensor type. The last gravity vector is shared state: movement is measured as the accelerometer
 * reading minus gravity, and levels come from a rotation matrix built from gravity and the
 * magnetic field. Light readings are smoothed across events, and the autofocus callback is exposed
 * so the camera can report focus movement here.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

/**
 * Sensor event listener for receiving motion sensor events
 *
 */
class MotionSensorListener implements SensorEventListener {

    private final static String LOG_TAG = MotionSensorListener.class.getSimpleName();

    interface MotionCallback {
        void onMotionResult(int motion, boolean isGood, SensorEvent sensorEvent);
    }


    private final SensorManager sensorManager;
    private final MotionCallback callback;
    private final CaptureSettings settings;
    /**
     * Last gravity reading. It starts at zero, so until a gravity event arrives the movement delta
     * equals the raw acceleration and no rotation matrix can be built.
     */
    private float[] gravity;
    private boolean calibrating;
    /**
     * When set, levels are judged against these captured angles. While null, pitch and roll are
     * judged against zero.
     */
    private float[] baseLevels;
    /**
     * A running average that starts at the light threshold and moves 20% toward each reading. With
     * a threshold of 50 and readings of 0 it goes 40, 32, 25.6.
     */
    private float smoothedLight = ConfigProvider.getInstance().getLightThreshold();


    @SuppressLint("NewApi")
    public MotionSensorListener(SensorManager sensorManager, MotionCallback callback, CaptureSettings settings) {
        this.sensorManager = sensorManager;
        this.callback = callback;
        this.settings = settings;
        this.gravity = new float[3];
        this.gravity[2] = this.gravity[1] = this.gravity[0] = 0;
        this.calibrating = false;
        this.baseLevels = null;


        final MotionSensorListener listener = this;

        // Autofocus movement arrives from the camera through this callback, outside the sensor
        // system, and is routed to notifyFocusMoving.
        autoFocusCallback = new Camera.AutoFocusMoveCallback() {
            @Override
            public void onAutoFocusMoving(boolean start, Camera camera) {
                listener.notifyFocusMoving(start);
            }
        };
    }


    /**
     * Magnitude of the vector divided by standard gravity in m/s², so (0, 0, 9.81) gives 1.0.
     */
    private double computeGForce(float[] array) {
        double motion = Math.sqrt(array[0] * array[0] + array[1] * array[1] + array[2] * array[2]);
        return motion / 9.81;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor sensor = sensorEvent.sensor;

        switch (sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                handleAccelerometer(sensorEvent);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                handleRotation(sensorEvent);
                break;
            case Sensor.TYPE_GRAVITY:
                handleGravity(sensorEvent);
                break;
            case Sensor.TYPE_LIGHT:
                handleLight(sensorEvent);
                break;
            default:
                break;
        }
    }

    private void handleGravity(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;
        gravity[0] = values[0];
        gravity[1] = values[1];
        gravity[2] = values[2];
        // Gravity is always reported as good. The event is passed so the receiver can read the
        // values.
        callback.onMotionResult(CameraController2.GRAVITY, true, sensorEvent);
    }

    private void handleLight(SensorEvent sensorEvent) {
        // lighting only returns one value which shows how much light there is
        float light = sensorEvent.values[0];

        // smooth the data
        this.smoothedLight = smoothedLight * 0.8f + light * 0.2f;

        // below the threshold we get a warning
        if (smoothedLight >= ConfigProvider.getInstance().getLightThreshold()) {
            callback.onMotionResult(CameraController2.LIGHT, true, sensorEvent);
        } else {
            callback.onMotionResult(CameraController2.LIGHT, false, sensorEvent);
        }




    }


    private void handleAccelerometer(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;

        // measure linear acceleration in real-time

        float threshold = ConfigProvider.getInstance().getMotionThreshold();

        Log.v(LOG_TAG, String.format("ACCEL: (%.2f,%.2f,%.2f)", values[0], values[1], values[2]));
        float[] delta = new float[3];
        delta[0] = Math.abs(values[0] - gravity[0]);
        delta[1] = Math.abs(values[1] - gravity[1]);
        delta[2] = Math.abs(values[2] - gravity[2]);

        // Only controls the extra logging, which happens when the delta exceeds 3 g.
        if (computeGForce(delta) > 3l) {

            Log.v(LOG_TAG, String.format("motion (%.2f,%.2f,%.2f) gravity (%.2f,%.2f,%.2f) ", values[0], values[1], values[2], gravity[0], gravity[1], gravity[2]));
            Log.v(LOG_TAG, String.format("motion %.2f    gravity %.2f    delta %.2f ", computeGForce(values), computeGForce(gravity), computeGForce(delta)));
        }

        // Any single axis over the threshold marks movement as bad. With a threshold of 1.5, a
        // delta of (0.2, 2.0, 0.1) is bad.
        if (delta[0] > threshold || delta[1] > threshold || delta[2] > threshold) {
            Log.v(LOG_TAG, String.format("motion (%.2f,%.2f,%.2f) gravity (%.2f,%.2f,%.2f) ", values[0], values[1], values[2], gravity[0],
                    gravity[1], gravity[2]));
            Log.v(LOG_TAG, String.format("    delta (%.2f,%.2f,%.2f) ", delta[0], delta[1], delta[2]));
            callback.onMotionResult(CameraController2.MOVEMENT, false, sensorEvent);
        } else {
            callback.onMotionResult(CameraController2.MOVEMENT, true, sensorEvent);
        }


    }

    private void handleRotation(SensorEvent sensorEvent) {
        float[] values = sensorEvent.values;
        float[] R = new float[9];
        // getRotationMatrix returns false when gravity is unusable, for example while it is still
        // all zero. In that case no LEVEL result is sent.
        if (SensorManager.getRotationMatrix(R, null, gravity, values)) {
            // convert rotation matrix to azimuth, pitch and roll
            float[] l = new float[3];
            // Fills l with azimuth, pitch and roll in radians.
            SensorManager.getOrientation(R, l);


            Log.v(LOG_TAG, String.format("LEVELS: (%.2f,%.2f,%.2f)", l[0], l[1], l[2]));

            // calibrate logic
            if (calibrating) {
                Log.d(LOG_TAG, "level calibrated");
                this.calibrating = false;
                // Keeps this array as the reference. l is freshly allocated on each call, so later
                // events don't change it.
                this.baseLevels = l;
            }

            // allowed deviation is 5 degrees (in radians)
            boolean isGood = true;
            if (this.baseLevels != null) {
                // Logs pitch, roll, azimuth, in that order.
                Log.v(LOG_TAG, String.format("base (%.2f,%.2f,%.2f) current (%.2f,%.2f,%.2f) ", baseLevels[1], baseLevels[2], baseLevels[0], l[1],
                        l[2], l[0]));
                // calculate the change from the base levels

                if (Math.abs(l[0] - baseLevels[0]) > 0.08726646F) {
                    // azimuth
                    isGood = false;
                } else if (Math.abs(l[1] - baseLevels[1]) > 0.08726646F) {
                    // pitch
                    isGood = false;
                } else if (Math.abs(l[2] - baseLevels[2]) > 0.08726646F) {
                    // roll
                    isGood = false;
                }


            } else {
                // pitch and roll should be zero for best image
                if (Math.abs(l[1]) > 0.08726646F) {
                    // pitch
                    isGood = false;
                } else if (Math.abs(l[2]) > 0.08726646F) {
                    // roll
                    isGood = false;
                }
            }

            // LEVEL is reported on every event for which a rotation matrix could be built.
            callback.onMotionResult(CameraController2.LEVEL, isGood, sensorEvent);

        }


    }

    private Camera.AutoFocusMoveCallback autoFocusCallback;

    /**
     * Returns the single callback instance created in the constructor.
     */
    @SuppressLint("NewApi")
    Camera.AutoFocusMoveCallback getAutoFocusCallback() {
        return autoFocusCallback;
    }

    void notifyFocusMoving(boolean start) {
        // Focus counts as good only once movement has stopped. The event is null, so receivers
        // must allow a null event for FOCUS.
        callback.onMotionResult(CameraController2.FOCUS, start == false, null);
    }


    /**
     * Each setting registers only its own sensors. Orientation results need gravity data, which is
     * registered only when the motion sensor is on.
     */
    public void startListening() {

        if (settings.isSensorMotion()) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (settings.isSensorLight()) {
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT), SensorManager.SENSOR_DELAY_NORMAL);
        }

        if (settings.isSensorFocus()) {

            // Magnetic events feed handleRotation, whose result is tagged LEVEL.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }


    public void stopListening() {
        // Removes every sensor registered to this listener. The autofocus callback is not
        // affected.
        sensorManager.unregisterListener(this);
    }
}
