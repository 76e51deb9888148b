/*
 * Provides the app's HTTP helpers on top of OkHttpManager: endpoint path constants that get
 * appended to BASE_URL, plus GET and POST wrappers. Every request carries a freshly built
 * User-Agent header and a "v" parameter. Each wrapper sends its request and routes the outcome to
 * one of two callbacks. On failure, the response body is parsed as JSON so that getErrorString can
 * choose a message for the user. The map variants parse a successful body into a HashMap before
 * handing it to the caller.
 */
package com.taltenia.GongMing.network

import android.os.Build
import android.text.TextUtils

import java.io.IOException
import java.net.URLEncoder

import okhttp3.ResponseBody

import bramenix.kyle.library_third.gson.GsonUtils
import bramenix.kyle.library_third.net.OkHttpManager
import bramenix.kyle.library_third.utils.AppUtils

object YYHttpRequestUtils {

    /**
     * Read again on every call that uses the default base URL, so reassigning it redirects all
     * later requests.
     */
    var BASE_URL: String = "https://203.0.113.10:8080/bramenix/"

    /**
     * Relative path segments appended to the base URL, so "getfeeds" becomes BASE_URL +
     * "getfeeds".
     */
    val url_GetAllTextCard = "getalltextcard"
    val url_GetTextCard = "gettextcard"
    val url_GetNewFeedsCount = "getnewfeedscount"
    val url_GetUserInfoAndBookList = "getuserinfoandbooklist"
    val url_CheckBlack = "checkb"
    val url_IsBlack = "getisb"
    val url_GetTextCardInBook = "gettextcardsinbook"
    val url_GetOriginalTextCard = "getoriginaltextcard"
    val url_GetCommercialTagTextCard = "getcommercialtagtextcarad"
    val url_GetTextCardComment = "getcommentbycard"
    val url_GetJustComment = "getcommentbycard_jc"
    val url_GetUserComment = "getcommentbyuser"
    val url_GetTextCardByUser = "gettextcardbyuser"
    val url_NewTextCard_np = "newtextcard_np"
    val url_NewTextCard = "newtextcard"
    val url_GetRecentAuthor = "getrecentauthorlist"
    val url_UpdateBooksOrder = "updatebooksorder"
    val url_GetFeeds = "getfeeds"
    val url_GetSplash = "getsplashscreen"
    val url_DeleteBook = "deletebook"
    val url_NewBook_np = "newbook_np"
    val url_NewBook = "newbook"
    val url_GetCollectRecordList = "getcollectrecord"
    val url_CheckLiked = "checkliked"
    val url_NewLike = "newlike"
    val url_CancelLike = "cancellike"
    val url_NewComment = "newcomment"
    val url_DeleteComment = "deletecomment"
    val url_Follow = "follow"
    val url_ZanComment = "likecomment"
    val url_GetWriters = "getwriters"
    val url_GetFollowers = "getfollowers"
    val url_GetCMD = "getcmd"
    val url_CheckSession = "checksession"
    val url_CollectTextCard = "collectcard"
    val url_GetNoticeList = "getnoticelist"
    val url_GetNoticeCount = "getnoticecount"
    val url_DislikeCard = "dislikecard"
    val url_DeleteCard = "deletecard"
    val url_apns = "uploadapns"
    val url_Contribute = "contribute"
    val url_Search = "search"
    val url_LoginFromOtherPlatform = "loginfromotherplatform"
    val url_SetUserInfo = "updateuserinfo"
    val url_SetUserInfo_np = "updateuserinfo_np"
    val url_SetPriv = "setpriv"
    val url_BrameNixLogin = "yiyanlogin"
    val url_BrameNixRegister = "yiyanregister"
    val url_BrameNixCheckSession = "yiyanchecksession"
    val url_DeleteUserAllComment = "deleteusercomment"
    val url_AddBlackUser = "addbu"
    val url_TransTextCard = "transtextcard"
    val url_AddUserToHot = "addusertohot"

    /**
     * Already absolute, so these are meant to be passed with baseUrl = null so that nothing gets
     * prepended.
     */
    var url_checkInviteCode = "http://203.0.113.11:8080/BrameNixGZH/checkcode"
    var url_WeiboUserInfo = "https://api.weibo.com/2/users/show.json"

    const val SERVER_ERR_STRING = "Sorry, 请重试"
    const val NETWORK_ERR_STRING = "网络出错，请重试"

    /**
     * Rebuilt on every read, so each request gets its own map; the User-Agent entry is left out
     * when the built string is empty.
     */
    private val newDefaultRequestHeaderField : HashMap<String, String>
        get() {
            val args = HashMap<String, String>()

            val userAgent = getUserAgent()
            if (!TextUtils.isEmpty(userAgent)) {
                args["User-Agent"] = userAgent
            }
            return args
        }

    private fun getUserAgent(): String {
        val versionName = AppUtils.getVersionName()
        // URL-encoding keeps spaces and symbols in device strings out of the raw header, so a
        // model "Pixel 7" is sent as "Pixel+7".
        val manufacturer = URLEncoder.encode(Build.MANUFACTURER, "utf-8")
        val model = URLEncoder.encode(Build.MODEL, "utf-8")
        return "BrameNix/$versionName/3.02/${AppUtils.appChannel} ($manufacturer;$model;Android${Build.VERSION.RELEASE})"
    }

