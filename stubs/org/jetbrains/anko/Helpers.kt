/*
 * Stand-in for Anko (commons and sdk25 properties), which no registry serves here: the
 * helpers and view property setters the app calls, and only those.
 */
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

private const val NO_GETTER = "Property does not have a getter"

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun Int.withAlpha(alpha: Int): Int {
    require(alpha in 0..0xFF)
    return this and 0x00FFFFFF or (alpha shl 24)
}

val Int.opaque: Int
    get() = this or 0xFF000000.toInt()

var View.backgroundColor: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setBackgroundColor(value)

var TextView.textColor: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setTextColor(value)

var ImageView.imageResource: Int
    @Deprecated(NO_GETTER, level = DeprecationLevel.ERROR) get() = throw UnsupportedOperationException(NO_GETTER)
    set(value) = setImageResource(value)
