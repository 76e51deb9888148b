/*
 * Receives WeChat SDK callbacks: onCreate and onNewIntent pass the intent to the shared
 * YYWechatUtils api, which calls back onReq or onResp on this activity. A successful SendAuth
 * response stores its code and sets needWechatLogin on the YYWechatUtils instance, and every
 * response closes the activity.
 */
package com.taltenia.GongMing.wxapi

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.taltenia.GongMing.share.YYWechatUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {

    private val TAG = "WXEntryActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null instance or api, or an intent the SDK can't handle, gets no response: close here.
        val handleIntent = YYWechatUtils.getInstance()?.api?.handleIntent(intent, this)
        if(handleIntent != true){
            Log.v(TAG,handleIntent.toString())
            finish()
        }

    }

    public override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new one rather than the
        // launching one.
        setIntent(intent)
        YYWechatUtils.getInstance()?.api?.handleIntent(intent, this)
    }


    public override fun onReq(p0: BaseReq?) {

    }

    override fun onResp(resp: BaseResp?) {
        if (resp != null) {
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                // Other successful response types store nothing and only close the activity.
                if (resp is SendAuth.Resp) {
                    YYWechatUtils.getInstance()?.code = resp.code
                    YYWechatUtils.getInstance()?.needWechatLogin = true
                }
                finish()
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

}
