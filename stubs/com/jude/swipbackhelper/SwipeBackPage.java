/*
 * Stand-in for the SwipeBackHelper library's SwipeBackPage: the swipe-back settings of one
 * activity, each setter returning the page for chaining. Only the members the app calls.
 */
package com.jude.swipbackhelper;

import android.app.Activity;

public class SwipeBackPage {

    final Activity activity;
    private final SwipeBackLayout swipeBackLayout;
    private boolean relateEnable;
    private int relateOffset;

    SwipeBackPage(Activity activity) {
        this.activity = activity;
        swipeBackLayout = new SwipeBackLayout(activity, this);
    }

    public SwipeBackPage setSwipeBackEnable(boolean enable) {
        swipeBackLayout.enable = enable;
        return this;
    }

    public SwipeBackPage setScrimColor(int color) {
        swipeBackLayout.scrimColor = color;
        return this;
    }

    public SwipeBackPage setSwipeSensitivity(float sensitivity) {
        swipeBackLayout.setSensitivity(sensitivity);
        return this;
    }

    public SwipeBackPage setSwipeEdge(int edgeSize) {
        swipeBackLayout.edgeSize = edgeSize;
        return this;
    }

    public SwipeBackPage setSwipeRelateEnable(boolean enable) {
        relateEnable = enable;
        return this;
    }

    public SwipeBackPage setSwipeRelateOffset(int offset) {
        relateOffset = offset;
        return this;
    }

    public SwipeBackLayout getSwipeBackLayout() {
        return swipeBackLayout;
    }

    // While this page is dragged by a fraction of its width, the page beneath it slides in from
    // relateOffset pixels to its left; at rest (0 or 1) it is back in place.
    void onSwipe(float fraction) {
        SwipeBackPage prePage = SwipeBackHelper.getPrePage(this);
        if (!relateEnable || prePage == null) {
            return;
        }
        float offset = fraction <= 0f || fraction >= 1f ? 0f : -relateOffset * (1f - fraction);
        prePage.swipeBackLayout.setContentTranslation(offset);
    }
}
