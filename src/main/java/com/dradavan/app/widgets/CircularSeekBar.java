package com.dradavan.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round seek bar: a circle track with the progress drawn as an arc clockwise from the top.
 * Touching or dragging sets the progress from the angle of the touch around the centre.
 * The range is 0..max, max taken from android:max in the layout (100 when absent).
 */
public class CircularSeekBar extends View {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    /**
     * Receives progress changes and the start and end of a drag, like SeekBar's listener.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar bar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar bar);

        void onStopTrackingTouch(CircularSeekBar bar);
    }

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final float strokeWidth;

    private int max;
    private int progress;
    private OnSeekBarChangeListener listener;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is six density-independent pixels in screen pixels: at density 2.0 the stroke is 12
        // px.
        strokeWidth = 6 * getResources().getDisplayMetrics().density;
        // max is at least 1, so the divisions by max in onDraw and updateFromTouch never divide by
        // zero.
        max = attrs != null ? Math.max(1, attrs.getAttributeIntValue(ANDROID_NS, "max", 100)) : 100;
        progress = attrs != null ? attrs.getAttributeIntValue(ANDROID_NS, "progress", 0) : 0;
        // A layout progress outside 0..max is clamped, so -5 becomes 0 and 150 with max 100
        // becomes 100.
        progress = Math.max(0, Math.min(max, progress));

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
        thumbPaint.setColor(Color.rgb(0x1E, 0x88, 0xE5));
    }

    public int getProgress() {
        return progress;
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The thumb is twice the stroke wide, so the ring is inset by the stroke width.
        float radius = Math.min(cx, cy) - strokeWidth * 1.5f;
        // On a 200 x 100 view with a 12 px stroke, the radius is 50 - 18 = 32. A view too small
        // for the stroke draws nothing.
        if (radius <= 0) {
            return;
        }
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, trackPaint);

        // Canvas angles run clockwise from three o'clock, so a start of -90 begins the arc at the
        // top. Progress 25 of 100 sweeps 90 degrees.
        float sweep = 360f * progress / max;
        canvas.drawArc(arcBounds, -90f, sweep, false, progressPaint);

        double angle = Math.toRadians(sweep - 90f);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)),
                cy + (float) (radius * Math.sin(angle)), strokeWidth, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking over the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // A first touch is not treated as dragging, so a tap may jump straight across the
                // top.
                updateFromTouch(event.getX(), event.getY(), false);
                return true;
            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getX(), event.getY(), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel ends tracking without moving the progress.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    updateFromTouch(event.getX(), event.getY(), true);
                }
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Maps the touch point to an angle measured clockwise from the top, and that to progress:
     * a touch straight right of the centre on a bar of max 100 gives 25. While dragging, the
     * value does not wrap across the top: it stops at 0 or max instead.
     */
    private void updateFromTouch(float x, float y, boolean dragging) {
        // Screen y grows downward, so atan2(dx, -dy) measures clockwise from the top. A touch to
        // the left gives -90, which is raised to 270.
        double degrees = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        if (degrees < 0) {
            degrees += 360;
        }
        int value = (int) Math.round(degrees / 360 * max);
        // With max 100 and progress 95, a drag to 3 differs by 92, which is more than 50, so the
        // value stops at 100.
        if (dragging && Math.abs(value - progress) > max / 2) {
            value = progress > max / 2 ? max : 0;
        }
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, true);
        }
    }
}
