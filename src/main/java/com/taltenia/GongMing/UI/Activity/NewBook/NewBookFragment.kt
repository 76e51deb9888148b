/*
 * Drives one screen that creates, edits or views a book, or edits the user's name and avatar,
 * depending on the mode of the dataSource assigned before the view is created. onCreateView binds
 * the views and fills them from the user or the book. Tapping the image starts a gallery pick, and
 * onActivityResult either takes the picture directly or sends it through a square crop into a
 * cache file; every image path ends in onReceiveImageResult, which keeps the shown bitmap in
 * tmpTopImage. Done validates the name, then on a background dispatch writes tmpTopImage to the
 * shared cache file and posts the request. On success it updates AccountManager and its database,
 * posts an EventBus event and leaves the screen.
 */
package com.taltenia.GongMing.UI.Activity.NewBook

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.Beans.NewOrEditBookEvent
import com.taltenia.GongMing.Beans.ReloadMyUserCenterHeaderInfo
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Component.YYDotLoading
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.FileUtils
import com.taltenia.GongMing.Utils.ImageUtils
import com.taltenia.GongMing.Utils.Permission.Permission
import com.taltenia.GongMing.Utils.Permission.YYPermissionManager
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

import java.io.File
import java.io.FileOutputStream

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

import bramenix.kyle.library_third.GlideApp
import bramenix.kyle.library_third.gson.GsonUtils
import bramenix.kyle.library_third.utils.SystemManager

/**
 * The mode is read from dataSource only in onCreateView, so dataSource must be assigned before the
 * view is created. With a null dataSource, nothing is filled, and Done takes the user path because
 * the mode is not NEWOREDIT.
 */
class NewBookFragment : YYTitleFragment() {

    var dataSource: NewBookDataSource? = null
    /**
     * Set only by a gallery result, a crop result or a cancelled pick, never by fillData, so an
     * image loaded from the server does not count as a change. The Done handlers use it to choose
     * between an upload request and a request without a picture.
     */
    var hasChangedImage = false

    var rootView:ViewGroup? = null
    private var closeButton:LinearLayout? = null
    private var doneButton:LinearLayout? = null
    private var topImageView:ImageView? = null
    private var editText:EditText? = null
    private var topImageHint: TextView? = null
    /**
     * The bitmap currently shown, already limited to MAX_IMAGE_WIDTH by onReceiveImageResult; null
     * means there is no image.
     */
    internal var tmpTopImage: Bitmap? = null
    /**
     * File URI of the crop output. It is set before the crop activity starts and read when that
     * activity's result arrives.
     */
    private var tmpTopImageURI:Uri? = null
    private var dotLoadingView: YYDotLoading? = null

