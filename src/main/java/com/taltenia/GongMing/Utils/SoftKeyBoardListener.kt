/*
 * Reports soft-keyboard show and hide events to a fragment by watching layout passes of its
 * activity's decor view. setListener is the only entry point: it attaches one layout listener per
 * call and a fragment lifecycle callback that later detaches it. Each layout pass compares the
 * visible frame height with a stored baseline, and only a change larger than the threshold moves
 * the baseline and fires a callback.
 */
package com.taltenia.GongMing.Utils

import android.graphics.Rect
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.view.ViewTreeObserver

/**
 * Watches the visible frame of the host's window: a drop by more than MinKeyboardHeight is the
 * soft keyboard showing, a rise is it hiding. Both report the keyboard height. The listener is
 * removed when the host's view is destroyed.
 */
class SoftKeyBoardListener private constructor(private val rootView: View,
                                               private val listener: OnSoftKeyBoardChangeListener) : ViewTreeObserver.OnGlobalLayoutListener {

    interface OnSoftKeyBoardChangeListener {
        fun keyBoardShow(height: Int)
        fun keyBoardHide(height: Int)
    }

    /**
     * Baseline visible height in pixels; zero means no layout pass has been seen yet, so the first
     * pass only records it and reports nothing.
     */
    private var visibleHeight = 0

    override fun onGlobalLayout() {
        val frame = Rect()
        rootView.getWindowVisibleDisplayFrame(frame)
        val height = frame.height()
        if (visibleHeight == 0) {
            visibleHeight = height
            return
        }
        // Example with a threshold of 240 px: a baseline of 1920 and a new height of 1200 calls
        // keyBoardShow(720) and makes 1200 the baseline. Smaller changes leave the baseline alone,
        // so later passes are still measured against it.
        if (visibleHeight - height > MinKeyboardHeight) {
            listener.keyBoardShow(visibleHeight - height)
            visibleHeight = height
        } else if (height - visibleHeight > MinKeyboardHeight) {
            listener.keyBoardHide(height - visibleHeight)
            visibleHeight = height
        }
    }

    companion object {
        /**
         * 80 dp converted to pixels once, when the companion object is first loaded.
         */
        private val MinKeyboardHeight = UIUtils.dip2Px(80)

        fun setListener(host: Fragment, l: OnSoftKeyBoardChangeListener) {
            // With no attached activity or window, nothing is registered and the listener never
            // fires.
            val decorView = host.activity?.window?.decorView ?: return
            val keyBoardListener = SoftKeyBoardListener(decorView, l)
            decorView.viewTreeObserver.addOnGlobalLayoutListener(keyBoardListener)
            host.fragmentManager?.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewDestroyed(fm: FragmentManager, f: Fragment) {
                    // The fragment manager reports every fragment's view destruction, so the
                    // identity check limits cleanup to the host, and the callback then unregisters
                    // itself.
                    if (f === host) {
                        decorView.viewTreeObserver.removeOnGlobalLayoutListener(keyBoardListener)
                        fm.unregisterFragmentLifecycleCallbacks(this)
                    }
                }
            }, false)
        }
    }
}
