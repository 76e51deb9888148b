package com.taltenia.GongMing.Beans

/**
 * The card template that every card WebView loads. It defines fillData(json) and
 * fillData_Detail(json) and takes its fonts from assets/fonts.
 */
object YYCardHtmlManager {
    val htmlFilePath = "file:///android_asset/textcard.html"
}
