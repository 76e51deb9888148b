/*
 * Clips the image drawing to a circle whose radius is half the shorter side; e.g. a 200 by 100
 * view shows a circle of radius 50 centred at (100, 50).
 */
package com.taltenia.GongMing.UI.Component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that shows its image clipped to the largest circle centred in the view.
 */
public class RoundImageView extends ImageView {

    private final Path mClipPath = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // The path is reused and rebuilt on each draw, so size changes are followed without
        // allocating.
        mClipPath.reset();
        mClipPath.addCircle(centerX, centerY, Math.min(centerX, centerY), Path.Direction.CW);
        // save and restore limit the clip to the image drawing; the background, drawn before
        // onDraw, is not clipped.
        canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
