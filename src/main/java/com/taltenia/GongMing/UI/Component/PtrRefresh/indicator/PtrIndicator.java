/*
 * Tracks the header offset and the header height, from which the refresh decision and the pull
 * percent are derived; each setCurrentPos keeps the previous offset, so callers can compare moves.
 */
package com.taltenia.GongMing.UI.Component.PtrRefresh.indicator;

/**
 * How far the header of a PtrFrameLayout is pulled out, in pixels. A release refreshes once the
 * whole header is out.
 */
public class PtrIndicator {

    private int mCurrentPos;
    private int mLastPos;
    private int mHeaderSize;

    public void setCurrentPos(int pos) {
        mLastPos = mCurrentPos;
        mCurrentPos = pos;
    }

    public int getCurrentPos() {
        return mCurrentPos;
    }

    public int getLastPos() {
        return mLastPos;
    }

    public void setHeaderSize(int size) {
        mHeaderSize = size;
    }

    public int getHeaderSize() {
        return mHeaderSize;
    }

    public boolean isOverOffsetToRefresh() {
        // Requiring a positive offset keeps a header of size 0 at offset 0 from counting as pulled
        // out.
        return mCurrentPos > 0 && mCurrentPos >= mHeaderSize;
    }

    /**
     * 1 when the header is just out, above 1 when pulled further.
     */
    public float getCurrentPercent() {
        // E.g. header 200 and offset 150 give 0.75; a size of 0 gives 0 instead of dividing by
        // zero.
        return mHeaderSize == 0 ? 0f : mCurrentPos / (float) mHeaderSize;
    }
}