    // Network failures get the generic message; otherwise the server's "errormsg" is used if present.
    internal fun getErrorString(e: Exception?, args: HashMap<String, Any>?): String {
        if (e != null) {
            return NETWORK_ERR_STRING
        } else {
            // The server's body, parsed into a map, supplies the message: {"errormsg":"bad token"}
            // yields "bad token", while a missing or blank entry falls back to SERVER_ERR_STRING.
            val str = args?.get("errormsg")?.toString() ?: ""
            if (str.length == 0) {
                return SERVER_ERR_STRING
            } else {
                return str
            }
        }
    }

    fun clearSession()
    {
        OkHttpManager.clearSession()
    }

    /**
     * Delegates to getRequestForRspBody and turns a successful body into a map before calling
     * successCallback; failures pass straight through with the already-chosen message.
     */
    fun getRequestForRspMap(url : String, baseUrl : String? = BASE_URL,params: Map<String, Any?>?,
                                    successCallback: (HashMap<String, Any>?) -> Unit,
                                    failCallback: (IOException?, String) -> Unit): Any?
    {
        return getRequestForRspBody(url,baseUrl,params, { responseBody ->
            val responseStr = responseBody?.string()
            // Invalid JSON does not reach failCallback; it becomes a null map given to
            // successCallback, so callers must handle null even on success.
            var responseMap = try {GsonUtils.getGsonInstance().fromJson(responseStr,HashMap::class.java)}catch (e : Exception){null}
            successCallback(responseMap as HashMap<String, Any>?)
        },failCallback)
    }
    fun getRequestForRspBody(url : String, baseUrl : String? = BASE_URL,params: Map<String, Any?>?,
                          successCallback: (responseBody : ResponseBody?) -> Unit,
                          failCallback: (IOException?, String) -> Unit): Any?
    {
        // A null baseUrl means url is used as-is, which is how the absolute URLs above are
        // reached.
        val urlStr = if(baseUrl == null) url else baseUrl + url
        // Null values are dropped and the rest are stringified, so {"page": 2, "uid": null} sends
        // only page=2; the "v" entry set next replaces any caller-supplied "v".
        val query = HashMap(params.orEmpty().filterValues { it != null }.mapValues { it.value.toString() })
        // API version sent with every request
        query["v"] = "3.02"
        // The success flag decides the path, and only failures consult the exception and the body;
        // a non-null exception always wins and gives NETWORK_ERR_STRING.
        OkHttpManager.getRequestForRspBody(urlStr,query, newDefaultRequestHeaderField,{ e, responseBody,success ->
            if (success) {
                successCallback(responseBody)
            } else {
                var responseMap = try {
                    // The body is read as an error payload; if it is absent or not JSON, the null
                    // map makes getErrorString return SERVER_ERR_STRING.
                    GsonUtils.getGsonInstance().fromJson(responseBody?.string(), HashMap::class.java)
                }catch (e  : Exception){null}
                failCallback(e, getErrorString(e, responseMap as HashMap<String, Any>?))
            }
        })
        // Completion is reported only through the callbacks; the return value is always Unit.
        return Unit
    }

    /**
     * POST counterpart of getRequestForRspMap, with the same parsing and the same null-on-bad-JSON
     * behaviour on success.
     */
    fun postRequestForRspMap(url : String, baseUrl : String? = BASE_URL,params: Map<String, Any?>?,
                        successCallback: (HashMap<String, Any>?) -> Unit,
                        failCallback: (IOException?, String) -> Unit): Any?
    {
        return postRequestForRspBody(url, baseUrl, params,{ responseBody ->
            val responseStr = responseBody?.string()
            var responseMap = try {GsonUtils.getGsonInstance().fromJson(responseStr,HashMap::class.java)}catch (e : Exception){null}
            successCallback(responseMap as HashMap<String, Any>?)
        },failCallback)
    }
    fun postRequestForRspBody(url : String, baseUrl : String? = BASE_URL,params: Map<String, Any?>?,
                             successCallback: (responseBody : ResponseBody?) -> Unit,
                             failCallback: (IOException?, String) -> Unit): Any?
    {
        val urlStr = if(baseUrl == null) url else baseUrl + url
        // Unlike the GET path, null values are kept and values are not stringified; the map handed
        // to OkHttpManager still gets "v" forced to "3.02".
        val body = HashMap<String, Any?>(params.orEmpty())
        // API version sent with every request
        body["v"] = "3.02"
        // The response headers passed to this callback are ignored; only success, the exception
        // and the body are used.
        OkHttpManager.postRequestForRspBody(urlStr,body, newDefaultRequestHeaderField){ e, responseBody, headMap,success ->
            if (success) {
                successCallback(responseBody)
            } else {
                var responseMap = try {GsonUtils.getGsonInstance().fromJson(responseBody?.string(),HashMap::class.java)}catch (e : Exception){null}
                failCallback(e, getErrorString(e, responseMap as HashMap<String, Any>?))
            }
        }
        return Unit
    }


    /**
     * Bypasses the wrappers, so no "v" parameter is added, no error message is mapped and the
     * caller gets OkHttpManager's raw callback.
     */
    fun requestAllTextCard(callback: (e : IOException?,bodyResponse : ResponseBody?,success : Boolean) -> Unit)
    {
        val url = BASE_URL + url_GetAllTextCard
        OkHttpManager.getRequestForRspBody(url,HashMap(),newDefaultRequestHeaderField,callback)
    }


    /**
     * Plain pass-through, with no base URL, default headers or version parameter added.
     */
    fun downloadFile(url: String, saveDir: String, saveName : String, successCallback: () -> Unit, failCallback: (e : IOException?) -> Unit)
    {
        OkHttpManager.downloadFile(url,saveDir,saveName,successCallback,failCallback)
    }
}
