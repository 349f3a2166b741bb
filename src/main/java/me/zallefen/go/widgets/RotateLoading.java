/*
 * Draws a 270-degree arc. Each frame moves the arc 10 degrees and asks for the next frame 30 ms
 * later, so it keeps spinning for as long as the view is drawn.
 */
package me.zallefen.go.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning arc that shows work in progress.
 */
public class RotateLoading extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int angle = 0;

    public RotateLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#02b89a"));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by the stroke width keeps the whole stroke inside the view's edges.
        float inset = paint.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        // The modulo keeps angle in 0 to 350. One full turn takes 36 frames, about 1.1 s at 30 ms
        // per frame.
        angle = (angle + 10) % 360;
        // onDraw schedules its own redraw, so the animation never stops while the view is drawn.
        postInvalidateDelayed(30);
    }
}
