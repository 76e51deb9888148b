/*
 * Prepares the app state the card, book and profile tests start from, and sends server calls
 * through the app's own request layer so they carry its session. signIn registers, logs in and
 * copies the answer into the shared AccountManager; newBook and newCard then keep that shared
 * account in step with the server the way the editors do. call turns the layer's asynchronous
 * callbacks into a blocking request by idling until one of them fires. galleryPicture and pick
 * play the system gallery and crop screens: Gallery serves picture paths by index, and pick
 * answers the intents a screen starts with those pictures.
 */
package com.taltenia.GongMing.UI.Activity.NewBook

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import android.provider.MediaStore
import backend.BackendServer
import bramenix.kyle.library_third.gson.GsonUtils
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.Beans.TextCardList
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.Utils.FastClickUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

/** What the new-card, book and profile jobs start from: a signed-in account and a gallery with pictures. */
object CardAndBookJobs {

    /** Makes the account on the server and signs in through the app's request layer, storing it as the login screen does. */
    fun signIn(server: BackendServer, mail: String): AccountManager {
        // The same fixed password is posted in the login below.
        TestBackend.register(server, mail, "secret1")
        YYHttpRequestUtils.clearSession()
        // Posted, as the login screen does; the parsed answer is used only to read its user and
        // book list.
        val answer = call(YYHttpRequestUtils.url_BrameNixLogin, mapOf("ac" to mail, "p" to "secret1"), true)
        val login = GsonUtils.getGsonInstance().fromJson(answer, AccountManager::class.java)
        // The shared instance, not the parsed one, is what the app reads, so the user is rebuilt
        // on it and the result saved to the database.
        val account = AccountManager.getSharedInstance()
        account.user = User()
        account.user.fillData(login.user)
        // Set after fillData, so this account type is the one stored.
        account.user.actype = User.AC_BRAMENIX
        account.booklist = login.booklist
        account.saveToDB()
        return account
    }

    /** A request through the app's request layer as the signed-in user; returns the body, or the error text. */
    fun call(url: String, params: Map<String, Any?>, post: Boolean = false): String {
        // Stays null until a callback fires; the wait below polls it, so a callback must set a
        // non-null value for the call to return.
        var body: String? = null
        val answer = { it: ResponseBody? -> body = it?.string() }
        // A failure hands back the error text in place of a body, so callers receive it as the
        // answer.
        val error = { _: IOException?, e: String -> body = e }
        // Both request kinds share the same callbacks; only the verb differs.
        if (post) YYHttpRequestUtils.postRequestForRspBody(url, YYHttpRequestUtils.BASE_URL, params, answer, error)
        else YYHttpRequestUtils.getRequestForRspBody(url, YYHttpRequestUtils.BASE_URL, params, answer, error)
        // Runs the main looper and backend until a callback has filled body.
        TestBackend.idleUntil { body != null }
        return body!!
    }

    /** The cards that the server holds in a book. */
    fun cardsInBook(bookid: String?): List<BaseTextCard> = GsonUtils.getGsonInstance()
            .fromJson(call(YYHttpRequestUtils.url_GetTextCardInBook, mapOf("bookid" to bookid)), TextCardList::class.java).textcardlist

    /** The user and books as the server holds them. */
    fun onServer(uid: String): AccountManager = GsonUtils.getGsonInstance()
            .fromJson(call(YYHttpRequestUtils.url_GetUserInfoAndBookList, mapOf("uid" to uid)), AccountManager::class.java)

    /** A book made and stored as the book editor does. */
    fun newBook(name: String, cover: ByteArray? = null): Book {
        // Without a cover the no-picture endpoint is used and pic goes as null; with one, the
        // bytes are sent as pic.
        val url = if (cover == null) YYHttpRequestUtils.url_NewBook_np else YYHttpRequestUtils.url_NewBook
        val book = GsonUtils.getGsonInstance().fromJson(call(url, mapOf("bookname" to name, "pic" to cover), true), Book::class.java)
        // Added to the shared account and saved, so the app's local book list holds the book as if
        // the editor had made it.
        AccountManager.getSharedInstance().booklist.add(book)
        AccountManager.getSharedInstance().saveToDB()
        return book
    }

