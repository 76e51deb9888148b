/*
 * Runs the sample DemoClass once and checks what it posts on the default EventBus. The test
 * subscribes itself in setUp, collects each SampleMessage's info, and unregisters in tearDown so
 * later tests get no events.
 */
package com.taltenia.GongMing.sample

import android.os.Looper
import backend.BackendServer
import com.taltenia.GongMing.Beans.SampleMessage
import com.taltenia.GongMing.TestBackend
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DemoClassTest {

    private lateinit var server: BackendServer
    private val received = ArrayList<String?>()

    @Subscribe
    fun onMessage(event: SampleMessage) {
        received.add(event.info)
    }

    @Before
    fun setUp() {
        server = TestBackend.start()
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        server.stop()
    }

    @Test
    fun sampleRunsItsDispatchesRequestAndEvents() {
        val demo = DemoClass()
        demo.test()
        // The event arrives during test(), before it returns.
        assertEquals(listOf("hello"), received)
        assertFalse(EventBus.getDefault().isRegistered(demo))
        // the delayed task, the request and its callback on the main thread run without error
        TimeUnit.SECONDS.sleep(1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    }
}
