/*
 * A PtrFrameLayout owner implements both: checkCanDoRefresh gates the gesture, given the frame,
 * content and header views, and onRefreshBegin starts the work.
 */
package com.taltenia.GongMing.UI.Component.PtrRefresh;

import android.view.View;

/**
 * Decides whether a pull may start a refresh, and runs the refresh when it starts.
 */
public interface PtrHandler {

    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}