    /** A card published into a book as the template screen does. */
    fun newCard(book: Book, content: String): BaseTextCard {
        // The card holds only its text and origin book until the server's answer fills in the
        // rest, such as its id.
        val card = BaseTextCard().apply { this.content = content; originbook = book }
        // The request parameters come from the card itself, and the answer is merged back into the
        // same object.
        card.fillDataAfterNewTextCard(GsonUtils.getGsonInstance()
                .fromJson(call(YYHttpRequestUtils.url_NewTextCard_np, card.parametersForNewTextCard(), true), BaseTextCard::class.java))
        // Lets the shared account record the card as the template screen would.
        AccountManager.getSharedInstance().didNewTextCard(card)
        return card
    }

    /** Waits until the app's tap debounce lets the next tap through. */
    fun pastDebounce() =
            TestBackend.idleUntil { System.currentTimeMillis() - FastClickUtils.lastClickTime > FastClickUtils.DEFAULT_DELAY_TIME }

    /** Taps the item of the action sheet shown in the activity. */
    fun tapSheetItem(activity: Activity, title: String) {
        // A tap within the debounce window after the last one would be ignored, so this waits it
        // out first.
        pastDebounce()
        val views = ArrayList<View>()
        // Collects every view under the window whose text matches the title; single() below
        // requires exactly one.
        activity.window.decorView.findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT)
        (views.single().parent as View).performClick()
        // Runs the click's posted work before the caller checks the outcome.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The text of the last toast (the app's toasts carry their own view). */
    fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.tv_toast_text)?.text?.toString()

    /**
     * Grants both storage permissions to the application, so later permission checks for them find
     * them granted.
     */
    fun grantStorage() = shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** A picture in the gallery; the returned uri is what the gallery's pick answers with. */
    fun galleryPicture(width: Int, height: Int): Uri {
        Robolectric.setupContentProvider(Gallery::class.java, "media")
        val file = File.createTempFile("gallery", ".png")
        // A solid blue picture of the asked size, written losslessly as PNG below.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The picture's index in paths becomes the last segment of its uri: the first picture is
        // .../media/0, the second .../media/1.
        Gallery.paths += file.path
        return Uri.parse("content://media/external/images/media/${Gallery.paths.size - 1}")
    }

    /**
     * Answers the gallery pick the screen started; when the screen then asks for the square crop, answers it too,
     * writing a cropped picture where the crop was told to. Returns the crop request, or null when none was made.
     */
    fun pick(activity: Activity, picture: Uri?, cropSide: Int = 300): Intent? {
        // Takes and consumes the screen's latest start for a result, which must be the gallery
        // pick.
        val pickRequest = shadowOf(activity).nextStartedActivityForResult.intent
        check(pickRequest.action == Intent.ACTION_PICK)
        if (picture == null) {
            // A cancelled pick carries no data, and no crop is looked for.
            shadowOf(activity).receiveResult(pickRequest, Activity.RESULT_CANCELED, null)
            return null
        }
        shadowOf(activity).receiveResult(pickRequest, Activity.RESULT_OK, Intent().setData(picture))
        // the latest start comes first
        val crop = shadowOf(activity).peekNextStartedActivityForResult()?.intent
        if (crop?.action != "com.android.camera.action.CROP") return null
        // Consumes the crop request now that it is known to be one.
        shadowOf(activity).nextStartedActivityForResult
        // The crop's output uri is where the screen expects the picture; its path is written to
        // directly as a file.
        val output = crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        File(output.path!!).outputStream().use {
            // A square of cropSide pixels, so callers can tell the crop's picture from the
            // gallery's: with cropSide 200 and a 300 by 300 gallery picture, an uploaded width of
            // 200 shows the crop was used.
            Bitmap.createBitmap(cropSide, cropSide, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        // Answers the crop with its output uri and a crop flag.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, Intent().setData(output).putExtra("crop", true))
        return crop
    }

    /** The gallery's content provider: each picture's row gives its file path. */
    class Gallery : ContentProvider() {
        /**
         * Shared by every provider instance and every galleryPicture call; entries are only
         * appended here, so earlier indexes keep pointing at their pictures.
         */
        companion object { val paths = ArrayList<String>() }
        override fun onCreate() = true
        /**
         * Ignores projection, selection and sort: the uri's last segment is parsed as an index
         * into paths, and the one row has only the DATA column, so .../media/1 gives the second
         * picture's path.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
                MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(paths[uri.lastPathSegment!!.toInt()])) }
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Writes change nothing and report no rows touched.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }
}
