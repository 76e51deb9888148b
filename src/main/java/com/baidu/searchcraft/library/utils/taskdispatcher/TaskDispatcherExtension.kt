/*
 * Wraps a lambda in a NormalTask and hands it to the shared TaskDispatcher, either on its async
 * working loop or on its main looper, sometimes after a delay. The Handler extension skips the
 * dispatcher and posts straight to that handler's own thread. Each wrapper calls super.doTask()
 * before the lambda, so whatever the base task does runs first.
 */
package com.baidu.searchcraft.library.utils.taskdispatcher

import android.os.Handler
import bramenix.kyle.library_third.task.NormalTask
import bramenix.kyle.library_third.task.TaskDispatcher

/**
 * 当前线程执行
 */
fun Handler.runOnThisThread(f: () -> Unit) {
    post { f.invoke() }
}

/**
 * 异步执行
 */
fun asyncDispatch(task: () -> Unit) {
    TaskDispatcher.getSharedInstance().addToAsyncWorkingLoop(object : NormalTask() {
        override fun doTask() {
            super.doTask()
            task()
        }
    })
}

/**
 * 延迟异步执行
 */
fun asyncDispatchDelay(task: () -> Unit, delay: Long? = null) {
    // A null or 0 delay takes the overload without a delay; any other value, negative included, is
    // passed through unchanged.
    if (delay == null || delay == 0L) {
        TaskDispatcher.getSharedInstance().addToAsyncWorkingLoop(object : NormalTask() {
            override fun doTask() {
                super.doTask()
                task()
            }
        })
    } else {
        TaskDispatcher.getSharedInstance().addToAsyncWorkingLoop(object : NormalTask() {
            override fun doTask() {
                super.doTask()
                task()
            }
        }, delay)
    }
}

/**
 * 主线程执行
 */
fun asyncUI(task: () -> Unit) {
    TaskDispatcher.getSharedInstance().addToMainLooper(object : NormalTask() {
        override fun doTask() {
            super.doTask()
            task()
        }
    })
}

/**
 * 延迟主线程执行
 */
fun asyncUIDelay(task: () -> Unit, delay: Long? = null) {
    // Null becomes 0 here, so the delayed main-looper overload is used even when no delay is
    // given.
    TaskDispatcher.getSharedInstance().addToMainLooper(object : NormalTask() {
        override fun doTask() {
            super.doTask()
            task()
        }
    }, delay ?: 0)
}

/**
 * Swaps the argument order so a trailing lambda can follow the delay, as in asyncUIDelay(500) {
 * ... }.
 */
fun asyncUIDelay(msecTime: Long, task: () -> Unit) = asyncUIDelay(task, msecTime)
