/*
 * Draws one arc inside the largest centred square that fits within the padding. While the progress
 * is negative, which is its starting value of -1, a 90° arc rotates with the uptime clock and
 * every frame schedules the next one; otherwise the arc runs clockwise from the top over progress
 * × 360°.
 */
package com.quadeno.dict.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

/**
 * A circular progress bar. It spins until setProgress gives it a fraction (0 to 1), which it then
 * shows as an arc.
 */
public class ProgressWheel extends View {

    private static final float SPIN_DEGREES_PER_MS = 0.3f;
    private static final float SPIN_ARC = 90f;

    private final Paint mBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private float mProgress = -1;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBarPaint.setStyle(Paint.Style.STROKE);
        mBarPaint.setStrokeCap(Paint.Cap.ROUND);
        mBarPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mBarPaint.setColor(Color.parseColor("#5588FF"));
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setBarColor(int color) {
        mBarPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Insetting by half the stroke width keeps the outer edge of the stroke inside the view.
        float inset = mBarPaint.getStrokeWidth() / 2;
        mBounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        float side = Math.min(mBounds.width(), mBounds.height());
        // Centres a square: bounds of 200×100 give a side of 100 and a horizontal inset of 50 on
        // each side.
        mBounds.inset((mBounds.width() - side) / 2, (mBounds.height() - side) / 2);
        if (mProgress < 0) {
            // The angle comes from the clock, not the frame count: at 0.3° per ms a full turn
            // takes 1200 ms at any frame rate.
            float start = (SystemClock.uptimeMillis() * SPIN_DEGREES_PER_MS) % 360;
            canvas.drawArc(mBounds, start, SPIN_ARC, false, mBarPaint);
            // The view keeps redrawing every frame only while it spins.
            postInvalidateOnAnimation();
        } else {
            // -90 is the top of the circle; progress 0.25 draws a quarter arc ending at the right.
            canvas.drawArc(mBounds, -90, mProgress * 360, false, mBarPaint);
        }
    }
}
