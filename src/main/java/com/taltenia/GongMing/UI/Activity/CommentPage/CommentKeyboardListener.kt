package com.taltenia.GongMing.UI.Activity.CommentPage

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Toast
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.SoftKeyBoardListener
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.fadeAnimation
import com.taltenia.GongMing.Utils.translateAnimation

/**
 * Moves the bottom input bar with the soft keyboard and dims the page behind it with a mask while
 * the keyboard is open.
 */
class CommentKeyboardListener(private val fragment: CommentFragment) : SoftKeyBoardListener.OnSoftKeyBoardChangeListener {

    override fun keyBoardShow(height: Int) {

        // A touch on the mask closes the keyboard and discards the draft text; returning false
        // leaves the touch unconsumed.
        fragment.bgMaskView?.setOnTouchListener { _: View, event: MotionEvent ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                UIUtils.hideInputMethod(fragment.commentInputView)
                fragment.commentInputView?.text = null
            }
            false
        }
        fragment.bgMaskView?.visibility = VISIBLE

        fragment.bgMaskView.fadeAnimation(0f, 1f, 200, null)

        // Lifts the bar by the keyboard height over 250 ms; keyBoardHide moves it back from the
        // same offset to zero.
        fragment.bottomView.translateAnimation(0f, 0f, 0f, -height.toFloat(), 250, {

        })
    }

    override fun keyBoardHide(height: Int) {
        // The mask is set to GONE only here, after the fade ends and only when context, reply info
        // and user name are all non-null.
        fragment.bgMaskView.fadeAnimation(1f, 0f, 200) {
            fragment.context?.let { context: Context ->
                fragment.dataSource?.replayInfo?.let { reply ->
                    reply.comment?.commentUserPageName?.let { userName ->
                        asyncUI {
                            YYToast.makeText(context, "${userName}的这条评论已删除", Toast.LENGTH_SHORT).show()
                            fragment.llReplyIndicator?.visibility = GONE
                            fragment.llHotIndicator?.fadeAnimation(0f, 1f, 300) {}

                            fragment.bgMaskView?.visibility = GONE
                        }
                    }
                }
            }

        }
        fragment.bottomView.translateAnimation(0f, 0f, -height.toFloat(), 0f, 250, {

        })
    }

}
