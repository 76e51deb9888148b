package com.taltenia.GongMing.Beans

/**
 * An event holding one BaseTextCard; data-class equality compares that card alone.
 */
data class DidEditCardEvent(
    val textCard: BaseTextCard
)
