package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * Connects a CameraActivity with its CameraSurface and the view shown over the preview. The
 * default view is the CameraOverlayLayout built in onCreate. setActivity and setCameraSurface must
 * run before create and onCreate.
 */
public class CameraController2
{
	private static final String TAG = "g";
	
	private CameraSurface _cameraSurface;
	private RelativeLayout _rootLayout;
	private CameraActivity _activity;
	private View _view;
	private CameraOverlayLayout _cameraLayout;

	/**
	 * Capture states handed to the overlay's updateForState.
	 */
	public static final int CAPTURE_MODE_IDLE = 0;
	public static final int CAPTURE_MODE_CAPTURING = 1;
	public static final int CAPTURE_MODE_CONTINUOUS_CALLBACK = 2;
	public static final int CAPTURE_MODE_CONTINUOUS_CAPTURED = 3;

	/**
	 * Sensor indicator ids passed to setIndicatorVisible. LAST_SENSOR must stay equal to the
	 * highest id.
	 */
	public static final int LIGHT = 1;
	public static final int MOVEMENT = 2;
	static final int LEVEL = 3; ///< Level sensor
	public static final int FOCUS = 4; ///< Focus sensor
	public static final int QUALITY = 5; ///< Quality sensor
	static final int GRAVITY = 6;
	static final int LAST_SENSOR = GRAVITY;

	/**
	 * Rebuilds ConfigProvider.cropGuide from the view size, the best camera picture size, the
	 * configured output size and the overlay offsets. Returns the guide only when cropping to the guide is
	 * on; otherwise it marks the guide for direct mapping and returns null. Any exception is
	 * logged and gives null.
	 */
	private CropGuide getDimensionMapperForWindow()
	{
		try {
            CaptureSettings settings = ConfigProvider.getSettings();
            int viewWidth = _cameraSurface.getWidth();
            int viewHeight = _cameraSurface.getHeight();
            float picWidth = settings.getWidth();
            float picHeight = settings.getHeight();

            int orientation = _activity.getResources().getConfiguration().orientation;

            boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

            FloatPair offsets = new FloatPair(0.0f, 0.0f);
            // Only the default overlay reserves room for its buttons: their height in portrait,
            // their width in landscape.
            if (_view == _cameraLayout) {
                if(isPortrait)
                    offsets = new FloatPair(0.0f, CameraOverlayLayout.buttonSize.y);
                else
                    offsets = new FloatPair(CameraOverlayLayout.buttonSize.x, 0.0f);
            }

            Camera.Parameters cameraParams = _cameraSurface.getCameraParameters();
            if (cameraParams != null) {
                int rotation = _cameraSurface.computeDisplayRotation();
                // At 0 or 180 the view size is passed as is, at 90 or 270 swapped, to match the
                // camera axes. The chosen size is then put in portrait order when the screen is
                // portrait.
                switch (rotation) {
                    case 0:
                    case 180:
                        Camera.Size cameraSize = PictureCapture.getBestPictureSize(cameraParams, _cameraSurface.getWidth(), _cameraSurface.getHeight());
                        ConfigProvider.cropGuide = new CropGuide(new FloatPair(viewWidth, viewHeight), new FloatPair(isPortrait ? cameraSize.height : cameraSize.width, isPortrait ? cameraSize.width : cameraSize.height), new FloatPair(picWidth, picHeight), offsets);
                        break;
                    case 90:
                    case 270:
                    default:
                        Camera.Size size = PictureCapture.getBestPictureSize(cameraParams, _cameraSurface.getHeight(), _cameraSurface.getWidth());
                        ConfigProvider.cropGuide = new CropGuide(new FloatPair(viewWidth, viewHeight), new FloatPair(isPortrait ? size.height : size.width, isPortrait ? size.width : size.height), new FloatPair(picWidth, picHeight), offsets);
                        break;
                }
            }

            if (settings.isCropToGuide())
                return ConfigProvider.cropGuide;
            else {
                ConfigProvider.cropGuide.setUseDirectMapping(true);
                return null;
            }
        } catch (Exception ex) {
            Log.e(TAG, "Error in getDimensionMapperForWindow. Exception: " + ex.getMessage());
        }

        return null;
    }

