/*
 * Looks up installed-package details through SystemManager's package manager and keeps the
 * manifest channel value in a shared field. The version lookups return an empty string or zero
 * when the package is not found.
 */
package bramenix.kyle.library_third.utils

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import bramenix.kyle.library_third.context.ContextUtils

object AppUtils {

    /**
     * Stays empty until initValues runs, and also stays empty when the meta-data entry is absent
     * or the lookup throws.
     */
    var appChannel = ""

    /** Reads the distribution channel from the "CHANNEL" meta-data entry of the manifest. */
    fun initValues() {
        try {
            val pi = SystemManager.packageManager.getApplicationInfo(
                ContextUtils.getAppContext().packageName,
                PackageManager.GET_META_DATA
            )

            appChannel = pi?.metaData?.getString("CHANNEL") ?: ""
        } catch (ignored: Exception) {
        }
    }

    @JvmOverloads
    fun getVersionName(
        pkgName: String = ContextUtils.getAppContext().packageName
    ): String {
        val versionName = getPackageInfo(pkgName)?.versionName
        return versionName ?: ""
    }

    @JvmOverloads
    fun getVersionCode(
        pkgName: String = ContextUtils.getAppContext().packageName
    ): Int {
        // A missing package gives null here, so the caller gets 0.
        val versionCode = getPackageInfo(pkgName)?.versionCode
        return versionCode ?: 0
    }

    fun getPackageInfo(packageName: String): PackageInfo? {
        return getPackageInfo(packageName, 0)
    }

    fun getPackageInfo(packageName: String, flags: Int): PackageInfo? {
        return try {
            // Only a missing package is caught and turned into null; other exceptions reach the
            // caller.
            SystemManager.packageManager.getPackageInfo(packageName, flags)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
    }

}
