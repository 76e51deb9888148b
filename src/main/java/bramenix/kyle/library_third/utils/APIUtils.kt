/*
 * True on Android 9 (API level 28) and every later release.
 */
package bramenix.kyle.library_third.utils

import android.os.Build

object APIUtils {

    fun isAndroidP(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
}
