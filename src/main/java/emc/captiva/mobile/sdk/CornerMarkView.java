/*
 * Draws four L-shaped corner marks, each leg cornerLength long, inset by margin from the canvas
 * edges. The constructor sets the inherited solidPaint and redDashPaint to fixed opaque green and
 * red, and onDraw strokes with the inherited currentPaint.
 */
package emc.captiva.mobile.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;

@SuppressLint("ViewConstructor")
class CornerMarkView extends ScanOverlayView {
    CornerMarkView(Context context, int margin, int borderWidth, int cornerLength, CaptureSettings settings) {
        super(context, borderWidth, settings);
        this.margin = margin;
        this.cornerLength = cornerLength;

        this.solidPaint.setColor(0xFF00FF00);
        this.redDashPaint.setColor(0xFFFF0000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // E.g. 1000x800 canvas, margin 20, cornerLength 50: x2=980, y2=780; the top-left mark runs
        // (20,70) to (20,20) to (70,20).
        int x1 = margin, y1 = margin;
        int x2 = canvas.getWidth() - margin;
        int y2 = canvas.getHeight() - margin;

        path.reset();
        path.moveTo(x1, y1 + cornerLength);
        path.lineTo(x1, y1);
        path.lineTo(x1 + cornerLength, y1);
        canvas.drawPath(path, currentPaint);

        path.reset();
        path.moveTo(x2 - cornerLength, y1);
        path.lineTo(x2, y1);
        path.lineTo(x2, y1 + cornerLength);
        canvas.drawPath(path, currentPaint);

        path.reset();
        path.moveTo(x1, y2 - cornerLength);
        path.lineTo(x1, y2);
        path.lineTo(x1 + cornerLength, y2);
        canvas.drawPath(path, currentPaint);

        path.reset();
        path.moveTo(x2, y2 - cornerLength);
        path.lineTo(x2, y2);
        path.lineTo(x2 - cornerLength, y2);
        canvas.drawPath(path, currentPaint);
    }

    private int margin;
    private int cornerLength;
    /**
     * Reused by every onDraw; resetting it before each corner keeps earlier corners from being
     * stroked again.
     */
    private Path path = new Path();
}
