/*
 * Holds a mutable list of User, defaulting to a new empty list.
 */
package com.taltenia.GongMing.Beans

data class UserList(var userlist:ArrayList<User> = ArrayList<User>())
