/*
 * Stroke and thumb sizes are fixed in pixels from the screen density at construction, and the
 * ring's geometry is recomputed from the view's size on every draw. Touch events turn positions
 * into progress values through progressAt and apply them with the private setProgress. That method
 * clamps the value, ignores repeats, redraws and notifies the listener. The listener's start and
 * stop callbacks bracket each touch gesture.
 */
package net.dravavan.android.imsmediaplayer.mobileop3.ui.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A ring-shaped seek bar: progress 0..100 is drawn as an arc clockwise from the top, with a thumb
 * at its end. Touching or dragging sets the progress from the angle of the touch.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(CircularSeekBar seekBar);

        void onStopTrackingTouch(CircularSeekBar seekBar);
    }

    private static final int MAX = 100;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mThumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOval = new RectF();
    /**
     * 8 dp and 12 dp in pixels; for example, density 2 gives 16 px and 24 px.
     */
    private final float mStroke, mThumbRadius;
    private int mProgress;
    private OnCircularSeekBarChangeListener mListener;

    public CircularSeekBar(Context context) {
        this(context, null);
    }

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mStroke = 8 * density;
        mThumbRadius = 12 * density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(mStroke);
        mRingPaint.setColor(Color.DKGRAY);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mStroke);
        mArcPaint.setColor(Color.rgb(41, 228, 249));
        mThumbPaint.setColor(Color.WHITE);
        setFocusable(true);
    }

    public int getProgress() {
        return mProgress;
    }

    /**
     * Clamped to 0..100; the listener hears of a change with fromUser false.
     */
    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        mListener = listener;
    }

    /**
     * Clamps first: 130 becomes 100 and -5 becomes 0. An unchanged value returns early, with no
     * redraw and no callback.
     */
    private void setProgress(int progress, boolean fromUser) {
        progress = Math.max(0, Math.min(MAX, progress));
        if (progress == mProgress) {
            return;
        }
        mProgress = progress;
        invalidate();
        if (mListener != null) {
            mListener.onProgressChanged(this, progress, fromUser);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the thumb radius so the thumb stays inside the view. For example, a 200x300
        // view at density 1 gives 100 - 12 = 88.
        float radius = Math.min(getWidth(), getHeight()) / 2f - mThumbRadius;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        mOval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawOval(mOval, mRingPaint);
        // Progress 25 gives 90°. Canvas angles run clockwise from 3 o'clock, so starting at -90
        // draws from the top.
        float sweep = 360f * mProgress / MAX;
        canvas.drawArc(mOval, -90, sweep, false, mArcPaint);
        // The thumb sits at the arc's end. At progress 25 the angle is 0, which puts it at (cx +
        // radius, cy), right of the centre.
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + radius * (float) Math.cos(angle), cy + radius * (float) Math.sin(angle), mThumbRadius, mThumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                // A tap uses dragging false, so it jumps straight to the touched angle.
                setProgress(progressAt(event.getX(), event.getY(), false), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                setProgress(progressAt(event.getX(), event.getY(), true), true);
                return true;
            case MotionEvent.ACTION_UP:
            // Ending or cancelling a gesture does not change the progress.
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * Progress at the touch's angle, clockwise from the top. While dragging, crossing the top
     * stops at the nearer end instead of jumping between 0 and 100.
     */
    private int progressAt(float x, float y, boolean dragging) {
        // atan2 of (dx, -dy) measures the angle clockwise from the top in -180..180: a touch right
        // of the centre gives 90°, left of it -90°.
        double degrees = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
        // Negative angles are shifted into 0..360, so -90° becomes 270°, which gives 75. 359°
        // rounds 99.7 to 100.
        int progress = (int) Math.round((degrees < 0 ? degrees + 360 : degrees) * MAX / 360);
        // For example, progress 95 with a drag past the top to 3 differs by 92, more than 50, so
        // the result is 100 because 95 is above 50.
        if (dragging && Math.abs(progress - mProgress) > MAX / 2) {
            return mProgress > MAX / 2 ? MAX : 0;
        }
        return progress;
    }
}
