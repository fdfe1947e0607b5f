package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

/**
 * Built only in code, because the constructor needs a stroke width and a CaptureSettings, so lint's
 * check for the standard view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
class ScanOverlayView extends View {

    /**
     * Used to store the current mode
     */
    protected int mode = 0;

    /**
     * Indicates whether the scan being performed is active
     */
    protected boolean active = true;

    /**
     * Paints used to render the scan guide window
     */
    protected Paint solidPaint, redDashPaint, yellowDashPaint, currentPaint;

    /**
     * Set when the configuration has a frame listener, in which case the paint follows the current mode
     */
    protected boolean hasFrameListener = false;

    /**
     * Constructor - Sets up the solid and dashed paints with the given stroke width
     *
     * @param context  - The context object
     * @param s        - The width of the stroke
     * @param settings - The configuration settings object
     */
    ScanOverlayView(Context context, int s, CaptureSettings settings) {
        super(context);
        solidPaint = new Paint();
        redDashPaint = new Paint();
        yellowDashPaint = new Paint();
        // Starts on the solid paint to match the initial state of mode 0 and active true.
        currentPaint = solidPaint;
        hasFrameListener = settings.getFrameListener() != null;
        solidPaint.setStyle(Paint.Style.STROKE);
        solidPaint.setStrokeWidth(s);
        solidPaint.setColor(Color.GREEN);
        redDashPaint.setStyle(Paint.Style.STROKE);
        // Dash pattern is 10 on, 5 off, 5 on, 5 off, repeating every 25 pixels from phase 0.
        redDashPaint.setPathEffect(new DashPathEffect(new float[]{10f, 5f, 5f, 5f}, 0));
        redDashPaint.setStrokeWidth(s);
        redDashPaint.setColor(Color.RED);
        yellowDashPaint.setStyle(Paint.Style.STROKE);
        yellowDashPaint.setPathEffect(new DashPathEffect(new float[]{10f, 5f, 5f, 5f}, 0));
        yellowDashPaint.setStrokeWidth(s);
        yellowDashPaint.setColor(Color.YELLOW);
    }

    /**
     * Allows for the display to be updated looking slightly different given the current mode
     *
     * @param mode - The mode to set and update the display to, 0 through 3
     */
    protected void setMode(int mode) {
        // Redraws only on a real change; postInvalidate also works when called off the UI thread.
        if (this.mode != mode) {
            this.mode = mode;
            selectPaint();
            postInvalidate();
        }
    }

    /**
     * Internal method to compute what Paint object it should use in order to representative the
     * current state of the scan window, which is a function of the current mode and activity option.
     */
    protected void selectPaint() {
        // Without a frame listener the mode is ignored, and only the active flag picks solid or red
        // dashed.
        if (!hasFrameListener) {
            currentPaint = active ? solidPaint : redDashPaint;
            return;
        }
        switch (mode) {
            case CameraController2.CAPTURE_MODE_IDLE:
                // fall through
            case CameraController2.CAPTURE_MODE_CAPTURING:
                // Only modes 0 and 1 depend on the active flag. Mode 2 is always yellow dashed and
                // mode 3 always solid.
                currentPaint = active ? solidPaint : redDashPaint;
                break;
            case CameraController2.CAPTURE_MODE_CONTINUOUS_CALLBACK:
                currentPaint = yellowDashPaint;
                break;
            case CameraController2.CAPTURE_MODE_CONTINUOUS_CAPTURED:
                currentPaint = solidPaint;
                break;
            // A mode outside 0 through 3 keeps whatever paint was last chosen.
            default:
                break;
        }
    }

    /**
     * Allows to denote that the scan operation is in an active, or wait, state to make the display the
     * correct color. If the state changes, the display will be updated, but
     * if no change occurs, nothing will be updated for the display.
     *
     * @param state - The active flag, true means active
     */
    protected void setActive(boolean state) {
        if (state != active) {
            this.active = state;
            selectPaint();
            postInvalidate();
        }
    }
}
