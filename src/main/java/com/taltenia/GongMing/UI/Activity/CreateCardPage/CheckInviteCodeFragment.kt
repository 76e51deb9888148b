/*
 * Asks for an invite code before the new-card screen. onCreateView inflates fragment_code, keeps
 * its views in fields, may replace the two hint lines with the CMD_CODE_HINT1 and CMD_CODE_HINT2
 * settings, and wires close to the activity's back handling and done to onDone. onDone sends the
 * code to CodeManager.checkCode behind a loading overlay and, when CodeManager then reports an
 * invite, opens NewTextCardActivity.
 */
package com.taltenia.GongMing.UI.Activity.CreateCardPage

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.taltenia.GongMing.Beans.CMDManager
import com.taltenia.GongMing.Beans.CodeManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Component.YYDotLoading
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.UIUtils
import org.jetbrains.anko.sdk25.coroutines.onClick

class CheckInviteCodeFragment : YYTitleFragment() {

    // MARK: - properties

    private var rootView: ViewGroup? = null

    private var editText: EditText? = null

    // MARK: - top bar views

    private var closeBtn: ViewGroup? = null

    private var doneBtn: TextView? = null

    // MARK: - content views

    private var textView1: TextView? = null
    private var textView2: TextView? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_code, container, false) as ViewGroup

        // A layout without one of the ids below leaves its field null, and the null-checked calls
        // then skip that view.
        editText  = rootView?.findViewById(R.id.yy_code_edittext)

        closeBtn = rootView?.findViewById(R.id.yy_code_close)
        doneBtn = rootView?.findViewById(R.id.yy_code_done)

        textView1 = rootView?.findViewById(R.id.yy_code_hint1)
        textView2 = rootView?.findViewById(R.id.yy_code_hint2)

        // Read each time the view is created, so a setting changed by a later refresh shows the
        // next time this screen is built.
        val hint1 = CMDManager.getSharedInstance().stringValueForCMD("CMD_CODE_HINT1", "")
        val hint2 = CMDManager.getSharedInstance().stringValueForCMD("CMD_CODE_HINT2", "")
        // An empty CMD value leaves the hint text from the layout in place.
        if (hint1.length > 0) {
            textView1?.text = hint1
        }
        if (hint2.length > 0) {
            textView2?.text = hint2
        }

        // Goes through the activity's back handling, so close acts like the system back key.
        closeBtn?.onClick {
            activity?.onBackPressed()
        }
        doneBtn?.onClick {
            onDone()
        }

        return rootView
    }

    // MARK: - private functions

    private fun onDone() {

        // Input is trimmed, so blank or whitespace-only entries return here without sending a
        // check.
        val code = editText?.text?.toString()?.trim()
        if (code == null || code.isEmpty()) {
            return
        }

        // The keyboard is closed only once the code is known to be non-empty, so a blank tap
        // leaves it up.
        closeKeyBoard()

        val loading = YYDotLoading(context)
        loading.setBgTransParent(false)
        // Shown over rootView until the check's callback cancels it.
        loading.startLoading(rootView)

        // The result is read from CodeManager.isInvited() after the callback, not from the
        // callback itself.
        CodeManager.checkCode(code) {

            // The loading overlay is cancelled on both outcomes.
            loading?.cancel(true)

            if (CodeManager.isInvited) {

                val intent = Intent(activity, NewTextCardActivity::class.java)
                startActivity(intent)
                // Finishing this screen means back from the new card screen skips the code entry.
                activity?.finish()

            }else {

                val message = "邀请码验证失败"
                // On failure the screen stays open so another code can be entered.
                YYToast.makeText(UIUtils.getContext(), message, 1000).show()
            }
        }
    }

}
