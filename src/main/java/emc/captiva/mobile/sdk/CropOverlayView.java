/*
 * Draws one crop guide rectangle over the camera view. Its shape comes from the configured width
 * and height, and CropGuide fits it beside the button bar. The constructor reads colors and sizes
 * from settings and picks the picture size once. onDraw computes guideRect lazily, publishes the
 * CropGuide through the static CameraActivity.guide, and then strokes the rectangle with the
 * inherited currentPaint. onSizeChanged clears guideRect so the next draw recomputes it.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

@SuppressLint("ViewConstructor")
class CropOverlayView extends ScanOverlayView {
    CropOverlayView(Context context, boolean landscape, int borderWidth, CaptureSettings settings) {
        super(context, borderWidth, settings);
        this.landscape = landscape;
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
        // construction fails on a bad color setting.
        this.solidPaint.setColor(Color.parseColor(settings.getPrimaryColor()));
        this.redDashPaint.setColor(Color.parseColor(settings.getSecondaryColor()));
        this.yellowDashPaint.setColor(Color.parseColor(settings.getAccentColor()));
        this.baseWidth = settings.getWidth();
        // Holds the configured height, not a ratio; the target aspect is this value over
        // baseWidth.
        this.userRatio = settings.getHeight();

        // Passing 0, 0 makes the target aspect come from the configured aspect ratio or defaultAspect.
        pictureSize = PictureCapture.getBestPictureSize(settings.getCaptureWindow().getCameraParameters(), 0, 0);
    }

    private boolean isPortrait() {
        Configuration newConfig = getContext().getResources().getConfiguration();
        return newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.d("PictureCropView", String.format("onDraw() Canvas w/h: %d, %d", canvas.getWidth(), canvas.getHeight()));
        float canvasRatio = 0;
        int pictureC = 0;
        int pictureR = 0;

        if (guideRect == null) {
            //We will calculate the position of the guide rectangle only one time.

            if (pictureSize != null) {
                int canvasW = canvas.getWidth();
                int canvasH = canvas.getHeight();
                // Landscape reserves the button bar's height off the bottom; otherwise its width
                // is reserved off the right edge.
                FloatPair buttonsSize = landscape ?
                        new FloatPair(0, CameraOverlayLayout.buttonSize.y) :
                        new FloatPair(CameraOverlayLayout.buttonSize.x, 0);

                if (landscape) {
                    pictureR = pictureSize.height;
                    pictureC = pictureSize.width;
                } else {
                    pictureR = pictureSize.width;
                    pictureC = pictureSize.height;
                }

                FloatPair pictureFrameSize = new FloatPair(pictureR, pictureC);
                canvasRatio = (float) canvasH / canvasW;

                float previewRatio = (float) pictureC / pictureR;
                float aspectRatio = userRatio / baseWidth;
                // E.g. a 1080x1920 canvas (ratio 1.78) with a 4000x3000 picture and landscape
                // false: pictureR=4000, pictureC=3000, previewRatio 0.75, compensation 2.37.
                float compensationFactor = canvasRatio / previewRatio;

                Log.d("PictureCropView","DebugAspect: PictureCropView.onDraw:");
                Log.d("PictureCropView",String.format("DebugAspect:    canvas size, width = %d, height = %d, ratio = %.2f", canvasW, canvasH, canvasRatio));
                Log.d("PictureCropView",String.format("DebugAspect:    picture size, width = %d, height = %d, ratio = %.2f", pictureR, pictureC, previewRatio));
                Log.d("PictureCropView",String.format("DebugAspect:    Aspect Ratios, preview = %.2f, user = %.2f, canvas = %.2f", previewRatio, aspectRatio, canvasRatio));
                Log.d("PictureCropView",String.format("DebugAspect:    Compensation factor = %.2f", compensationFactor));

                float cropWidth = baseWidth;
                // Only the height is compensated, so width 3 and height 4 give a crop size of (3,
                // 9.48). A zero width or height makes CropGuide fall back to the whole available
                // area.
                float cropHeight = userRatio * compensationFactor;

                CropGuide c = new CropGuide(new FloatPair(canvasW, canvasH), pictureFrameSize, new FloatPair(cropWidth, cropHeight), buttonsSize); // calculation of guide rect
                // Overwritten on every recomputation, so readers of CameraActivity.guide see the
                // layout for the latest canvas size.
                CameraActivity.guide = c; // global access

                // getImageRect holds view coordinates, which is what the canvas needs.
                guideRect = CameraActivity.guide.getImageRect();
            } else {
                Log.d("PictureCropView", "The picture size obtained from the camera preferences should never be null.  Exiting onDraw() picture crop guide calculations.");
            }
        }

        // guideRect stays null when pictureSize is null, so nothing is drawn.
        if (guideRect != null && currentPaint != null) {
            canvas.drawRect(guideRect, currentPaint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        Log.d("PictureCropView", String.format("onSizeChanged() old w/h: %d,%d  new w/h: %d,%d", oldw, oldh, w, h));

        landscape = isPortrait();
        // Forces the next onDraw to rebuild the guide for the new canvas size.
        guideRect = null;
    }

    private boolean landscape;
    private Rect guideRect = null;
    Camera.Size pictureSize;
    float baseWidth;
    float userRatio;
}
