/*
 * Shows common usage patterns: background and UI-thread dispatch, a callback fed by an HTTP
 * request, and EventBus register, unregister and post. getTextCardList runs its request off the
 * main thread and hands the result back on the UI thread. onMessage is the EventBus subscriber for
 * SampleMessage.
 */
package com.taltenia.GongMing.sample

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.SampleMessage
import com.taltenia.GongMing.network.YYHttpRequestUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONObject

class DemoClass {

    /**
     * 测试类
     */
    fun test() {

        /*
            异步调用
         */
        asyncDispatch {

        }

        asyncUI {
            // 回UI线程
        }

        // 延迟执行
        asyncUIDelay({ }, 100L)


        /*
            异步闭包回调
         */
        getTextCardList { list ->
            list[0]
        }

        /*
            注册EventBus
         */
        EventBus.getDefault().register(this)

        /*
            解除注册
         */
        EventBus.getDefault().unregister(this)

        /*
            发送事件
         */
        val msg = SampleMessage("hello")
        // The post comes after unregister, so this instance's onMessage is not among the
        // subscribers that receive it.
        EventBus.getDefault().post(msg)
    }


    /**
     * EventBus监听函数
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(event: SampleMessage) {
        event.info
    }

    /**
     * 回调函数
     */
    private fun getTextCardList(callback: (List<Any>) -> Unit) {

        asyncDispatch {

            YYHttpRequestUtils.requestAllTextCard { exception, resp, success ->

                val respString = resp?.string()
                // The callback fires only when there is no exception, a response body exists and
                // the JSON status is 0. Every other path returns without calling it, including a
                // parse failure caught below, so callers get no failure signal.
                if (exception == null && resp != null) {

                    try {
                        val json = JSONObject(respString)
                        val status = json.optInt("status")

                        if (status == 0) {

                            // The list passed on always has two elements, so list[0] in test
                            // always has a value.
                            val list = listOf(1, 2)

                            asyncUI {
                                // 回UI线程
                                callback(list)
                            }

                            return@requestAllTextCard

                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

            }
        }
    }

}
