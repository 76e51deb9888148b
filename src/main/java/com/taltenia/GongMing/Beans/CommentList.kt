package com.taltenia.GongMing.Beans

/**
 * Comment and hot lists plus a count, all defaulting to empty or zero, so it needs no arguments.
 */
data class CommentList(
                        var commentlist:ArrayList<Comment> = arrayListOf<Comment>(),
                        var hotlist:ArrayList<Comment> = arrayListOf<Comment>(),
                        var count:Int = 0
                       )
