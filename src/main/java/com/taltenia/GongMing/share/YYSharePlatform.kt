/*
 * Lists the share targets that the panel offers and YYShareCenter dispatches on.
 */
package com.taltenia.GongMing.share

enum class YYSharePlatform {
    WechatCircle,
    Wechat,
    Weibo,
    PhotoAlbum
}
