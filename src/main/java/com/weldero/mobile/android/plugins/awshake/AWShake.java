/*
 * Reports accelerometer shakes to the web app through a kept callback. execute records the
 * activity and callback. enableShake then clears any earlier detector and registers a new
 * ShakeDetector on the default accelerometer at UI rate. disableShake, also run on reset and
 * destroy, unregisters it.
 */
package com.weldero.mobile.android.plugins.awshake;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.weldero.mobile.android.appControllers.ShakeDetector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;

public class AWShake extends CordovaPlugin {
	// Constants
	private static final String ACTION_ENABLE_SHAKE = "enableShake";
	private static final String ACTION_DISABLE_SHAKE = "disableShake";

	// Variables
	private Activity mActivity;
	private CallbackContext mCallbackContext = null;

	private SensorManager mSensorManager;
	private Sensor mAccelerometer;
	private ShakeDetector mShakeDetector;

	/**
	 * Disable accelerometer and reset variables
	 */
	private void disableShake() {
		// Unregistering needs both objects; mSensorManager itself is left set.
		if (mSensorManager != null && mShakeDetector != null) {
			mShakeDetector.setOnShakeListener(null);
			mSensorManager.unregisterListener(mShakeDetector);
		}
		mAccelerometer = null;
		mShakeDetector = null;
	}

	/**
	 * Enable accelerometer to detect shakes
	 */
	private void enableShake() {
		// Clearing first keeps repeated enableShake calls from leaving an earlier detector
		// registered alongside the new one.
		disableShake();

		// Get an instance of the SensorManager
		mSensorManager = (SensorManager) mActivity.getSystemService(Context.SENSOR_SERVICE);
		// Without a sensor service or an accelerometer, enabling returns with no result sent to
		// the callback.
		if (mSensorManager == null)
			return;

		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (mAccelerometer == null)
			return;

		mShakeDetector = new ShakeDetector();
		// Answers through whichever callback the latest execute stored, kept so that every shake reaches it.
		mShakeDetector.setOnShakeListener(count -> {
			PluginResult result = new PluginResult(PluginResult.Status.OK);
			// Keeping the callback lets one JavaScript callback receive every later shake instead
			// of only the first.
			result.setKeepCallback(true);
			mCallbackContext.sendPluginResult(result);
		});
		mSensorManager.registerListener(mShakeDetector, mAccelerometer, SensorManager.SENSOR_DELAY_UI);
	}

	@Override
	public void onReset() {
		disableShake();
	}

	@Override
	public void onDestroy() {
		disableShake();
	}

	/**
	 * Action methods called by embedded library
	 */
	@Override
	public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) {
		mActivity = this.cordova.getActivity();
		this.mCallbackContext = callbackContext;

		if (ACTION_ENABLE_SHAKE.equals(action)) {
			enableShake();
			return true;
		}

		if (ACTION_DISABLE_SHAKE.equals(action)) {
			// disableShake sends no result to this callback.
			disableShake();
			return true;
		}

		return false;
	}
}
