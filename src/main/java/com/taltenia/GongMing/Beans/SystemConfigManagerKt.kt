@file:JvmName("SystemConfigManagerKt")

package com.taltenia.GongMing.Beans

//字体大小
val sysConf_FontSize = "SysConf_FontSize"
//夜间模式
val sysConf_NightMode = "SysConf_NightMode"
//最后一次检查通知的时间
val sysConf_LastCheckNoticeTime = "SysConf_LCNTime"
//发布信息的小红点
val sysConf_HasShowDot_Edit = "SysConf_HasShowDot_Edit"
//关注我们提示
val sysConf_HasShowHint_FollowMe = "SysConf_HasShowHint_FollowMe"
//左滑删除提示
val sysConf_HasShowHint_SwipeDeleteComment = "SysConf_HasShowHint_SwipeDeleteComment"
//点击查看详情提示
val sysConf_HasShowHint_ClickComment = "SysConf_HasShowHint_ClickComment"
//是否显示过详情页面的提示
val sysConf_HasShowHint_DetailPage = "SysConf_HasShowHint_DetailPage"
//是否显示过编辑页说明
val sysConf_HasShowHint_EditBook = "SysConf_HSH_EditBook"
