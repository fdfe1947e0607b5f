/*
 * Draws a four-corner crop outline over a bitmap area and lets the user drag its corners. Corners
 * stay in cropPoints, clockwise from top-left; onDraw shades the area outside the quad when guides
 * are on, then strokes the outline and the handle circles. onTouchEvent picks a handle on
 * touch-down, and on each move tries the new position on a copy of the corners, accepting it only
 * if it lies inside bitmapRect, keeps the corner on its own side, keeps the quad convex and keeps
 * both adjacent sides longer than twice the touch radius. The hosting activity supplies
 * bitmapRect, the styling parameters and the corners, and reads the corners back through
 * getCropBounds.
 */
package emc.captiva.mobile.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

/**
 * Class <code>QuadrilateralCropView</code> represents and stores the user's selected rectangle or quadrilateral.
 */
public class QuadrilateralCropView extends View {
    /**
     * Floor, in dp, for the touch radius; the activity also uses it as the floor of its minimum
     * quad size.
     */
    static int minHandleSize = 24;

    /**
     * Corners in view coordinates, clockwise from top-left: 0 top-left, 1 top-right, 2
     * bottom-right, 3 bottom-left. setCropBounds stores the caller's array itself, and drags move
     * its Point objects in place.
     */
    private Point[] cropPoints;
    /**
     * Area the corners may move within; unset or empty means the whole view.
     */
    private Rect bitmapRect;

    private Paint shadePaint;
    private Paint strokePaint;
    private Path leftPath = new Path();
    private Path topPath = new Path();
    private Path rightPath = new Path();
    private Path bottomPath = new Path();
    private Path outlinePath = new Path();

    /**
     * Set from extras; only when true are the areas outside the quad shaded.
     */
    private boolean showGuides;
    private int activeHandle;
    /**
     * Half-size in pixels of the square hit zone around each corner, after setParameters converts
     * dp; drags also require both sides at the moved corner to exceed twice this value.
     */
    private float handleTouchRadius = minHandleSize;
    /**
     * Radius of the circles drawn at the corners; 0 hides them.
     */
    private float handleDrawRadius = minHandleSize;
    /**
     * Corner minus finger position at touch-down, added to each move so the corner does not jump
     * under the finger.
     */
    private Point touchOffset;
    private Point selectedPoint;
    /**
     * Working copy of the corners in which each move is tried before the live corner is changed.
     */
    private Point[] startPoints;
    private Context context;

    /**
     * Creates and initializes a new instance of the <code>QuadrilateralCropView</code> class.
     * @param context An instance of the <code>Context</code> class (contextual object).
     * @param attrs An instance of the <code>AttributeSet</code> class.
     */
    public QuadrilateralCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        shadePaint = new Paint();
        // Only alpha is set, so the shade is the default black at half opacity.
        shadePaint.setAlpha(128);
        shadePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        strokePaint = new Paint();
        strokePaint.setStrokeWidth(4);
        strokePaint.setColor(Color.BLUE);
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Intersects the rect with the view's own bounds; e.g. (-10,20,1200,900) in a 1080x1920 view
     * becomes (0,20,1080,900).
     */
    Rect clampToView(Rect rect) {
        Rect bitmapRect = new Rect(0, 0, getWidth(), getHeight());
        int left = Math.max(rect.left, bitmapRect.left);
        int right = Math.min(rect.right, bitmapRect.right);
        int top = Math.max(rect.top, bitmapRect.top);
        int bottom = Math.min(rect.bottom, bitmapRect.bottom);
        return new Rect(left, top, right, bottom);
    }

