/*
 * Tests the card composer end to end against a local backend. A card is written, optionally given
 * a gallery picture, placed in a book, given a template and published, and the result is read back
 * from the server. NewTextCardActivity shows its steps as stacked fragments: compose, then the
 * book choice (CollectFragment), then ChooseTemplateFragment. Each title bar's done button moves
 * to the next step or publishes. The looper is idled after each tap so the fragment switch
 * finishes. The tests also cover refusals: empty text, no book, no storage permission, and a
 * picture that cannot be written. They also cover editing a published card into another book.
 */
package com.taltenia.GongMing.UI.Activity.CreateCardPage

import android.graphics.BitmapFactory
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import backend.BackendServer
import com.taltenia.GongMing.DeviceInputMethodManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.TextCardLayoutType
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.CollectPage.CollectFragment
import com.taltenia.GongMing.UI.Activity.NewBook.CardAndBookJobs
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookActivity
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.FileUtils
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** J30: compose a card, with or without a picture, choose its book and template, and publish it (P2 to P9). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceInputMethodManager::class])
class NewTextCardJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Runs every task already queued on the main looper, so a fragment transaction started by a
     * tap has finished before the next step.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The newest fragment of the asked type. It throws if none is attached, so it also proves the
     * step was reached.
     */
    private inline fun <reified T> NewTextCardActivity.top(): T = supportFragmentManager.fragments.last { it is T } as T

    private fun tapDone(fragment: YYTitleFragment) {
        // The title bar's right view is the step's done button.
        fragment.mRlRight!!.performClick()
        idle()
    }

    private fun write(activity: NewTextCardActivity, content: String) {
        activity.findViewById<EditText>(R.id.nt_edittext_content).setText(content)
        // A non-empty text moves the composer on to the book choice.
        tapDone(activity.top<NewTextCardFragment>())
    }

    private fun publish(activity: NewTextCardActivity) {
        // Book step first, then the template step. The activity finishes when the card has been
        // published.
        tapDone(activity.top<CollectFragment>())
        tapDone(activity.top<ChooseTemplateFragment>())
        TestBackend.idleUntil { activity.isFinishing }
    }

    @Test
    fun composeWithAPictureIntoANewBookAndPublish() {
        // The returned account object keeps its booklist and user counts current, and the test
        // reads them at the end.
        val account = CardAndBookJobs.signIn(server, "writer@example.com")
        CardAndBookJobs.grantStorage()
        val activity = Robolectric.buildActivity(NewTextCardActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.nt_edittext_title).setText("夜")
        activity.findViewById<EditText>(R.id.nt_edittext_from).setText("旧诗")
        // Tag child 1 is what makes the published category 1, as asserted below.
        activity.findViewById<ViewGroup>(R.id.nt_tag_flow_layout).getChildAt(1).performClick()
        // Turns on both switches, so the card comes back as original with priv = 1.
        for (switch in listOf(R.id.nt_setting_original, R.id.nt_setting_private)) {
            activity.findViewById<View>(switch).findViewById<View>(R.id.yy_st_item_switch).performClick()
        }
        // a portrait picture goes through the square crop
        activity.findViewById<View>(R.id.yy_nt_iv_top).performClick()
        // A 200 × 400 picture is taller than wide, so it goes to the crop, which answers with a
        // 180 px square. The returned crop intent is checked for a 1:1 aspect.
        val crop = CardAndBookJobs.pick(activity, CardAndBookJobs.galleryPicture(200, 400), cropSide = 180)!!
        assertEquals(1, crop.getIntExtra("aspectX", 0))
        assertEquals(1, crop.getIntExtra("aspectY", 0))
        // The hint over the picture slot hides once a picture is set.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.yy_nt_topimage_hint).visibility)
        write(activity, "月光照在窗前")

        // no book yet: the create tile of the book grid opens the book editor
        val grid = activity.top<CollectFragment>().view!!.findViewById<GridView>(R.id.yy_collect_gridview)
        // Only the create tile, since the account has no book.
        assertEquals(1, grid.childCount)
        grid.getChildAt(0).findViewById<View>(R.id.yy_uc_book_layout).performClick()
        val newBook = Robolectric.buildActivity(NewBookActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        newBook.findViewById<EditText>(R.id.yy_nb_edittext).setText("夜读")
        newBook.findViewById<View>(R.id.yy_nb_done).performClick()
        TestBackend.idleUntil { newBook.isFinishing }
        idle()
        // The new book plus the create tile.
        assertEquals(2, grid.childCount)

        tapDone(activity.top<CollectFragment>())
        val template = activity.top<ChooseTemplateFragment>()
        template.view!!.findViewById<View>(R.id.tpl_iv_image_shape).performClick()
        template.view!!.findViewById<View>(R.id.tpl_iv_font).performClick()
        // The font button toasts the font it switched to.
        assertEquals("字体二", CardAndBookJobs.toast())
        tapDone(template)
        TestBackend.idleUntil { activity.isFinishing }

        val book = account.booklist.single()
        // The book and the user each count the one new card.
        assertEquals(1, book.cardcnt)
        assertEquals(1, account.user.usercardcnt)
        val card = CardAndBookJobs.cardsInBook(book.bookid).single()
        assertEquals(listOf("夜", "月光照在窗前", "旧诗"), listOf(card.title, card.content, card.from))
        assertTrue(card.original)
        assertEquals(1, card.priv)
        assertEquals(1f, card.category)
        // the template in view (the vertical one), with the picture's shape and the font switched
        assertEquals(TextCardLayoutType.yyvTextCardLayoutType().apply { switchTopImageType(); switchFont() }.toString(), card.type)
        // The uploaded picture is fetched from its URL. Its width, 180, matches the crop side.
        OkHttpClient().newCall(Request.Builder().url(card.picpath!!).build()).execute().use {
            val picture = it.body()!!.bytes()
            assertEquals(180, BitmapFactory.decodeByteArray(picture, 0, picture.size).width)
        }
    }

    @Test
    fun emptyTextAndAPictureWithoutTheStoragePermissionAreRefused() {
        CardAndBookJobs.signIn(server, "quiet@example.com")
        val activity = Robolectric.buildActivity(NewTextCardActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.yy_nt_iv_top).performClick()
        // Without the storage permission, the tap only toasts and starts no activity.
        assertEquals("未获得访问相册权限，请到系统设置中打开", CardAndBookJobs.toast())
        assertNull(shadowOf(activity).nextStartedActivity)
        write(activity, "")
        // Empty text stays on the compose step. No book choice is added.
        assertEquals("还未写下文字", CardAndBookJobs.toast())
        assertTrue(activity.supportFragmentManager.fragments.none { it is CollectFragment })
    }

    @Test
    fun withoutABookTheBookChoiceIsRefused() {
        CardAndBookJobs.signIn(server, "nobook@example.com")
        val activity = Robolectric.buildActivity(NewTextCardActivity::class.java).setup().get()
        write(activity, "无处安放")
        tapDone(activity.top<CollectFragment>())
        assertEquals("还未选择文集", CardAndBookJobs.toast())
        // Without a chosen book, the template step is never added.
        assertTrue(activity.supportFragmentManager.fragments.none { it is ChooseTemplateFragment })
    }

    @Test
    fun aLandscapePictureSkipsTheCropAndCancellingRemovesIt_thenPublishAndEditWithoutAPicture() {
        val account = CardAndBookJobs.signIn(server, "plain@example.com")
        CardAndBookJobs.grantStorage()
        // Two books made up front. Publishing uses the first, the preselected one.
        val first = CardAndBookJobs.newBook("甲")
        val second = CardAndBookJobs.newBook("乙")
        val activity = Robolectric.buildActivity(NewTextCardActivity::class.java).setup().get()
        val hint = activity.findViewById<View>(R.id.yy_nt_topimage_hint)
        activity.findViewById<View>(R.id.yy_nt_iv_top).performClick()
        // A 400 × 200 picture is wider than tall, so it is kept without a crop, and pick returns
        // no crop intent.
        assertNull(CardAndBookJobs.pick(activity, CardAndBookJobs.galleryPicture(400, 200)))
        assertEquals(View.GONE, hint.visibility)
        activity.findViewById<View>(R.id.yy_nt_iv_top).performClick()
        // Cancelling the second pick removes the picture, so the hint comes back.
        CardAndBookJobs.pick(activity, null)
        assertEquals(View.VISIBLE, hint.visibility)
        write(activity, "第一稿")
        tapDone(activity.top<CollectFragment>())
        // without a picture its shape can't be chosen; the horizontal template takes an alignment
        val template = activity.top<ChooseTemplateFragment>()
        // With no picture, the shape button is disabled.
        assertFalse(template.view!!.findViewById<View>(R.id.tpl_iv_image_shape).isEnabled)
        // Position 1 is the horizontal template. It is scrolled into view so the choice applies to
        // it.
        template.view!!.findViewById<RecyclerView>(R.id.tpl_recyclerview).scrollToPosition(1)
        idle()
        template.view!!.findViewById<View>(R.id.tpl_iv_align).performClick()
        assertEquals("居中", CardAndBookJobs.toast())
        tapDone(template)
        TestBackend.idleUntil { activity.isFinishing }
        // The fragment keeps the published card, which is handed back to the composer below.
        val card = template.textCard!!
        val published = CardAndBookJobs.cardsInBook(first.bookid).single()
        assertNull(published.picpath)
        assertEquals(TextCardLayoutType.yyhTextCardLayoutType().apply { switchAlignment() }.toString(), published.type)

        // edit it as the card's own page hands it over: the fields come back filled, the book can change
        card.editOldBook = card.originbook
        // The composer reads the card from IntentExtraManager under its own name, so it is stored
        // before the activity is built.
        IntentExtraManager.addExtra("NewTextCardActivity", card)
        val edit = Robolectric.buildActivity(NewTextCardActivity::class.java).setup().get()
        assertEquals("第一稿", edit.findViewById<EditText>(R.id.nt_edittext_content).text.toString())
        write(edit, "第二稿")
        val grid = edit.top<CollectFragment>().view!!.findViewById<GridView>(R.id.yy_collect_gridview)
        // Child 1 is the second book. The create tile comes after the books.
        grid.getChildAt(1).findViewById<View>(R.id.yy_uc_book_layout).performClick()
        publish(edit)
        assertEquals("编辑成功", CardAndBookJobs.toast())
        assertTrue(CardAndBookJobs.cardsInBook(first.bookid).isEmpty())
        assertEquals("第二稿", CardAndBookJobs.cardsInBook(second.bookid).single().content)
        // The card moves: the first book drops to 0 and the second goes to 1.
        assertEquals(listOf(0, 1), account.booklist.map { it.cardcnt })
    }

    @Test
    fun aPictureThatCannotBeWrittenIsReportedAndTheTemplateScreenStaysUsable() {
        CardAndBookJobs.signIn(server, "full@example.com")
        CardAndBookJobs.grantStorage()
        CardAndBookJobs.newBook("满")
        // the upload file's place is taken by a folder that can't be removed
        File(FileUtils.tmpUploadImageCachePath("yytmp.jpg"), "x").apply { parentFile!!.mkdirs(); createNewFile() }
        val activity = Robolectric.buildActivity(NewTextCardActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.yy_nt_iv_top).performClick()
        // A landscape picture, so no crop step runs.
        CardAndBookJobs.pick(activity, CardAndBookJobs.galleryPicture(400, 200))
        write(activity, "带图")
        tapDone(activity.top<CollectFragment>())
        val template = activity.top<ChooseTemplateFragment>()
        tapDone(template)
        TestBackend.idleUntil { CardAndBookJobs.toast() == "图片处理失败，请重试" }
        // Lets any delayed work after the failure run before going back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        activity.onBackPressed()
        idle()
        // Back removes only the template step. The activity stays open.
        assertFalse(template.isAdded)
        assertFalse(activity.isFinishing)
    }
}
