/*
 * Runs asynchronous HTTP GET, POST and file-download calls through one shared OkHttp client that
 * has 30-second timeouts, a small disk cache in the app cache directory and a cookie jar persisted
 * to shared preferences. GET puts its map into the URL as query parameters. POST turns its map
 * into a form or multipart body through convertMapToRequestBody. Each call builds a Handler on the
 * calling thread's looper before enqueueing, and the OkHttp callbacks hand their results back
 * through runOnThisThread on that handler.
 */
package bramenix.kyle.library_third.net

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.text.TextUtils

import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit

import com.baidu.searchcraft.library.utils.taskdispatcher.runOnThisThread

import okhttp3.Cache
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

import bramenix.kyle.library_third.context.ContextUtils

object OkHttpManager {

    /**
     * Seconds, used alike for the connect, read and write timeouts.
     */
    private const val TIME_OUT = 30L
    /**
     * 200 * 1024 = 204800 bytes of disk cache for responses.
     */
    private const val MAX_CACHE_SIZE = 200 * 1024L //缓存大小

    /**
     * Cookies are cached in memory and persisted through SharedPrefsCookiePersistor. The jar is
     * built when the object is first used, so ContextUtils.getAppContext() must already work at
     * that point.
     */
    private val cookieJar =
        PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(ContextUtils.getAppContext()))

    /**
     * Every request below shares this jar, so clearing it affects all later calls.
     */
    fun clearSession() {
        cookieJar.clearSession()
    }

    private val builder: OkHttpClient.Builder =
        OkHttpClient.Builder().connectTimeout(TIME_OUT, TimeUnit.SECONDS)
            .readTimeout(TIME_OUT, TimeUnit.SECONDS).writeTimeout(TIME_OUT, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .cache(Cache(ContextUtils.getAppContext().cacheDir, MAX_CACHE_SIZE)).cookieJar(cookieJar)
    /**
     * The client is built once, and all requests share its connection pool, cache and cookie jar.
     */
    private val okHttpClient: OkHttpClient = builder.build()

    /**
     * Scans the map first to pick the encoding. If any value is a File or ByteArray, the whole map
     * goes out as multipart/form-data; otherwise it is URL-encoded form data. Null values are
     * skipped in both branches. For example, {"id" to 5, "img" to file} yields a text part id=5
     * plus an image part, while {"id" to 5} yields form-encoded id=5.
     */
    private fun convertMapToRequestBody(parameter: HashMap<String, Any?>): okhttp3.RequestBody {
        var fileParams = false
        for (entry in parameter.entries) {
            val value = entry.value
            if (value is File || value is ByteArray) {
                fileParams = true
                break
            }
        }

        if (fileParams) {
            val multipartBodyBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
            for (entry in parameter.entries) {
                val key = entry.key
                val value = entry.value
                value ?: continue
                if (value is File || value is ByteArray) {
                    // Every binary value, whatever its key, becomes a part named "pic" with
                    // filename pic.jpg and type image/jpeg. Two binary entries therefore produce
                    // two parts with the same name, and the map key is dropped.
                    multipartBodyBuilder.addFormDataPart(
                        "pic", "pic.jpg", if (value is File) RequestBody.create(MediaType.parse("image/jpeg"), value)
                        else RequestBody.create(MediaType.parse("image/jpeg"), value as ByteArray)
                    )
                } else {
                    // Non-binary values are sent as their toString() text.
                    multipartBodyBuilder.addFormDataPart(key, value.toString())
                }
            }

            return multipartBodyBuilder.build()
        } else {
            val formBodyBuilder = FormBody.Builder()
            for (entry in parameter.entries) {
                val key = entry.key
                val value = entry.value
                value ?: continue
                formBodyBuilder.add(key, value.toString())
            }

            return formBodyBuilder.build()
        }

    }

    /**
     * An empty URL returns without ever invoking the callback. The callback receives (error, body,
     * isSuccessful). On failure the body is null. On any response, including a non-2xx one, the
     * body is passed open, and reading and closing it is left to the callback.
     */
    fun getRequestForRspBody(
        url: String, parameter: HashMap<String, String>, httpHeaderField: HashMap<String, String>?,
        callback: (IOException?, ResponseBody?, Boolean) -> Unit
    ) {

        if (TextUtils.isEmpty(url)) {
            return
        }

        // An empty parameter map leaves the URL unchanged.
        val requestBuilder = url.appendParams(parameter).request().get()

        httpHeaderField?.let {
            for ((k, v) in httpHeaderField) {
                requestBuilder.addHeader(k, v)
            }
        }


        val request = requestBuilder.build()
        val call = okHttpClient.newCall(request)
        // Captured on the calling thread before enqueueing, since OkHttp runs the callbacks on its
        // own worker thread.
        @SuppressLint("NewApi") val uiHandler = Handler(Looper.myLooper())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                uiHandler.runOnThisThread {
                    callback.invoke(e, null, false)
                }
            }

            override fun onResponse(call: Call?, response: Response?) {
                uiHandler.runOnThisThread {
                    callback.invoke(null, response?.body(), response?.isSuccessful ?: false)
                }
            }
        })

    }

    /**
     * Follows the same flow as the GET version, but the body comes from convertMapToRequestBody.
     * The callback also receives the response headers as a multimap, which is null on failure.
     */
    fun postRequestForRspBody(
        url: String, parameter: HashMap<String, Any?>, httpHeaderField: HashMap<String, String>?,
        callback: (IOException?, ResponseBody?, Map<String, List<String>>?, Boolean) -> Unit
    ) {


        if (TextUtils.isEmpty(url)) {
            return
        }

        //设置请求参数
        val formBody: RequestBody = convertMapToRequestBody(parameter)
        // Parameters go in the body, not the URL.
        val requestBuilder = url.request().post(formBody)

        httpHeaderField?.let {
            for ((k, v) in httpHeaderField) {
                requestBuilder.addHeader(k, v)
            }
        }


        val request = requestBuilder.build()
        val call = okHttpClient.newCall(request)
        @SuppressLint("NewApi") val uiHandler = Handler(Looper.myLooper())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                uiHandler.runOnThisThread {
                    callback.invoke(e, null, null, false)
                }
            }

            override fun onResponse(call: Call?, response: Response?) {
                uiHandler.runOnThisThread {
                    val headers = response?.headers()?.toMultimap()
                    callback.invoke(null, response?.body(), headers, response?.isSuccessful ?: false)
                }
            }
        })

    }

    val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")

    /**
     * 下载文件
     * @param saveDir    文件保存的文件夹路径
     * @param saveName    文件保存的文件名
     */
    fun downloadFile(
        url: String, saveDir: String, saveName: String,
        successCallback: () -> Unit, failCallback: (IOException?) -> Unit
    ) {
        // Streams the response body to saveDir/saveName on OkHttp's worker thread, then posts
        // exactly one of the two callbacks through the handler.
        val request = Request.Builder().url(url).build()

        @SuppressLint("NewApi") val uiHandler = Handler(Looper.myLooper())
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                uiHandler.runOnThisThread {
                    failCallback.invoke(e)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                // Set only after the last write and flush, so success means the whole body was
                // written. Close errors in finally are ignored.
                var isSuccess = false
                var inputStream: InputStream? = null
                val buf = ByteArray(2048)
                var len: Int? = 0
                var fos: FileOutputStream? = null
                try {
                    inputStream = response.body()?.byteStream()
                    // An error status fails before the file is touched, so its body isn't saved.
                    if (!response.isSuccessful) {
                        // For example, a 404 reaches failCallback as IOException("HTTP 404").
                        throw IOException("HTTP " + response.code())
                    }
                    // An existing file of this name is overwritten. A missing saveDir makes
                    // FileOutputStream throw, which is reported through failCallback.
                    val file = File(saveDir, saveName)
                    fos = FileOutputStream(file)
                    // 没有响应体时停止读取
                    while ((inputStream?.read(buf)).also { len = it } != null && len != -1) {
                        fos?.write(buf, 0, len ?: 0)
                    }
                    fos?.flush()
                    isSuccess = true
                } catch (e: Exception) {
                    uiHandler.runOnThisThread {
                        // Non-IO exceptions are wrapped so that failCallback always receives an
                        // IOException.
                        failCallback.invoke(e as? IOException ?: IOException(e))
                    }
                } finally {
                    if (inputStream != null) try {
                        inputStream.close()
                    } catch (e: IOException) {
                    }
                    if (fos != null) try {
                        fos.close()
                    } catch (e: IOException) {
                    }
                }
                // Posted only after both streams are closed, so the file is complete when the
                // callback runs.
                if (isSuccess) {
                    uiHandler.runOnThisThread {
                        successCallback.invoke()
                    }
                }
            }
        })
    }


}
