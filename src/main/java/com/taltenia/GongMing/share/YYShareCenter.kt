/*
 * Builds a share panel and routes the user's choice of platform to WeChat, Weibo or the photo
 * album. When the object is constructed, the data source decides whether the content is an image
 * or a web page. That choice fixes which platforms are offered and, on each tap, which
 * doShareToPlatform overload runs. Images are fetched from the data source for each platform and
 * watermarked before they are sent. The Weibo handler is created in init and used by both
 * overloads, while WeChat shares go through the shared YYWechatApi instance.
 */
package com.taltenia.GongMing.share

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.ViewGroup
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Component.YYActionSheet
import com.taltenia.GongMing.UI.Component.YYActionSheetItem
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYFragmentActivity
import com.taltenia.GongMing.Utils.FileUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.addMaskToBitmap
import com.sina.weibo.sdk.api.ImageObject
import com.sina.weibo.sdk.api.WebpageObject
import com.sina.weibo.sdk.api.WeiboMultiMessage
import com.sina.weibo.sdk.share.WbShareHandler
import com.sina.weibo.sdk.utils.Utility
import com.umeng.analytics.MobclickAgent
import bramenix.kyle.library_third.context.ContextUtils

class YYShareCenter(
    private var dataSource: YYShareCenterDataSource,
    activity: YYFragmentActivity
) {

    private var actionSheet: YYActionSheet? = null
    /**
     * Created and registered at the end of init. Both Weibo paths send through it, and they send
     * nothing while it is null.
     */
    var wbShareHandler: WbShareHandler? = null

    interface YYShareCenterDataSource {
        fun sharedDataType(): YYSharedDataType
        fun sharedImageForPlatform(platform: YYSharePlatform): Bitmap?
        fun sharedURL(): String?
        fun sharedLinkTitle(): String?
    }

    init {

        val actionSheetItem = YYActionSheetItem.DefaultShareItem()

        // Web page content gets only the three social platforms, so PhotoAlbum is not offered.
        // Image content keeps whatever platforms DefaultShareItem sets.
        if (dataSource.sharedDataType() == YYSharedDataType.WebPage) {
            actionSheetItem.sharePlatforms = arrayListOf(
                YYSharePlatform.WechatCircle,
                YYSharePlatform.Wechat,
                YYSharePlatform.Weibo
            )
        }

        val actionSheetItems = arrayListOf(actionSheetItem)

        actionSheet = YYActionSheet(UIUtils.getContext(), actionItems = actionSheetItems).apply {
            onTapShareToPlatform = { platform ->

                if (dataSource?.sharedDataType() == YYSharedDataType.Image) {
                    // 首先从去父窗口获取图片
                    val image = dataSource.sharedImageForPlatform(platform)

                    // A null image from the data source ends the tap with nothing shared and the
                    // panel still open.
                    if (image != null) {
                        // 添加水印

                        val bitmap = image.addMaskToBitmap()

                        // 开始分享逻辑
                        val shareResult = doShareToPlatform(platform, bitmap)

                        //分享成功之后收回面板
                        if (shareResult) {
                            actionSheet?.cancel()
                        }
                    }
                } else if (dataSource?.sharedDataType() == YYSharedDataType.WebPage) {
                    doShareToPlatform(platform, dataSource?.sharedURL(), dataSource?.sharedLinkTitle())
                    // Web page shares close the panel every time, because that overload reports no
                    // result.
                    actionSheet?.cancel()
                }
            }
        }

        wbShareHandler = WbShareHandler(activity)
        wbShareHandler?.registerApp()
        wbShareHandler?.setProgressColor(UIUtils.getColor(R.color.basicBlue))
    }

    fun showInViewGroup(viewGroup: ViewGroup) {
        actionSheet?.showInView(viewGroup)
    }

    private fun doShareToPlatform(platform: YYSharePlatform, image: Bitmap?): Boolean {

        // Returns false only for a null image. For PhotoAlbum it returns the save result, and for
        // the three social platforms it returns true once the request is handed over, whatever the
        // outcome.
        if(image != null) {
            when(platform) {

                YYSharePlatform.PhotoAlbum -> {

                    val result = FileUtils.saveImageToPhotoAlbum(image)

                    if (result) {
                        YYToast.makeText(UIUtils.getContext(), "已存入相册", duration = 1000).show()
                    } else {
                        YYToast.makeText(UIUtils.getContext(), "保存照片失败", duration = 1000).show()
                    }
                    // 埋点上报
                    MobclickAgent.onEvent(ContextUtils.getAppContext(), "Share_Album")

                    return result

                }
                YYSharePlatform.Wechat -> {
                    YYWechatUtils.getInstance().shareImage(image, YYWechatChannel.Friend)

                    // 埋点上报
                    MobclickAgent.onEvent(ContextUtils.getAppContext(), "Share_Wechat")

                }
                YYSharePlatform.WechatCircle -> {

                    // 埋点上报
                    MobclickAgent.onEvent(ContextUtils.getAppContext(), "Share_FriendCircle")

                    YYWechatUtils.getInstance().shareImage(image, YYWechatChannel.FriendCircle)

                }

                YYSharePlatform.Weibo -> {

                    // 埋点上报
                    MobclickAgent.onEvent(ContextUtils.getAppContext(), "Share_Weibo")

                    val multiMessage = WeiboMultiMessage()
                    val imageObject = ImageObject()
                    imageObject.setImageObject(image)
                    multiMessage.imageObject = imageObject

                    wbShareHandler?.shareMessage(multiMessage, false)

                }

            }

            return true
        }

        return false

    }

    /**
     * Only the three social platforms act here; PhotoAlbum falls through with nothing shared. A
     * null url is passed on to YYWechatApi, which returns without sending on the WeChat paths.
     */
    private fun doShareToPlatform(platform: YYSharePlatform, url: String?, title: String?) {

        if (platform == YYSharePlatform.Wechat) {
            YYWechatUtils.getInstance().shareWebPage(url, title, YYWechatChannel.Friend)
        } else if (platform == YYSharePlatform.WechatCircle) {
            YYWechatUtils.getInstance().shareWebPage(url, title, YYWechatChannel.FriendCircle)
        } else if (platform == YYSharePlatform.Weibo) {

            val multiMessage = WeiboMultiMessage()

            val webpageObject = WebpageObject()
            // Each Weibo web page share gets a fresh GUID as its identifier. It also gets the app
            // icon as its thumbnail, decoded from resources on every call.
            webpageObject.identify = Utility.generateGUID()
            webpageObject.title = title
            webpageObject.setThumbImage(
                BitmapFactory.decodeResource(
                    UIUtils.getResource(),
                    R.mipmap.app_yy_400
                )
            )
            webpageObject.actionUrl = url
            webpageObject.defaultText = "一言App"

            multiMessage.mediaObject = webpageObject

            wbShareHandler?.shareMessage(multiMessage, false)
        }
    }
}
