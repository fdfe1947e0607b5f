/*
 * Lets the user confirm or adjust four document corners over a scaled preview of the configured
 * image, then publishes the corners in image coordinates. onCreate rejects a nonpositive image
 * size, then initViews waits for the first layout before loadImage fits a preview bitmap into the
 * image view and records the display-to-image scale in scaleX and scaleY. Corners from
 * pendingPoints or from background detection reach applyDetectedPoints on the UI thread, which
 * either passes them to the crop view or falls back to the whole preview. The crop view works in
 * canvas coordinates, so scaleToDisplay and scaleToImage combine that scale with the centering
 * offset of the bitmap inside the image view.
 */
package emc.captiva.mobile.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Class <code>QuadrilateralCropActivity</code> allows the user to crop or accept the document boundaries detected or specified by the intent parameter.
 */
public final class QuadrilateralCropActivity extends Activity {
    private ImageView cropImageView = null;
    private QuadrilateralCropView cropView = null;
    private Bundle extras;
    private ProgressBar progressBar = null;
    /**
     * Preview pixels per image pixel on each axis, set by loadImage; while they are 1.0 the
     * scaling helpers only apply the centering offset.
     */
    private float scaleX = 1.0f, scaleY = 1.0f;
    /**
     * When non-null as loadImage runs, these corners are applied instead of starting detection,
     * then cleared.
     */
    private Point[] pendingPoints = null;

