/*
 * Draws an overlay over a camera preview with Cancel and Capture buttons, an optional motion
 * indicator and a yellow crop rectangle. The buttons are built once in the constructor and placed
 * from the display rotation at that moment. When customWindow.useMotion() is true, onDraw sizes a
 * square touchBounds in the top-right corner; moveTouchPoint reads that square, so it ignores
 * input until such a draw has run. The crop rectangle is worked out on the first draw from the
 * canvas size minus the button strip and handed to customWindow.setCropZoneForPreview.
 */
package com.weldero.mobile.android.captiva;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

class CaptureOverlayView extends RelativeLayout {
    private static final String TAG = CaptureOverlayView.class.getSimpleName();
    private CustomWindow customWindow = null;
    
    private Paint greenPaint = new Paint();
    private Paint whitePaint = new Paint();
    private Paint cropPaint = new Paint();
    
    /**
     * Stays empty unless onDraw runs with motion enabled; while empty, moveTouchPoint ignores
     * every call.
     */
    private RectF touchBounds = new RectF(0,0,0,0);
    private PointF touchPoint = new PointF(0,0);
    /**
     * Serves as the stroke width of the white and green paints, the inset from the canvas edges
     * and the padding of the invalidated region.
     */
    private int margin = 10;
    private Display display = null;
    private Button captureButton;
    private Rect cropRect = new Rect(0,0,0,0);
    private LinearLayout buttonLayout = null;
    /**
     * Ensures the crop rectangle is computed only once, on the first draw, when the canvas size
     * and the button strip size are available.
     */
    private boolean cropInitialized = false;


    /**
     * Sets up no paints or buttons; only the CustomWindow constructor does.
     */
    CaptureOverlayView(Context context) {
        super(context);
    }

    CaptureOverlayView(CustomWindow captureActivity) {
        this(captureActivity.getActivity());

        Context context = captureActivity.getActivity();
        customWindow = captureActivity;
        // A ViewGroup skips onDraw by default, so without this the ring, dot and crop rectangle
        // would never be drawn.
        setWillNotDraw(false);// turn that damn thing on.
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        greenPaint.setColor(Color.GREEN);
        greenPaint.setStrokeWidth(margin);
        greenPaint.setAlpha(191);

        whitePaint.setColor(Color.WHITE);
        whitePaint.setStrokeWidth(margin);
        whitePaint.setAlpha(191);

        cropPaint.setColor(Color.YELLOW);
        cropPaint.setStrokeWidth(5);
        cropPaint.setStyle(Paint.Style.STROKE);

        setupButtons();
    }

