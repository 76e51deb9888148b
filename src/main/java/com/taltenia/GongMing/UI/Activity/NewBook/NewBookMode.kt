/*
 * Lists the modes a NewBookDataSource can set for the new-book screen.
 */
package com.taltenia.GongMing.UI.Activity.NewBook

enum class NewBookMode {
    NEWOREDIT,  // 发布和修改
    VIEW,       // 查看
    EditUserInfo
}
