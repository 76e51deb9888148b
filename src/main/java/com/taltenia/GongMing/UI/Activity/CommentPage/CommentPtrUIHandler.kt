/*
 * Implements every PtrUIHandler callback with an empty body, so registering it adds no visual
 * reaction to pull, refresh, reset or completion.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrUIHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.indicator.PtrIndicator

class CommentPtrUIHandler : PtrUIHandler {
    override fun onUIRefreshBegin(frame: PtrFrameLayout) {

    }

    override fun onUIReset(frame: PtrFrameLayout) {
    }

    override fun onUIRefreshPrepare(frame: PtrFrameLayout) {
    }

    override fun onUIPositionChange(frame: PtrFrameLayout, isUnderTouch: Boolean, status: Byte, ptrIndicator: PtrIndicator) {
    }

    override fun onUIRefreshComplete(frame: PtrFrameLayout) {
    }
}
