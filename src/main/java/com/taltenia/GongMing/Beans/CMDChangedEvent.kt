/*
 * Carries one Int hash code; as a data class, events with equal codes are equal.
 */
package com.taltenia.GongMing.Beans

data class CMDChangedEvent (val hashcode: Int)
