/*
 * Views that follow a refresh header implement this to redraw at each stage; StoreHouseHeader uses
 * the prepare-status position calls to reveal its drawing, and the begin and complete calls to
 * start and stop its animation.
 */
package com.taltenia.GongMing.UI.Component.PtrRefresh;

import com.taltenia.GongMing.UI.Component.PtrRefresh.indicator.PtrIndicator;

/**
 * Told the stages of a pull (reset, prepare, refresh begin, refresh complete) and every header move.
 */
public interface PtrUIHandler {

    void onUIReset(PtrFrameLayout frame);

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    /**
     * status carries the frame's state constants, such as PtrFrameLayout.PTR_STATUS_PREPARE, and
     * ptrIndicator gives the header offset and its percent of the header height.
     */
    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}
