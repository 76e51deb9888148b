/*
 * Holds the splash items, starting as an empty mutable list.
 */
package com.taltenia.GongMing.UI.Activity.Launch

data class SplashItemList(
    var splashlist: ArrayList<SplashItem> = arrayListOf()
)