    /**
     * These two request codes let onActivityResult tell the gallery pick apart from the crop
     * result.
     */
    val IMAGE_REQUEST_CODE = 100
    val RESIZE_REQUEST_CODE = 101
    val TAG = "NewBookFragment"
    /**
     * One cache file name is shared by the crop output and the upload file, so each crop and each
     * Done deletes and rewrites the same file.
     */
    val TMPBOOKIMAGENAME = "yybooktmp.jpg"


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_new_book, container, false) as ViewGroup
        closeButton = rootView?.findViewById(R.id.yy_nb_close)
        doneButton = rootView?.findViewById(R.id.yy_nb_done)
        topImageView = rootView?.findViewById(R.id.yy_nb_imageview)
        topImageHint = rootView?.findViewById(R.id.yy_nb_imagehint_tv)
        editText = rootView?.findViewById(R.id.yy_nb_edittext)

        closeButton?.onClick {
            activity?.onBackPressed()
        }
        doneButton?.onClick {
            onTapDone()
        }
        topImageView?.onClick {
            onTapTopImage()
        }

        // EditUserInfo fills the fields from the user. Every other mode, VIEW included, fills them
        // from the book.
        if (dataSource?.mode == NewBookMode.EditUserInfo) {
            fillData(dataSource?.user)
        } else {
            fillData(dataSource?.book)
        }

        // VIEW mode is read-only: Done is hidden, the name cannot be edited and the image cannot
        // be tapped.
        if ((dataSource?.mode == NewBookMode.VIEW)) {
            doneButton?.visibility = View.GONE
            editText?.isEnabled = false
            editText?.isFocusable = false
            topImageView?.isEnabled = false
        }

        if ((dataSource?.mode == NewBookMode.EditUserInfo)) {
            editText?.hint = "用户名"
        }


        return rootView
    }

    private fun fillData(book: Book?) {
        book ?: return

        val bookimagePath = book.picpath
        if (!bookimagePath.isNullOrEmpty()) {
            GlideApp.with(this)
                    .load(book.picpath)
                    .listener(object : RequestListener<Drawable?> {
                        // Returning true tells Glide the listener has handled the result, so the
                        // bitmap set by onReceiveImageResult is what gets shown. That bitmap also
                        // lands in tmpTopImage while hasChangedImage stays false. A failed load
                        // returns false and leaves it to Glide's normal handling.
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            val image = ImageUtils.drawableToBitmap(resource)
                            onReceiveImageResult(image)
                            return true
                        }
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                            return false
                        }
                    })
                    .into(topImageView!!)
            // The hint is hidden as soon as the load is started, not when it finishes.
            topImageHint?.visibility = View.GONE
        }

        editText?.setText(book.bookname)

    }

    /**
     * Works the same way as the book version, using largeavatar for the image and username for the
     * text.
     */
    private fun fillData(user: User?) {
        user ?: return

        val avatarPath = user.largeavatar
        if (!avatarPath.isNullOrEmpty()) {
            GlideApp.with(this)
                    .load(user.largeavatar)
                    .listener(object : RequestListener<Drawable?> {
                        override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable?>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                            val image = ImageUtils.drawableToBitmap(resource)
                            onReceiveImageResult(image)
                            return true
                        }
                        override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable?>?, isFirstResource: Boolean): Boolean {
                            return false
                        }
                    })
                    .into(topImageView!!)
            topImageHint?.visibility = View.GONE
        }

        editText?.setText(user.username)

    }

    private fun onTapTopImage() {
        // The storage permission is only checked here, never requested; without it, a toast is
        // shown and no picker opens.
        if (!YYPermissionManager.checkPermissions(Permission.Group.STORAGE)) {
            YYPermissionManager.toastPermissionFail("访问相册")
            return
        }

        val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        startActivityForResult(intent, IMAGE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == IMAGE_REQUEST_CODE && resultCode == Activity.RESULT_CANCELED) {
            setTopImageBitmap(null)
            tmpTopImage = null
            hasChangedImage = true
        }

        if (data == null) {
            return
        }

        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == IMAGE_REQUEST_CODE) {
            val uri = data.data
            val preview_projection = arrayOf(MediaStore.Images.Media.DATA)
            // Resolves the picked content URI to a file path through the DATA column, so
            // BitmapFactory can read the file directly.
            val cursor = SystemManager.contentResolver.query(uri, preview_projection, null, null, null)
            cursor.moveToFirst()
            val path = cursor.getString(cursor.getColumnIndex(preview_projection[0]))
            cursor.close()

            // read only the image bounds; landscape images skip cropping
            val options = BitmapFactory.Options()
            // Decodes only the size, without allocating pixels. For example, 1200x800 is wider
            // than tall and is decoded in full with no crop. 800x800 and 800x1200 both go to the
            // crop, because the test is strict.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            val width = options.outWidth
            val height = options.outHeight
            if (width > height) {
                // The full-size decode is downscaled afterwards by onReceiveImageResult.
                val bitmap = BitmapFactory.decodeFile(path)
                onReceiveImageResult(bitmap)
                hasChangedImage = true
                return
            }

            // Asks for a 1:1 crop that is written to the cache file (return-data false) instead of
            // being returned inside the result intent.
            val intent = Intent("com.android.camera.action.CROP")
            intent.setDataAndType(data.data, "image/*")
            intent.putExtra("crop", "true")
            intent.putExtra("noFaceDetection", true)
            intent.putExtra("aspectX", 1)
            intent.putExtra("aspectY", 1)
            intent.putExtra("return-data", false)

            val cachePath = FileUtils.tmpUploadImageCachePath(TMPBOOKIMAGENAME)
            val outputFile = File(cachePath)
            // Removes the previous file first, so an old image is not read back if the crop writes
            // nothing.
            if (outputFile.exists())
                outputFile.delete()

            tmpTopImageURI = Uri.parse("file:///$cachePath")
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpTopImageURI)
            intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())

            startActivityForResult(intent, RESIZE_REQUEST_CODE)
        } else if (requestCode == RESIZE_REQUEST_CODE) {
            // The crop result is used only when it carries extras. The image is then read from the
            // file at tmpTopImageURI, not from the intent.
            if (data.extras != null) {

                val bitmap: Bitmap? = if (tmpTopImageURI == null) {
                    null
                } else {
                    BitmapFactory.decodeStream(SystemManager.contentResolver.openInputStream(tmpTopImageURI))
                }

                onReceiveImageResult(bitmap)
                hasChangedImage = true
            }
        }
    }

    /**
     * Only NEWOREDIT goes to the book path. Every other mode, including VIEW where Done is hidden,
     * goes to the user path.
     */
    private fun onTapDone() {

        if (dataSource?.mode == NewBookMode.NEWOREDIT) {
            onTapDone_Book()
        } else {
            onTapDone_User()
        }

    }

    /**
     * The trimmed name is what gets validated and sent. For example, "  Ann  " is sent as "Ann",
     * and a name longer than 20 characters is rejected.
     */
    private fun onTapDone_User() {
        val userName = editText?.text?.toString()?.trim()
        // Both checks use the trimmed name, the one that is sent.
        if (userName != null && userName.isEmpty()) {
            YYToast.makeText(UIUtils.getContext(), "用户名不可为空", 1000).show()
            return
        } else if (userName!!.length > 20) {
            YYToast.makeText(UIUtils.getContext(), "用户名过长", 1000).show()
            return
        }

        // The loader is shown before the background work, and it also disables swipe-back until it
        // is hidden.
        closeKeyBoard()
        showDotloading(true)

        // The compression, file writing and request setup run off the main thread. All view
        // changes are posted back through asyncUI.
        asyncDispatch {

            if (tmpTopImage != null) {
                // Shrinks the image to the width and byte limits, then writes it as JPEG at
                // quality 100 over the cache file. This replaces any crop output that was stored
                // there.
                tmpTopImage = ImageUtils.compressBitmap(tmpTopImage, ImageUtils.MAX_IMAGE_WIDTH, ImageUtils.MAX_BOOK_BYTES)

                var saveBitmapResult = true

                val path = FileUtils.tmpUploadImageCachePath(TMPBOOKIMAGENAME)
                val file = File(path)
                try {
                    if (file.exists())
                        file.delete()

                    val outStream = FileOutputStream(file)
                    tmpTopImage?.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                    outStream.flush()
                    outStream.close()
                } catch (e: Exception) {
                    saveBitmapResult = false
                }

                // If the write failed, the loader is hidden, a retry toast is shown and nothing is
                // sent.
                if (!saveBitmapResult) {
                    asyncUI {
                        showDotloading(false)
                        YYToast.makeText(UIUtils.getContext(), "图片处理失败，请重试", 1000).show()
                    }
                    return@asyncDispatch
                }
            }

            // The upload URL is used only for a newly chosen image. An unchanged image, or a
            // removed one, uses the _np URL and sends no pic.
            val requestUrl = if (tmpTopImage != null && hasChangedImage) YYHttpRequestUtils.url_SetUserInfo else YYHttpRequestUtils.url_SetUserInfo_np
            val paramsMap = HashMap<String, Any?>()
            paramsMap["username"] = userName

            // the image was removed
            if (hasChangedImage && tmpTopImage == null) {
                // The "sin" flag marks that the image was removed, which happens when a cancelled
                // pick cleared it.
                paramsMap["sin"] = "1"
            }

            // An avatar that was only loaded by fillData is still in tmpTopImage, but it is not
            // uploaded because hasChangedImage is false.
            if (tmpTopImage != null && hasChangedImage)  {
                paramsMap["pic"] = File(FileUtils.tmpUploadImageCachePath(TMPBOOKIMAGENAME))
            }

            // On success, avatar URLs from the response replace the stored ones. If the response
            // has none after the image was changed (uploaded or removed), they are set to null.
            YYHttpRequestUtils.postRequestForRspMap(requestUrl,
                    YYHttpRequestUtils.BASE_URL,
                    paramsMap,
                    successCallback = { responseMap ->
                        dataSource?.user?.username = userName
                        if (responseMap?.get("smallavatar") != null) dataSource?.user?.smallavatar = responseMap["smallavatar"].toString()
                        else if (hasChangedImage) dataSource?.user?.smallavatar = null

                        if (responseMap?.get("largeavatar") != null) dataSource?.user?.largeavatar = responseMap["largeavatar"].toString()
                        else if (hasChangedImage) dataSource?.user?.largeavatar = null

                        AccountManager.getSharedInstance().saveToDB()


                        EventBus.getDefault().post(ReloadMyUserCenterHeaderInfo(0))

                        asyncUI {
                            // On success the loader is not hidden, because leaving the screen
                            // takes it away.
                            activity?.onBackPressed()
                        }
                         },
                    failCallback = {exception, errorMessage ->
                        asyncUI {
                            showDotloading(false)
                            YYToast.makeText(UIUtils.getContext(), errorMessage, 1000).show()
                        }
                    })
        }
    }

    /**
     * The book name is checked and sent untrimmed, with a limit of 80 characters.
     */
    private fun onTapDone_Book() {
        if (editText?.text.isNullOrEmpty()) {
            YYToast.makeText(UIUtils.getContext(), "文集名不可为空", 1000).show()
            return
        } else if (editText?.text?.length!! > 80) {
            YYToast.makeText(UIUtils.getContext(), "文集名过长", 1000).show()
            return
        }

        val bookName = editText?.text.toString()
        closeKeyBoard()
        showDotloading(true)

        asyncDispatch {

            if (tmpTopImage != null) {
                tmpTopImage = ImageUtils.compressBitmap(tmpTopImage, ImageUtils.MAX_IMAGE_WIDTH, ImageUtils.MAX_BOOK_BYTES)

                var saveBitmapResult = true

                val path = FileUtils.tmpUploadImageCachePath(TMPBOOKIMAGENAME)
                val file = File(path)
                try {
                    if (file.exists())
                        file.delete()

                    val outStream = FileOutputStream(file)
                    tmpTopImage?.compress(Bitmap.CompressFormat.JPEG, 100, outStream)
                    outStream.flush()
                    outStream.close()
                } catch (e: Exception) {
                    saveBitmapResult = false
                }

                if (!saveBitmapResult) {
                    asyncUI {
                        showDotloading(false)
                        YYToast.makeText(UIUtils.getContext(), "图片处理失败，请重试", 1000).show()
                    }
                    return@asyncDispatch
                }
            }

            // a new book must not share its name with an existing one
            if (!isEditMode()) {
                // The comparison is an exact string match on the untrimmed name, so "Notes" and
                // "Notes " count as different books.
                for (book in AccountManager.getSharedInstance().booklist) {
                    if (bookName == book.bookname) {
                        asyncUI {
                            showDotloading(false)
                        YYToast.makeText(UIUtils.getContext(), "已有同名文集", 1000).show()
                        }
                        return@asyncDispatch
                    }
                }
            }

            // A new book starts as an empty Book, so the success callback has an object to fill.
            if (dataSource?.book == null) {
                dataSource?.book = Book()
            }
            dataSource?.book?.bookname = bookName

            // The URL is chosen the same way as in the user path. A picture is attached whenever
            // tmpTopImage is set, whichever URL is used.
            val requestURL = if (tmpTopImage != null && hasChangedImage) YYHttpRequestUtils.url_NewBook else YYHttpRequestUtils.url_NewBook_np
            val paramsMap = HashMap<String, Any?>()
            paramsMap["bookname"] = dataSource?.book?.bookname
            // The bookid is sent only when editing, and isEditMode reports editing whenever the
            // book already has a bookid.
            if (isEditMode()) {
                paramsMap["bookid"] = dataSource?.book?.bookid
            }

            if (tmpTopImage != null) {
                paramsMap["pic"] = File(FileUtils.tmpUploadImageCachePath(TMPBOOKIMAGENAME))
            }

            YYHttpRequestUtils.postRequestForRspBody(requestURL, YYHttpRequestUtils.BASE_URL, paramsMap,
                    successCallback = { responseBody ->
                        val book:Book?

                        try {
                            // The response body is parsed as a Book. If reading or parsing throws,
                            // the loader is hidden, a retry toast is shown and nothing is stored.
                            book = GsonUtils.getGsonInstance().fromJson(responseBody?.string(), Book::class.java)
                        } catch (e: Exception) {
                            asyncUI {
                                showDotloading(false)
                                YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                            }
                            return@postRequestForRspBody
                        }

                        if (isEditMode()) {
                            // Editing updates the name and picture path on the existing dataSource
                            // book in place, keeping the picture path the server returned.
                            dataSource?.book?.bookname = bookName
                            dataSource?.book?.picpath = book?.picpath

                            AccountManager.getSharedInstance().saveToDB()

                            EventBus.getDefault().post(NewOrEditBookEvent(this.dataSource!!.book!!))
                        } else {
                            // A new book takes all fields from the server response, then gets back
                            // the name the user typed, and is appended to the shared booklist
                            // before saving.
                            dataSource?.book?.fillDataWithBook(book!!)
                            dataSource?.book?.bookname = bookName

                            val booklist = AccountManager.getSharedInstance().booklist
                            booklist.add(dataSource?.book)

                            AccountManager.getSharedInstance().saveToDB()

                            EventBus.getDefault().post(NewOrEditBookEvent(this.dataSource!!.book!!))

                        }

                        asyncUI {
                            activity?.onBackPressed()
                        }
                         },
                    failCallback = {exception, errorMessage ->
                        asyncUI {
                            showDotloading(false)
                            YYToast.makeText(UIUtils.getContext(), errorMessage, 1000).show()
                        }
                    })
        }

    }

    /**
     * Decides new versus edit only by whether the book has a bookid, not by the mode.
     */
    internal fun isEditMode(): Boolean {
        if (dataSource?.book?.bookid != null) {
            return true
        } else {
            return false
        }
    }

    /**
     * When downscaling returns a different bitmap, the original is recycled, so callers must not
     * use the bitmap they passed in afterwards. If the same object comes back, it is kept. A null
     * bitmap simply clears the image.
     */
    private fun onReceiveImageResult(bitmap: Bitmap?) {
        val compressedImage = ImageUtils.compressBitmapSize(bitmap, ImageUtils.MAX_IMAGE_WIDTH)
        if (compressedImage != bitmap && bitmap != null) {
            bitmap.recycle()
        }

        setTopImageBitmap(compressedImage)
        tmpTopImage = compressedImage
    }

    private fun setTopImageBitmap(bitmap: Bitmap?) {
        topImageView?.setImageBitmap(bitmap)
        // The hint is visible exactly when no image is shown.
        topImageHint?.visibility = if (bitmap == null) View.VISIBLE else View.GONE
    }

    /**
     * Each show creates a new loader on rootView, which must already exist; hiding cancels the
     * current loader and turns swipe-back back on.
     */
    internal fun showDotloading(show:Boolean) {
        if (show) {
            dotLoadingView = YYDotLoading(context)
            dotLoadingView?.setBgTransParent(false)
            dotLoadingView?.startLoading(rootView!!)
            setSwipeBackEnable(false)
        } else {
            dotLoadingView?.cancel(true)
            setSwipeBackEnable(true)
        }
    }
}
