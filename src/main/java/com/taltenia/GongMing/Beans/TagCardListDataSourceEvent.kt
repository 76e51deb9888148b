/*
 * Carries one TagTextCardListDataSource as a single immutable data-class value.
 */
package com.taltenia.GongMing.Beans

import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource

data class TagCardListDataSourceEvent(val dataSource: TagTextCardListDataSource)
