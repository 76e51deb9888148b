/*
 * Turns a string-array resource of segment coordinates into a drawing, and animates it by the
 * refresh stages it is told. initWithStringArray fills mSegments in pixels and sets the drawing
 * size that onMeasure and onDraw use. During a pull, onUIPositionChange sets mProgress, which
 * fades the segments in by index. onUIRefreshBegin starts a Runnable that reposts itself,
 * advancing mTick and redrawing, and reset or completion stops it.
 */
package com.taltenia.GongMing.UI.Component.PtrRefresh.header;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.ArrayRes;
import android.support.annotation.ColorRes;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout;
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrUIHandler;
import com.taltenia.GongMing.UI.Component.PtrRefresh.indicator.PtrIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Header that draws line segments, each given as "x1,y1,x2,y2" in dp. The segments show one by one
 * as the header is pulled out; while refreshing a bright band runs along them.
 */
public class StoreHouseHeader extends View implements PtrUIHandler {

    /**
     * Milliseconds between loading frames, about 25 redraws a second.
     */
    private static final int FRAME_DELAY = 40;
    /**
     * How many segments the bright band spans behind its head; alpha falls by (1 - 0.3) / 5 = 0.14
     * per segment.
     */
    private static final int BAND = 5;
    /**
     * Alpha factor for every segment outside the band while loading.
     */
    private static final float DIM_ALPHA = 0.3f;

    private final List<float[]> mSegments = new ArrayList<>();
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mDensity;
    private float mDrawWidth;
    private float mDrawHeight;
    private float mProgress;
    private boolean mLoading;
    /**
     * Advanced once per loading frame and never reset; onDraw uses it only modulo the segment
     * count.
     */
    private int mTick;

    /**
     * Reposts itself, so once posted it runs until removeCallbacks in setLoading or
     * onDetachedFromWindow.
     */
    private final Runnable mLoadingFrame = new Runnable() {
        @Override
        public void run() {
            mTick++;
            invalidate();
            postDelayed(this, FRAME_DELAY);
        }
    };

    public StoreHouseHeader(Context context) {
        super(context);
        // Density turns the dp coordinates and the stroke width into pixels; e.g. the 1.5 dp
        // stroke is 4.5 px at density 3.
        mDensity = context.getResources().getDisplayMetrics().density;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(1.5f * mDensity);
    }

    public void initWithStringArray(@ArrayRes int id) {
        // Old segments and sizes are cleared, so a second call replaces the drawing instead of
        // adding to it.
        mSegments.clear();
        mDrawWidth = 0;
        mDrawHeight = 0;
        for (String item : getResources().getStringArray(id)) {
            // Only the first four comma-separated numbers are read; fewer parts, or a part that is
            // not a number, makes the parse throw.
            String[] parts = item.split(",");
            float[] segment = new float[4];
            for (int i = 0; i < 4; i++) {
                segment[i] = Float.parseFloat(parts[i].trim()) * mDensity;
            }
            // The drawing size is the largest coordinate, measured from zero rather than from the
            // smallest coordinate; e.g. "10,0,30,20" at density 2 gives 60 by 40 px.
            mDrawWidth = Math.max(mDrawWidth, Math.max(segment[0], segment[2]));
            mDrawHeight = Math.max(mDrawHeight, Math.max(segment[1], segment[3]));
            mSegments.add(segment);
        }
        // The measured size depends on the segments, so the view is laid out again.
        requestLayout();
    }

    /**
     * Takes a colour resource, as every caller passes one.
     */
    public void setTextColor(@ColorRes int colorRes) {
        mPaint.setColor(ContextCompat.getColor(getContext(), colorRes));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The whole stroke width is added, half for each side once onDraw centres the drawing, so
        // strokes at the edges are not cut off.
        float stroke = mPaint.getStrokeWidth();
        int width = (int) (getPaddingLeft() + mDrawWidth + stroke + getPaddingRight());
        int height = (int) (getPaddingTop() + mDrawHeight + stroke + getPaddingBottom());
        // resolveSize keeps the wanted size unless the parent's spec is exact, or smaller than
        // that size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mSegments.size();
        // With no segments there is nothing to place, and this also keeps the modulo below from
        // dividing by zero.
        if (count == 0) {
            return;
        }
        // Centres the drawing in the padded area; when the view is smaller than the drawing, the
        // offset goes negative and the drawing spills out on both sides.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - mDrawWidth) / 2;
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - mDrawHeight) / 2;
        // The colour's own alpha is the base that each segment scales, and it is put back after
        // the loop.
        int color = mPaint.getColor();
        for (int i = 0; i < count; i++) {
            float alpha;
            if (mLoading) {
                // Java's % keeps the sign, so count is added back; e.g. count 10, mTick 0 and i 3
                // give (-3 + 10) % 10 = 7. The segment at mTick mod count is the head of the band.
                int behind = ((mTick - i) % count + count) % count;
                // Behind 0 gives 1, behind 1 gives 0.86, and so on down to 0.44 at 4; from 5 on,
                // the segment stays at 0.3.
                alpha = behind < BAND ? 1f - behind * (1f - DIM_ALPHA) / BAND : DIM_ALPHA;
            } else {
                // Segments appear in index order, each over one count-th of the pull; e.g. count
                // 10 and progress 0.35 draw 0 to 2 fully and 3 at half, and skip the rest.
                alpha = Math.max(0f, Math.min(1f, mProgress * count - i));
            }
            if (alpha <= 0f) {
                continue;
            }
            // Scales the alpha of the set colour, so a half-transparent colour stays half as
            // strong even at full segment alpha.
            mPaint.setAlpha((int) (Color.alpha(color) * alpha));
            float[] s = mSegments.get(i);
            canvas.drawLine(left + s[0], top + s[1], left + s[2], top + s[3], mPaint);
        }
        // Puts back the original alpha; without this, the next frame would scale an alpha that is
        // already reduced.
        mPaint.setColor(color);
    }

    private void setLoading(boolean loading) {
        mLoading = loading;
        // Removing the Runnable first keeps a second begin from running two frame chains at twice
        // the speed.
        removeCallbacks(mLoadingFrame);
        if (loading) {
            post(mLoadingFrame);
        }
        invalidate();
    }

    @Override
    public void onUIReset(PtrFrameLayout frame) {
        // Progress 0 hides every segment until the next pull reveals them.
        mProgress = 0;
        setLoading(false);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        setLoading(true);
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        // Progress 1 leaves all segments fully drawn after the band stops, since progress * count
        // - i is at least 1 for every index.
        mProgress = 1;
        setLoading(false);
    }

    @Override
    public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
        if (status == PtrFrameLayout.PTR_STATUS_PREPARE) {
            // The percent passes 1 when the header is pulled beyond its height, so it is capped
            // and the fade-in ends with every segment shown; in other statuses mProgress keeps its
            // value.
            mProgress = Math.min(1f, ptrIndicator.getCurrentPercent());
        }
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the frame chain, so a detached view is not redrawn.
        removeCallbacks(mLoadingFrame);
        super.onDetachedFromWindow();
    }
}
