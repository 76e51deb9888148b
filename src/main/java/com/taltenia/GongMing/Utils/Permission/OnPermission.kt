/*
 * Receives the outcome of a permission request; one request may call both methods, with the
 * granted ones first.
 */
package com.taltenia.GongMing.Utils.Permission

interface OnPermission {
    /** all is true when every requested permission is granted */
    fun hasPermission(granted: List<String>, all: Boolean)

    /** never is true when a denied permission is not to be asked again */
    fun noPermission(denied: List<String>, never: Boolean)
}
