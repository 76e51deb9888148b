/*
 * Mutable holder for the address of the page to open, empty until set.
 */
package com.taltenia.GongMing.UI.Activity.WebPage

/**
 * Handed to YYWebPageActivity through IntentExtraManager under "YYWebPageActivity".
 */
class YYWebPageDataSource {
    var url: String = ""
}
