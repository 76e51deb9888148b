/*
 * Builds the screen where a text card is written or edited: title, content, source, a top image,
 * one category tag and original/private switches. onCreateView finds the views, hooks keyboard
 * show/hide animations, builds the tag list and then calls fillData to copy the current textCard
 * into the inputs. Tapping the top image starts a gallery pick; onActivityResult either decodes
 * wide images directly or sends the rest through a square crop, and both paths end in
 * onReceiveImageResult. The finish action writes the inputs back into textCard and hands it to a
 * CollectFragment to choose a collection.
 */
package com.taltenia.GongMing.UI.Activity.CreateCardPage

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.TextCategoryManager
import com.taltenia.GongMing.Beans.YanTag
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.CollectPage.CollectActivityConfig
import com.taltenia.GongMing.UI.Activity.CollectPage.CollectActivityType
import com.taltenia.GongMing.UI.Activity.CollectPage.CollectFragment
import com.taltenia.GongMing.UI.Component.AnimatableEditText
import com.taltenia.GongMing.UI.Component.FlowLayout.FlowLayout
import com.taltenia.GongMing.UI.Component.FlowLayout.TagAdapter
import com.taltenia.GongMing.UI.Component.FlowLayout.TagFlowLayout
import com.taltenia.GongMing.UI.Component.YYSettingItemView
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYFragmentAnimationType
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.FileUtils
import com.taltenia.GongMing.Utils.ImageUtils
import com.taltenia.GongMing.Utils.Permission.Permission
import com.taltenia.GongMing.Utils.Permission.YYPermissionManager
import com.taltenia.GongMing.Utils.SoftKeyBoardListener
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.fadeAnimation

import java.io.File

import org.jetbrains.anko.sdk25.coroutines.onClick

import bramenix.kyle.library_third.GlideApp
import bramenix.kyle.library_third.utils.SystemManager

/**
 * Keeps the card being edited in textCard and the chosen image in tmpTopImageBitmap until the
 * finish action copies them out.
 */
class NewTextCardFragment: YYTitleFragment() {
    private var rootView: ViewGroup? = null
    /**
     * Request codes that tell onActivityResult whether a result came from the gallery pick or from
     * the crop step.
     */
    val IMAGE_REQUEST_CODE = 100
    val RESIZE_REQUEST_CODE = 101

    /**
     * File URI that the crop activity writes to; set when the crop is launched and read back when
     * its result arrives.
     */
    private var tmpTopImageURI: Uri? = null
    /**
     * Image picked in this session, kept until the finish action stores it on the card; a picture
     * shown from the card's picpath is not placed here.
     */
    private var tmpTopImageBitmap: Bitmap? = null
    private var topImageView: ImageView? = null
    private var topImageTextView: TextView? = null
    private var inputWrapper: LinearLayout? = null
    private var inputContent: AnimatableEditText? = null
    private var inputTitle: EditText? = null

    private var inputFrom: EditText? = null

    private var tagFlowAdapter: TagAdapter<YanTag>? = null
    private var tagFlowLayout: TagFlowLayout? = null
    private var originSettingItem: YYSettingItemView? = null
    private var privateSettingItem: YYSettingItemView? = null