    @SuppressLint("SetTextI18n")
    private void setupButtons() {
        final CustomWindow camera = customWindow;
        // Read once here, so the button strip keeps this placement for the life of the view.
        final int orientation = this.getOrientation();
        Button cancelButton = new Button(customWindow.getActivity());
        cancelButton.setText("Cancel");
        cancelButton.setAlpha(.75f);
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.cancelPicture(0);
            }
        });
        captureButton = new Button(customWindow.getActivity());
        captureButton.setText("Capture");
        captureButton.setAlpha(.75f);
        captureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                    try {
                        // Disabled before beginTakePicture so further taps do nothing meanwhile;
                        // it is re-enabled here only when that call throws.
                        v.setEnabled(false); // disable the capture button
                        // trigger camera capture
                        camera.beginTakePicture();
                    } catch (Exception e) {
                        Log.w(TAG, e.getMessage());
                        v.setEnabled(true);
                    }
                
            }
        });

        buttonLayout = new LinearLayout(customWindow.getActivity());
        
        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout
                .LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only rotation 0 counts as portrait; rotation 180 (value 4) takes the else branch and
        // gets the vertical strip on the right.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
            relativeLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
            relativeLayoutParams.addRule(CENTER_HORIZONTAL);
            
        } else {
            buttonLayout.setOrientation(LinearLayout.VERTICAL);
            relativeLayoutParams.addRule(ALIGN_PARENT_RIGHT);
            relativeLayoutParams.addRule(CENTER_VERTICAL);
        }
        buttonLayout.setLayoutParams(relativeLayoutParams);
        
        buttonLayout.addView(cancelButton);
        buttonLayout.addView(captureButton);
        addView(buttonLayout);
    }

    /**
     * Maps the display rotation to 1 (portrait), 2 (landscape), 3 (reverse landscape) or 4 (reverse portrait).
     */
    @SuppressLint("SwitchIntDef")
    private int getOrientation() {
        switch (display.getRotation()) {
            case Surface.ROTATION_90:
                return Configuration.ORIENTATION_LANDSCAPE;
            case Surface.ROTATION_180:
                return Configuration.ORIENTATION_LANDSCAPE + 2;
            case Surface.ROTATION_270:
                return Configuration.ORIENTATION_LANDSCAPE + 1;
            case Surface.ROTATION_0:
            default:
                return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    void moveTouchPoint(float dx, float dy) {
        // Holds one of the values 1 to 4 from getOrientation, compared against those constants
        // below.
        float orientation = this.getOrientation();
        float oL = touchBounds.left;
        float oT = touchBounds.top;

        if (!touchBounds.isEmpty()) {
            // Rotates the delta into screen axes for each rotation; for value 4 the delta is
            // zeroed, so the dot goes to the centre of the square.
            if (orientation == 1) { // Portrait
                dy = -1 * dy;
            } else if (orientation == 2) { // Landscape
                float tmp = dx;
                dx = -1 * dy;
                dy = -1 * tmp;
            } else if (orientation == 3) { // Reverse landscape
                float tmp = dx;
                dx = dy;
                dy = tmp;
            } else { // Reverse portrait
                dx = 0;
                dy = 0;
            }

            // Equals width / 20 for both axes, since the square's sides are equal; with a 216 px
            // square the scale is 10.8, so a delta of 1 puts the dot 10.8 px from the centre.
            float scale_x = touchBounds.width() / 200 * 10;
            float scale_y = touchBounds.width() / 200 * 10;

            // The dot is placed at centre plus scaled delta on each call rather than moved from
            // its previous spot.
            float nx = dx * scale_y + touchBounds.centerX();
            float ny = dy * scale_x + touchBounds.centerY();

            // Clamps to the bounding square, not the drawn circle, so the dot can reach the
            // square's corners.
            nx = Math.max(Math.min(nx, touchBounds.right), touchBounds.left);
            ny = Math.max(Math.min(ny, touchBounds.bottom), touchBounds.top);


            // Redraws only on change, invalidating the square plus margin so the stroke outside it
            // is also repainted.
            if (touchPoint.x != nx || touchPoint.y != ny) {
                touchPoint.x = nx;
                touchPoint.y = ny;
                invalidate((int) oL - margin, (int) oT - margin, (int) touchBounds.right + margin, (int) touchBounds
                        .bottom + margin);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (customWindow.useMotion()) {
            // Example: on a 1080x1920 canvas, width is 216, so the square spans left 854, top 10,
            // right 1070, bottom 226.
            float width = 0.2f * Math.min(canvas.getWidth(), canvas.getHeight());
            touchBounds.left = canvas.getWidth() - (int) width - margin;
            touchBounds.top = margin;
            touchBounds.right = canvas.getWidth() - margin;
            touchBounds.bottom = margin + (int) width;

            Paint paint = whitePaint;
            // The dot counts as centred, and is drawn green, when it lies within 5 px of the
            // centre on both axes.
            if (touchPoint.x <= touchBounds.centerX() + 5 && touchPoint.x >= touchBounds.centerX() - 5 &&
                    touchPoint.y <= touchBounds.centerY() + 5 && touchPoint.y >= touchBounds.centerY() - 5) {
                paint = greenPaint;
            }
            // The same Paint object is switched between stroke and fill every frame, so its style
            // must be set before each draw.
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawCircle(touchBounds.left + ((int)width/2), touchBounds.top + ((int)width/2), ((int)width/2), paint);
            
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(touchPoint.x, touchPoint.y, width/10, paint);
        }
        if (!cropInitialized) {
            cropRect.left = 0;
            cropRect.top = 0;

            int orientation = this.getOrientation();

            // Leaves the button strip outside the crop; e.g. portrait 1080x1920 with a 150 px tall
            // strip gives 0,0,1080,1770.
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                cropRect.right = canvas.getWidth();
                cropRect.bottom = canvas.getHeight() - buttonLayout.getHeight();
            } else {
                cropRect.right = canvas.getWidth() - buttonLayout.getWidth();
                cropRect.bottom = canvas.getHeight();
            }
            // The rectangle returned here replaces the field and is the one drawn from then on.
            cropRect = customWindow.setCropZoneForPreview(cropRect);
            cropInitialized = true;
        }
        if (!cropRect.isEmpty()) {
            
            canvas.drawRect(cropRect, cropPaint);
        }
        

    }

}
