/*
 * Holds the touch logic for one fragment's view. Both interception and the layout's own touch
 * handling feed handleTouch, which follows a gesture from down to up, and release chooses
 * slide-out or slide-back from the view's translation. Only the wrapped child moves, through
 * translationX. The gesture runs only when it is enabled and after attachToFragment has set the
 * child.
 */
package com.taltenia.GongMing.UI.Component.SwipeBackFragment;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Wraps a fragment's view. A drag that starts at the left edge moves the view to the right; let go
 * past a third of the width, it slides out and the fragment is popped, else it slides back.
 */
public class SwipeBackLayout extends FrameLayout {

    /**
     * Fraction of the layout width the view must be dragged past; e.g. 324 px on a layout 1080 px
     * wide.
     */
    private static final float THRESHOLD = 0.3f;
    /**
     * Width in dp of the left strip where a down may start a drag.
     */
    private static final int EDGE_SIZE_DP = 20;
    private static final int DURATION = 200;

    private final int mEdgeSize;
    private final int mTouchSlop;
    private boolean mEnable;
    private SwipeBackFragment mFragment;
    private View mContentView;
    private float mDownX;
    private float mDownY;
    private boolean mTracking;
    private boolean mDragging;

    public SwipeBackLayout(Context context) {
        super(context);
        mEdgeSize = (int) (EDGE_SIZE_DP * context.getResources().getDisplayMetrics().density);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setEnableGesture(boolean enable) {
        mEnable = enable;
    }

    void attachToFragment(SwipeBackFragment fragment, View view) {
        mFragment = fragment;
        mContentView = view;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // The wrapper takes the view's layout params, so it sits in the parent as the view would
        // have, and the view then fills the wrapper; the view must not already have a parent, or
        // addView throws.
        setLayoutParams(params != null ? params : new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Once a drag starts this returns true, so the child gets a cancel and later moves come to
        // onTouchEvent.
        return handleTouch(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning true while tracking claims an edge down that no child took, so the later moves
        // still arrive here.
        return handleTouch(ev) || mTracking;
    }

    /**
     * When no child takes the touch, the down reaches both callers; that is harmless, since the
     * down case only resets fields.
     */
    private boolean handleTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                // Only a down inside the edge strip, in this layout's coordinates, can become a
                // drag.
                mTracking = mEnable && mContentView != null && mDownX <= mEdgeSize;
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - mDownX;
                float dy = ev.getY() - mDownY;
                if (mTracking && !mDragging) {
                    // A drag needs more than the slop to the right, and more horizontal than
                    // vertical movement; a vertical move past the slop gives up this gesture.
                    if (dx > mTouchSlop && dx > Math.abs(dy)) {
                        mDragging = true;
                    } else if (Math.abs(dy) > mTouchSlop) {
                        mTracking = false;
                    }
                }
                if (mDragging) {
                    // A drag to the left of the start point clamps at 0, so the view never moves
                    // left.
                    mContentView.setTranslationX(Math.max(0f, dx));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancel is handled like a release, so the view never stays half moved.
                if (mDragging) {
                    release();
                }
                mTracking = false;
                mDragging = false;
                break;
        }
        return mDragging;
    }

    private void release() {
        if (mContentView.getTranslationX() > getWidth() * THRESHOLD) {
            // Slides fully out to the right, and the fragment is popped through onSwipeBack only
            // when the animation ends.
            mContentView.animate().translationX(getWidth()).setDuration(DURATION).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mFragment.onSwipeBack();
                }
            });
        } else {
            mContentView.animate().translationX(0f).setDuration(DURATION);
        }
    }
}