    /**
     * Returns whether all crossproducts of each segment and each subsequent segment of the specified array
     * of <code>Point</code> objects have the same sign indicating that crop bounds are convex or not.
     *
     * @param points An array of <code>Point</code> objects indicating the crop bounds
     * @return <code>True</code> if the crop bounds are convex, otherwise <code>False</code>
     */
    public boolean isConvex(Point[] points) {
        boolean result = false;
        for (int i = 0; i < 4; i++) {
            // P is the cross product of the edges from corner i+1 to i+2 and to i; the quad counts
            // as convex when all four share a sign, and a zero counts as not positive. E.g. for
            // (0,0),(10,0),(10,10),(0,10), i = 0 gives 0*0 - 10*(-10) = 100.
            double P = (double) (points[(i + 2) % 4].x - points[(i + 1) % 4].x) * (points[i].y - points[(i + 1) % 4].y) -
                    (double) (points[(i + 2) % 4].y - points[(i + 1) % 4].y) * (points[i].x - points[(i + 1) % 4].x);
            if (i == 0) {
                result = P > 0;
            }
            else if (result != P > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets the corners to the bitmap rect's corners, reusing the array when it exists, and
     * requests a redraw.
     */
    void resetCropPoints() {
        if (cropPoints == null)
            cropPoints = new Point[4];
        cropPoints[0] = new Point(getBitmapRect().left, getBitmapRect().top);
        cropPoints[1] = new Point(getBitmapRect().right, getBitmapRect().top);
        cropPoints[2] = new Point(getBitmapRect().right, getBitmapRect().bottom);
        cropPoints[3] = new Point(getBitmapRect().left, getBitmapRect().bottom);
        invalidate();
    }

    Rect getBitmapRect() {
        // Before layout the view size is 0, giving an empty rect that is rebuilt on the next call,
        // so the value keeps following the view size until a nonempty one is stored.
        if (bitmapRect == null || bitmapRect.isEmpty())
            bitmapRect = new Rect(0, 0, getWidth(), getHeight());
        return bitmapRect;
    }

    Point[] getCropBounds() {
        return cropPoints;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // If nothing has set corners before the first draw, they default to the bitmap rect's
        // corners.
        if (cropPoints == null) {
            cropPoints = new Point[4];
            cropPoints[0] = new Point(getBitmapRect().left, getBitmapRect().top);
            cropPoints[1] = new Point(getBitmapRect().right, getBitmapRect().top);
            cropPoints[2] = new Point(getBitmapRect().right, getBitmapRect().bottom);
            cropPoints[3] = new Point(getBitmapRect().left, getBitmapRect().bottom);
        }
        // Four strips shade the bitmap area outside the quad: left and right run its full height,
        // top and bottom span between the corners' x positions, and each strip's inner edge
        // follows a quad edge.
        if (showGuides) {
            leftPath.reset();
            leftPath.moveTo(getBitmapRect().left, getBitmapRect().top);
            leftPath.lineTo(cropPoints[0].x, getBitmapRect().top);
            leftPath.lineTo(cropPoints[0].x, cropPoints[0].y);
            leftPath.lineTo(cropPoints[3].x, cropPoints[3].y);
            leftPath.lineTo(cropPoints[3].x, getBitmapRect().bottom);
            leftPath.lineTo(getBitmapRect().left, getBitmapRect().bottom);
            leftPath.lineTo(getBitmapRect().left, getBitmapRect().top);
            leftPath.close();
            canvas.drawPath(leftPath, shadePaint);

            topPath.reset();
            topPath.moveTo(cropPoints[0].x, getBitmapRect().top);
            topPath.lineTo(cropPoints[1].x, getBitmapRect().top);
            topPath.lineTo(cropPoints[1].x, cropPoints[1].y);
            topPath.lineTo(cropPoints[0].x, cropPoints[0].y);
            topPath.lineTo(cropPoints[0].x, getBitmapRect().top);
            topPath.close();
            canvas.drawPath(topPath, shadePaint);

            rightPath.reset();
            rightPath.moveTo(cropPoints[1].x, getBitmapRect().top);
            rightPath.lineTo(getBitmapRect().right, getBitmapRect().top);
            rightPath.lineTo(getBitmapRect().right, getBitmapRect().bottom);
            rightPath.lineTo(cropPoints[2].x, getBitmapRect().bottom);
            rightPath.lineTo(cropPoints[2].x, cropPoints[2].y);
            rightPath.lineTo(cropPoints[1].x, cropPoints[1].y);
            rightPath.lineTo(cropPoints[1].x, getBitmapRect().top);
            rightPath.close();
            canvas.drawPath(rightPath, shadePaint);

            bottomPath.reset();
            bottomPath.moveTo(cropPoints[3].x, cropPoints[3].y);
            bottomPath.lineTo(cropPoints[2].x, cropPoints[2].y);
            bottomPath.lineTo(cropPoints[2].x, getBitmapRect().bottom);
            bottomPath.lineTo(cropPoints[3].x, getBitmapRect().bottom);
            bottomPath.lineTo(cropPoints[3].x, cropPoints[3].y);
            bottomPath.close();
            canvas.drawPath(bottomPath, shadePaint);
        }
        outlinePath.reset();
        outlinePath.moveTo(cropPoints[0].x, cropPoints[0].y);
        outlinePath.lineTo(cropPoints[1].x, cropPoints[1].y);
        outlinePath.lineTo(cropPoints[2].x, cropPoints[2].y);
        outlinePath.lineTo(cropPoints[3].x, cropPoints[3].y);
        outlinePath.lineTo(cropPoints[0].x, cropPoints[0].y);
        outlinePath.close();
        canvas.drawPath(outlinePath, strokePaint);
        // Handle circles are drawn only for a positive draw radius, which setParameters takes from
        // the extras radius without a floor.
        if (handleDrawRadius > 0) {
            for (Point p: cropPoints) {
                canvas.drawCircle(p.x, p.y, handleDrawRadius, strokePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A corner is hit when the touch lies inside its square zone; the first hit in
                // index order wins and no further corners are tested.
                selectedPoint = null;
                for (int i = 0; i < cropPoints.length; i++) {
                    if (Math.abs(cropPoints[i].x - event.getX()) <= handleTouchRadius &&
                            Math.abs(cropPoints[i].y - event.getY()) <= handleTouchRadius) {
                        // startPoints is a fresh copy of all corners, so moves can be tried
                        // without changing cropPoints.
                        startPoints = new Point[cropPoints.length];
                        for (int j = 0; j < cropPoints.length; j++) {
                            startPoints[j] = new Point(cropPoints[j]);
                        }
                        activeHandle = i;
                        // selectedPoint is the live Point inside cropPoints, so writing to it
                        // moves the drawn corner.
                        selectedPoint = cropPoints[activeHandle];
                        touchOffset = new Point(
                                (int)(cropPoints[activeHandle].x - event.getX()),
                                (int)(cropPoints[activeHandle].y - event.getY())
                        );
                        break;
                    }
                }
                // No handle was hit, nothing to redraw
                if (selectedPoint == null) {
                    // Touches that miss every handle are consumed without a redraw, and later
                    // moves are ignored because selectedPoint stays null.
                    return true;
                }
                break;

            case MotionEvent.ACTION_UP:
                // Ends the drag; the corner keeps its last accepted position.
                selectedPoint = null;
                break;

            case MotionEvent.ACTION_MOVE:
                if (selectedPoint == null) {
                    return true;
                }

                // Finger position plus the touch-down offset, then clamped into bitmapRect.
                int x = (int)event.getX() + touchOffset.x;
                int y = (int)event.getY() + touchOffset.y;
                int bitmapLeft = getBitmapRect().left;
                int bitmapTop = getBitmapRect().top;
                int bitmapRight = getBitmapRect().right;
                int bitmapBottom = getBitmapRect().bottom;
                x = x < bitmapLeft ? bitmapLeft : x;
                y = y < bitmapTop ? bitmapTop : y;
                x = x > bitmapRight ? bitmapRight : x;
                y = y > bitmapBottom ? bitmapBottom : y;

                // Limits from the other corners keep the dragged one on its own side: the left
                // corners cannot pass minX, the smallest x of the right corners, the top ones
                // cannot pass minY, and so on. E.g. with corners
                // (100,100),(500,100),(500,600),(100,600), dragging corner 0 to (700,50) gives
                // (500,50).
                int maxX = Math.max(startPoints[0].x, startPoints[3].x);
                int maxY = Math.max(startPoints[0].y, startPoints[1].y);
                int minX = Math.min(startPoints[1].x, startPoints[2].x);
                int minY = Math.min(startPoints[2].y, startPoints[3].y);

                switch (activeHandle) {
                    case 0:
                        x = x > minX ? minX : x;
                        y = y > minY ? minY : y;
                        break;

                    case 1:
                        x = x < maxX ? maxX : x;
                        y = y > minY ? minY : y;
                        break;

                    case 2:
                        x = x < maxX ? maxX : x;
                        y = y < maxY ? maxY : y;
                        break;

                    case 3:
                        x = x > minX ? minX : x;
                        y = y < maxY ? maxY : y;
                        break;
                }

                // The candidate is written into startPoints before the checks, so a rejected move
                // leaves it there while the live corner stays put.
                startPoints[activeHandle].x = x;
                startPoints[activeHandle].y = y;

                // d1 and d2 are the two sides meeting at the moved corner, to its neighbours
                // (i+1)%4 and (i+3)%4; e.g. a 36 px touch radius needs both over 72 px.
                float d1 = (float) Math.sqrt(
                        Math.pow(startPoints[activeHandle].x - startPoints[(activeHandle + 1) % 4].x, 2.0) +
                                Math.pow(startPoints[activeHandle].y - startPoints[(activeHandle + 1) % 4].y, 2.0));
                float d2 = (float) Math.sqrt(
                        Math.pow(startPoints[activeHandle].x - startPoints[(activeHandle + 3) % 4].x, 2.0) +
                                Math.pow(startPoints[activeHandle].y - startPoints[(activeHandle + 3) % 4].y, 2.0));
                int requiredSize = Math.round(handleTouchRadius) * 2;

                // A rejected move returns before invalidate, so nothing is redrawn and the live
                // corner is unchanged.
                if (!isConvex(startPoints)) {
                    return true;
                }

                if (!(d1 > requiredSize && d2 > requiredSize)) {
                    return true;
                }

                selectedPoint.x = x;
                selectedPoint.y = y;
                break;

            default:
                // Any other action is consumed without a redraw.
                return true;
        }
        invalidate();
        return true;
    }

    void setBitmapRect(Rect rect) {
        // Null or empty means the whole view; otherwise the rect is clipped to the view bounds.
        if (rect == null || rect.isEmpty()) {
            bitmapRect = new Rect(0, 0, getWidth(), getHeight());
        }
        else {
            bitmapRect = clampToView(rect);
        }
    }

    /**
     * Null resets to the bitmap rect's corners; any other array is kept as given, so it must hold
     * four points clockwise from top-left.
     */
    void setCropBounds(Point[] points) {
        if (points == null) {
            resetCropPoints();
        }
        else {
            cropPoints = points;
            invalidate();
        }
    }

    void setParameters(Bundle extras) {
        if (extras == null) {
            return;
        }
        // Missing keys read as null, 0 or false from the Bundle; a missing or unparseable color
        // leaves blue, since parseColor's exception is swallowed.
        String sColor = extras.getString("emc.captiva.mobile.sdk." + ConfigProvider.KEY_COLOR);
        int strokeWidth = extras.getInt("emc.captiva.mobile.sdk." + ConfigProvider.KEY_STROKE_WIDTH);
        int radius = extras.getInt("emc.captiva.mobile.sdk." + ConfigProvider.KEY_RADIUS);
        showGuides = extras.getBoolean("emc.captiva.mobile.sdk." + ConfigProvider.KEY_SHOW_GUIDES);
        int color = Color.BLUE;
        try {
            color = Color.parseColor(sColor);
        }
        catch (Exception ignored) {
        }
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Radii arrive in dp and become pixels with the display density; only the touch radius is
        // floored at minHandleSize. E.g. radius 10 at density 2.0 gives 48 px to touch and 20 px
        // drawn.
        handleTouchRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Math.max(radius, minHandleSize), metrics);
        handleDrawRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, metrics);
        // Stroke width is used as given, in pixels, without dp conversion.
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(color);
    }
}
