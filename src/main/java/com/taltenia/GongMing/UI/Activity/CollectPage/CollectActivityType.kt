/*
 * Kinds of screen a CollectActivityConfig can select; Collect is its default.
 */
package com.taltenia.GongMing.UI.Activity.CollectPage

enum class CollectActivityType {
    Collect,
    NewTextCard
}
