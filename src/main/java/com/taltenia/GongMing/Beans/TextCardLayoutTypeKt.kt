/*
 * Defines the integer codes used in a layout string's fields, the layout names, and two maps keyed
 * by font index 0 to 4: one gives a font name and the other a display label.
 */
@file:JvmName("TextCardLayoutTypeKt")

package com.taltenia.GongMing.Beans

const val TopImageType_ROUND = 0
const val TopImageType_RECT = 1
const val TextOrientationType_Vertical = 0
const val TextOrientationType_Horizontal = 1
const val TextAlignType_CENTER = 0
const val TextAlignType_LEFT = 1

const val TextCardLayoutTypeName_YYH = "yyh"
const val TextCardLayoutTypeName_YYV = "yyv"
const val TextCardLayoutTypeName_YYVN = "yyvn"

val mFontList = hashMapOf(
    0 to "FZQK",
    1 to "FZSONG",
    2 to "SYS",
    3 to "FZSHUSONG",
    4 to "FZSUKAI"
)

val mFontShowNameMap = hashMapOf(
    0 to "字体一",
    1 to "字体二",
    2 to "字体三",
    3 to "字体四",
    4 to "字体五"
)
