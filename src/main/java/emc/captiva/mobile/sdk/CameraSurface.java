/*
 * Owns the back-facing camera for a preview surface. The constructor picks the first back camera
 * and tries to open it. surfaceCreated reopens it if needed and hooks up focus reporting.
 * surfaceChanged sets picture and preview size, focus, white balance and torch, then restarts the
 * preview. surfaceDestroyed releases the camera. The fields camera, flashOn and displayOrientation
 * are shared by all of these steps, and takePicture runs a focus step before each capture.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.io.IOException;
import java.util.List;

@SuppressLint({ "InlinedApi", "ViewConstructor" })
class CameraSurface extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "CameraSurface";
	// Null until openCamera succeeds and again after surfaceDestroyed; the methods here that touch
	// it check for null first or go through supportsFlash.
	private Camera camera;
	private Camera.PreviewCallback previewCallback;
	// Stays -1 when findCameraId finds no back-facing camera.
	private int cameraId;
	// The rotation last applied to the camera. surfaceCreated sets it to -1, and
	// computeDisplayRotation only returns 0 to 359, so the next updateDisplayOrientation always
	// applies the rotation again.
	private int displayOrientation;
	// The requested torch state. It is kept even while no camera is open, so surfaceChanged can
	// apply it later.
	private boolean flashOn = false;
	private MotionSensorListener focusListener = null; 

	// A RuntimeException while opening is logged and reported with code 1 instead of thrown. The
	// camera then stays null and surfaceCreated tries again.
	CameraSurface(Context context, Camera.PreviewCallback callback)
	{
		super(context);
		previewCallback = callback;
		getHolder().addCallback(this);
		cameraId = findCameraId();
		try
		{
			openCamera();
		}
		catch( RuntimeException e )
		{
			Log.e(TAG, "Failed to initialize camera.", e);
			ConfigProvider.reportError(1, e);
		}
	}

	// Returns the index of the first back-facing camera in enumeration order, or -1 if there is
	// none.
	private int findCameraId()
	{
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int index = 0; index < numberOfCameras; index++)
		{
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(index, cameraInfo);
			if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
			{
				Log.d(TAG, String.format("Camera found at id %d.", index));
				return index;
			}
		}

		return -1;
	}
	
	// Does nothing unless sensor focus is enabled. The listener is called on the UI thread with
	// moving = !focused, and the context must be an Activity for the cast to work.
	private void notifyFocusState(final boolean focused) 
	{
		if( ConfigProvider.getSettings().isSensorFocus() )
		{
			final boolean moving = !focused;
			Activity cameraActivity = (Activity)this.getContext();
			cameraActivity.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					if(focusListener != null)
						focusListener.notifyFocusMoving( moving );
				}
				
			});
		}
	}
	
	// Returns 0 when the camera is already open, otherwise the checkPermission result.
	// PERMISSION_GRANTED is 0 and denied is negative, so callers treat rc >= 0 as success.
	private int openCamera()
	{
		// Ensure that we only open the camera if it isn't already open.
		if( camera != null )
			return 0;

		// Open the currently configured camera id, so long as we didn't fail
		// to obtain camera permission.
		Context ctx = getContext();
		int rc = ctx.checkPermission(android.Manifest.permission.CAMERA, android.os.Process.myPid(),
				android.os.Process.myUid());
		if( rc >= 0 )
		{
			camera = Camera.open(cameraId);
		}
		else
		{
			Log.w(TAG, "There is no permission to use camera");
			ConfigProvider.reportError(1, new Exception("No camera permission"));
		}

		return rc;
	}

	int getDisplayOrientation()
	{
		return displayOrientation;
	}

	Camera.Parameters getCameraParameters()
	{
		return null == camera ? null : camera.getParameters();
	}

	// Subtracts the display rotation from the sensor mounting angle; adding 360 before the modulo
	// keeps the result non-negative. Example: sensor 90 with ROTATION_0 gives (90 - 0 + 360) % 360
	// = 90, and with ROTATION_90 it gives 0.
	int computeDisplayRotation()
	{
		android.hardware.Camera.CameraInfo ci = new android.hardware.Camera.CameraInfo();
		android.hardware.Camera.getCameraInfo(cameraId, ci);
		Activity activity = (Activity)getContext();
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();

		int localRotation = 0;
		switch (rotation)
		{
			case Surface.ROTATION_90:
				localRotation = 90;
				break;

			case Surface.ROTATION_180:
				localRotation = 180;
				break;

			case Surface.ROTATION_270:
				localRotation = 270;
				break;

			case Surface.ROTATION_0:
			default:
				localRotation = 0;
				break;
		}

		return (ci.orientation - localRotation + 360) % 360;
	}

	boolean isFlashOn()
	{
		return flashOn;
	}

	void setFocusListener(MotionSensorListener Listener) 
	{
	    focusListener = Listener;
	}
	
	// Applies the rotation only when it changed, which avoids a needless setParameters call.
	// setRotation turns the saved JPEG the same way as the preview.
	void updateDisplayOrientation()
	{
		if( (getContext() instanceof Activity) && (camera != null) )
		{
			int displayRotation = computeDisplayRotation();

			if( displayOrientation != displayRotation )
			{
				displayOrientation = displayRotation;
				camera.setDisplayOrientation(displayRotation);

				// Set the picture orientation
				Camera.Parameters parameters = camera.getParameters();
				parameters.setRotation(displayRotation);
				camera.setParameters(parameters);
			}
		}
	}

	// The state is stored before the support check, so it still takes effect in a later
	// surfaceChanged even when no camera is open now.
	void setFlashOn(boolean state)
	{
		flashOn = state;

		if( !supportsFlash() )
			return;

		Camera.Parameters parameters;
		parameters = camera.getParameters();
		parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH
				: Camera.Parameters.FLASH_MODE_OFF);
		camera.setParameters(parameters);
	}

	// Clears the preview callback before stopping, so no further frames reach previewCallback.
	public void stopPreview()
	{
		if( camera != null )
		{
			camera.setPreviewCallback(null);
			camera.stopPreview();
		}
	}

	// True only when an open camera lists torch mode; devices with no flash report a null or
	// torch-less list.
	boolean supportsFlash()
	{
		if( camera == null )
			return false;

		Camera.Parameters p = camera.getParameters();
		List<String> modes = p.getSupportedFlashModes();
		return modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH);
	}

	// With no camera, the callback gets null data at once so the caller still hears back.
	// Otherwise focus is first reported as moving, and the path to capture depends on the current
	// focus mode.
	void takePicture(final Camera.PictureCallback callback)
	{
		if( camera == null )
		{
			Log.d(TAG, "CameraSurface.takePicture() ERROR STATE - _camera is null, calling camera's picture callback with null args.");
			callback.onPictureTaken(null, null);
			return;
		}

		// Camera must be in focus before starting capture
		final Camera.Parameters parameters = camera.getParameters();
		String focusMode = parameters.getFocusMode();
		
		Camera.AutoFocusCallback autoFocusCb = new Camera.AutoFocusCallback() {

			@Override
			public void onAutoFocus(boolean focus, Camera camera) {
				notifyFocusState( focus );
				Log.d(TAG, "Step 3: Executing Camera.takePicture() onAutoFocus ...");
				camera.takePicture(null, null, callback);			
			}			
		};
	   	
		notifyFocusState( false );
		Log.d(TAG, "Step 2: Preparing Camera.takePicture() ...");
		switch(focusMode)
		{
			// A single focus cycle runs, and the picture is taken in autoFocusCb whether or not
			// focus succeeded.
			case  Camera.Parameters.FOCUS_MODE_AUTO:
				Log.d(TAG, "Step 3: FOCUS_MODE_AUTO, kicking off autofocus ...");
				camera.autoFocus(autoFocusCb);
				break;
	
			// In continuous mode, autoFocus reports the current focus state. If it is focused the
			// picture is taken at once. If not, the mode switches to AUTO for one full cycle, and
			// cb restores CONTINUOUS_PICTURE on the same parameters object before capturing.
			case Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE:
				 camera.autoFocus(new Camera.AutoFocusCallback() {
	                public void onAutoFocus(boolean success, Camera camera) {
	                	CameraSurface.this.camera.cancelAutoFocus();
	                    Camera.AutoFocusCallback cb = new Camera.AutoFocusCallback() {
	                        public void onAutoFocus(boolean focus, Camera camera) {
	                        	CameraSurface.this.camera.cancelAutoFocus();
	                			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
	                			camera.setParameters(parameters);
	                			notifyFocusState(true);
	            				CameraSurface.this.camera.takePicture(null, null, callback);
	                        }
	                    };
	
	                    // Capture right away when focused; otherwise run a full auto-focus cycle first.
	                    if (success) {
	                    	Log.d(TAG, "Step 3: FOCUS_MODE_CONTINUOUS_PICTURE, focus = true...");
	                		notifyFocusState(true);
	        				CameraSurface.this.camera.takePicture(null, null, callback);
	                    } else {
	                    	Log.d(TAG, "Step 3: FOCUS_MODE_CONTINUOUS_PICTURE, focus = false, kicking off a full cycle autoFocus ...");
	                        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
	                        camera.setParameters(parameters);
	                        camera.autoFocus(cb);
	                    }
	                }
	            });
				break;
	
			// Other focus modes, such as fixed ones, skip focusing: focus is reported as done and
			// the picture is taken right away.
			default:
				Log.d(TAG, "Step 3: Executing Camera.takePicture() ...");
				notifyFocusState(true);
				camera.takePicture(null, null, callback);
				break;
		}
	}

	// Runs the full camera setup on each size change. Parameters are applied only while the
	// preview is stopped.
	@SuppressLint("NewApi")
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
		Log.d(TAG, String.format("Entering CameraSurface.surfaceChanged(). input parameters, width = %d, height = %d, ratio = %.2f",
				width, height, (float)width/(float)height));
		ConfigProvider.checkState();

		if( camera != null )
		{
			try
			{
				Camera.Parameters parameters = camera.getParameters();
				ViewGroup.LayoutParams params = getLayoutParams();
				int Width = 0, Height = 0;

				// A full-size layout passes 0 by 0 to the size chooser. Otherwise the surface size
				// is swapped unless the rotation is 0 or 180; for example 1080x1920 at rotation 90
				// becomes 1920x1080.
				if((params.width == ViewGroup.LayoutParams.MATCH_PARENT) && 
						(params.height == ViewGroup.LayoutParams.MATCH_PARENT)) {
					Width = 0;
					Height = 0;
				} else {
					int displayRotation = computeDisplayRotation();
					boolean isLandscape = displayRotation == 0 || displayRotation == 180;
					
					if(isLandscape) {
						Width = width;
						Height = height;
					} else {
						Width = height;
						Height = width;
					}
				}
				
				// Fallback: use the largest picture size and a preview size chosen for its aspect
				// ratio, for example 4000/3000 = 1.33.
				if (!PictureCapture.setPreviewAndPictureSize(parameters, Width, Height))
				{
					Camera.Size size = PictureCapture.getLargestPictureSize(parameters);
					if(size != null)
					{
						Log.d(TAG, String.format("DebugAspect: surfaceChanged, set picture size, width: %d, height: %d, ratio: %.2f", size.width, size.height, (float)size.width/(float)size.height));
						parameters.setPictureSize(size.width, size.height);
						PictureCapture.setBestPreviewSize(parameters, (float)size.width / size.height);
					}
				}

				// Later calls win. The first listed mode is replaced by AUTO when it is offered,
				// and CONTINUOUS_PICTURE takes priority over both.
				List<String> modes = parameters.getSupportedFocusModes();
				if(modes != null && !modes.isEmpty())
				{
					parameters.setFocusMode(modes.get(0));
					if(modes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
					{
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
					}
					
					Log.d(TAG, "Manufacturer: " + android.os.Build.MANUFACTURER + ", model: " + android.os.Build.MODEL);
					if(modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
						parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
					
				}

				List<String> wbModes = parameters.getSupportedWhiteBalance();
				if( wbModes != null && wbModes.contains(Camera.Parameters.WHITE_BALANCE_AUTO))
				{
					parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
				}

				// Set flash mode if the phone has flash
				if( supportsFlash() )
				{
					parameters.setFlashMode(flashOn ? Camera.Parameters.FLASH_MODE_TORCH
							: Camera.Parameters.FLASH_MODE_OFF);
				}
				// The preview is stopped, then the callbacks, parameters, display and rotation are
				// set, and only then is the preview started again.
				camera.stopPreview();
				// stopPreview drops the focus move callback, so it is bound again here.
				if(focusListener != null)
				{
					camera.setAutoFocusMoveCallback( focusListener.getAutoFocusCallback() );
				}
				camera.setPreviewCallback(previewCallback);
				camera.setParameters(parameters);
				camera.setPreviewDisplay(holder);
				updateDisplayOrientation();
				camera.startPreview();
			}
			catch( IOException e )
			{
				// Only IOException, which setPreviewDisplay declares, is caught here. It is
				// reported with code 1 and the capture is cancelled with cause 2.
				Log.e(TAG, "Failed to initialize camera.", e);
				ConfigProvider.reportError(1, e);
				((CameraActivity)this.getContext()).cancelPicture(2);
			}
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void surfaceCreated(SurfaceHolder holder)
	{
		ConfigProvider.checkState();
		// Forces updateDisplayOrientation to apply the rotation again on the newly opened camera.
		displayOrientation = -1;

		try
		{
			int rc = openCamera();
			// A negative rc means permission was denied and cancels with cause 3; an exception
			// while opening cancels with cause 2.
			if( rc >= 0 )
			{
				// Without a torch, the torch button is not shown.
				if( !supportsFlash() )
					ConfigProvider.getSettings().setShowTorchButton(false);	
			}
			else
			{
				((CameraActivity)this.getContext()).cancelPicture(3);
			}
		}
		catch( RuntimeException e )
		{
			Log.e(TAG, "Failed to initialize camera!", e);
			ConfigProvider.reportError(1, e);
			((CameraActivity)this.getContext()).cancelPicture(2);
		}
		
		// Bind the Camera focus listener for this camera
		if( camera != null )
		{
			if(focusListener != null)
			{
				camera.setAutoFocusMoveCallback( focusListener.getAutoFocusCallback() );
			}
			
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// Nulls the field after release so that openCamera opens the camera again on the next
		// surfaceCreated.
		if( camera != null )
		{
			Log.d(TAG, "In CameraSurface.surfaceDestroyed(), stopping preview and releasing Camera...");
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
			Log.d(TAG, "Done stopping preview and releasing Camera.");
		}
	}
}
