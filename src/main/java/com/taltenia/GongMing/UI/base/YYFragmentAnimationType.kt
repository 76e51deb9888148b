/*
 * Picks the transition openFragment plays: slide animations or the fade transit.
 */
package com.taltenia.GongMing.UI.base

enum class YYFragmentAnimationType {
    SLIDE, FADE
}
