package com.weldero.mobile.android.captiva;

import android.app.Activity;
import android.hardware.SensorEvent;
import android.os.Bundle;

import emc.captiva.mobile.sdk.CameraController2;

import java.util.HashMap;

/**
 * The app's capture window: CaptureOverlayView over the camera preview, with its bubble level
 * moved by the gravity sensor when motion is checked.
 */
public class CustomWindow extends CameraController2 {
    /** The SDK's indicator id for gravity readings. */
    private static final int GRAVITY = 6;

    private final HashMap<String, Object> params;
    private CaptureOverlayView overlayView;

    public CustomWindow(Activity activity, String name, HashMap<String, Object> params) {
        this.params = params;
    }

    boolean useMotion() {
        return Boolean.TRUE.equals(params.get(CoreHelper.USE_MOTION));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overlayView = new CaptureOverlayView(this);
        setView(overlayView, null);
    }

    @Override
    public void onSensorChange(int indicator, boolean on, SensorEvent e, Object arg) {
        super.onSensorChange(indicator, on, e, arg);
        if (indicator == GRAVITY && e != null && overlayView != null)
            overlayView.moveTouchPoint(e.values[0], e.values[1]);
    }
}
