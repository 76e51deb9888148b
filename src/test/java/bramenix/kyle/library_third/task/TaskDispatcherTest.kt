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
        val main = Thread.currentThread()
        var worker: Thread? = null
        var result: Thread? = null
        asyncDispatch {
            worker = Thread.currentThread()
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
        asyncDispatch { asyncUI { marker = true } }
        idleUntil { marker }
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertFalse(ran)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertTrue(ran)
    }
}
