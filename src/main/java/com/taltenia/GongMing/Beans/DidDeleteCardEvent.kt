package com.taltenia.GongMing.Beans

/**
 * An event holding one BaseTextCard; two events are equal when their cards are.
 */
data class DidDeleteCardEvent(
    val textCard: BaseTextCard
)
