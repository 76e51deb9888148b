package com.taltenia.GongMing.Beans

/**
 * An event holding one BaseTextCard; equals and hashCode delegate to the card.
 */
data class DidAddCardEvent(
    val textCard: BaseTextCard
)
