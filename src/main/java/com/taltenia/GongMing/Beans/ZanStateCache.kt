/*
 * Each id is its own key, as a decimal string; apply updates memory at once and writes later, so
 * getZanState right after addItem already sees the new state.
 */
package com.taltenia.GongMing.Beans

import android.content.Context
import bramenix.kyle.library_third.context.ContextUtils

/**
 * Like state by id, kept in its own SharedPreferences file: 0 unknown, 1 liked, 2 not liked.
 */
open class ZanStateCache(spName: String) {

    private val sp = ContextUtils.getAppContext().getSharedPreferences(spName, Context.MODE_PRIVATE)

    fun getZanState(id: Long): Int {
        return sp.getInt(id.toString(), 0)
    }

    fun addItem(id: Long, state: Int) {
        sp.edit().putInt(id.toString(), state).apply()
    }

    fun clearData() {
        sp.edit().clear().apply()
    }
}