    /**
     * Defers view lookup and image loading to the first global layout, when the image view has a
     * real width and height for computeDisplayRect; the listener removes itself so the setup runs
     * once.
     */
    private void initViews() {
        final View rootLayout = findViewById(android.R.id.content);
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    cropImageView = findViewById(AppResources.ViewIds.cropImage);
                    cropView = findViewById(AppResources.ViewIds.cropView);
                    Intent intent = getIntent();
                    extras = intent.getExtras();
                    cropView.setParameters(extras);
                    progressBar = findViewById(AppResources.ViewIds.progressBar);
                    loadImage();
                }
            }
        );
    }

    /**
     * The preview bitmap sits centered in the image view, so dx and dy are half the spare width
     * and height; display-to-canvas adds them and the reverse subtracts. E.g. view width 1080 and
     * bounds right 900 give dx = 90, so x 100 becomes 190. Exactly four points are read.
     */
    private Point[] offsetPoints(Point[] points, boolean dispToCanvas) {
        Drawable drawable = cropImageView.getDrawable();
        Rect imageBounds = drawable.getBounds();
        int dx = (cropImageView.getWidth() - imageBounds.right) / 2;
        int dy = (cropImageView.getHeight() - imageBounds.bottom) / 2;
        Point[] result = new Point[4];
        if (dispToCanvas) {
            for (int i = 0; i < 4; i++)
                result[i] = new Point(points[i].x + dx, points[i].y + dy);
        }
        else {
            for (int i = 0; i < 4; i++)
                result[i] = new Point(points[i].x - dx, points[i].y - dy);
        }
        return result;
    }

    /**
     * Same centering offset as offsetPoints, but clamped: moved onto the canvas, each edge is
     * capped at the view's width or height; moved back, each edge is floored at 0.
     */
    private Rect offsetRect(Rect rect, boolean dispToCanvas) {
        Drawable drawable = cropImageView.getDrawable();
        Rect imageBounds = drawable.getBounds();
        int dx = (cropImageView.getWidth() - imageBounds.right) / 2;
        int dy = (cropImageView.getHeight() - imageBounds.bottom) / 2;
        Rect result;
        if (dispToCanvas) {
            result = new Rect(
                Math.min(cropImageView.getWidth(), rect.left + dx),
                Math.min(cropImageView.getHeight(), rect.top + dy),
                Math.min(cropImageView.getWidth(), rect.right + dx),
                Math.min(cropImageView.getHeight(), rect.bottom + dy)
            );
        }
        else {
            result = new Rect(
                Math.max(0, rect.left - dx),
                Math.max(0, rect.top - dy),
                Math.max(0, rect.right - dx),
                Math.max(0, rect.bottom - dy)
            );
        }
        return result;
    }

    /**
     * Computes the largest rectangle with the image's aspect ratio that fits into the view, whose height is reduced by the y-offset.
     *
     * @param view A <code>View</code> object
     * @param yOffset Amount subtracted from the view's height
     * @return <code>Rect</code> object
     */
    private static Rect computeDisplayRect(View view, int yOffset) {
        Map<String, Object> settings = ConfigProvider.getImageSettings();
        float fWidth   = ((Integer)settings.get(ConfigProvider.KEY_WIDTH)).intValue();
        float fHeight  = ((Integer)settings.get(ConfigProvider.KEY_HEIGHT)).intValue();
        float fCw = view.getWidth();
        float fCh = view.getHeight() - yOffset;
        int right, bottom;
        // The axis that must shrink more fills the view and the other follows the image's aspect
        // ratio. E.g. a 2000x1000 image in a 1000x1000 view: 2.0 > 1.0, so right = 1000 and bottom
        // = 1000 / 2.0 = 500.
        if (fWidth / fCw > fHeight / fCh) {
            right = (int) fCw;
            bottom = (int) (fHeight / (fWidth / fCw));
        }
        else {
            bottom = (int) fCh;
            right = (int) (fWidth / (fHeight / fCh));
        }
        return new Rect(0, 0, right, bottom);
    }

    private boolean isProgressVisible() {
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    /**
     * The listener, when configured, hears TRUE after a crop and FALSE on back, cancel or an
     * unusable image size, just before the activity closes.
     */
    private void finishWithResult(Boolean result) {
        CropListener CropListener = ConfigProvider.cropListener;
        if (CropListener != null)
            CropListener.cropComplete(result);
        finish();
    }

    /**
     * Falls back to the whole preview when there are no points, the points fail
     * ConfigProvider.isValidPoints, or a side or diagonal of the scaled quad is shorter than twice
     * the handle radius, which is the extras value raised to at least minHandleSize.
     */
    private void applyDetectedPoints(Point[] points) {
        if (points == null || !ConfigProvider.isValidPoints(points))
            resetCropBoundsToImage();
        else {
            Point[] dispPoints = scaleToDisplay(points);
            int radius = Math.max(extras.getInt("emc.captiva.mobile.sdk." + ConfigProvider.KEY_RADIUS), QuadrilateralCropView.minHandleSize);
            if (isQuadTooSmall(dispPoints, radius * 2))
                resetCropBoundsToImage();
            else {
                cropView.setCropBounds(dispPoints);
            }
        }
        // Every branch ends here: the crop view is raised above the image view and replaces the
        // progress bar.
        cropView.bringToFront();
        showProgress(false);
    }

    private boolean hasValidImageSize() {
        Map<String, Object> settings = ConfigProvider.getImageSettings();
        float imageWidth = ((Integer) settings.get(ConfigProvider.KEY_WIDTH)).intValue();
        float imageHeight = ((Integer) settings.get(ConfigProvider.KEY_HEIGHT)).intValue();
        // Zero or negative dimensions make onCreate close the activity with FALSE before any
        // layout exists.
        return imageWidth > 0f && imageHeight > 0f;
    }

    /**
     * Tests the four sides, wrapping from corner 3 back to 0 with %4, then both diagonals 0-2 and
     * 1-3; any length below minSize makes the quad too small. E.g. (0,0),(100,0),(100,30),(0,30)
     * with minSize 48 fails on the 30-pixel side.
     */
    private boolean isQuadTooSmall(Point[] points, int minSize) {
        for (int i = 0; i < points.length; i++) {
            float distance = (float) Math.sqrt(Math.pow(points[i].x - points[(i+1)%4].x, 2.0) + Math.pow(points[i].y - points[(i+1)%4].y, 2.0));
            if (distance < minSize)
                return true;
        }
        float distance = (float) Math.sqrt(Math.pow(points[0].x - points[2].x, 2.0) + Math.pow(points[0].y - points[2].y, 2.0));
        if (distance < minSize)
            return true;
        distance = (float) Math.sqrt(Math.pow(points[1].x - points[3].x, 2.0) + Math.pow(points[1].y - points[3].y, 2.0));
        if (distance < minSize)
            return true;
        return false;
    }

    /**
     * Uses the corners of the bitmap shifted onto the canvas, clockwise from top-left, the order
     * in which the crop view indexes its handles.
     */
    private void resetCropBoundsToImage() {
        Rect bitmapRect = offsetRect(cropImageView.getDrawable().getBounds(), true);
        Point[] points = {
            new Point(bitmapRect.left, bitmapRect.top),
            new Point(bitmapRect.right, bitmapRect.top),
            new Point(bitmapRect.right, bitmapRect.bottom),
            new Point(bitmapRect.left, bitmapRect.bottom)
        };
        cropView.setCropBounds(points);
    }

    private void loadImage() {
        // Nothing is loaded while the fitted rect is empty, e.g. when the view still has no size.
        Rect displayRect = computeDisplayRect(cropImageView, 0);
        if (displayRect.width() > 0 && displayRect.height() > 0) {
            Map<String, Object> settings = ConfigProvider.getImageSettings();
            int width = ((Integer) settings.get(ConfigProvider.KEY_WIDTH));
            int height = ((Integer) settings.get(ConfigProvider.KEY_HEIGHT));
            // Display size over image size; e.g. a 2000x1000 image shown at 1000x500 gives 0.5 on
            // both axes.
            scaleX = (float) displayRect.width() / width;
            scaleY = (float) displayRect.height() / height;
            Bitmap bitmap = ConfigProvider.createBitmap(displayRect.width(), displayRect.height(), null);
            cropImageView.setImageBitmap(bitmap);
            // The crop view limits dragging to this rect in canvas coordinates, so it gets the
            // centered position, not the bitmap's own bounds.
            displayRect = offsetRect(displayRect, true);
            cropView.setBitmapRect(displayRect);
            // Progress stays visible and the crop view hidden until applyDetectedPoints runs;
            // onClickCrop ignores taps meanwhile.
            showProgress(true);
            if (pendingPoints != null) {
                applyDetectedPoints(pendingPoints);
                pendingPoints = null;
            }
            else {
                // Detection runs off the UI thread; its result is posted back because
                // applyDetectedPoints changes views.
                AsyncTask.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            final Point[] points = ConfigProvider.detectPoints(
                                    (ConfigProvider.ImageSource) extras.get("emc.captiva.mobile.sdk." + ConfigProvider.KEY_POINTS));
                            runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        applyDetectedPoints(points);
                                    }
                                }
                            );
                        }
                    }
                );
            }
        }
    }

    /**
     * Progress bar and crop view are shown alternately; either may still be null before the layout
     * callback has found it.
     */
    private void showProgress(boolean visible) {
        if (progressBar != null)
            progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (cropView != null)
            cropView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    /**
     * Image pixels to canvas: multiply by the scale, round, then add the centering offset. E.g.
     * image point (400,200) at scale 0.5 with dx 90, dy 0 becomes (290,100).
     */
    private Point[] scaleToDisplay(Point[] points) {
        Point[] result = {
            new Point(Math.round(points[0].x * scaleX), Math.round(points[0].y * scaleY)),
            new Point(Math.round(points[1].x * scaleX), Math.round(points[1].y * scaleY)),
            new Point(Math.round(points[2].x * scaleX), Math.round(points[2].y * scaleY)),
            new Point(Math.round(points[3].x * scaleX), Math.round(points[3].y * scaleY))
        };
        result = offsetPoints(result, true);
        return result;
    }

    /**
     * Inverse of scaleToDisplay, in reverse order: offset removed first, then divided by the
     * scale. Rounding can leave a round trip a pixel off.
     */
    private Point[] scaleToImage(Point[] points) {
        points = offsetPoints(points,false);
        Point[] result = {
            new Point(Math.round(points[0].x / scaleX), Math.round(points[0].y / scaleY)),
            new Point(Math.round(points[1].x / scaleX), Math.round(points[1].y / scaleY)),
            new Point(Math.round(points[2].x / scaleX), Math.round(points[2].y / scaleY)),
            new Point(Math.round(points[3].x / scaleX), Math.round(points[3].y / scaleY))
        };
        return result;
    }

    @Override
    public void onBackPressed() {
        // Back closes with FALSE and never calls notifyResult.
        finishWithResult(Boolean.FALSE);
    }

    /**
     * Handles event when the cancel button was clicked
     *
     * @param view A <code>View</code> object
     */
    public void onClickCancel(View view) {
        onBackPressed();
    }

    /**
     * Handles event when the crop button was clicked
     *
     * @param view A <code>View</code> object
     */
    public void onClickCrop(View view) {
        // While detection is pending the crop bounds are not yet set, so the tap is ignored.
        if (isProgressVisible())
            return;
        // Corners leave in full-image coordinates, and notifyResult runs before the listener is
        // told TRUE.
        Point[] points = scaleToImage(cropView.getCropBounds());
        HashMap<String, Object> settings = new HashMap<>();
        settings.put(ConfigProvider.RESULT_POINTS_KEY, points);
        ConfigProvider.notifyResult(
            new String[] { ConfigProvider.RESULT_KEY },
            settings
        );
        finishWithResult(Boolean.TRUE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked before setContentView, so an unusable image closes the activity without building
        // the screen.
        if (!hasValidImageSize()) {
            finishWithResult(Boolean.FALSE);
            return;
        }

        initViews();
        setContentView(AppResources.StyleRes.quadrilateralCrop);
    }
}
