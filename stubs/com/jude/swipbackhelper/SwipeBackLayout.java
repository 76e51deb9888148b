/*
 * Stand-in for the SwipeBackHelper library's SwipeBackLayout: put between an activity's decor
 * view and its content, it lets a drag that starts within the edge size of the left side move
 * the content to the right, drawing the scrim and the shadow beside it. Let go past
 * FINISH_FRACTION of the width, the content slides out and the activity finishes; short of it,
 * the content slides back. Only the members the app calls.
 */
package com.jude.swipbackhelper;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SwipeBackLayout extends FrameLayout {

    static final float FINISH_FRACTION = 0.3f;
    private static final long SETTLE_DURATION = 200;

    private final SwipeBackPage page;
    private final int baseTouchSlop;
    private int touchSlop;
    private View content;
    private Drawable shadow;
    boolean enable = true;
    int scrimColor;
    int edgeSize;

    private boolean tracking;
    private boolean dragging;
    private float downX;
    private float downY;
    private float fraction;

    SwipeBackLayout(Context context, SwipeBackPage page) {
        super(context);
        this.page = page;
        baseTouchSlop = touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShadow(Drawable shadow) {
        this.shadow = shadow;
        invalidate();
    }

    // As with ViewDragHelper, a lower sensitivity needs a longer move before a drag starts.
    void setSensitivity(float sensitivity) {
        touchSlop = (int) (baseTouchSlop / sensitivity);
    }

    void attachToActivity(Activity activity) {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View child = decor.getChildAt(0);
        if (child == null || child == this) {
            return;
        }
        if (child.getBackground() == null) {
            // The content is filled with the theme's colorBackground here, where the library gives
            // it the theme's windowBackground resource.
            TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground});
            child.setBackgroundColor(a.getColor(0, Color.WHITE));
            a.recycle();
        }
        decor.removeView(child);
        addView(child);
        content = child;
        decor.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    void setContentTranslation(float translationX) {
        if (content != null) {
            content.setTranslationX(translationX);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        return tracking || dragging;
    }

    private void track(MotionEvent ev) {
        if (!enable || content == null) {
            tracking = dragging = false;
            return;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                tracking = ev.getX() <= edgeSize;
                dragging = false;
                downX = ev.getX();
                downY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (tracking && !dragging) {
                    if (dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
                        dragging = true;
                        downX += touchSlop;
                    } else if (Math.abs(ev.getY() - downY) > touchSlop) {
                        tracking = false;
                    }
                } else if (dragging) {
                    setFraction(dx / getWidth());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // Only the release position decides here. In the library, a rightward fling
                    // also finishes the activity even short of the threshold.
                    settle(ev.getActionMasked() == MotionEvent.ACTION_UP && fraction >= FINISH_FRACTION);
                }
                tracking = dragging = false;
                break;
        }
    }

    private void setFraction(float value) {
        fraction = Math.max(0f, Math.min(1f, value));
        content.setTranslationX(fraction * getWidth());
        page.onSwipe(fraction);
        invalidate();
    }

    private void settle(final boolean finish) {
        content.animate().translationX(finish ? getWidth() : 0f).setDuration(SETTLE_DURATION)
                .setUpdateListener(animation -> setFraction(content.getTranslationX() / getWidth()))
                .withEndAction(() -> {
                    if (finish) {
                        page.activity.finish();
                    }
                }).start();
    }

    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        boolean more = super.drawChild(canvas, child, drawingTime);
        if (child == content && fraction > 0f) {
            int left = (int) (child.getLeft() + child.getTranslationX());
            int alpha = (int) ((scrimColor >>> 24) * (1f - fraction));
            canvas.save();
            canvas.clipRect(0, 0, left, getHeight());
            canvas.drawColor(alpha << 24 | (scrimColor & 0x00FFFFFF));
            canvas.restore();
            if (shadow != null) {
                shadow.setBounds(left - shadow.getIntrinsicWidth(), child.getTop(), left, child.getBottom());
                shadow.setAlpha((int) (0xFF * (1f - fraction)));
                shadow.draw(canvas);
            }
        }
        return more;
    }
}
