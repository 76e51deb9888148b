/*
 * An event object holding one BaseTextCard; data-class equality compares that card.
 */
package com.taltenia.GongMing.Beans

data class CollectTextCardEvent(
    val textCard: BaseTextCard
)
