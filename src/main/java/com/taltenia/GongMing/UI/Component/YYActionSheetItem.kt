/*
 * Mutable model for one action-sheet entry, with companion factories that build a preset cancel
 * entry and a preset share entry.
 */
package com.taltenia.GongMing.UI.Component

import android.graphics.Color

import com.taltenia.GongMing.share.YYSharePlatform

import java.util.ArrayList

class YYActionSheetItem {
    var index = 0
    var title:String = ""
    var tag = 0
    var isCancelItem : Boolean = false
    var withTopMargin: Boolean = false
    var isShareItem = false
    var textColor = Color.BLACK
    /**
     * Defaults to four platforms, and each item gets its own list instance.
     */
    var sharePlatforms:ArrayList<YYSharePlatform> = arrayListOf(YYSharePlatform.WechatCircle, YYSharePlatform.Wechat, YYSharePlatform.Weibo, YYSharePlatform.PhotoAlbum)

    companion object {
        // Sets only the title, top margin and cancel flag; every other field keeps its default.
        fun DefaultCancelItem(): YYActionSheetItem {
                val cancelItem = YYActionSheetItem()
                cancelItem.title = "取消"
                cancelItem.withTopMargin = true
                cancelItem.isCancelItem = true
                return cancelItem
                }

        // Flips only isShareItem, so the entry relies on the default sharePlatforms list.
        fun DefaultShareItem():YYActionSheetItem {
            val shareItem = YYActionSheetItem()
            shareItem.isShareItem = true
            return shareItem
        }
    }
}
