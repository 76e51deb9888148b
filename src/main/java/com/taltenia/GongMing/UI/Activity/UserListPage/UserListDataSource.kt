/*
 * Holds the state of one user list page: the loaded users, the list type and the owner or search
 * word. It derives the request URL and parameters for refreshing and paging. Each read of
 * refreshParams builds a new map, and loadMoreParams adds a paging cursor on top of it.
 */
package com.taltenia.GongMing.UI.Activity.UserListPage

import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.Utils.DateTimeUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

class UserListDataSource {

    var title: String = " "
    var user: User? = null
    var userList: ArrayList<User> = arrayListOf()
    var searchWord: String? = null
    var type = UserListType.Fans
    var autoRefresh = true

    val httpURL: String
        get() = when (this.type) {
            UserListType.Fans -> YYHttpRequestUtils.url_GetFollowers
            UserListType.Followings -> YYHttpRequestUtils.url_GetWriters
            else -> ""
        }

    val refreshParams: HashMap<String, String>
        get() {
            val params = hashMapOf<String, String>()
            if (this.user?.uid != null) {
                params["uid"] = this.user!!.uid!!
            }
            // Blank search words are left out, so only real queries add "u".
            if (this.searchWord != null && !this.searchWord!!.isBlank()) {
                params["u"] = this.searchWord!!
            }
            return  params
        }

    val loadMoreParams: HashMap<String, String>
        get() {
            // A fresh copy is extended here; for example, with 20 loaded users, "i" is "20", and
            // "datetime" comes from the last user's follow time if it has one.
            val params = this.refreshParams
            if (this.userList.size > 0) {
                val lastUser = this.userList.last()
                if (lastUser.followdatetime != null) {
                    val lastUserTime = DateTimeUtils.stringFromDate(lastUser.followdatetime!!)
                    params["datetime"] = lastUserTime
                }
                params["i"] = "" + this.userList.size
            }
            return params
        }
}
