/*
 * Wraps the XXPermissions library to request storage permissions, check a set of permissions, show
 * a failure toast and open the system permission settings. The functions share no state. The check
 * and the settings jump use the application context from ContextUtils, while the toast gets its
 * context from UIUtils.
 */
package com.taltenia.GongMing.Utils.Permission

import android.app.Activity
import android.content.Context
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.Utils.UIUtils
import bramenix.kyle.library_third.context.ContextUtils

object YYPermissionManager {
    fun requestPermissions(activity: Activity, constant: Boolean) {
        var request: XXPermissions = XXPermissions.with(activity)
            .permission(Permission.Group.STORAGE)
        // When constant is true, the builder is swapped for its constantRequest() variant before
        // request() is sent.
        if (constant) {
            request = request.constantRequest()
        }
        request
            .request(object : OnPermission {
                override fun hasPermission(granted: List<String>, all: Boolean) {
                }

                override fun noPermission(denied: List<String>, never: Boolean) {}
            })
    }

    fun checkPermissions(permissions: Array<String>): Boolean {
        return XXPermissions.isHasPermission(ContextUtils.appContext, arrayOf(*permissions))
    }

    fun toastPermissionFail(permissionName: String) {
        val context: Context = UIUtils.getContext()
        YYToast.makeText(
            context, "未获得" + permissionName + "权限，请到系统设置中打开",
            1000
        ).show()
    }

    fun gotoSetting(permissionName: String) {
        XXPermissions.gotoPermissionSettings(ContextUtils.appContext, true)
    }
}
