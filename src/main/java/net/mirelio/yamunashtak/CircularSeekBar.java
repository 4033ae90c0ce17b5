/*
 * A custom View that draws a progress ring and turns touches on that ring into progress. Two paths
 * change the progress: setProgress from code and drags from the user. Both go through
 * updateProgress, which clamps the value, redraws and tells the single listener, with fromUser set
 * so the listener can tell the two apart. All geometry comes from the view's current size each
 * time it is needed, and radius() is shared by onDraw and the touch hit test, so what is drawn and
 * what can be touched stay in step.
 */
package net.mirelio.yamunashtak;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring with the progress drawn as an arc from the top, clockwise, and a thumb at its end.
 * Progress runs from 0 to max; a drag on the ring sets it from the touch's angle.
 */
public class CircularSeekBar extends View {
    /**
     * onStartTrackingTouch fires only for a down on the ring. onProgressChanged fires for every
     * update from code or touch, even when the clamped value is unchanged. onStopTrackingTouch
     * fires on up or cancel.
     */
    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    /**
     * The stroke width is 6 dp in pixels, and it also sets the radius inset, the thumb radius and
     * the touch tolerance. Field initializers run after super(context, attrs), so getResources()
     * is already usable here.
     */
    private final float strokeWidth = 6 * getResources().getDisplayMetrics().density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The ring is reused on every draw so that onDraw allocates nothing.
     */
    private final RectF ring = new RectF();
    private int max = 100;
    private int progress = 0;
    private OnCircularSeekBarChangeListener listener;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);
        trackPaint.setColor(Color.LTGRAY);
        // Copying the track paint brings along its stroke style and width. Only the colour changes
        // next, so this copy must come before setColor.
        progressPaint.set(trackPaint);
        progressPaint.setColor(Color.rgb(0xFF, 0x6F, 0x00));
        // The thumb paint keeps the default fill style, so the thumb is a solid dot.
        thumbPaint.setColor(progressPaint.getColor());
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        // A negative max becomes 0, and onDraw then draws no sweep.
        this.max = Math.max(max, 0);
        // A shorter max pulls the progress back into range.
        setProgress(progress);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int progress, boolean fromUser) {
        // The value is clamped to 0..max. For example, with max 100, 150 becomes 100 and -5
        // becomes 0.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, this.progress, fromUser);
        }
    }

    private float radius() {
        // The radius is half the shorter side minus the stroke width, so the stroke and the thumb
        // (radius strokeWidth) stay inside the view. For example, at 200x300 px and density 2,
        // strokeWidth is 12 and r = 100 - 12 = 88, so 88 + 12 reaches the edge exactly.
        return Math.min(getWidth(), getHeight()) / 2f - strokeWidth;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = radius();
        ring.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawOval(ring, trackPaint);
        // The sweep is in degrees. For example, progress 25 of 100 gives 90. When max is 0, the
        // sweep is 0, which avoids dividing by zero.
        float sweep = max > 0 ? 360f * progress / max : 0;
        canvas.drawArc(ring, -90, sweep, false, progressPaint);
        // Canvas angles run clockwise from 3 o'clock because y grows downward, so the -90 lines
        // the thumb up with the arc's start at the top. A sweep of 90 gives 0 rad, which puts the
        // thumb at (cx + r, cy).
        double end = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + r * (float) Math.cos(end), cy + r * (float) Math.sin(end), strokeWidth, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f, dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the ring starts a drag; the middle is left to what lies there.
                if (Math.abs(Math.hypot(dx, dy) - radius()) > 3 * strokeWidth) {
                    // Returning false on a down means this view gets none of the gesture's later
                    // events.
                    return false;
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                // Fall through: the touch down also sets the progress.
            case MotionEvent.ACTION_MOVE:
                // Clockwise from the top: 3 o'clock is a quarter of max.
                double degrees = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
                // The value is rounded, not truncated. For example, 359.9 degrees with max 100
                // gives round(99.97) = 100, the full ring.
                updateProgress((int) Math.round(max * degrees / 360), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
            default:
                // Other actions, such as extra pointers, get the View's default handling.
                return super.onTouchEvent(event);
        }
    }
}
