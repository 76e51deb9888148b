/*
 * request checks each permission itself: when all are held it calls back at once, below Android 6
 * it reports the rest as denied, and otherwise it hands the list, the repeat flag and the callback
 * to a PermissionFragment. The fragment asks in onCreate, sorts the result by checking each
 * permission again, may ask again for the denied ones, and then calls back and removes itself. Its
 * fields are plain properties, so after a recreation they start empty and null.
 */
package com.taltenia.GongMing.Utils.Permission

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.content.ContextCompat

/**
 * Runtime permission requests: with(activity).permission(...).request(callback). The request
 * goes through a headless fragment added to the activity, which gets the result.
 */
class XXPermissions private constructor(private val activity: Activity) {

    private var permissions: Array<String> = arrayOf()
    private var constant = false

    fun permission(permissions: Array<String>): XXPermissions {
        this.permissions = permissions
        return this
    }

    // ask again while a permission is denied but may still be asked for
    fun constantRequest(): XXPermissions {
        constant = true
        return this
    }

    fun request(callback: OnPermission) {
        // Checked one at a time, so the denied ones can be passed on by name.
        val denied = permissions.filter { !isHasPermission(activity, arrayOf(it)) }
        if (denied.isEmpty()) {
            // Without a permission() call the list is empty, so this runs with an empty list and
            // all set to true.
            callback.hasPermission(permissions.toList(), true)
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // granted at install time or never
            callback.noPermission(denied, true)
        } else {
            // The fields are set before the add, since onCreate, which does the asking, runs after
            // the commit.
            val fragment = PermissionFragment()
            fragment.permissions = permissions
            fragment.constant = constant
            fragment.callback = callback
            // commitAllowingStateLoss lets a request made after the activity has saved its state
            // go through instead of throwing.
            activity.fragmentManager.beginTransaction().add(fragment, PermissionFragment.TAG).commitAllowingStateLoss()
        }
    }

    companion object {
        fun with(activity: Activity): XXPermissions {
            return XXPermissions(activity)
        }

        fun isHasPermission(context: Context, permissions: Array<String>): Boolean {
            // True for an empty array.
            return permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }
        }

        // 应用详情页，用户在那里打开权限
        fun gotoPermissionSettings(context: Context, newTask: Boolean) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
            if (newTask) {
                // Needed when context is not an activity, because then there is no task to start
                // the activity into.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}

/** Asks for the permissions once added, reports the result and removes itself. */
class PermissionFragment : Fragment() {

    var permissions: Array<String> = arrayOf()
    var constant = false
    var callback: OnPermission? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored fragment does not ask again.
        if (savedInstanceState == null) {
            requestPermissions(permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // after a restore only the result's own list is known
        val asked = if (this.permissions.isEmpty()) permissions else this.permissions
        // Sorted by checking each permission now, not by grantResults.
        val denied = asked.filter { !XXPermissions.isHasPermission(activity, arrayOf(it)) }
        val granted = asked.filter { it !in denied }
        // After a denial, no rationale means the user asked not to be asked again; a single such
        // permission makes never true for the whole denied list.
        val never = denied.any { !shouldShowRequestPermissionRationale(it) }
        if (constant && denied.isNotEmpty() && !never) {
            // Asks again only for the denied ones and returns, so the fragment stays for the next
            // result; this repeats until none are denied or one is never.
            requestPermissions(denied.toTypedArray(), REQUEST_CODE)
            return
        }
        if (granted.isNotEmpty()) {
            // Both callbacks may run for one result; e.g. with two asked and one granted,
            // hasPermission gets the granted one with false, then noPermission gets the other.
            callback?.hasPermission(granted, denied.isEmpty())
        }
        if (denied.isNotEmpty()) {
            callback?.noPermission(denied, never)
        }
        // fragmentManager is null once the fragment is detached, and then nothing is removed.
        fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {
        const val TAG = "XXPermissions"
        private const val REQUEST_CODE = 1
    }
}
