/*
 * Keeps a process-wide invitation flag, restored from shared preferences when the object is first
 * used and set after a server check. checkCode posts the code off the main thread. On success it
 * sets the flag and stores a new random code plus its md5, which loadFromLocal re-verifies later.
 * Completion runs on the UI thread either way.
 */
package com.taltenia.GongMing.Beans

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.Utils.SPUtils
import com.taltenia.GongMing.Utils.StringUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import bramenix.kyle.library_third.context.ContextUtils

object CodeManager {

    var isInvited = false

    init {
        loadFromLocal()
    }

    // The stored value is a 4-digit code followed by its md5; it is valid only if both parts match.
    private fun loadFromLocal() {
        val dic = SPUtils.getInstance(ContextUtils.appContext).getString("xc", "")
        if (dic != null && dic.length > 0) {
            var code = dic.substring(0, 4).toString()
            var tail = dic.substring(4, dic.length)
            var mdcode = StringUtils.md5(code, "x")
            if (tail == mdcode) {
                isInvited = true
            } else {
                isInvited = false
            }
        } else {
            isInvited = false
        }
    }

    internal fun saveToLocal() {
        // Math.random() is in [0,1), so the result is 1000..9999 (0.5 gives 5500), always four
        // digits, matching substring(0, 4) when loading.
        var code = ((Math.random() * 9 + 1) * 1000).toInt()
        var mdcode = StringUtils.md5(code.toString(), "x")
        SPUtils.getInstance(ContextUtils.appContext).putString("xc", code.toString() + mdcode)
    }

    fun checkCode(code: String, completion: (() -> Unit)?) {
        asyncDispatch {
            YYHttpRequestUtils.postRequestForRspBody(
                YYHttpRequestUtils.url_checkInviteCode,
                null,
                hashMapOf("code" to code),
                {
                    // Persisting here lets the next launch restore the flag without another
                    // request.
                    asyncUI {
                        this@CodeManager.isInvited = true
                        this@CodeManager.saveToLocal()
                        completion?.invoke()
                    }
                },
                { iOException, s ->
                    asyncUI {
                        // A failure leaves isInvited unchanged but still calls completion.
                        completion?.invoke()
                    }

                }
            )
        }
    }
}
