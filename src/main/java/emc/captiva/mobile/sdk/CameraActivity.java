/*
 * Runs a camera screen that waits for the device sensors to settle, takes a picture, then crops,
 * checks, saves and hands the image to the user callbacks held in ConfigProvider settings.
 * beginTakePicture starts a background loop that polls sensorStates. Motion-sensor and
 * preview-frame callbacks fill sensorStates, and the preview callback also writes the quality
 * slot. When the loop ends it asks CameraSurface for a picture, and PictureTakenCallback starts
 * saveTask to process it. In continuous mode, saveTask's onPostExecute calls beginTakePicture
 * again, so capture runs as a loop until a FrameListener result or a cancel ends it. previousImage
 * and loadReturnImage are shared across the UI thread and the worker tasks and are guarded by
 * imageLock.
 */
package emc.captiva.mobile.sdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Window;
import android.widget.RelativeLayout;

import emc.captiva.mobile.sdk.FrameListener.ContinuousCaptureResult;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity that is started only through launchCamera after the permission check; the
 * CameraController2 it gets from the settings draws the UI and receives every sensor, mode and
 * cancel event.
 */
public final class CameraActivity extends Activity
{
	/**
	 * Camera.PictureCallback that receives the JPEG bytes of a taken picture on the UI thread,
	 * restarts the preview and hands the bytes to a background task on the owning activity.
	 */
	class PictureTakenCallback implements PictureCallback
	{
		final CameraActivity activity;

		PictureTakenCallback(CameraActivity activity)
		{
			this.activity = activity;
		}

		/**
		 * Builds and starts the background task that handles one captured picture in both single
		 * and continuous mode, storing it in activity.saveTask so cancelSaveTask, onPause and
		 * onBackPressed can stop it.
		 */
		private void _startContinuousCapture(final CaptureSettings captureConfig, final CaptureCallback userPictureCallback, final FrameListener frameListener, final byte[] pictureData)
		{
			// Start a task to run in the background and post the processed image back to the user callback.  This line of code is executed on the UI thread.

			// Additional params for the user's frame listener, e.g. the image data similarity:
			final Map<String, Object> additionalParams = new HashMap<String, Object>();

			// The task's result carries the processed bytes and the FrameListener verdict;
			// onPostExecute uses both to decide whether to finish the activity or to start the
			// next capture cycle.
			activity.saveTask = new AsyncTask<byte[], Void, CaptureResult>()
			{
				// Stays true unless a FrameListener is set and the quality test fails. In single
				// mode it is therefore always true, which makes onPostExecute always finish the
				// capture.
				boolean goodQuality = true;
				// Left at 0 when there is no previous image to compare with, so the first frame of
				// a session always reports a similarity of 0.
				double similarity = 0.0d;

				@Override
				protected CaptureResult doInBackground(byte[]... params)
				{
					Log.d(TAG, "Step 5.1: In Continuous capture task: " + activity.saveTask);
					CaptureResult result = new CaptureResult();

					RawImage decodedPicture = null;
					RawImage captureImage = null;

					final int[] points = new int[8];

					try
					{
						// Returns either the original bytes or a guide-cropped JPEG; under
						// matchesFlags(4) it also stores a decoded copy in loadReturnImage, which
						// the next branch reuses instead of decoding again.
						result.imageData = processImage(pictureData, captureConfig);

						// if no frame listener is present - the picture is not analyzed
						if (frameListener != null)
						{
							RawImage rawPicture;
							// The loadReturnImage is owned by the activity, so only the locally
							// decoded image is released by this method; the finally block frees
							// decodedPicture and never rawPicture.
							if (captureConfig.matchesFlags(4))
								rawPicture = activity.loadReturnImage;
							else
							{
								decodedPicture = FileHelper.decode(result.imageData);
								rawPicture = decodedPicture;
							}

							if (captureConfig.isSensorQuality())
							{
								// Fills points with the four detected corners, which
								// notifySensorQuality passes to the UI when measure mode is on.
								goodQuality = testQuality(rawPicture, captureConfig, points);
							}

							Log.d(TAG, "Step 6: Created background thread to process the continuously captured image and send it to the user callback.");

							// check if 2 consecutive frames are similar
							captureImage = new RawImage();
							// A reduced gray copy is what gets compared with the previous frame,
							// which keeps the similarity check cheap and independent of the
							// full-size picture.
							rawPicture.decimateToGray(2, captureImage);

							// previousImage is also freed by cancelPicture, onDestroy and
							// onCancelled on other threads, so the null check and the comparison
							// must run under the same lock.
							synchronized (activity.imageLock)
							{
								Log.d(TAG, String.format("CC - Similarity - previous image address: %d, current image address: %d, good quality: %b",
										activity.previousImage != null ? activity.previousImage.getHandle() : -1L,
										captureImage.getHandle(), goodQuality));

								if (activity.previousImage != null)
									similarity = captureImage.compareTo(activity.previousImage);
							}
							// Scales the compareTo result by 100 before it is reported; for
							// example 0.87 becomes 87.0 in the "Similarity" parameter.
							similarity *= 100d;

							Log.d(TAG, String.format("CC - Sending image and similarity data to the user callback newImage().  Similarity: %s", Double.toString(similarity)));
						}

						// Setting the reference to null after freeing it keeps the finally block
						// from freeing the same image a second time.
						releaseImage(decodedPicture);
						decodedPicture = null;

						// UI changes are posted because this code runs on the AsyncTask worker
						// thread; the quality result is reported to the UI whether it is good or
						// bad.
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								if (goodQuality)
								{
									Log.d(TAG, "CC - Setting continuous capture state to CALLBACK.");
									captureWindow.onShowContinuousMode(CameraController2.CAPTURE_MODE_CONTINUOUS_CALLBACK);
								}
								notifySensorQuality(goodQuality, captureConfig, points);
							}
						});

						// A bad-quality frame or a cancel skips saving and the FrameListener call,
						// so no file is written and the previous reference frame is kept.
						if (goodQuality && !activity.pictureCanceled)
						{
							result.imageData = saveImageFile(result.imageData, captureConfig, additionalParams);

							// saveImageFile does not throw on file errors; it records them under
							// "error", and they are reported here while processing continues.
							if (additionalParams.containsKey("error"))
							{
								ConfigProvider.reportError(0, (Throwable) additionalParams.get("error"));
							}

							if (frameListener != null)
							{
								// Boxed as a Double; this map is also passed to a
								// PictureTakenListener in onPostExecute, so it carries "FileName",
								// "Similarity" and any "error" to both callbacks.
								additionalParams.put("Similarity", similarity);
								releaseLoadReturnImage(captureConfig);

								ContinuousCaptureResult ccr = frameListener.analyzeFrame(result.imageData, additionalParams);

								Log.d(TAG, String.format("CC - User callback newImage() returned: %s .  Exiting the background image capture thread.", ccr));
								result.result = ccr;

								// keep the current image for the next similarity check
								if (ccr != ContinuousCaptureResult.ContinuousCaptureContinueWithPrevious)
								{
									// The current gray image becomes the reference for the next
									// frame unless the listener asked to keep comparing against
									// the previous one; the old reference is freed first.
									synchronized (activity.imageLock)
									{
										freeCurrentImage();
										activity.previousImage = captureImage;
									}
									// Clearing the local reference moves ownership to
									// previousImage, so the releaseImage below does not free the
									// image now in use as the reference.
									captureImage = null;
									Log.d(TAG, "CC - Similarity, replaced previous with current");
								}
							}
						}

						// Frees the gray copy whenever it was not kept as the reference, for
						// example after a bad-quality frame or a ContinueWithPrevious result.
						releaseImage(captureImage);
						return result;
					}
					catch (Exception ex)
					{
						// Resets the capture mode before the exception propagates so the capture
						// state does not stay active after a failed cycle.
						PictureCapture.resetCaptureMode();
						throw ex;
					}
					finally
					{
						releaseImage(decodedPicture);
					}
				}

