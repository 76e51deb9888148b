/*
 * Both properties look the service up again from the application context on each read rather than
 * caching it.
 */
package bramenix.kyle.library_third.utils

import android.content.ContentResolver
import android.content.pm.PackageManager
import bramenix.kyle.library_third.context.ContextUtils

/** System services of the app context. */
object SystemManager {

    val packageManager: PackageManager
        get() = ContextUtils.getAppContext().packageManager

    val contentResolver: ContentResolver
        get() = ContextUtils.getAppContext().contentResolver
}
