/*
 * Selects which list a UserListDataSource loads; Search gets an empty request URL there.
 */
package com.taltenia.GongMing.UI.Activity.UserListPage

enum class UserListType {
    Fans, Followings, Search,
}
