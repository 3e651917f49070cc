package com.nordaza.sdk.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Round countdown beside the skip label: a ring whose arc is the share of the video still to play,
 * shrinking while it runs.
 */
public class CircularProgressBar extends View {
    private static final int TICK_MS = 200;

    public boolean running = false;
    private int remaining = 0;
    private int total = 0;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Each tick takes 200 ms off and stops at 0. For example, 1000 ms remaining runs out
            // after 5 ticks.
            remaining = Math.max(0, remaining - TICK_MS);
            invalidate();
            if (remaining > 0) {
                postDelayed(this, TICK_MS);
            } else {
                running = false;
            }
        }
    };

    public CircularProgressBar(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    /**
     * Shows remaining of total (both in ms) and counts down from there.
     */
    public void setProgress(int remaining, int total) {
        this.remaining = remaining;
        this.total = total;
        // Any pending tick is removed first, so repeated calls never run two countdowns at twice
        // the speed.
        removeCallbacks(tick);
        // A zero or negative remaining value shows a static ring and schedules nothing.
        running = remaining > 0;
        if (running) {
            postDelayed(tick, TICK_MS);
        }
        invalidate();
    }

    public void startCountdown(int remaining, int total) {
        setProgress(remaining, total);
    }

    public void reset() {
        removeCallbacks(tick);
        running = false;
        remaining = 0;
        total = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the width, and the ring is inset by a full stroke. A width of
        // 100 gives stroke 10 and a ring from 10 to 90.
        float stroke = getWidth() / 10f;
        paint.setStrokeWidth(stroke);
        ring.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        // The arc starts at twelve o'clock. 3000 of 6000 ms remaining sweeps 180 degrees, and a
        // total of 0 draws no arc.
        canvas.drawArc(ring, -90, total > 0 ? 360f * remaining / total : 0, false, paint);
    }
}
