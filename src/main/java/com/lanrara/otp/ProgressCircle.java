/*
 * Draws a ring as a stroked arc that starts at the top of the view and runs clockwise, with a
 * length set by the percentage last given to setProgress; setProgress redraws the view at once.
 */
package com.lanrara.otp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressCircle extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    private int progress = 100;

    public ProgressCircle(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint.setStyle(Paint.Style.STROKE);
        // A 6 dp stroke, converted to pixels by the screen density.
        paint.setStrokeWidth(6 * getResources().getDisplayMetrics().density);
    }

    // The part of the period still left, in percent
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = paint.getStrokeWidth() / 2;
        // The oval is inset by half the stroke so that the outer edge of the stroke stays inside
        // the view's bounds.
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        // The arc starts at -90 degrees, which is 12 o'clock, so progress 25 sweeps 90 degrees (a
        // quarter ring) and the default 100 sweeps a full ring.
        canvas.drawArc(oval, -90, progress * 360 / 100f, false, paint);
    }
}
