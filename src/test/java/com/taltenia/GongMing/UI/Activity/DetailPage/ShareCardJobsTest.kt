/*
 * Shares one card from the detail screen as an image to WeChat chat and timeline, to Weibo, and to
 * the photo album. Robolectric runs with native graphics so views draw real pixels. The test
 * snapshots the card, makes a WeChat package appear installed, and routes media store writes to
 * in-memory streams. It then opens the share sheet through share and compares each shared picture
 * with the snapshot through watermark. The third album write fails on close, so the last save
 * checks the failure path.
 */
package com.taltenia.GongMing.UI.Activity.DetailPage

import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import backend.BackendServer
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.CommentPage.CardJobs
import com.taltenia.GongMing.UI.Activity.CommentPage.CardJobs.idleFor
import com.taltenia.GongMing.DeviceInputMethodManager
import com.taltenia.GongMing.UI.Activity.CommentPage.ServerUser
import com.taltenia.GongMing.UI.Component.TextCardView
import com.taltenia.GongMing.UI.Component.YYActionSheet
import com.taltenia.GongMing.Utils.FastClickUtils
import com.taltenia.GongMing.Utils.snapShotView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceInputMethodManager::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareCardJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
        // lastClickTime is a shared field of FastClickUtils, so it is reset to zero before each
        // test.
        FastClickUtils.lastClickTime = 0
    }

    @After
    fun tearDown() = server.stop()

    /** How far the image differs from the card in its lower right corner, where the watermark goes, and elsewhere. */
    private fun watermark(image: Bitmap, card: Bitmap): Pair<Int, Int> {
        // Both bitmaps must be the same size, or getPixel would read the wrong points or go out of
        // range.
        assertEquals(card.width to card.height, image.width to image.height)
        // red as drawn over black, as the JPEG keeps it
        fun red(color: Int) = Color.red(color) * Color.alpha(color) / 255
        fun differs(x: Int, y: Int) = Math.abs(red(card.getPixel(x, y)) - red(image.getPixel(x, y))) > 40
        val corner = (card.width * 2 / 3 until card.width).sumOf { x -> (card.height * 3 / 4 until card.height).count { y -> differs(x, y) } }
        val rest = (0 until card.width / 2).sumOf { x -> (0 until card.height / 2).count { y -> differs(x, y) } }
        return corner to rest
    }

    @Test
    fun aCardIsSharedAsAnImageWithItsWatermarkToWechatWeiboAndTheAlbum() {
        val app = RuntimeEnvironment.getApplication()
        // Installing a package with this name makes the WeChat targets take the path that starts
        // its activity.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        CardJobs.loginApp(server, "reader@example.com")
        val detail = CardJobs.openDetail(ServerUser(server, "bob@example.com").newCard("风从海上来"))
        // Robolectric's WebView draws no page: the card's text takes the height a device would give it.
        val cardView = CardJobs.findAll(detail.window.decorView, TextCardView::class.java).single()
        cardView.webView.minimumHeight = 300
        cardView.webView.requestLayout()
        idleFor(300)
        // This snapshot, taken before any share, is the reference every shared image is compared
        // against.
        val card = snapShotView(cardView)!!
        // The album URIs end in 1, 2 and 3, one for each of the three saves the test expects.
        val album = (1..3).map { Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$it") }
        val saved = ByteArrayOutputStream()
        // Robolectric's media store can't write its files under this JDK: the test takes the bytes.
        album.take(2).forEach { shadowOf(app.contentResolver).registerOutputStream(it, saved) }
        shadowOf(app.contentResolver).registerOutputStream(album[2], object : OutputStream() {
            override fun write(b: Int) {}
            override fun close() = throw IOException("full")
        })
        while (shadowOf(app).nextStartedActivity != null);
        fun share(platform: Int): Intent? {
            detail.findViewById<View>(R.id.detail_tabbar_share).performClick()
            idleFor(600)
            detail.window.decorView.findViewById<View>(platform).performClick()
            idleFor(600)
            // The share intent may be started from the application or from the detail activity, so
            // both queues are checked.
            return shadowOf(app).nextStartedActivity ?: shadowOf(detail).nextStartedActivity
        }
        fun sheets() = CardJobs.findAll(detail.window.decorView, YYActionSheet::class.java).size

        // Chat is expected with scene 0 and timeline with scene 1.
        for ((platform, scene) in listOf(R.id.rl_share_wechat to 0, R.id.rl_share_wechat_circle to 1)) {
            val wechat = share(platform)!!
            assertEquals("com.tencent.mm", wechat.component?.packageName)
            assertEquals(scene, wechat.getIntExtra("_wxapi_sendmessagetowx_req_scene", -1))
            assertEquals("img", wechat.getStringExtra("_wxapi_basereq_transaction"))
            val data = wechat.getByteArrayExtra("_wximageobject_imageData")!!
            val (corner, rest) = watermark(BitmapFactory.decodeByteArray(data, 0, data.size), card)
            // The watermark must change more than 20 pixels in the corner and none in the top-left
            // quarter.
            assertTrue(corner > 20 && rest == 0)
            // A successful share closes the action sheet.
            assertEquals(0, sheets())
        }

        val weibo = share(R.id.rl_share_weibo)!!
        assertEquals(Intent.ACTION_CHOOSER, weibo.action)
        val send = weibo.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The Weibo send intent is an image stream pointing at the first album URI, so that share
        // first saves into the album.
        assertEquals("image/*" to album[0], send.type to send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        assertEquals(0, sheets())

        // Clears the Weibo save so only the album share's bytes, written to the second URI, are
        // decoded.
        saved.reset()
        share(R.id.rl_share_photo_album)
        assertEquals("已存入相册", CardJobs.lastToast())
        val (corner, rest) = watermark(BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size()), card)
        assertTrue(corner > 20 && rest == 0)
        assertEquals(0, sheets())

        // a failed save says so and keeps the sheet open
        share(R.id.rl_share_photo_album)
        assertEquals("保存照片失败", CardJobs.lastToast())
        assertEquals(1, sheets())

        // a card over a detailed photo still goes to WeChat: its thumbnail keeps within the SDK's 64 KB
        val random = java.util.Random(1)
        val photo = IntArray(cardView.width * cardView.height) { random.nextInt() or Color.BLACK }
        cardView.background = BitmapDrawable(app.resources, Bitmap.createBitmap(photo, cardView.width, cardView.height, Bitmap.Config.ARGB_8888))
        assertEquals("img", share(R.id.rl_share_wechat)?.getStringExtra("_wxapi_basereq_transaction"))
    }
}