	public final boolean areAllSensorsValid()
	{
		return _activity.allSensorsValid();
	}

	/**
	 * Requests that a new image be taken.
	 */
	public final void beginTakePicture()
	{
		PictureCapture.ensureNotCapturing(ConfigProvider.getSettings().isManualCapture());

		// Computed once and cached on CameraActivity for later captures.
		if (CameraActivity.guide == null)
			CameraActivity.guide = getDimensionMapperForWindow();

		onShowCaptureMode(CAPTURE_MODE_CAPTURING);

		ConfigProvider.lastCaptureTime = -1;
		_activity.beginTakePicture();
	}

	/**
	 * Cancels a picture request.
	 *
	 * @param cause the cause of the cancellation
	 */
	public final void cancelPicture(int cause)
	{
		_activity.cancelPicture(cause);
	}

	final void create()
	{
		_rootLayout = new RelativeLayout(_activity, null);

		_activity.rootLayout.addView(_rootLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Returns the activity hosting this controller.
	 *
	 * @return the currently-active activity
	 */
	public final Activity getActivity() {
		return _activity;
	}

	/**
	 * Returns the current camera parameters.
	 *
	 * @return the camera parameters, or {@code null} when no camera is open
	 */
	public final Camera.Parameters getCameraParameters()
	{
		return _cameraSurface.getCameraParameters();
	}

	/**
	 * Returns the rectangle of the camera preview surface.
	 *
	 * @return the camera preview as a rectangle
	 */
    @SuppressWarnings("WeakerAccess")
    protected final Rect getCameraPreview()
	{
		return new Rect( _cameraSurface.getLeft(),
				_cameraSurface.getTop(),
				_cameraSurface.getRight(),
				_cameraSurface.getBottom() );
	}

	/**
	 * Returns the rectangle associated with the displayed crop guide on the
	 * current preview.
	 *
	 * @return the crop guide rectangle, or an empty rectangle when none is available
	 */
	public final Rect getCropGuidelineForPreview()
	{
		// The cached guide wins. A new one is cached only when non-null, so without cropping to the guide
		// this recomputes on every call.
		if (CameraActivity.guide != null)
		{
			return CameraActivity.guide.getImageRect();
		}
		
		CropGuide gd = getDimensionMapperForWindow();
		if (gd != null)
		{
			CameraActivity.guide = gd;
			return gd.getImageRect();
		}
		
		// Empty when no guide can be built.
		return new Rect(0, 0, 0, 0);
	}


	/**
	 * Returns the current view of the controller.
	 *
	 * @return the active view for this controller
	 */
	public final View getView()
	{
		return _view;
	}

	/**
	 * Notifies the controller that picture-taking has been cancelled.
	 *
	 * @param cause the cause of the cancellation
	 */
	public void onCancelPicture(int cause)
	{
	}

	/**
	 * Notifies the controller that the device configuration has changed and
	 * lays out the default overlay again.
	 *
	 * @param newConfig the new configuration
	 */
	@SuppressWarnings("WeakerAccess")
	public void onConfigurationChanged(Configuration newConfig) {
		Log.d(TAG, String.format("onConfigurationChanged():  New orientation is %d.", newConfig.orientation));
		_cameraLayout.relayout();
	}

	/**
	 * Creates the default overlay and binds its capture, back and torch buttons.
	 *
	 * @param savedInstanceState the saved state
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		_cameraLayout = new CameraOverlayLayout(_activity, null);
		setView(_cameraLayout, null);

		Button captureButton = _cameraLayout.getCameraButton();
		if (captureButton != null)
		{
			captureButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick( View arg0 )
				{
					Activity activity = getActivity();
					Display display = activity.getWindowManager().getDefaultDisplay();
					int rotation = display.getRotation();

					int orientation = activity.getResources().getConfiguration().orientation;

					// Locks the activity to the orientation it is shown in, so the screen cannot
					// rotate during capture. Rotation together with the configuration tells
					// reverse from normal orientations.
					int screenOrientation = 1;
					switch(rotation)
					{
					case Surface.ROTATION_90:
						screenOrientation = (orientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					case Surface.ROTATION_180:
						if(orientation == Configuration.ORIENTATION_PORTRAIT)
							screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
						else
							screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					case Surface.ROTATION_270:
						screenOrientation = (orientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
						break;
					case Surface.ROTATION_0:
						screenOrientation = (orientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
						break;
					default:
						break;
					}

					Log.d(TAG, "rotation:" + rotation + " orientation:" + orientation + " screenOrientation:" + screenOrientation);

					activity.setRequestedOrientation(screenOrientation);

					beginTakePicture();
				}
			});
        }

		Button backButton = _cameraLayout.getBackButton();
		if (backButton != null)
		{
			backButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick( View arg0 )
				{
					cancelPicture(0);
				}
			});
		}

		Button torchButton = _cameraLayout.getTorchButton();
		if( torchButton != null )
		{
			torchButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick( View arg0 )
				{
					setTorch(!_cameraSurface.isFlashOn());
				}
			});
		}

		// No torch available? Then no need for a torch button.
		if(!_cameraSurface.supportsFlash())
			ConfigProvider.getSettings().setShowTorchButton(false);
	}

	/**
	 * Notifies the controller that the workflow is pausing.
	 */
	public void onPause() {}


	/**
	 * Notifies the controller that the workflow is resuming.
	 */
	public void onResume() {}

	/**
	 * Saves the state of options to recreate them later on.
	 *
	 * @param outState the in-progress state to preserve and restore
	 */
	public void onSaveInstanceState(Bundle outState)
	{
	}

	/**
	 * Notifies the controller that a sensor has changed.
	 *
	 * @param indicator the indicator to change
	 * @param on        specifies whether to turn on the indicator (visually)
	 * @param e         raw sensor event
	 * @param arg       variable argument
	 */
	public void onSensorChange(int indicator, boolean on, SensorEvent e, Object arg)
	{
		// Indicators exist only on the default overlay; a custom view gets no update.
		if (_view == _cameraLayout)
		{
			_cameraLayout.setIndicatorVisible(indicator, on);
			_cameraLayout.setOverlayActive(areAllSensorsValid());
		}
	}

	/**
	 * Shows the given capture state on the default overlay.
	 *
	 * @param captureState the state of the capture to set
	 */
	public void onShowCaptureMode(int captureState)
	{
		if (_view == _cameraLayout)
			_cameraLayout.updateForState(captureState);
	}

	/**
	 * Shows the given continuous capture state on the default overlay.
	 *
	 * @param capturing the capture state to set
	 */
	final void onShowContinuousMode(int capturing)
	{
		if (_view == _cameraLayout)
			_cameraLayout.updateForState(capturing);
	}

	/**
	 * Called when the controller is starting.
	 *
	 * @param isRestarting specifies whether the view is restarting
	 */
	public void onStart(boolean isRestarting) {}

	/**
	 * Notifies the controller that it is being stopped.
	 *
	 * @param finishing specifies whether the activity is finishing
	 */
	public void onStop(boolean finishing) {}

	final void setActivity(CameraActivity activity) {
		_activity = activity;
	}

	/**
	 * Resizes the camera preview. Has no effect while the default overlay is shown.
	 *
	 * @param rect the new camera preview dimensions, or {@code null} / empty for full size
	 */
    @SuppressWarnings("WeakerAccess")
    protected final void setCameraPreview(Rect rect)
	{
		// Resizing applies only to a custom view; the default overlay keeps the full-size preview.
		if (_view != _cameraLayout)
		{
			boolean noCrop = rect == null || rect.isEmpty();
			ViewGroup.LayoutParams params = _cameraSurface.getLayoutParams();

            // Margins position the preview only under RelativeLayout parameters; other layouts get
            // size only.
            if (params instanceof RelativeLayout.LayoutParams) {
                if (noCrop) {
                    ((RelativeLayout.LayoutParams) params).leftMargin = 0;
                    ((RelativeLayout.LayoutParams) params).topMargin = 0;

                } else {
                    ((RelativeLayout.LayoutParams) params).leftMargin = rect.left;
                    ((RelativeLayout.LayoutParams) params).topMargin = rect.top;
                }
            }

			if (noCrop)
			{
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			else
			{
				params.width = rect.width();
				params.height = rect.height();
			}

			_cameraSurface.setLayoutParams(params);
			// Rotation is recomputed after the resize.
			_cameraSurface.updateDisplayOrientation();
		}
	}

	final void setCameraSurface(CameraSurface surface)
	{
		_cameraSurface = surface;
	}

	/**
	 * Specifies a region of the preview to be used as the crop zone.
	 *
	 * @param rect the crop region, or {@code null} / empty for none
	 * @return the resulting crop rectangle, or the preview rectangle when no region is given
	 */
	public final Rect setCropZoneForPreview(Rect rect)
	{
		if ( rect != null && !rect.isEmpty() )
		{
			int orientation = _activity.getResources().getConfiguration().orientation;

			boolean isPortrait = (orientation == Configuration.ORIENTATION_PORTRAIT);

			// Get a reference to the picture size that the camera will use.
			Camera.Parameters cameraParams = _cameraSurface.getCameraParameters();
			// Needs an open camera, since getCameraParameters returns null without one.
			Camera.Size cameraSize = cameraParams.getPictureSize();

			CaptureSettings settings = ConfigProvider.getSettings();
			float picWidth = settings.getWidth();
			float picHeight = settings.getHeight();

			// The guide is created once; later calls only lay out its rectangles again.
			if (CameraActivity.guide == null) {
				CameraActivity.guide = new CropGuide(
						new FloatPair(rect.width(), rect.height()),
						new FloatPair(_cameraSurface.getWidth(), _cameraSurface.getHeight()),
						new FloatPair(isPortrait ? cameraSize.height : cameraSize.width, isPortrait ? cameraSize.width : cameraSize.height),
						new FloatPair(picWidth, picHeight)
				);
			}

			CameraActivity.guide.layoutRects(
					rect,
					new FloatPair(_cameraSurface.getWidth(), _cameraSurface.getHeight()),
					new FloatPair(isPortrait ? cameraSize.height : cameraSize.width, isPortrait ? cameraSize.width : cameraSize.height),
					new FloatPair(picWidth, picHeight)
			);

			return CameraActivity.guide.getImageRect();
		}

		// Without a region, the preview bounds come back unchanged.
		return new Rect(_cameraSurface.getLeft(), _cameraSurface.getTop(), _cameraSurface.getRight(), _cameraSurface.getBottom());

	}

	/**
	 * Turns the torch on (or off).
	 *
	 * @param on <code>true</code> to turn on the torch, <code>false</code> to turn it off
	 */
	public final void setTorch(boolean on)
	{
		_cameraSurface.setFlashOn(on);
	}

	/**
	 * Sets the view shown by the controller, replacing the current one.
	 *
	 * @param view   the view to display, or {@code null} for none
	 * @param layout the optional layout parameters
	 */
	public final void setView(View view, ViewGroup.LayoutParams layout)
	{
		// The old view is removed first, so a null view leaves none shown.
		if (_view != null)
		{
			_rootLayout.removeView(_view);
			_view = null;
		}

		if (view != null)
		{
			_view = view;
			if (layout == null)
				_rootLayout.addView(view);
			else
				_rootLayout.addView(view, layout);
		}
	}
}