				protected void onPostExecute(CaptureResult result)
				{
					try
					{
						Log.d(TAG, "CC - onPostExecute, isCancelled: " + this.isCancelled());

						// Exits when the frame was good and the verdict is neither Continue nor
						// ContinueWithPrevious; a null verdict, as in single mode where no
						// FrameListener runs, also counts as an exit.
						boolean exitContinuous = goodQuality && (result.result != ContinuousCaptureResult.ContinuousCaptureContinue && result.result != ContinuousCaptureResult.ContinuousCaptureContinueWithPrevious);

						if (exitContinuous)
						{
							Log.d(TAG, "CC - Exiting continuous capture by calling finish() on the CameraActivity.");
							finishCapture();

							// A PictureTakenListener receives the bytes plus the parameter map, a
							// RawPictureListener only the bytes; the bytes are null when
							// saveImageFile returned null because hasFlags(1) was false.
							if (userPictureCallback != null)
							{
								releaseLoadReturnImage(captureConfig);
								if (userPictureCallback instanceof PictureTakenListener)
									((PictureTakenListener) userPictureCallback).onPictureTaken(result.imageData, additionalParams);
								else if (userPictureCallback instanceof RawPictureListener)
									((RawPictureListener) userPictureCallback).onRawPictureTaken(result.imageData);

							}
							// After the final callback the similarity reference is no longer
							// needed, so it is freed before returning.
							freeCurrentImage();
							return;
						}
						else if (goodQuality)
						{
							// good quality time to callback
							Log.d(TAG, "(UI) CC - Setting continuous capture state to CAPTURED.");
							captureWindow.onShowContinuousMode(CameraController2.CAPTURE_MODE_CONTINUOUS_CAPTURED);
						}

						// From the second cycle on, the wait before the sensor check uses the
						// continuous delay, because beginTakePicture sleeps for getCaptureDelay.
						if (frameListener != null && !captureConfig.isManualCapture())
						{
							Log.d(TAG, "CC - Continuous capture mode sets Capture Delay before beginTakePicture");
							// getCaptureDelay is the delay beginTakePicture sleeps for, so this sets
							// the next cycle's delay.
							captureConfig.setCaptureDelay(captureConfig.getContinuousCaptureDelay());
						}

						// Continue getting best fit images and sending them to the user.
						// Call the picture taking algorithm again to start this process.
						if (!captureConfig.isManualCapture())
						{
							Log.d(TAG, "CC - Continuing capturing by calling CameraActivity.beginTakePicture().");
							// Starts the next cycle; a bad-quality frame also reaches this point,
							// so the capture is retried rather than ended.
							beginTakePicture();
						}
						else
						{
							// In manual mode the loop stops here and the next picture waits for a
							// shutter press in the capture window.
							captureWindow.onShowCaptureMode(CameraController2.CAPTURE_MODE_IDLE);
							Log.d(TAG, "CC - Entering idle mode awaiting CaptureWindow.beginTakePicture() (i.e. shutter press).");
						}
					}
					catch (Exception ex)
					{
						PictureCapture.resetCaptureMode();
						throw ex;
					}
				}