    /**
     * Starts as a blank card; fillData replaces it, and onCreateView fills the views from whatever
     * card was set before the view existed.
     */
    var textCard: BaseTextCard? = BaseTextCard()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_new_textcard, container, false) as ViewGroup

        addBackButton = true
        addTitleViewToRoot(rootView!!)
        topImageView = rootView?.findViewById<ImageView>(R.id.yy_nt_iv_top)
        topImageTextView = rootView?.findViewById<TextView>(R.id.yy_nt_topimage_hint)
        inputWrapper = rootView?.findViewById<LinearLayout>(R.id.nt_input_wrapper)
        inputTitle = rootView?.findViewById<EditText>(R.id.nt_edittext_title)
        inputContent = rootView?.findViewById<AnimatableEditText>(R.id.nt_edittext_content)
        inputFrom = rootView?.findViewById<EditText>(R.id.nt_edittext_from)
        tagFlowLayout = rootView?.findViewById<TagFlowLayout>(R.id.nt_tag_flow_layout)
        originSettingItem = rootView?.findViewById<YYSettingItemView>(R.id.nt_setting_original)
        privateSettingItem = rootView?.findViewById<YYSettingItemView>(R.id.nt_setting_private)

        // move the input area up and enlarge the content field while the soft keyboard is shown
        SoftKeyBoardListener.setListener(this, object: SoftKeyBoardListener.OnSoftKeyBoardChangeListener {
            override fun keyBoardShow(keyBoardHeight: Int) {
                if (rootView!= null && inputWrapper!= null && inputContent != null) {

                    // The input block is lifted by the full top-image band (margin above and below
                    // plus height), e.g. margin 20 and height 200 give a 240 px lift.
                    val res = this@NewTextCardFragment.context!!.resources

                    val topimageMargintop = res.getDimension(R.dimen.nt_top_image_margin_top)
                    val topimageHeight = res.getDimension(R.dimen.nt_top_image_height)
                    val topimageBottom = topimageMargintop * 2f + topimageHeight

                    val inputTitleHeight = res.getDimension(R.dimen.nt_input_title_height)
                    val originHeight = res.getDimension(R.dimen.nt_input_content_height)

                    // Content height fills what remains above the keyboard: e.g. root 2000, navbar
                    // 100, keyboard 800 and title height 60 give 2000 - 100 - 800 - 120 = 980,
                    // less the dip2Px(2) gap.
                    val finalHeight = rootView!!.height - UIUtils.navbarheight - keyBoardHeight - inputTitleHeight * 2f - UIUtils.dip2Px(2)
                    val wrapperAnimator = ObjectAnimator.ofFloat(inputWrapper!!, "translationY", 0f, -topimageBottom)
                    // ObjectAnimator looks up the "YYHeight" property on AnimatableEditText and
                    // calls its setter on each frame, so the content field grows from its resting
                    // height to finalHeight.
                    val heightAnimator = ObjectAnimator.ofInt(inputContent!!, "YYHeight", originHeight.toInt(), finalHeight.toInt())

                    val animeSet = AnimatorSet()
                    animeSet.duration = 200
                    animeSet.interpolator = DecelerateInterpolator()

                    if (wrapperAnimator != null && heightAnimator != null) {
                        animeSet.playTogether(wrapperAnimator, heightAnimator)
                    }
                    animeSet.start()


                    // Fades out the right-hand title action while typing, so the finish button is
                    // hidden while the keyboard is up.
                    fadeAnimation(this@NewTextCardFragment.mRlRight, 1f, 0f, 200L, null)
                }
            }
            // Reverses the show animation: the wrapper slides back to 0 and the content shrinks
            // from the keyboard-sized height to its resting dimension. Unlike keyBoardShow, there
            // is no null check on the views here.
            override fun keyBoardHide(keyBoardHeight: Int) {
                val res = this@NewTextCardFragment.context!!.resources

                val topimageMargintop = res.getDimension(R.dimen.nt_top_image_margin_top)
                val topimageHeight = res.getDimension(R.dimen.nt_top_image_height)
                val topimageBottom = topimageMargintop * 2f + topimageHeight

                val inputTitleHeight = res.getDimension(R.dimen.nt_input_title_height)
                val originHeight = res.getDimension(R.dimen.nt_input_content_height)

                val finalHeight = rootView!!.height - UIUtils.navbarheight - keyBoardHeight - inputTitleHeight * 2f - UIUtils.dip2Px(2)

                val wrapperAnimator = ObjectAnimator.ofFloat(inputWrapper!!, "translationY", -topimageBottom, 0f)
                val heightAnimator = ObjectAnimator.ofInt(inputContent!!, "YYHeight", finalHeight.toInt(), originHeight.toInt())

                val animeSet = AnimatorSet()
                animeSet.duration = 200
                animeSet.interpolator = DecelerateInterpolator()
                animeSet.playTogether(wrapperAnimator, heightAnimator)
                animeSet.start()

                // Fades the right action back in from whatever alpha it has now, so a hide that
                // interrupts the fade-out does not jump.
                fadeAnimation(this@NewTextCardFragment.mRlRight, this@NewTextCardFragment.mRlRight?.alpha ?: 0f, 1f, 200L, null)

            }
        })

        topImageView?.onClick {
            onTapTopImage()
        }
        initTagFlowLayout()
        // Must run after initTagFlowLayout, because fillData reads tagFlowAdapter to select the
        // card's category.
        fillData(textCard)

        return rootView
    }

    /**
     * Builds the tag adapter from the shared category list; when that list is null, no adapter or
     * layout adapter is set.
     */
    private fun initTagFlowLayout() {
        val tags = TextCategoryManager.getSharedInstance().newTextCardTags
        if (tags != null) {
            tagFlowAdapter = object : TagAdapter<YanTag>(tags) {
                // Each tag is a fresh ui_tag_item view whose label is the tag name, left empty
                // when the tag is null.
                override fun getView(parent: FlowLayout?, position: Int, yanTag: YanTag?): View {
                    val inflater = LayoutInflater.from(parent!!.context)
                    val tv = inflater.inflate(R.layout.ui_tag_item, null)
                    val textview = tv.findViewById<TextView>(R.id.tag_item_textview)
                    textview.text = yanTag?.tagname
                    return tv
                }

                // Selected tags get the checked background and white text; unSelected below
                // restores the unchecked background and gray text.
                override fun onSelected(position: Int, view: View?) {
                    super.onSelected(position, view)
                    view?.background = UIUtils.getContext().resources.getDrawable(R.drawable.bg_tag_item_check)
                    val textview = view?.findViewById<TextView>(R.id.tag_item_textview)
                    if (textview != null) {
                        textview.setTextColor(Color.WHITE)
                    }
                }

                override fun unSelected(position: Int, view: View?) {
                    super.unSelected(position, view)
                    view?.background = UIUtils.getContext().resources.getDrawable(R.drawable.bg_tag_item_uncheck)
                    val textview = view?.findViewById<TextView>(R.id.tag_item_textview)
                    if (textview != null) {
                        textview.setTextColor(UIUtils.getColor(R.color.basicGray))
                    }
                }
            }

            // select first tag item for default
            tagFlowAdapter?.setSelectedList(0)
            tagFlowLayout?.adapter = tagFlowAdapter
        }
    }

    /**
     * Saves the form into textCard and opens the collection picker; nothing happens apart from a
     * toast while the content is empty.
     */
    override fun onRightIconClick() {

        if (this.inputContent?.text == null || this.inputContent?.text?.length == 0) {
            YYToast.makeText(UIUtils.getContext(), "还未写下文字", 1000).show()
            return
        } else {
            // textCard can be null when fillData was given null, so a blank card is made before
            // the fields are written.
            if (textCard == null) {
                textCard = BaseTextCard()
            }
            textCard?.title = inputTitle!!.text.toString()
            textCard?.content = inputContent!!.text.toString()
            textCard?.from = inputFrom!!.text.toString()
            textCard?.tmpImage = tmpTopImageBitmap
            // hasTmpImage is 1 only when an image was picked in this session; an image loaded from
            // picpath leaves it 0.
            textCard?.hasTmpImage = (if (tmpTopImageBitmap != null) 1 else 0)

            // Only the first selected index is used; with no selection the category stays 0f.
            val selectTagList: List<Int> = tagFlowLayout!!.selectedList.toList()

            var textTagId: Float = 0f
            if (selectTagList.size > 0) {
                val textTag = tagFlowAdapter?.getItem(selectTagList[0])
                var textTagIdInner = textTag?.tagid

                if (textTagIdInner != null) {
                    textTagId = textTagIdInner
                }
            }
            textCard?.category = textTagId

            textCard?.original = originSettingItem?.switchIsOn == true
            // A priv value of 2 is kept as is; only 0 and 1 follow the private switch.
            if (textCard?.priv != 2) {
                textCard?.priv = if (privateSettingItem?.switchIsOn == true) 1 else 0
            }

            // The card's b flag is set when the current user has b, and is never cleared here.
            if (AccountManager.getSharedInstance().user.b) {
                textCard?.b = true
            }

            val collectFragment = CollectFragment()
            collectFragment.textCard = this.textCard

            val collectConfig = CollectActivityConfig()
            collectConfig.title = "『选择存入文集』"
            collectConfig.activityType = CollectActivityType.NewTextCard
            collectConfig.fragmentSwipeBackEnable = true
            // The collection picker starts on the last chosen book, unless the card already
            // belongs to a book, whose id then wins.
            collectConfig.selectedBookId = CollectFragment.historySelectedBookId
            if (textCard?.editOldBook?.bookid != null) {
                collectConfig.selectedBookId = textCard?.editOldBook?.bookid
            }

            collectFragment.config = collectConfig

            // The picker slides in inside this page's fragment container and takes the same
            // textCard object, not a copy.
            openFragment(collectFragment, R.id.yy_nt_fragment_container, YYFragmentAnimationType.SLIDE)
        }
    }

    override fun getTitleContent(): String {
        return "『记录字句』"
    }

    override fun getRightTextViewContent(): String {
        return "完成"
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Copies a card into the form; passing null only sets textCard to null and leaves the inputs
     * untouched.
     */
    fun fillData(baseTextCard: BaseTextCard?) {
        textCard = baseTextCard

        if (textCard != null) {

            if (textCard?.picpath != null && textCard!!.picpath!!.isNotEmpty()) {
                // Loads the card's stored picture when picpath is non-empty.
                GlideApp.with(this)
                    .load(textCard?.picpath)
                    .listener(object : RequestListener<Drawable> {
                        override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                        ): Boolean {
                            var bitmap = ImageUtils.drawableToBitmap(resource)
                            setTopImageBitmap(bitmap)
                            // Returning true tells Glide the listener handled the result, so Glide
                            // does not set the drawable on the target itself; the bitmap goes
                            // through setTopImageBitmap, which also hides the hint.
                            return true
                        }

                        override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                        ): Boolean {
                            // Returning false lets Glide apply its normal failure handling to
                            // topImageView.
                            return false
                        }
                    }).into(topImageView)
            }

            inputTitle?.setText(textCard?.title)
            inputContent?.setText(textCard?.content)
            inputFrom?.setText(textCard?.from)

            originSettingItem?.switchIsOn = (textCard?.original == true)
            // The private switch is on only for priv 1; priv 0 or 2 both show it off.
            privateSettingItem?.switchIsOn = (textCard?.priv == 1)

            // select the tag matching the card's category, or the first tag if none matches
            val itemCount = tagFlowAdapter!!.count
            var selectedIndex = 0
            for (i in 0 until itemCount) {
                val candidate = tagFlowAdapter?.getItem(i)
                val categoryId: Float = candidate?.tagid!!
                if ((Math.abs(categoryId - textCard!!.category) < 0.01)) {
                    selectedIndex = i
                    break
                }
            }
            tagFlowAdapter?.setSelectedList(selectedIndex)
        }

    }

    /**
     * Opens the system gallery only when the storage permission group is already granted;
     * otherwise it shows a failure toast and returns.
     */
    fun onTapTopImage() {
        val canChoosePhoto = YYPermissionManager.checkPermissions(Permission.Group.STORAGE)
        if (canChoosePhoto == false) {
            YYPermissionManager.toastPermissionFail("访问相册");
            return
        }

        val innerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(innerIntent, IMAGE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelling the gallery clears the preview and the picked bitmap; in edit mode picpath is
        // also cleared, so the card's old picture is dropped too.
        if ((requestCode == IMAGE_REQUEST_CODE) && (resultCode == Activity.RESULT_CANCELED)) {
            setTopImageBitmap(null)
            tmpTopImageBitmap = null
            if (isEditMode()) {
                textCard?.picpath = null
            }
        }

        if (resultCode == Activity.RESULT_OK && intent != null) {
            if (requestCode == IMAGE_REQUEST_CODE) {
                // Resolves the picked content URI to a file path through the MediaStore DATA
                // column, which BitmapFactory.decodeFile needs.
                val selectedImage = intent.data
                val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                val cursor =
                    SystemManager.contentResolver.query(
                        selectedImage,
                        filePathColumn,
                        null,
                        null,
                        null
                    )
                cursor!!.moveToFirst()

                val columnIndex = cursor.getColumnIndex(filePathColumn[0])
                val picturePath = cursor.getString(columnIndex)
                cursor.close()

                // only read the image size here
                var bitmapOptions = BitmapFactory.Options()
                // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills
                // outWidth and outHeight.
                bitmapOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(picturePath, bitmapOptions)
                val originalW = bitmapOptions.outWidth
                val originalH = bitmapOptions.outHeight

                // Landscape images skip cropping; they are decoded at the largest power-of-2
                // step that keeps them at least MAX_IMAGE_WIDTH wide, and then compressed. Square
                // and portrait images go through the system crop at a 1:1 aspect.
                if (originalW > originalH) {
                    bitmapOptions.inJustDecodeBounds = false
                    // Integer division sets the step, e.g. 3000 wide with a limit of 1000 gives 3,
                    // which the decoder rounds down to 2 (1500 wide); an image narrower than the
                    // limit gives 0, which the decoder treats as 1.
                    bitmapOptions.inSampleSize = originalW / ImageUtils.MAX_IMAGE_WIDTH
                    var pathPicBitmap = BitmapFactory.decodeFile(picturePath, bitmapOptions)
                    onReceiveImageResult(pathPicBitmap)
                } else {
                    // Sends the picked image to an external crop activity with a fixed 1:1 aspect
                    // ratio.
                    val cropIntent = Intent("com.android.camera.action.CROP")
                    cropIntent.setDataAndType(intent.data, "image/*")
                    cropIntent.putExtra("crop", "true")

                    cropIntent.putExtra("noFaceDetection", true);
                    cropIntent.putExtra("aspectX", 1)
                    cropIntent.putExtra("aspectY", 1)

                    // With return-data false, the crop writes its result to the EXTRA_OUTPUT file
                    // instead of returning it in the intent.
                    cropIntent.putExtra("return-data", false)

                    val cachePath = FileUtils.tmpUploadImageCachePath("yytmp.jpg")
                    var uploadFile = File(cachePath)
                    // An old file at the fixed cache path is deleted first, so the result read
                    // back comes from this crop.
                    if (uploadFile.exists() == true) {
                        uploadFile.delete()
                    }
                    tmpTopImageURI = Uri.parse("file:///$cachePath")

                    // The card keeps a reference to the crop output file as well as the decoded
                    // bitmap.
                    textCard?.tmpImageFile = uploadFile
                    cropIntent.putExtra(MediaStore.EXTRA_OUTPUT, tmpTopImageURI)
                    cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                    startActivityForResult(cropIntent, RESIZE_REQUEST_CODE)
                }

            } else if (requestCode == RESIZE_REQUEST_CODE && intent.extras != null) {
                var bitmap: Bitmap? = null;

                if (tmpTopImageURI != null) {
                    // The stream is closed by use once decoded; bitmap stays null if the URI or
                    // the stream is null, and onReceiveImageResult then receives null.
                    bitmap = SystemManager.contentResolver.openInputStream(
                        tmpTopImageURI!!
                    )?.use { BitmapFactory.decodeStream(it) }
                }

                onReceiveImageResult(bitmap)
            }
        }
    }

    private fun onReceiveImageResult(bitmap: Bitmap?) {
        // The compressed result may be a new bitmap; when it is, the original is recycled to free
        // its memory, and when it is the same object it is kept.
        var finalBitmap = ImageUtils.compressBitmapSize(bitmap, ImageUtils.MAX_IMAGE_WIDTH)
        if (finalBitmap != bitmap && bitmap != null) {
            bitmap.recycle()
        }

        setTopImageBitmap(finalBitmap)
        if (isEditMode()) {
            // In edit mode a new picture replaces the stored one, so picpath is cleared.
            textCard?.picpath = null
        }
        tmpTopImageBitmap = finalBitmap
    }

    /**
     * The hint text shows only while there is no image; a null bitmap clears the view and brings
     * the hint back.
     */
    private fun setTopImageBitmap(bitmap: Bitmap?) {
        topImageView?.setImageBitmap(bitmap)
        if (bitmap != null) {
            topImageTextView?.visibility = View.GONE
        } else {
            topImageTextView?.visibility = View.VISIBLE
        }
    }

    /**
     * A card counts as already saved when textcardid is non-empty; a null card or null id gives
     * false.
     */
    private fun isEditMode(): Boolean {
        if (!textCard?.textcardid.isNullOrEmpty()) {
            return true
        }

        return false
    }
}
