/*
 * Keeps one boolean and draws from it: performClick flips it and then runs the click listener,
 * setOpened changes it without any listener, and onDraw paints the track and knob after each
 * invalidate. The default size is 51 by 31 dp.
 */
package com.taltenia.GongMing.UI.Component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * On/off switch: a round-ended track, green when on, grey when off, with a white knob at the
 * right when on. A tap toggles it before the click listener runs, so the listener reads the new
 * state.
 */
public class SwitchView extends View {

    private static final int COLOR_ON = 0xFF4CD964;
    private static final int COLOR_OFF = 0xFFBDBDBD;
    private static final int COLOR_KNOB = 0xFFFFFFFF;
    private static final int WIDTH_DP = 51;
    private static final int HEIGHT_DP = 31;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mTrack = new RectF();
    private boolean mOpened;

    public SwitchView(Context context) {
        super(context);
        // Clickable, so that a tap handled in View.onTouchEvent ends in performClick.
        setClickable(true);
    }

    public SwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public boolean isOpened() {
        return mOpened;
    }

    public void setOpened(boolean opened) {
        // No listener runs here, so setting the state from code does not look like a tap.
        mOpened = opened;
        invalidate();
    }

    @Override
    public boolean performClick() {
        setOpened(!mOpened);
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // E.g. 153 by 93 px at density 3, unless the parent's spec is exact or smaller.
        setMeasuredDimension(resolveSize((int) (WIDTH_DP * density), widthMeasureSpec),
                resolveSize((int) (HEIGHT_DP * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A corner radius of half the height gives the track semicircular ends.
        float radius = getHeight() / 2f;
        mTrack.set(0, 0, getWidth(), getHeight());
        mPaint.setColor(mOpened ? COLOR_ON : COLOR_OFF);
        canvas.drawRoundRect(mTrack, radius, radius, mPaint);
        mPaint.setColor(COLOR_KNOB);
        // The knob centre sits one radius from the edge, and its radius is 0.85 of that, leaving a
        // ring of track 15% of the radius around it.
        float knobX = mOpened ? getWidth() - radius : radius;
        canvas.drawCircle(knobX, radius, radius * 0.85f, mPaint);
    }
}
