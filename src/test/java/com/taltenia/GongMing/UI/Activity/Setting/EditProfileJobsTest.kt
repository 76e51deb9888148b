/*
 * Covers editing the profile from settings, where NewBookActivity runs in its user-info mode
 * against the test backend. The first test goes from the main screen's user-centre tab to settings
 * and into the editor, then picks a gallery picture and a new name and saves. It checks the
 * server, the shared account, the stored avatar's width and the names settings and the user centre
 * show. It then reopens the editor and cancels the picker so the avatar is dropped everywhere. The
 * second test opens the editor directly and checks the refusals for blank and over-long names and
 * that the saved name is trimmed.
 */
package com.taltenia.GongMing.UI.Activity.Setting

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import backend.BackendServer
import com.taltenia.GongMing.DeviceInputMethodManager
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Activity.NewBook.CardAndBookJobs
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookDataSource
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookMode
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterFragment
import com.taltenia.GongMing.UI.Activity.YYHomepageFragment
import com.taltenia.GongMing.UI.Activity.YYMainActivity
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J32: edit the profile from settings: name and avatar, saved and shown in the user centre and settings (NB4, ST1). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DeviceInputMethodManager::class])
class EditProfileJobsTest {

    private lateinit var server: BackendServer

    @Before
    fun setUp() {
        server = TestBackend.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun openEditor(settings: YYSettingActivity): NewBookActivity {
        settings.findViewById<View>(R.id.st_item_edit_user_info).performClick()
        // The editor is built from the intent settings started; reading it consumes that intent,
        // so every call needs its own click.
        return Robolectric.buildActivity(NewBookActivity::class.java, shadowOf(settings).nextStartedActivity).setup().get()
    }

    private fun save(editor: NewBookActivity) {
        editor.findViewById<View>(R.id.yy_nb_done).performClick()
        // Saving ends by finishing the editor; draining the main looper afterwards lets settings
        // and the user centre update before they are checked.
        TestBackend.idleUntil { editor.isFinishing }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aNewNameAndAvatarFromSettingsThenTheAvatarRemoved() {
        val account = CardAndBookJobs.signIn(server, "editor@example.com")
        CardAndBookJobs.grantStorage()
        val main = Robolectric.buildActivity(YYMainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.yy_toolbar_rl_tab_user_center).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The user centre fragment sits inside the homepage fragment's child fragments, not in the
        // activity's own list.
        val center = main.supportFragmentManager.fragments.first { it is YYHomepageFragment }
                .childFragmentManager.fragments.first { it is UserCenterFragment } as UserCenterFragment
        center.mIvRightWrapper!!.performClick()
        val settings = Robolectric.buildActivity(YYSettingActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val shownName = settings.findViewById<TextView>(R.id.setting_username_textview)
        // Before any edit the shown name is the mail's local part.
        assertEquals("editor", shownName.text.toString())

        var editor = openEditor(settings)
        val name = editor.findViewById<EditText>(R.id.yy_nb_edittext)
        assertEquals("用户名", name.hint.toString())
        assertEquals("editor", name.text.toString())
        editor.findViewById<View>(R.id.yy_nb_imageview).performClick()
        // The picked picture is 210 by 168, so its width can be recognised on the stored copy.
        CardAndBookJobs.pick(editor, CardAndBookJobs.galleryPicture(210, 168))
        name.setText("新名字")
        save(editor)
        val user = CardAndBookJobs.onServer(account.user.uid).user
        assertEquals("新名字", user.username)
        // The shared account holds the same avatar URL the server now has.
        assertEquals(user.largeavatar, account.user.largeavatar)
        // Downloads the avatar from the server's URL and checks the width of 210 survived the
        // upload.
        OkHttpClient().newCall(Request.Builder().url(user.largeavatar).build()).execute().use {
            val picture = it.body()!!.bytes()
            assertEquals(210, BitmapFactory.decodeByteArray(picture, 0, picture.size).width)
        }
        assertEquals("新名字", shownName.text.toString())
        assertEquals("新名字", center.view!!.findViewById<TextView>(R.id.tv_title).text.toString())

        // the editor shows the avatar; cancelling the picker removes it
        editor = openEditor(settings)
        val avatar = editor.findViewById<ImageView>(R.id.yy_nb_imageview)
        val shown = { (avatar.drawable as? BitmapDrawable)?.bitmap != null }
        // The avatar loads after the editor opens, so this waits until a bitmap is drawn.
        TestBackend.idleUntil(done = shown)
        avatar.performClick()
        // Passing null stands for cancelling the picker, which must clear the avatar in the editor
        // before saving.
        CardAndBookJobs.pick(editor, null)
        assertFalse(shown())
        save(editor)
        assertNull(CardAndBookJobs.onServer(account.user.uid).user.largeavatar)
        assertNull(account.user.largeavatar)
        val settingsAvatar = settings.findViewById<ImageView>(R.id.setting_avatar_imageview).drawable
        // With no avatar, settings falls back to the default avatar resource.
        assertEquals(R.mipmap.yy_default_avatar, shadowOf(settingsAvatar).createdFromResId)
    }

    @Test
    fun anEmptyOrTooLongNameIsRefusedAndTheNameIsTrimmed() {
        val account = CardAndBookJobs.signIn(server, "short@example.com")
        // The editor reads its data source from IntentExtraManager under this key, so it must be
        // added before the activity is built.
        IntentExtraManager.addExtra("NewBookActivity", NewBookDataSource().apply {
            user = AccountManager.getSharedInstance().user
            mode = NewBookMode.EditUserInfo
        })
        val editor = Robolectric.buildActivity(NewBookActivity::class.java).setup().get()
        val name = editor.findViewById<EditText>(R.id.yy_nb_edittext)
        // Three spaces count as empty and 21 characters are too long; each must show its refusal
        // and leave the editor open.
        for ((typed, refusal) in listOf("   " to "用户名不可为空", "名".repeat(21) to "用户名过长")) {
            name.setText(typed)
            editor.findViewById<View>(R.id.yy_nb_done).performClick()
            assertEquals(refusal, CardAndBookJobs.toast())
        }
        assertFalse(editor.isFinishing)
        // Twenty characters with surrounding spaces are accepted and stored trimmed, so the
        // longest allowed name is 20.
        name.setText("  " + "名".repeat(20) + " ")
        save(editor)
        assertEquals("名".repeat(20), CardAndBookJobs.onServer(account.user.uid).user.username)
    }
}