				@Override
				protected void onCancelled()
				{
					// Runs instead of onPostExecute after cancelSaveTask, so the images held for
					// the next cycle are freed here rather than there.
					Log.d(TAG, "CC - AsyncTask.onCancelled() for _continuousCaptureTask.");
					freeCurrentImage();
					freeLoadReturnImage("CC - AsyncTask.onCancelled freeing load return image");
				}
			};
			activity.saveTask.execute(pictureData);
		}

		/**
		 * Restarts the preview for a valid picture, or cancels the whole capture with reason 2
		 * when the bytes or the camera are missing.
		 */
		private void handlePictureData(CaptureCallback userPictureCallback, FrameListener frameListener, Camera camera, byte[] pictureData)
		{
			try
			{
				// With no callback at all the activity is finished, but the method still continues
				// to the data check below.
				if (userPictureCallback == null && frameListener == null)
				{
					// This should never happen.
					Log.e(TAG, "Both the picture callback and continuous capture callbacks are null in Camera.PictureCallback().");

					activity.finishCapture();
				}

				Log.d(TAG, String.format("The Camera's onPictureCallback is in %s mode", userPictureCallback != null ? "single picture " : "continuous capture"));

				// bad capture:
				if (pictureData == null || camera == null)
				{
					activity.cancelPicture(2);
					Log.d(TAG, "In continuous capture mode and the Camera.PictureCallback has null data or null camera.  Activity finished and exiting the callback.");
					return;
				}

				Log.d(TAG, "Step 5: Starting camera preview back up.");
				// The legacy Camera API stops the preview after takePicture, so it must be
				// restarted for the next continuous cycle and for the preview-quality checks.
				camera.startPreview();
			}
			catch (Exception ex)
			{
				PictureCapture.resetCaptureMode();
				throw ex;
			}
		}

		/**
		 * Process the captured image, send it to the user's listener and start the camera back up.
		 */
		public void onPictureTaken(final byte[] pictureData, final Camera camera)
		{
			Log.d(TAG, "(UI) Step 4: Entered Camera.PictureCallback onPictureCallback() to process captured image.");

			// Runs before anything else in the callback; every later failure path calls
			// PictureCapture.resetCaptureMode.
			PictureCapture.updateCaptureMode();

			final CaptureSettings captureConfig = ConfigProvider.getSettings();

			CaptureCallback userPictureCallback = captureConfig.getPictureCallback();
			FrameListener frameListener = captureConfig.getFrameListener();

			handlePictureData(userPictureCallback, frameListener, camera, pictureData);
			// Repeats the check made in handlePictureData so no processing task starts after that
			// method has already cancelled the capture.
			if (pictureData == null || camera == null)
				return;

			// Clears any earlier cancel so that saveImageFile and the save task do not treat this
			// new picture as cancelled.
			activity.pictureCanceled = false;

			// The original JPEG bytes are handed to the task, which runs processImage on them off
			// the UI thread.
			_startContinuousCapture(captureConfig, userPictureCallback, frameListener, pictureData);
		}
	}

	/**
	 * Holds what saveTask passes from doInBackground to onPostExecute: the continuous-capture
	 * verdict, null in single mode, and the processed image bytes.
	 */
	class CaptureResult
	{
		public ContinuousCaptureResult result;
		public byte[] imageData;
	}

	/**
	 * Static and reset to null in onCreate; while it stays null, processImage returns pictures
	 * uncropped and the preview check uses an empty guide rectangle.
	 */
	static CropGuide guide;

	final static String TAG = CameraActivity.class.getSimpleName();
	/**
	 * Indexed by the same positions as sensorStates when the states are logged, so both arrays
	 * must keep the same length of six.
	 */
	private static final String[] SENSOR_NAMES = { "Light", "Movement", "Level", "Focus", "Quality", "Gravity" };

	private static final int NO_ERROR = -1;

	private CameraSurface previewSurface;
	private final String torchKey = "CameraActivityTorch";
	CameraController2 captureWindow;
	private final int unusedLimit = 50;
	RelativeLayout rootLayout;
	private AsyncTask<Void, Void, Void> captureTask;
	private MotionSensorListener sensorMonitor;

	private final int sensorCount = 3;
	/**
	 * sensorCount times 2 gives six slots: indices 0 to 3 are written by motion callbacks as
	 * sensor number minus 1, and index 4 holds the latest quality result.
	 */
	private boolean[] sensorStates = new boolean[sensorCount * 2];

	/**
	 * Gray copy of the last accepted continuous frame, kept for the similarity check of the next
	 * frame; guarded by imageLock.
	 */
	RawImage previousImage = null;
	/**
	 * Decoded picture kept alive under matchesFlags(4) between processImage and the callbacks;
	 * guarded by imageLock.
	 */
	RawImage loadReturnImage = null;

	/**
	 * Guards previousImage and loadReturnImage, which are touched from the UI thread, saveTask and
	 * the lifecycle methods.
	 */
	private final Object imageLock = new Object();

	AsyncTask<byte[], Void, CaptureResult> saveTask;
	private AsyncTask<RawImage, Void, Void> previewTask;

	/**
	 * Set by cancelPicture and cleared in onPictureTaken; the save task reads it to skip saving,
	 * and saveImageFile reads it to delete a file it just wrote.
	 */
	boolean pictureCanceled;

	private PictureCallback pictureCallback = new PictureTakenCallback(this);

	/**
	 * Checks that all four quad corners lie inside the reference area less a 2% margin on each
	 * side; for a width of 1000, x must stay between 20 and 980.
	 */
	private static boolean isQualityGood(int[] skewPoints, int referenceWidth, int referenceHeight)
	{
		// Integer division rounds the margins down; for example a width of 1999 gives a minimum x
		// of 39.
		int minx = referenceWidth / 50;
		int maxx = referenceWidth * 98 / 100;
		int miny = referenceHeight / 50;
		int maxy = referenceHeight * 98 / 100;

		if (skewPoints.length < 8)
			return false;

		// * 0--1
		// * | |
		// * 3--2

		boolean isGood = skewPoints[0] >= minx && skewPoints[1] >= miny && skewPoints[2] <= maxx && skewPoints[3] >= miny && skewPoints[4] <= maxx && skewPoints[5] <= maxy && skewPoints[6] >= minx
				&& skewPoints[7] <= maxy;
		if (!isGood)
			Log.d(TAG, "Quality check failed on edges");

		return isGood;
	}

	/**
	 * Returns 3 when the camera permission is denied, 4 when a save under hasFlags(2) targets
	 * external storage without write permission, and NO_ERROR otherwise.
	 */
	private static int checkPermissions(Context context, CaptureSettings settings)
	{
		if (context.checkPermission(Manifest.permission.CAMERA, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_DENIED)
			return 3;

		String cropPath = settings.getCropPath();
		if (settings.hasFlags(2))
		{
			if (cropPath != null && checkStoragePermission(context, cropPath) == PackageManager.PERMISSION_DENIED)
				return 4;
		}
		return NO_ERROR;
	}

	/**
	 * Scales the guide rectangle from picture coordinates into the frame's pixel grid and crops
	 * the frame in place; with a 4000x3000 picture and a 640x480 frame, a left edge of 1000 maps
	 * to 160.
	 */
	private static void mapGuideRect(Size previewSize, Rect guideRect, RawImage rawInput)
	{
		FloatPair scale = computeScale(previewSize.width, previewSize.height, rawInput.getWidth(), rawInput.getHeight());

		rawInput.crop(new Rect(Math.round(guideRect.left * scale.x), Math.round(guideRect.top * scale.y), Math.round(guideRect.right * scale.x), Math.round(guideRect.bottom * scale.y)));
	}

	/**
	 * Both steps are always taken together so that closing the activity also resets the capture
	 * mode.
	 */
	final void finishCapture()
	{
		finish();
		PictureCapture.resetCaptureMode();
	}

	/**
	 * Unlike releaseLoadReturnImage, this frees the image directly and ignores the flags; it is
	 * used on destroy, cancel and replacement.
	 */
	final void freeLoadReturnImage(String message)
	{
		synchronized (imageLock)
		{
			freeImage(loadReturnImage, message);
			loadReturnImage = null;
		}
	}

	/**
	 * Errors from free are logged and swallowed so callers such as cancelPicture and onDestroy can
	 * go on with their cleanup.
	 */
	final void freeCurrentImage()
	{
		synchronized (imageLock)
		{
			try
			{
				if (previousImage != null)
				{
					Log.d(TAG, String.format("CC - Freed previous image %d", previousImage.getHandle()));
					previousImage.free();
					previousImage = null;
				}
			}
			catch (Exception ex)
			{
				Log.d(TAG, "CC - " + ex.getMessage());
			}
		}
	}

	final void releaseImage(RawImage image)
	{
		if (image != null)
			image.free();
	}

	private void freeImage(RawImage image, String message)
	{
		if (image != null)
		{
			Log.d(TAG, message);
			image.free();
		}

	}

	/**
	 * Returns the long side of the display divided by the short side, whatever the orientation; a
	 * 1080x1920 portrait screen gives 1920/1080 ≈ 1.7777778.
	 */
	private float getAspectRatio()
	{

		Display display = getWindowManager().getDefaultDisplay();

		Point size = new Point();

		String methodHint;
		int cx, cy;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
		{
			display.getRealSize(size);
			methodHint = "getRealSize";
		}
		else
		{
			methodHint = "getSize";
			display.getSize(size);
		}

		// In portrait the height is the longer side, so the axes are swapped to keep the ratio in
		// landscape terms.
		cx = isPortrait() ? size.y : size.x;
		cy = isPortrait() ? size.x : size.y;

		float result = (float) cx / (float) cy;

		Log.d(TAG, String.format(Locale.US, "getAspectRatioFromScreenSize: Display size obtained via 'display.%s': width = %d, height = %d, ratio = %.7f", methodHint, cx, cy, result));

		return result;
	}

	/**
	 * Routes a cancel to the FrameListener in continuous mode or to the picture callback in single
	 * mode.
	 */
	private void notifyCaptureCanceled(int code)
	{
		final CaptureSettings captureConfig = ConfigProvider.getSettings();
		final FrameListener frameListener = captureConfig.getFrameListener();

		if (frameListener == null)
		{
			Log.d(TAG, "Calling onPictureCanceled() (single mode) user callback.");
			captureConfig.getPictureCallback().onPictureCanceled(code);
		}
		else
		{
			Log.d(TAG, "Calling onContinuousCaptureCanceled() (continuous mode) user callback.");
			// Codes 1, 2 and 3 pass through unchanged; any other code, such as the back-press
			// reason 0, reaches the FrameListener as 0.
			int frameCode = 0;
			switch (code)
			{
			case 1:
				frameCode = 1;
				break;
			case 2:
				frameCode = 2;
				break;
			case 3:
				frameCode = 3;
			}
			frameListener.onContinuousCaptureCanceled(frameCode);
		}
	}

	/**
	 * Write permission only matters when the target path lies under the external storage
	 * directory; any other path counts as granted.
	 */
	private static int checkStoragePermission(Context context, String destPath)
	{
		// A plain substring test, so the storage path may appear anywhere in destPath.
		if (!destPath.contains(Environment.getExternalStorageDirectory().getAbsolutePath()))
			return PackageManager.PERMISSION_GRANTED;

		return context.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid());
	}

	/**
	 * Returns the per-axis factors that turn old coordinates into new ones; 640 to 4000 gives
	 * 6.25.
	 */
	private static FloatPair computeScale(float oldWidth, float oldHeight, float newWidth, float newHeight)
	{
		return new FloatPair(newWidth / oldWidth, newHeight / oldHeight);
	}

	/**
	 * True from the moment beginTakePicture creates its task until cancelCaptureTask or onResume
	 * clears the field; the preview callback analyzes frames only while it is true.
	 */
	private boolean isCaptureRunning()
	{
		return captureTask != null;
	}

	private boolean isPortrait()
	{
		int orientation = getResources().getConfiguration().orientation;
		return orientation == Configuration.ORIENTATION_PORTRAIT;
	}

	/**
	 * Returns the original bytes when there is no guide or cropping is off; otherwise the decoded
	 * picture is cropped to the guide's view rectangle.
	 */
	final byte[] processImage(byte[] picture, CaptureSettings captureConfig)
	{
		// if manual load is requested then disable modifications to load return image
		boolean manualLoadMode = captureConfig.matchesFlags(4);

		// no guide - impossible to crop
		if (guide == null || !captureConfig.isCropToGuide())
		{
			// in case we requested manual control
			if (manualLoadMode)
				setLoadReturnImage(FileHelper.decode(picture));

			return picture;
		}

		// Under matchesFlags(4), the decoded image passes to loadReturnImage before it is cropped,
		// so the stored image is the cropped one while the original bytes are returned.
		RawImage rawPicture = null;
		try
		{
			if (manualLoadMode)
			{
				rawPicture = FileHelper.decode(picture);
				setLoadReturnImage(rawPicture);
			}
			else
			{
				rawPicture = FileHelper.decode(picture);
			}

			// The crop works on the decoded image in place, which is why the encode below sees the
			// cropped pixels.
			rawPicture.crop(guide.getViewRect());

			if (manualLoadMode)
				return picture;
			else
				return FileHelper.encodeJpg(rawPicture, 95, 72, 72);
		}
		finally
		{
			// the load return image stays alive in manual load mode
			if (!manualLoadMode)
				releaseImage(rawPicture);
		}

	}

	/**
	 * Changes the passed Size in place; 90 and 270 swap width and height, while 0 and 180 leave
	 * them as they are.
	 */
	private static void swapSizeIfRotated(Size previewSize, int rotation)
	{
		if (rotation % 180 != 0)
		{
			// swap dimensions according to rotation
			int temp = previewSize.width;
			previewSize.width = previewSize.height;
			previewSize.height = temp;
		}

	}

	/**
	 * Writes the quality slot at once on the calling thread, so the waiting loop in
	 * beginTakePicture sees it, then posts the UI update to the main thread.
	 */
	final void notifySensorQuality(final boolean quality, final CaptureSettings captureConfig, final int[] points)
	{
		sensorStates[4] = quality;
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				Map<String, Object> additionalParams = new HashMap<String, Object>();
				// The eight ints are read as four x,y pairs in the order top-left, top-right,
				// bottom-right, bottom-left, matching the testQuality log.
				if (captureConfig.hasMeasureMode())
				{
					PointF[] corners = new PointF[] { new PointF(points[0], points[1]), new PointF(points[2], points[3]),
							new PointF(points[4], points[5]), new PointF(points[6], points[7]) };
					additionalParams.put("QualityCorners", corners);
				}
				captureWindow.onSensorChange(CameraController2.QUALITY, quality, null, additionalParams);
			}
		});
	}

	/**
	 * Hands loadReturnImage to ConfigProvider.releaseImage only under matchesFlags(4) and then
	 * drops the activity's reference to it.
	 */
	final void releaseLoadReturnImage(CaptureSettings captureConfig)
	{
		if (captureConfig.matchesFlags(4))
		{
			synchronized (imageLock)
			{
				ConfigProvider.releaseImage(loadReturnImage);
				loadReturnImage = null;
			}
		}
	}

	/**
	 * Optionally writes the picture to a generated file, records the outcome in additionalParams
	 * and returns the bytes, or null when hasFlags(1) is false.
	 */
	final byte[] saveImageFile(byte[] picture, CaptureSettings captureConfig, Map<String, Object> additionalParams)
	{
		// Pictures that were neither cropped nor kept under matchesFlags(4) still hold the
		// camera's bytes and go through RawImage.toBytes before saving.
		if (!captureConfig.isCropToGuide() && !captureConfig.matchesFlags(4))
			picture = RawImage.toBytes(picture);

		Exception fileError = null;

		// Saving needs both hasFlags(2) and a crop path; otherwise no file is written and
		// "FileName" stays unset.
		boolean doSave = captureConfig.hasFlags(2) && captureConfig.getCropPath() != null;

		if (doSave)
		{
			FileOutputStream fos = null;

			try
			{
				// The crop path is parsed as a URI, so a plain file path that is not a valid
				// absolute URI fails here and is recorded as an error.
				URI cropPath = URI.create(captureConfig.getCropPath());
				File cropFilePath = new File(cropPath);
				String destPath = cropFilePath.getPath();

				// if path describes a file - interpret as file name and cut leaving only directory
				if (cropFilePath.isFile())
					destPath = cropFilePath.getParent();

				// append generated file name
				String fileName = PictureCapture.buildFileName("IMG", ".jpg");
				// A crop path that names an existing file has already been cut to its folder
				// above, so the generated name always goes into a directory.
				destPath = String.format("%s/%s", destPath, fileName);
				additionalParams.put("FileName", destPath);

				fos = new FileOutputStream(destPath);

				// write to file byte array of processed image
				fos.write(picture);

				// if capture was cancelled - delete file
				if (pictureCanceled)
				{
					// A cancel can arrive while the file is written; in that case the file is
					// deleted right away.
					if (!new File(destPath).delete())
						Log.d(TAG, "Clean up of generated file failed.");
				}
			}
			catch (Exception ex)
			{
				// Any failure while building the path or writing is wrapped and stored under
				// "error" instead of being thrown.
				fileError = new IllegalArgumentException("filePath", ex);
			}
			finally
			{
				if (fos != null)
				{
					try
					{
						fos.close();
					}
					catch (Exception ex)
					{
						// A close failure replaces any earlier write error, so only one exception
						// reaches the "error" key.
						fileError = ex;
					}
				}
			}
		}

		if (fileError != null)
			additionalParams.put("error", fileError);

		// The last image data is stored only after a clean save, and only when hasFlags(4) holds
		// but matchesFlags(4) does not.
		if (fileError == null && captureConfig.hasFlags(4))
		{
			if (!captureConfig.matchesFlags(4))
			{
				ConfigProvider.setLastImageData(picture);
			}
		}

		if (!captureConfig.hasFlags(1))
			return null;

		return picture;
	}

	/**
	 * Scales the x,y pairs of points in place from one size to another; with factors 6.25 and
	 * 6.25, the point (100, 80) becomes (625, 500).
	 */
	private static void scaleQuadPoints(float width0, float height0, float width1, float height1, int[] points)
	{
		FloatPair scale = computeScale(width0, height0, width1, height1);

		for (int i = 0; i < points.length; i += 2)
		{
			points[i] = Math.round(points[i] * scale.x);
			points[i + 1] = Math.round(points[i + 1] * scale.y);
		}
	}

	/**
	 * The previous image is freed before the new one is stored, so at most one load return image
	 * is alive; the nested lock is reentrant.
	 */
	private void setLoadReturnImage(RawImage image)
	{
		synchronized (imageLock)
		{
			freeLoadReturnImage("freeing load return image from setLoadReturnImage");
			loadReturnImage = image;
		}
	}

	/**
	 * Creates the preview surface and adds it full size to the root layout; it relies on
	 * sensorMonitor, so setupSensors must run first.
	 */
	private void setupCamera(Bundle savedInstanceState)
	{
		boolean setFlashOn = ConfigProvider.getSettings().isFlashOn();

		// A restored instance keeps its torch state across recreation; otherwise the setting from
		// the capture settings is used.
		if (savedInstanceState != null)
			setFlashOn = savedInstanceState.getBoolean(torchKey, setFlashOn);

		PictureCapture.defaultAspect = getAspectRatio();

		PreviewCallback previewCallback = null;

		// Frames are analyzed only with the quality sensor on, and the quality slot starts false
		// so no picture is taken before the first good frame.
		if (ConfigProvider.getSettings().isSensorQuality())
		{
			previewCallback = this.previewCallback;
			sensorStates[4] = false;
		}
		previewSurface = new CameraSurface(this, previewCallback);
		previewSurface.setFlashOn(setFlashOn);

		// Focus events go to the same listener as the motion sensors, which reports them through
		// onMotionResult.
		if (ConfigProvider.getSettings().isSensorFocus())
		{
			previewSurface.setFocusListener(sensorMonitor);
		}

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.addView(previewSurface, layoutParams);
	}

	/**
	 * Creates the motion listener whose results fill sensorStates and are forwarded to the capture
	 * window, then resets the states and starts listening.
	 */
	private void setupSensors()
	{
		SensorManager sensors = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		sensorMonitor = new MotionSensorListener(sensors, new MotionSensorListener.MotionCallback()
		{
			@Override
			public void onMotionResult(int sensor, boolean motionResult, SensorEvent event)
			{
				// Sensor numbers are 1-based, so sensor 1 writes index 0; the result is stored
				// before any combining.
				sensorStates[sensor - 1] = motionResult;
				// sensors 2 and 4 are reported together as sensor 2
				if (sensor == CameraController2.MOVEMENT || sensor == CameraController2.FOCUS)
				{
					motionResult = sensorStates[1] && sensorStates[3];
					sensor = CameraController2.MOVEMENT;
				}
				captureWindow.onSensorChange(sensor, motionResult, event, null);
			}

		}, ConfigProvider.getSettings());

		// The listener is started here and again by onResume through the same reset.
		resetSensorStates();
	}

	/**
	 * Reports a permission failure code to finishCallback instead of starting the activity; on
	 * success the result arrives later through the capture callbacks.
	 */
	static void launchCamera(Context context, CaptureSettings captureSettings, PictureCapture.ValueRunnable finishCallback)
	{
		int details = checkPermissions(context, captureSettings);
		if (details != NO_ERROR)
		{
			String message = String.format("Permission request failed: %d", details);
			Log.d(TAG, message);
			finishCallback.runWithValue(details);
			return;
		}

		// Starts this activity from the given context; the settings themselves are read later from
		// ConfigProvider.
		context.startActivity(new Intent(context, CameraActivity.class));
	}

	/**
	 * Marks every sensor as valid so that only enabled sensors reporting a bad state can block
	 * capture, except quality, which must first be proven good.
	 */
	private void resetSensorStates()
	{
		CaptureSettings captureConfig = ConfigProvider.getSettings();
		for (int i = 0; i < sensorStates.length; ++i)
			sensorStates[i] = true;

		if (captureConfig.isSensorQuality())
			sensorStates[4] = false;

		sensorMonitor.startListening();
	}

	/**
	 * Runs the RawImage quality test with the configured measures and thresholds, filling
	 * skewPoints with the four corners; it needs an array of at least eight ints.
	 */
	static boolean testQuality(RawImage rawPicture, CaptureSettings captureConfig, int[] skewPoints)
	{
		Log.d(TAG, "testQuality: Measures: " + Arrays.toString(captureConfig.getQualityMeasures()) + ", thresholds: " + Arrays.toString(captureConfig.getQualityThresholds()));

		int qualityError = rawPicture.testQuality(captureConfig.getQualityMeasures(), captureConfig.getQualityThresholds(), skewPoints);
		// Only a return of -1 counts as good quality; any other value is logged as the error code.
		boolean qualityResult = qualityError == -1;

		String message = String
				.format("testQuality: %s (%d) quad points: tl (%d, %d), tr(%d, %d), br (%d, %d), bl(%d,%d)",
						qualityResult ? "good" : "bad",
						qualityError, skewPoints[0],
						skewPoints[1], skewPoints[2],
						skewPoints[3],
						skewPoints[4], skewPoints[5],
						skewPoints[6], skewPoints[7]);
		Log.d(TAG, message);

		return qualityResult;
	}

	/**
	 * Adds the quality slot to the hardware check when the quality sensor is enabled.
	 */
	boolean allSensorsValid()
	{
		CaptureSettings captureConfig = ConfigProvider.getSettings();
		// With the quality sensor on, the latest preview quality result is required too.
		return sensorsReady() &&
				(!captureConfig.isSensorQuality() || sensorStates[4]);
	}

	/**
	 * Each disabled sensor passes by default; an enabled one passes only when its slot holds true.
	 */
	boolean sensorsReady()
	{
		CaptureSettings captureConfig = ConfigProvider.getSettings();
		return (!captureConfig.isSensorLight() || sensorStates[0]) &&
				(!captureConfig.isSensorFocus() || sensorStates[3]) &&
				(!captureConfig.isSensorLevel() || sensorStates[2]) &&
				(!captureConfig.isSensorMotion() || sensorStates[1]);
	}

	/**
	 * Starts the background sensor wait that ends in takePicture or a cancel; onPostExecute calls
	 * it again for each continuous cycle.
	 */
	void beginTakePicture()
	{
		captureTask = new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... v)
			{
				Log.d(TAG, "Step 1: Entering CameraActivity.beginTakePicture() background task.");
				CaptureSettings captureConfig = ConfigProvider.getSettings();

				int validCycles = 0;
				try
				{
					// The sensor window is the capture timeout minus the capture delay, floored at 0 ms. For
					// example, 5000 and 1000 give 4000 ms after the 1000 ms sleep, or
					// 4,000,000,000 ns on the nanoTime scale.
					long sensorTimeout = Math.max(captureConfig.getCaptureTimeout() - captureConfig.getCaptureDelay(), 0);

					// Deadline on the System.nanoTime scale, so changes to the wall clock do not
					// move it; the timeout in milliseconds is multiplied by one million.
					long maxAttemptTime = System.nanoTime() + sensorTimeout * 1000l * 1000l;

					// In this mode every repeated beginTakePicture shares one deadline stored in
					// ConfigProvider. Retries therefore do not extend the window. cancelPicture
					// and onResume reset it to -1.
					if (captureConfig.isSensorQuality() && captureConfig.getFrameListener() == null)
					{
						if (ConfigProvider.continuousDeadline == -1)
							ConfigProvider.continuousDeadline = maxAttemptTime;
						else
							maxAttemptTime = ConfigProvider.continuousDeadline;
					}

					Log.d(TAG, String.format("Capture Delay: %s ms", captureConfig.getCaptureDelay()));
					// Interrupted by cancelCaptureTask through cancel(true); the catch below
					// swallows the interrupt, and isCancelled then stops any picture.
					Thread.sleep(captureConfig.getCaptureDelay());

					// The capturing state is shown only in continuous or quality mode; in plain
					// single mode onResume has already set it.
					if (captureConfig.getFrameListener() != null || captureConfig.isSensorQuality())
					{
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Log.d(TAG, "CC - Setting continuous capture state to WAITING.");
								captureWindow.onShowCaptureMode(CameraController2.CAPTURE_MODE_CAPTURING);
							}
						});
					}

					Log.d(TAG, "CC - Checking sensors. Timeout = " + sensorTimeout + "ms");
					long startTime = System.currentTimeMillis();
					long lastTime = startTime;
					// Needs sensorCount, that is 3, consecutive valid checks 50 ms apart, so at
					// least 150 ms of steady sensors before it exits early.
					while (validCycles < sensorCount && System.nanoTime() < maxAttemptTime && !isCancelled())
					{

						// check sensors' positions every 50ms. if they were in valid position for all this cycles, we are ready to shoot
						Thread.sleep(50);
						// Any invalid check resets the count, so two good checks followed by one
						// bad check start again from zero.
						if (allSensorsValid())
						{
							Log.d(TAG, "CC - All sensors valid - cycle#" + (validCycles + 1));
							validCycles++;
						}
						else
						{
							validCycles = 0;

							// Logs the sensor states at most once a second so a long wait does not
							// flood the log.
							if (System.currentTimeMillis() - lastTime > 1000)
							{
								String states = "";
								for (int i = 0; i < sensorStates.length; ++i)
									states += String.format("%s:%b, ", SENSOR_NAMES[i], sensorStates[i]);

								Log.d(TAG, String.format("CC - Sensor states: %s", states));
								lastTime = System.currentTimeMillis();
							}
						}
					}

					// Measures wall-clock time for the log only; the loop itself ends on the
					// nanoTime deadline.
					long elapsedHardwareTime = System.currentTimeMillis() - startTime;
					Log.d(TAG, "CC - Hardware sensor check: " + elapsedHardwareTime + "ms");
				}
				catch (InterruptedException e)
				{
				}

				// We are at this point either because the hardware sensors timed out, were valid long enough, or the check was interrupted.
				// Without any valid cycle and with optimal conditions required, the capture is cancelled; otherwise the picture is taken now.
				if (!this.isCancelled())
				{
					// Only a wait with zero valid cycles cancels; a timeout after one or two valid
					// cycles still takes the picture.
					if (captureConfig.isOptimalConditionsRequired() && validCycles == 0)
					{
						Log.d(TAG, "Calling user cancellation callback from AsyncTask's NOT isCancelled() block.");
						// Called from the background thread, which is why cancelPicture hops to
						// the UI thread for the user callback.
						cancelPicture(1);
					}
					else
					{
						Log.d(TAG, "Calling CameraSurface.takePicture() from AsyncTask's NOT isCancelled() block.");

						// CameraSurface.takePicture is called on the UI thread, and the result
						// arrives in PictureTakenCallback.onPictureTaken.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								previewSurface.takePicture(pictureCallback);
							}
						});
					}
				}
				Log.d(TAG, "Exiting the CameraActivity.beginTakePicture() sensor background task.");
				return null;
			}

			protected void onCancelled()
			{
				Log.d(TAG, "AsyncTask.onCancelled() for _pictureTask.");
			}
		};
		captureTask.execute((Void) null);
	}

	/**
	 * Ends the capture session for the given reason: it marks the picture as cancelled, resets the
	 * shared deadline, informs the window, frees the reference image and finishes the activity.
	 */
	final void cancelPicture(final int reason)
	{
		Log.d(TAG, "Entering cancelPicture() and calling CaptureWindow.onCancelPicture().");

		// Set first so that a save task that is still running skips or deletes its output.
		pictureCanceled = true;
		// Resetting the shared deadline gives the next session a fresh sensor window.
		ConfigProvider.continuousDeadline = -1;

		try
		{
			captureWindow.onCancelPicture(reason);
			freeCurrentImage();

			Log.d(TAG, "Returned from CaptureWindow.onCancelPicture(). Finishing CameraActivity via finish().");
		}
		finally
		{
			// In a finally block so the activity still closes when the window or the image cleanup
			// throws.
			finishCapture();
		}

		// The user cancel callback always runs on the UI thread, because cancelPicture is also
		// called from worker threads.
		if (Looper.getMainLooper().getThread() == Thread.currentThread())
			notifyCaptureCanceled(reason);
		else
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					notifyCaptureCanceled(reason);
				}
			});
		}

	}

	/**
	 * Stops all three tasks before cancelling, so no picture or callback from a running cycle
	 * arrives after the back press.
	 */
	@Override
	public void onBackPressed()
	{

		Log.d(TAG,
				"The back button was pressed.  Proceeding with capture cancellation by calling CameraActivity.cancelPicture().");
		cancelCaptureTask();
		cancelSaveTask();
		cancelPreviewTask();
		cancelPicture(0);
	}

	/**
	 * Analyzes preview frames for document quality while a capture task is active, one frame at a
	 * time, and stores the result in the quality slot.
	 */
	private PreviewCallback previewCallback = new PreviewCallback()
	{
		@Override
		public void onPreviewFrame(final byte[] data, Camera camera)
		{
			RawImage previewImage = null;

			try
			{
				// Frames are dropped while an earlier analysis is pending or running, or when no
				// capture is waiting, which limits the work to one frame at a time.
				if ((previewTask != null && (previewTask.getStatus() == Status.PENDING || previewTask.getStatus() == Status.RUNNING)) || !isCaptureRunning())
					return;

				// The camera parameters and rotation are read on the UI thread, where the frame
				// arrives, and are captured as finals for the worker.
				final Camera.Parameters params = camera.getParameters();
				final int rotation = previewSurface.getDisplayOrientation();
				final Size previewSize = params.getPreviewSize();
				final Size pictureSize = params.getPictureSize();

				Point displaySize = new Point();
				getWindowManager().getDefaultDisplay().getSize(displaySize);

				Log.d(TAG, String.format("onPreviewFrame rotation: %d, previewSize: (%d,%d), pictureSize: (%d, %d), displaySize: (%d, %d)", rotation, previewSize.width, previewSize.height,
						pictureSize.width, pictureSize.height, displaySize.x, displaySize.y));

				// The preview bytes are wrapped in a RawImage owned by the task below, which frees
				// it when done.
				previewImage = new RawImage(previewSize.width, previewSize.height, data);

				// Runs in the thread pool because a plain execute would queue on the serial
				// executor behind the captureTask loop, which is itself waiting for this quality
				// result.
				previewTask = new AsyncTask<RawImage, Void, Void>()
				{
					protected Void doInBackground(RawImage... params)
					{
						boolean isGoodQuality = false;

						RawImage frameImage = params[0];
						CaptureSettings settings = ConfigProvider.getSettings();
						int[] points = new int[8];
						try
						{
							// The frame is rotated to match the display orientation, so its axes
							// line up with the swapped picture size.
							frameImage.rotate(rotation);
							swapSizeIfRotated(pictureSize, rotation);

							if (settings.isCropToGuide())
							{
								Rect guideRect = (guide != null) ? guide.getViewRect() : new Rect();

								// With no guide, an empty rectangle is used, which crops the frame
								// to nothing before the quality test.
								mapGuideRect(pictureSize, guideRect, frameImage);

								isGoodQuality = testQuality(frameImage, settings, points);
								// Corners found in frame pixels are scaled to guide size so that
								// isQualityGood can test them against the guide's own margins.
								scaleQuadPoints(frameImage.getWidth(), frameImage.getHeight(), guideRect.width(), guideRect.height(), points);
								// Both tests must pass: the quality measures and the requirement
								// that every corner lies inside the 2% margin.
								isGoodQuality = isGoodQuality && isQualityGood(points, guideRect.width(), guideRect.height());
							}
							else
							{
								isGoodQuality = testQuality(frameImage, settings, points);
								scaleQuadPoints(frameImage.getWidth(), frameImage.getHeight(), pictureSize.width, pictureSize.height, points);
								isGoodQuality = isGoodQuality && isQualityGood(points, pictureSize.width, pictureSize.height);
							}

							// Writes the quality slot that allSensorsValid reads in the capture
							// loop, and shows the result in the UI.
							notifySensorQuality(isGoodQuality, settings, points);
						}
						finally
						{
							// The frame image is freed even when the quality test throws.
							releaseImage(frameImage);
						}

						return null;
					}
				};

				// previewImage is handed to the task here; from now on the task frees it.
				previewTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, previewImage);
			}
			catch (Throwable ex)
			{
				// Frees the frame only on a failure before or during the task start, then
				// rethrows.
				releaseImage(previewImage);
				throw ex;
			}

		}
	};

	/**
	 * cancel(true) interrupts the sleeping sensor loop; clearing the field also makes
	 * isCaptureRunning false, so preview frames stop being analyzed.
	 */
	private void cancelCaptureTask()
	{
		if (captureTask != null)
		{
			captureTask.cancel(true);
			captureTask = null;
		}
	}

	/**
	 * cancel(false) lets a running doInBackground finish, but onCancelled then runs instead of
	 * onPostExecute, so no next cycle starts.
	 */
	private void cancelSaveTask()
	{
		if (saveTask != null)
		{
			saveTask.cancel(false);
			saveTask = null;
		}
	}

	/**
	 * Stops the camera preview first so no new frames start tasks, then cancels any analysis still
	 * running.
	 */
	private void cancelPreviewTask()
	{
		Log.d(TAG, "cancelPreviewTask");
		previewSurface.stopPreview();
		if (previewTask != null)
		{
			previewTask.cancel(true);
			previewTask = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		captureWindow.onConfigurationChanged(newConfig);
	}

	/**
	 * Called at the beginning of the activity's lifecycle.
	 * 
	 * @param savedInstanceState Bundle that contains the activity's previous state if the activity is being recreated after having been previously destroyed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The capture window comes from the static settings; without one the activity closes
		// before any camera or sensor setup.
		super.onCreate(savedInstanceState);

		CaptureSettings setup = ConfigProvider.getSettings();
		// Without a capture window in the settings, close at once.
		if (setup.getCaptureWindow() == null)
		{
			Log.d(TAG, "Possible permission revocation.");
			finish();
			return;
		}

		// Clears any guide left from an earlier session so cropping starts disabled until a guide
		// is set.
		CameraActivity.guide = null;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.captureTask = null;

		this.rootLayout = new RelativeLayout(this);
		setContentView(this.rootLayout);

		this.captureWindow = setup.getCaptureWindow();
		this.captureWindow.setActivity(this);
		// setupCamera passes sensorMonitor to the preview surface as its focus listener, so the
		// sensors must be created first.
		setupSensors();
		setupCamera(savedInstanceState);
		this.captureWindow.setCameraSurface(previewSurface);
		this.captureWindow.create();
		this.captureWindow.onCreate(savedInstanceState);

	}

	/**
	 * Frees both held images after the activity is gone; a save task that finishes later finds the
	 * references already cleared.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		freeLoadReturnImage("onDestroy load return image being freed");
		freeCurrentImage();
	}

	/**
	 * Cancels all three tasks and stops the sensors before the window is paused, so no worker
	 * callback reaches a paused activity.
	 */
	@Override
	protected void onPause()
	{
		cancelCaptureTask();
		cancelPreviewTask();
		cancelSaveTask();

		sensorMonitor.stopListening();
		captureWindow.onPause();

		super.onPause();
	}

	/**
	 * Restores the mode display, resets the sensors and, in auto capture, starts a new capture
	 * cycle once the resume has finished.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		CaptureSettings captureConfig = ConfigProvider.getSettings();

		// Only auto capture starts a cycle on resume; otherwise the window waits idle for a
		// shutter press.
		int displayReason = captureConfig.isAutoCapture() ? CameraController2.CAPTURE_MODE_CAPTURING : CameraController2.CAPTURE_MODE_IDLE;
		captureWindow.onShowCaptureMode(displayReason);

		// Clears a task reference that onPause may have left, so the preview callback ignores
		// frames until beginTakePicture runs.
		this.captureTask = null;

		// Reset sensor states in case of pause and resume.
		resetSensorStates();

		captureWindow.onResume();

		if (displayReason != CameraController2.CAPTURE_MODE_IDLE)
		{
			// A 1 ms post on the main thread runs the capture start after onResume returns, with a
			// fresh deadline for the new session.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					ConfigProvider.continuousDeadline = -1;
					CameraActivity.this.beginTakePicture();
				}
			}, 1);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Stores the torch state under torchKey, where setupCamera reads it back when the activity
		// is recreated.
		savedInstanceState.putBoolean(torchKey, previewSurface.isFlashOn());
		captureWindow.onSaveInstanceState(savedInstanceState);
	}
}
