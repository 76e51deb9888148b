/*
 * Wraps the default SharedPreferences of a context in typed getters and setters; each put opens
 * its own editor and calls apply, so the new value is visible to reads at once while the disk
 * write finishes in the background.
 */
package com.taltenia.GongMing.Utils

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

/** get/put on the app's default SharedPreferences */
class SPUtils private constructor(private val sp: SharedPreferences) {

    companion object {
        /**
         * Builds a new wrapper on each call, but every wrapper reads and writes the same default
         * preferences file.
         */
        fun getInstance(ctx: Context): SPUtils {
            return SPUtils(PreferenceManager.getDefaultSharedPreferences(ctx))
        }
    }

    fun getString(key: String, defValue: String?): String? = sp.getString(key, defValue)

    fun putString(key: String, value: String?) = sp.edit().putString(key, value).apply()

    fun getInt(key: String, defValue: Int): Int = sp.getInt(key, defValue)

    fun putInt(key: String, value: Int) = sp.edit().putInt(key, value).apply()

    fun getBoolean(key: String, defValue: Boolean): Boolean = sp.getBoolean(key, defValue)

    fun putBoolean(key: String, value: Boolean) = sp.edit().putBoolean(key, value).apply()
}
