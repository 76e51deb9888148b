/*
 * Keeps a process-wide stack of live Activity instances, which callers push and pop through
 * addActivity and removeActivity. Other code can then ask for the top or second-from-top Activity,
 * test membership by class or by instance, finish every other Activity, or reverse the order. The
 * top of the stack is its last element. Each method that takes an Activity ignores null, and each
 * query returns null or false when the stack is null or too small.
 */
package com.taltenia.GongMing.common

import android.app.Activity
import java.util.Stack

/**
 * 栈管理器
 */
object YYActivityTaskManager {
    // 记录栈中activity实例
    var activityStack: Stack<Activity>? = Stack()
        /**
         * Only this object can replace the stack, but its contents can still be changed through
         * the public getter.
         */
        private set

    /**
     * 获取当前栈顶的Activity
     */
    fun currentActivity(): Activity? {
        return if (null != activityStack) {
            if (activityStack!!.size != 0) activityStack!!.lastElement() else null
        } else {
            null
        }
    }

    fun secondActivity(): Activity? {
        return if (activityStack != null) {
            // With three activities [A, B, C], the index is 3 - 2 = 1, which gives B, the one just
            // below the top.
            if (activityStack!!.size <= 1) null else if (activityStack!!.size - 2 >= 0) activityStack!![activityStack!!.size - 2] else null
        } else {
            null
        }
    }

    fun checkTopActivityClass(cls: Class<*>): Boolean {
        if (activityStack == null) {
            return false
        }
        // The match uses exact class equality, so a subclass of cls does not count as a match.
        return currentActivity()?.javaClass == cls
    }

    fun isContains(cls: Class<*>): Boolean {
        if (activityStack == null) {
            return false
        }
        for (activity in activityStack!!) {
            if (activity.javaClass == cls) {
                return true
            }
        }
        return false
    }

    fun isContains(activity: Activity?): Boolean {
        activity?:return false
        if (activityStack == null) {
            return false
        }
        for (activityTemp in activityStack!!) {
            if (activityTemp == activity) return true
        }
        //没找到的话
        return false
    }

    /**
     * 将activity添加到栈中
     */
    fun addActivity(activity: Activity?) {
        if (activity == null) return
        activityStack?.add(activity)
    }

    /**
     * 从栈中移除activity
     */
    fun removeActivity(activity: Activity?) {
        if (activity == null) return

        activityStack?.remove(activity)
    }

    fun finishAllActivityExceptOne(activity: Activity?) {
        if (activityStack == null || activity == null) {
            return
        }
         // filter copies the other activities into a new list before any finish() runs, so the
         // loop never iterates the stack while it may change; the given activity stays open.
         activityStack?.filter { it != activity }?.forEach { it.finish() }

    }

    fun reverseActivities() {
        activityStack?.reverse()
    }

}
