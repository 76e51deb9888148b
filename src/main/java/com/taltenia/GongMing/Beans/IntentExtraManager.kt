/*
 * Hands one value per string key across callers through a process-wide map; each value can be
 * fetched only once.
 */
package com.taltenia.GongMing.Beans

object IntentExtraManager {

    private val extraMap : HashMap<String, Any> = HashMap()

    /**
     * Synchronized on the object, so adding and fetching never interleave; re-adding a key
     * replaces its value.
     */
    @Synchronized
    fun addExtra(activityClass: String, value: Any) {
        extraMap[activityClass] = value
    }

    @Synchronized
    fun fetchExtra(activityClass: String): Any? {
        val res = extraMap[activityClass]
        extraMap.remove(activityClass)
        return res
    }
}
