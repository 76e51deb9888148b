/*
 * Holds the five-minute polling threshold as a top-level constant.
 */
@file:JvmName("FeedManagerKt")

package com.taltenia.GongMing.Beans

/**
 * 5*60*1000 = 300000 milliseconds, compared against resume intervals.
 */
val MaxFeedsCountRequestInterval = 5*60*1000
