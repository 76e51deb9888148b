/*
 * Wraps the WeChat open SDK for sending images and web pages to a chat or to the timeline.
 * registerApp must run before any call does real work. Until then api is null, so isInstalled and
 * sendReq return false, and share requests are built but dropped. Both share methods fill a
 * WXMediaMessage, wrap it in a SendMessageToWX.Req and pass it to sendReq, then discard sendReq's
 * result.
 */
package com.taltenia.GongMing.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.taltenia.GongMing.R
import com.taltenia.GongMing.Utils.UIUtils
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class YYWechatApi {

    var api: IWXAPI?
    var code: String? = null
    var needWechatLogin = false

    val APP_ID = "YOUR_WECHAT_APP_ID"
    val APP_SEC = "YOUR_WECHAT_APP_SECRET"

    var WECHAT_ACCESS_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token"
    var WECHAT_USER_INFO_URL = "https://api.weixin.qq.com/sns/userinfo"

    init {
        api = null
    }

    fun registerApp(context: Context) {
        // Calling this again replaces api with a new instance registered under the same APP_ID.
        api = WXAPIFactory.createWXAPI(context, APP_ID, false)
        api?.registerApp(APP_ID)
    }

    fun isInstalled(): Boolean {
        return api?.isWXAppInstalled ?: false
    }

    fun sendReq(baseReq: BaseReq): Boolean {
        return api?.sendReq(baseReq) ?: false
    }

    fun shareImage(bitmap: Bitmap, yyWechatChannel: YYWechatChannel) {

        val imageObj = WXImageObject(bitmap)
        val msg = WXMediaMessage()
        msg.mediaObject = imageObj

        // 微信缩略图: 150x150, so its JPEG stays within the SDK's 64 KB for any photo
        val thumbnailData = Bitmap.createScaledBitmap(bitmap, 150, 150, true)
        msg.setThumbImage(thumbnailData)


        val req = SendMessageToWX.Req()
        req.transaction = "img"
        req.message = msg

        // Any channel other than Friend, that is FriendCircle, maps to the timeline scene.
        if (yyWechatChannel == YYWechatChannel.Friend) {
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }

        sendReq(req)

    }

    fun shareWebPage(url: String?, title: String?, yyWechatChannel: YYWechatChannel){

        // A null url returns before any request is built, so nothing is sent.
        if (url == null) {
            return
        }

        val webPage = WXWebpageObject()
        webPage.webpageUrl = url

        val msg = WXMediaMessage()
        msg.mediaObject = webPage
        msg.title = title
        // A missing title falls back to a fixed default text.
        if (msg.title == null) {
            msg.title = "来自一言的网页"
        }

        msg.setThumbImage(
            BitmapFactory.decodeResource(
                UIUtils.getResource(),
                R.mipmap.app_yy_400
            )
        )


        val req = SendMessageToWX.Req()
        req.transaction = "webpage"
        req.message = msg
        if (yyWechatChannel == YYWechatChannel.Friend) {
            req.scene = SendMessageToWX.Req.WXSceneSession
        } else {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }

        sendReq(req)
    }

}
