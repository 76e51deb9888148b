/*
 * Robolectric tests of TaskDispatcher, AsyncWorkThread and the asyncDispatch, asyncUI and
 * asyncUIDelay helpers. They check which thread work runs on, that tasks cancelled directly or by
 * tag are skipped, that delays hold both on the main looper's clock and when given to a worker
 * that has not started yet, and that a bare Task runs on both loops. Main-looper work runs only
 * when the test idles the Robolectric looper, so idleUntil alternates idling with short sleeps to
 * let worker threads progress. Unlike the helper in OkHttpManagerTest, it does not fail on timeout
 * and leaves the verdict to the assertions that follow.
 */
package bramenix.kyle.library_third.task

import android.os.Looper
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TaskDispatcherTest {

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun backgroundTaskRunsOffMainThreadAndHandsBackOnMainLooper() {
        // Under Robolectric the test runs on the main looper's thread, so this is the thread that
        // asyncUI must use.
        val main = Thread.currentThread()
        var worker: Thread? = null
        var result: Thread? = null
        asyncDispatch {
            worker = Thread.currentThread()
            // Posted from the worker, so a result equal to main shows the hand-back crosses
            // threads.
            asyncUI { result = Thread.currentThread() }
        }
        idleUntil { result != null }
        assertNotSame(main, worker)
        assertSame(main, result)
    }

    @Test
    fun cancelledTaskDoesNotRun() {
        var ranOnWorker = false
        var ranOnMain = false
        var marker = false
        val workerTask = object : NormalTask() {
            override fun doTask() { ranOnWorker = true }
        }
        val mainTask = object : NormalTask() {
            override fun doTask() { ranOnMain = true }
        }
        val dispatcher = TaskDispatcher.getSharedInstance()
        dispatcher.addToAsyncWorkingLoop(workerTask, 50)
        dispatcher.addToMainLooper(mainTask, 50)
        dispatcher.cancelTask(workerTask)
        dispatcher.cancelTask(mainTask)
        // A round trip with no delay through the worker and back to the main thread; once marker
        // is set, both loops are known to be processing work.
        asyncDispatch { asyncUI { marker = true } }
        idleUntil { marker }
        // idleFor moves the main looper's clock past the 50 ms delay, and the sleep gives the
        // worker thread time past its delay too, so both tasks would have run by now if cancelling
        // had no effect.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(200)
        assertTrue(marker)
        assertFalse(ranOnWorker)
        assertFalse(ranOnMain)
    }

    @Test
    fun delayedTaskRunsOnlyAfterItsDelay() {
        var ran = false
        asyncUIDelay({ ran = true }, 500L)
        // The delay is counted on the main looper's clock, which moves only through idleFor: 400
        // ms falls short of 500, while 600 in total passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(ran)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(ran)
    }

    @Test
    fun aTaskThatIsNoNormalTaskRunsOnBothLoops() {
        val ran = ArrayList<String>()
        // A bare Task rather than a NormalTask, whose cancel and isCanceled do nothing, so both
        // loops must accept any Task.
        fun task(name: String) = object : Task() {
            override fun getTaskName() = name
            override fun setTaskName(taskName: String) {}
            override fun cancel() {}
            override fun setTag(tag: Any?) {}
            override fun getTag(): Any? = null
            override fun isCanceled() = false
            // Synchronised because the main thread and the worker may add to the list at the same
            // time.
            override fun doTask() { synchronized(ran) { ran.add(name) } }
            override fun getParameters() = HashMap<String, Any>()
        }
        TaskDispatcher.getSharedInstance().addToMainLooper(task("main"))
        TaskDispatcher.getSharedInstance().addToAsyncWorkingLoop(task("worker"))
        idleUntil { ran.size == 2 }
        assertTrue(ran.containsAll(listOf("main", "worker")))
    }

    @Test
    fun aTaskSentToTheRunningWorkerIsCancelledByItsTag() {
        var ready = false
        var ran = false
        val thread = AsyncWorkThread("tags")
        // Once this first task has run, the worker's loop is known to be up before the tagged task
        // is sent.
        thread.doTask(object : NormalTask() { override fun doTask() { ready = true } })
        idleUntil { ready }
        // The 100 ms delay keeps the tagged task waiting in the queue, where cancelTaskByTAG can
        // remove it.
        thread.doTaskDelayed(object : NormalTask() { override fun doTask() { ran = true } }.apply { tag = "t" }, 100)
        thread.cancelTaskByTAG("t")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        Thread.sleep(200)
        assertFalse(ran)
    }

    @Test
    fun aDelayGivenBeforeTheWorkerStartsIsKept() {
        var ready = false
        var ran = false
        val thread = AsyncWorkThread("early")
        // Sent before the worker has started; the plain task sent after it runs first, and this
        // one waits out its 500 ms.
        thread.doTaskDelayed(object : NormalTask() { override fun doTask() { ran = true } }, 500)
        thread.doTask(object : NormalTask() { override fun doTask() { ready = true } })
        idleUntil { ready }
        assertFalse(ran)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // The main looper's clock has now passed 500 ms; idleUntil keeps polling until the worker
        // sets ran or its 5 s limit runs out.
        idleUntil { ran }
        assertTrue(ran)
    }
}
