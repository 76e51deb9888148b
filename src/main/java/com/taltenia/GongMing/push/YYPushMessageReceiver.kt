/*
 * Receives XG push callbacks, all of which are empty except the notification-click callback. On a
 * click, the customContent string, when present, goes to YYPushHandler.handlePushMessage, which
 * only stores it. Navigation therefore waits for a later processCurMessage call.
 */
package com.taltenia.GongMing.push

import android.content.Context
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage

class YYPushMessageReceiver : XGPushBaseReceiver() {
    override fun onRegisterResult(p0: Context?, p1: Int, p2: XGPushRegisterResult?) {
    }

    override fun onSetTagResult(p0: Context?, p1: Int, p2: String?) {
    }

    override fun onNotifactionShowedResult(p0: Context?, p1: XGPushShowedResult?) {
    }

    override fun onTextMessage(p0: Context?, p1: XGPushTextMessage?) {
    }

    override fun onDeleteTagResult(p0: Context?, p1: Int, p2: String?) {
    }

    override fun onUnregisterResult(p0: Context?, p1: Int) {
    }

    override fun onNotifactionClickedResult(context: Context?, result: XGPushClickedResult?) {
        val data = result?.customContent
        // A click with no custom content is ignored and leaves any pending message unchanged.
        if (data != null) {
            YYPushHandler.handlePushMessage(data)
        }
    }
}
