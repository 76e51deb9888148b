/*
 * Holds a text card that Gson turns into JSON and back. @Transient fields such as the temporary
 * image, the old book and the like-check flag stay out of the JSON, and BooleanTypeAdapter
 * converts the flag fields. layoutType and webfont are derived lazily from type. Gson reads
 * backing fields rather than getters, so toJsonString calls fillValues first to put values in
 * those fields. fillDataWithTextCard merges another card into this one, fillDataAfterNewTextCard
 * copies only what comes back after creation, and parametersForNewTextCard builds the upload map.
 */
package com.taltenia.GongMing.Beans

import android.graphics.Bitmap
import com.google.gson.annotations.JsonAdapter
import com.taltenia.GongMing.Utils.StringUtils
import bramenix.kyle.library_third.gson.BooleanTypeAdapter
import bramenix.kyle.library_third.gson.GsonUtils
import java.io.File
import java.util.Date

class BaseTextCard {
    var feedid: String? = null
    var textcardid: String? = null
    var type: String? = null
    /**
     * The first read caches a TextCardLayoutType built from type. When type is null the getter
     * returns null and leaves the field empty, so a type set later is still picked up.
     */
    var layoutType: TextCardLayoutType? = null
        get() {
            return field ?: let {
                field = TextCardLayoutType(type ?: return null)
                field
            }
        }
    var content: String? = null
    var title: String? = null
    var from: String? = null
    var picpath: String? = null
    /**
     * Only a value above zero is sent by parametersForNewTextCard.
     */
    var commercialtag: Float? = 0f
    var hasTmpImage: Int? = 0

    // 新建卡片时上传的临时图片，不参与序列化
    @Transient
    var tmpImage: Bitmap? = null
    @Transient
    var tmpImageFile: File? = null
    var creator: User? = null
    /// 发布时间
    var datetime: Date? = null

    /// 显示时间
    var showtime: Date? = null
    var originbook: Book? = null
    var commentcnt = 0
        get() = field;
    var collectcnt = 0
        get() = field;
    var rec = 0
        get() = field
    var category = 0f
        get() = field;
    @JsonAdapter(BooleanTypeAdapter::class)
    var original = false
        get() = field;
    var priv = 0
        get() = field;

    /// 收藏人及收藏到的书
    var f_c_user: User? = null
    var f_c_book: Book? = null
    var cibdatetime: Date? = null
    // 判断是否已经赞过
    @JsonAdapter(BooleanTypeAdapter::class)
    var hasliked = false
    // 编辑前的原始书籍
    @Transient
    var editOldBook: Book? = null

    @Transient
    var hasCheckedLikeState = false

    // 创建者是否为当前用户
    val isMyTextCard: Boolean
        get() {
            // Kotlin's equals on a nullable String treats two null uids as equal, so this is also
            // true when both the creator uid and the account uid are null.
            if (creator?.uid.equals(AccountManager.getSharedInstance().user.uid)) {
                return true
            }
            return false
        }
    // 复制文本
    fun copyText(): String {
        // With title "T", content "C" and from "F" the result is "T\nC\nF". With no title and no
        // from it is just the content.
        val copyText = StringBuilder()
        if (!title.isNullOrEmpty()) {
            copyText.append(
                "$title\n"
            )
        }
        copyText.append(content)
        if (!from.isNullOrEmpty()) {
            copyText.append("\n$from")
        }
        return copyText.toString()
    }
    var jumpurl: String? = null
    var jumpbuttontext: String? = null
    var moretagstring: String? = null
    var webfont = "FZQK"
        get() {
            field = layoutType?.getWebFontName() ?: "FZQK"
            return field
        }

    // 序列化前读取属性，以填充 webfont 和 layoutType
    private fun fillValues() {
        webfont
        layoutType
    }

    fun toJsonString(replaceSymbols: Boolean): String? {
        fillValues()
        // Without the fillValues call above, webfont and layoutType could go into the JSON empty
        // or stale.
        val str = GsonUtils.gsonInstance.toJson(this)
        if (replaceSymbols) {
            return StringUtils.replaceJsonSpecialSymbols(str)
        }
        return str
    }

    fun getAuthorLine(): String? {
        // A non-null f_c_user marks a collected card, so the line shows the collector and the
        // target book. Otherwise it shows the creator and the origin book.
        return if (f_c_user == null) {
            "" + creator?.username + " 创建于 「" + originbook?.bookname + "」"
        } else {
            "" + f_c_user?.username + " 收藏到 「" + f_c_book?.bookname + "」"
        }
    }

