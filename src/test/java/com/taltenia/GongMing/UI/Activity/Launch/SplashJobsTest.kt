/*
 * Robolectric test of splash items, run against a backend whose data file the test writes by hand.
 * The main screen pulls an item and downloads its image, the list is saved in shared preferences,
 * and later launches show the item until its show count is used up. serveSplash builds that data
 * and its image folder. splashOf finds the splash view among the launch fragment's direct
 * children. awaitOnTheSpot waits in real time without moving the looper clock, so the splash's own
 * timer is not pushed forward while the session check finishes.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import backend.BackendServer
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.WebPage.YYWebPageActivity
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class SplashJobsTest {

    private lateinit var server: BackendServer

    @After
    fun tearDown() = server.stop()

    /** A server whose data file holds one splash item (admin data: the server has no call that adds one). */
    private fun serveSplash(showtimes: Int) {
        // Only TestBackend.start's setup is wanted here. Its server is stopped at once, and the
        // one on the hand-written file takes its place.
        TestBackend.start().stop()
        val data = File.createTempFile("backend", ".json").apply { delete() }
        // Images sit in a sibling folder named after the data file minus ".json"; for example
        // backend123.json pairs with backend123-pics, and the item's imageurl refers to a file
        // there.
        val pics = File(data.parentFile, data.name.removeSuffix(".json") + "-pics").apply { mkdirs() }
        // A blank 40x60 RGB PNG, enough for the download to produce a non-empty file.
        ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", File(pics, "splash.png"))
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        // One day in ms is 24·3600·1000 = 86 400 000. The item runs from a day before the test to
        // a day after it, so it is always active during the run.
        val day = 24 * 3600 * 1000L
        data.writeText("""{"splash":[{"splashid":"1","starttime":"${format.format(Date(Date().time - day))}",
            "endtime":"${format.format(Date(Date().time + day))}","imageurl":"splash.png",
            "jumpurl":"https://docs.example/splash","jumptext":"看看","showtimes":$showtimes}]}""")
        server = LaunchJobs.serve(data)
    }

    private fun splashOf(launch: YYLaunchScreenActivity): SplashScreenView? {
        val root = launch.mLaunchFragment!!.mRootView!!
        // Returns null when no direct child of the root is a SplashScreenView; this is how the
        // first and last launches show that no splash appeared.
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<SplashScreenView>().firstOrNull()
    }

    /** Waits in real time for the condition while the main looper runs what is due, without moving its clock. */
    private fun awaitOnTheSpot(done: () -> Boolean) {
        // Gives up after 60 s of wall time, and the final assertion then fails the test.
        val end = Instant.now().plusSeconds(60)
        while (!done() && Instant.now().isBefore(end)) {
            // idle runs only tasks that are already due and leaves the clock unchanged. The
            // splash's show time measured below therefore starts from launch, not from this wait.
            shadowOf(Looper.getMainLooper()).idle()
            TimeUnit.MILLISECONDS.sleep(10)
        }
        assertTrue(done())
    }

    @Test
    fun splashItemsArePulledSavedAndShownOnTheNextStartsForTheirCount() {
        serveSplash(showtimes = 3)
        AccountManager.getSharedInstance().clearData()
        TestBackend.register(server, "splash@example.com", "secret1")
        val first = LaunchJobs.launch()
        // The first launch has no splash because nothing has been pulled yet.
        assertNull(splashOf(first))
        LaunchJobs.submitMailForm(first, "splash@example.com", "secret1")
        // the main screen pulls the items and downloads their images
        Robolectric.buildActivity(YYMainActivity::class.java, LaunchJobs.awaitMain(first)).setup()
        TestBackend.idleUntil { SplashManager.itemList.any { it.finishdownload } }
        val item = SplashManager.itemList.single()
        assertTrue(File(item.imageSavePath).length() > 0)
        // The list is stored as a string set under "str" in the "SPL" preferences. Each entry is
        // an item in JSON, which the checks match as text.
        val saved = { RuntimeEnvironment.getApplication().getSharedPreferences("SPL", Context.MODE_PRIVATE).getStringSet("str", null) }
        TestBackend.idleUntil { saved()?.single()?.contains("\"finishdownload\":true") == true }

        // next start: shown for its show time (4 s), then the main screen opens
        val startedAt = SystemClock.uptimeMillis()
        val second = LaunchJobs.launch()
        val splash = splashOf(second)!!
        awaitOnTheSpot { second.trySessionSucceed }
        // For example, if startedAt is 1000 and uptime is still 1000, this idles 3900 ms; the next
        // 200 ms then cross the 4 s mark, and the splash hides.
        LaunchJobs.idle(startedAt + 3900 - SystemClock.uptimeMillis())
        assertEquals(View.VISIBLE, splash.visibility)
        assertNull(shadowOf(second).peekNextStartedActivity())
        LaunchJobs.idle(200)
        assertEquals(View.GONE, splash.visibility)
        LaunchJobs.awaitMain(second)

        // the saved image is shown; the jump button skips it
        val third = LaunchJobs.launch()
        // Also waits until the image is decoded from the saved file into the ImageView.
        awaitOnTheSpot { third.trySessionSucceed && splashOf(third)!!.findViewById<ImageView>(R.id.splash_imageview).drawable != null }
        splashOf(third)!!.jumpButton!!.performClick()
        assertEquals(View.GONE, splashOf(third)!!.visibility)
        LaunchJobs.awaitMain(third)

        // a tap on it opens its page once the main screen is up
        val fourth = LaunchJobs.launch()
        // The tap happens before the main screen opens. The page is then started by the main
        // screen, which is why awaitStarted is called on main.
        splashOf(fourth)!!.findViewById<View>(R.id.splash_imageview).performClick()
        val main = Robolectric.buildActivity(YYMainActivity::class.java, LaunchJobs.awaitMain(fourth)).setup().get()
        val page = Robolectric.buildActivity(YYWebPageActivity::class.java, LaunchJobs.awaitStarted(main, YYWebPageActivity::class.java)).setup().get()
        assertEquals("https://docs.example/splash", shadowOf(page.findViewById<WebView>(R.id.webpage_webview)).lastLoadedUrl)

        // shown as many times as the item says
        assertNull(splashOf(LaunchJobs.launch()))
        // The fifth launch showed no splash, because the second, third and fourth launches used up
        // the count of 3. The stored entry then records those three shows.
        TestBackend.idleUntil { saved()!!.single().contains("\"hasshowtimes\":3") }
    }
}
