/*
 * Adds String helpers that start an OkHttp Request.Builder from a URL and append a map as encoded
 * query parameters, returning the URL unchanged for a null or empty map.
 */
@file:JvmName("OkHttpManagerKt")

package bramenix.kyle.library_third.net

import android.net.Uri

import okhttp3.Request

fun String.request(): Request.Builder = Request.Builder().url(this)

fun String.appendParams(params: Map<String, String>?): String {
    params ?: return this
    params.takeIf { it.isNotEmpty() }?.apply {
        keys.let {
            val builder = Uri.parse(this@appendParams).buildUpon()
            it.forEach { key ->
                builder.appendQueryParameter(key, params[key])
            }
            return builder.build().toString()
        }

    }

    return this
}