    fun getCollectString(): String? {
        return "收藏 $collectcnt  感悟 $commentcnt"
    }

    fun getTagLine(): String? {
        // When moretagstring is present it replaces the whole computed tag line.
        moretagstring?.let {
            return it
        }
        val tagline = StringBuilder()
        // With priv=1, rec=0 and original=true the result is "#私密 #原创 #" followed by the category
        // name. The category tag always comes last.
        if (priv == 1) {
            tagline.append("#私密 ")
        }
        if (rec == 1) {
            tagline.append("#荐 ")
        }
        if (original) {
            tagline.append("#原创 ")
        }
        tagline.append("#" + TextCategoryManager.getSharedInstance().getCategoryNameById(category))
        return tagline.toString()
    }

    /**
     * Takes only the id, image path and link fields returned after creation. datetime is set to
     * the local current time, not a server value.
     */
    fun fillDataAfterNewTextCard(textcard: BaseTextCard) {

        this.textcardid = textcard.textcardid
        this.picpath = textcard.picpath
        datetime = Date()
        this.jumpurl = textcard.jumpurl
        this.jumpbuttontext = textcard.jumpbuttontext
        this.moretagstring = textcard.moretagstring
    }

    /**
     * datetime, f_c_user, f_c_book and cibdatetime overwrite only when the source has them, so
     * earlier collect data survives a payload without it. Every other field is copied even when
     * null.
     */
    fun fillDataWithTextCard(textcard: BaseTextCard) {
        this.feedid = textcard.feedid
        this.textcardid = textcard.textcardid
        this.type = textcard.type
        // Clearing the cache makes the layoutType getter rebuild it from the new type.
        layoutType = null
        this.from = textcard.from
        this.content = textcard.content
        this.title = textcard.title
        this.picpath = textcard.picpath
        this.commercialtag = textcard.commercialtag
        this.creator = textcard.creator
        if (textcard.datetime != null) {
            this.datetime = textcard.datetime
        }
        this.originbook = textcard.originbook
        this.commentcnt = textcard.commentcnt
        this.collectcnt = textcard.collectcnt
        this.rec = textcard.rec
        this.category = textcard.category
        this.original = textcard.original
        this.priv = textcard.priv
        if (textcard.f_c_user != null) {
            this.f_c_user = textcard.f_c_user
        }
        if (textcard.f_c_book != null) {
            this.f_c_book = textcard.f_c_book
        }
        if (textcard.cibdatetime != null) {
            this.cibdatetime = textcard.cibdatetime
        }
        this.jumpurl = textcard.jumpurl
        this.jumpbuttontext = textcard.jumpbuttontext
        this.moretagstring = textcard.moretagstring
    }

    fun parametersForNewTextCard(): HashMap<String, Any?> {
        // category is truncated to an Int, so 3.0f is sent as "3". Values in the map may be null.
        val parameters =
            hashMapOf<String, Any?>(
                "content" to content,
                "originbookid" to originbook?.bookid,
                "type" to layoutType?.toString(),
                "original" to StringUtils.getStringFromBool(original),
                "category" to category.toInt().toString(),
                "priv" to priv.toString(),
                "title" to title,
                "from" to from,
                "textcardid" to textcardid,
                "picpath" to picpath,
            );
        // "$commercialtag" gives the Float's string form, so 2f is sent as "2.0".
        commercialtag?.let {
            if (it > 0) {
                parameters.put(
                    "commercialtag",
                    "$commercialtag"
                )
            }
        }
        // b and contribute are sent as "1" only when true; otherwise the key is left out.
        if (b) {
            parameters.put(
                "b",
                "1"
            )
        }
        if (contribute) {
            parameters.put(
                "contribute",
                "1"
            )
        }
        // The File goes in under "pic" only when both the bitmap and the file are set; the Bitmap
        // itself is never put in the map.
        if (tmpImage != null && tmpImageFile != null) {
            parameters.put("pic", tmpImageFile!!)
        }
        return parameters
    }

    @Transient
    var justCommentCount = -1

    @JsonAdapter(BooleanTypeAdapter::class)
    var contribute = false

    @JsonAdapter(BooleanTypeAdapter::class)
    var ava = true

    @JsonAdapter(BooleanTypeAdapter::class)
    var b = false
    private val TAG: String? = "BaseTextCard"
}
