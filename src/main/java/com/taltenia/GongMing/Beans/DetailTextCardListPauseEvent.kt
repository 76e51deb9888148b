package com.taltenia.GongMing.Beans

import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource

/**
 * An event holding a TagTextCardListDataSource; data-class equality compares that source.
 */
data class DetailTextCardListPauseEvent(
    val dataSource: TagTextCardListDataSource
)
