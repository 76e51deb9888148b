/*
 * Immutable data class carrying one Long named interval.
 */
package com.taltenia.GongMing.Beans

data class MainActivityResumeEvent(val interval : Long)
