/*
 * Selects whether YYShareCenter shares an image or a web page link.
 */
package com.taltenia.GongMing.share

enum class YYSharedDataType {
    Image,
    WebPage
}
