/*
 * Fits a rectangle with cropSize's aspect ratio into a view, keeping a 2% margin on each side and
 * clear of the button bar, centers it, and scales it into image coordinates. The constructor logs
 * its inputs and runs computeLayout, which builds the available area and calls layoutRects to fill
 * both rects. imageRect receives the centered rectangle in view coordinates, and viewRect receives
 * the same rectangle scaled into image coordinates. mapToImage uses both rects unless
 * setUseDirectMapping(true) was called.
 */
package emc.captiva.mobile.sdk;

import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

class CropGuide {
    private static final String TAG = "j";
    private FloatPair viewSize;
    private FloatPair imageSize;
    private boolean useDirectMapping;
    private Rect imageRect;
    private Rect viewRect;

    /**
     * cropSize and bbRegionSize may be null for the log, but computeLayout and layoutRects read
     * their fields, so both must be non-null.
     */
    CropGuide(FloatPair viewSize, FloatPair imageSize, FloatPair cropSize, FloatPair bbRegionSize) {
        Log.i(TAG, String.format("Camera ViewSize (w=%.0f, h=%.0f, ratio: %.2f), " +
                        "ImageSize (w=%.0f, h=%.0f, ratio: %.2f), " +
                        "AspectSize (w=%.0f, h=%.0f), " +
                        "buttonBarSize (w=%.0f, h=%.0f)",
                viewSize.x, viewSize.y, viewSize.x / viewSize.y,
                imageSize.x, imageSize.y, imageSize.x / imageSize.y,
                cropSize != null ? cropSize.x : 0, cropSize != null ? cropSize.y : 0,
                bbRegionSize != null ? bbRegionSize.x : 0, bbRegionSize != null ? bbRegionSize.y : 0));

        this.viewSize = viewSize;
        this.imageSize = imageSize;
        this.useDirectMapping = false;
        computeLayout(viewSize, imageSize, cropSize, bbRegionSize);
    }

    private static float scaleValue(float value, float fromSize, float toSize) {
        return value * toSize / fromSize;
    }

    private static PointF scalePoint(PointF point, FloatPair fromBox, FloatPair toBox) {
        return new PointF(
            point.x * toBox.x / fromBox.x,
            point.y * toBox.y / fromBox.y
        );
    }

    private static FloatPair scaleSize(FloatPair size, FloatPair fromBox, FloatPair toBox) {
        return new FloatPair(
            size.x * toBox.x / fromBox.x,
            size.y * toBox.y / fromBox.y
        );
    }

    private FloatPair rectToSize(Rect rect) {
        return new FloatPair(rect.width(), rect.height());
    }

    // Leaves a margin around the view and keeps clear of the button bar
    private void computeLayout(FloatPair viewSize, FloatPair imageSize, FloatPair cropSize, FloatPair bbRegionSize) {
        // E.g. a 1080x1920 view with bbRegionSize (0,200): margins 21.6 and 38.4 give
        // Rect(22,38,1058,1682).
        float margin1 = viewSize.x * 0.02000001f;
        float margin2 = viewSize.y * 0.02000001f;

        Rect availableRect = new Rect(
                Math.round(margin1),
                Math.round(margin2),
                Math.round(viewSize.x - margin1 - bbRegionSize.x),
                Math.round(viewSize.y - margin2 - bbRegionSize.y));

        layoutRects(availableRect, viewSize, imageSize, cropSize);
    }

    Rect getViewRect() {
        return viewRect;
    }

    Rect getImageRect() {
        return imageRect;
    }

    PointF mapToImage(PointF viewPoint) {
        if(useDirectMapping) {
            // Multiplies each coordinate by viewSize/imageSize, with no offset.
            return scalePoint(viewPoint, imageSize, viewSize);
        }
        else {
            // Scales by imageRect's size over viewRect's size, then shifts by imageRect's top-left
            // corner.
            PointF imagePoint = scalePoint(viewPoint, rectToSize(viewRect), rectToSize(imageRect));
            return new PointF(imagePoint.x + imageRect.left, imagePoint.y + imageRect.top);
        }
    }

    void layoutRects(Rect availableRect, FloatPair previewSize, FloatPair imageSize, FloatPair cropSize) {
        // Fall back to availableRect if cropSize has no positive dimensions
        if(cropSize.x <= 0 || cropSize.y <= 0) {
            cropSize = new FloatPair(availableRect.width(), availableRect.height());
        }

        float previewRatio = cropSize.x / cropSize.y;
        FloatPair availableSize = new FloatPair(availableRect.width(), availableRect.height());

        float availableRatio = availableSize.x / availableSize.y;
        FloatPair viewSize;

        // An area wider than the target ratio is limited by its height, otherwise by its width.
        // Continuing the example with cropSize (3,4): 1036/1644=0.63 is below 0.75, so the width
        // stays 1036 and the height becomes 1381.33.
        if(availableRatio > previewRatio) {
            float previewW = scaleValue(availableSize.y, cropSize.y, cropSize.x);
            viewSize = new FloatPair(previewW, availableSize.y);
        }
        else {
            float previewH = scaleValue(availableSize.x, cropSize.x, cropSize.y);
            viewSize = new FloatPair(availableSize.x, previewH);
        }

        // The same size in imageSize units, multiplied per axis by imageSize/previewSize.
        FloatPair imageViewSize = scaleSize(viewSize, previewSize, imageSize);
        // Centers the fitted size: y = 38 + (1644 - 1381.33)/2 = 169.33, which gives imageRect
        // (22,169,1058,1551).
        PointF viewCorner = new PointF(availableRect.left + (availableSize.x - viewSize.x) / 2,
                availableRect.top + (availableSize.y - viewSize.y) / 2);

        PointF imageCorner = scalePoint(viewCorner, previewSize, imageSize);
        imageRect = new Rect(
            Math.round(viewCorner.x),
            Math.round(viewCorner.y),
            Math.round(viewCorner.x + viewSize.x),
            Math.round(viewCorner.y + viewSize.y)
        );

        viewRect = new Rect(
            Math.round(imageCorner.x),
            Math.round(imageCorner.y),
            Math.round(imageCorner.x + imageViewSize.x),
            Math.round(imageCorner.y + imageViewSize.y)
        );
    }

    /**
     * Changes only how mapToImage works; the rects are not recomputed.
     */
    void setUseDirectMapping(boolean value) {
        useDirectMapping = value;
    }
}
