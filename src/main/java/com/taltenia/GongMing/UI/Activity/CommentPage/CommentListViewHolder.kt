/*
 * Binds one comment row in a RecyclerView list. The constructor finds the row's child views once
 * and, depending on the view type, shows or hides the content text and the like button. fillData
 * loads the creator's avatar, builds a clickable header from the creator and receiver names, sets
 * the time, and then calls updateZan for the like count and icon. updateZan can also be called by
 * itself to refresh only the like state. The caller assigns onClickAuthor and onClickReceiver;
 * while they are null, the name spans invoke nothing.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Component.YYClickSpan
import com.taltenia.GongMing.Utils.DateTimeUtils
import com.taltenia.GongMing.Utils.UIUtils

import org.jetbrains.anko.textColor

import bramenix.kyle.library_third.GlideApp

class CommentListViewHolder @JvmOverloads constructor(view: View, viewType: Int = CommentListAdapter.ViewType_Comment): RecyclerView.ViewHolder(view) {

    /**
     * Holds the default until initSubViews overwrites it with the constructor argument.
     */
    var viewType = CommentListAdapter.ViewType_Comment


    var onClickReceiver: ((User) -> Unit)? = null
    var onClickAuthor: ((User) -> Unit)? = null
    var comment: Comment? = null

    var avatarImageView: ImageView? = null
    var userNameTextView: TextView? = null
    var datetimeTextView: TextView? = null
    var zanCountTextView: TextView? = null
    var zanButton: LinearLayout? = null
    var contentTextView: TextView? = null
    var zanImageView: ImageView? = null

    init {
        initSubViews(view, viewType)
    }

    /**
     * Any view type other than ViewType_Comment hides the content text and the like wrapper.
     * fillData later checks that visibility to decide whether to set the content.
     */
    private fun initSubViews(view: View, viewType: Int) {
        this.viewType = viewType
        avatarImageView = view.findViewById(R.id.cm_item_avatar)
        userNameTextView = view.findViewById(R.id.cm_item_username)
        datetimeTextView = view.findViewById(R.id.cm_item_datetime)
        zanCountTextView = view.findViewById(R.id.cm_item_zan_count)
        zanButton = view.findViewById(R.id.cm_item_zan_wrapper)
        contentTextView = view.findViewById(R.id.cm_item_content)
        zanImageView = view.findViewById(R.id.cm_item_zan_imageview)

        if(this.viewType == CommentListAdapter.ViewType_Comment) {
            contentTextView?.visibility = View.VISIBLE
            zanButton?.visibility = View.VISIBLE
        } else {
            contentTextView?.visibility = View.GONE
            zanButton?.visibility = View.GONE
        }

        // Without this movement method, the clickable spans set in fillData would not receive
        // taps.
        userNameTextView?.movementMethod = LinkMovementMethod.getInstance()
    }

    fun fillData(comment: Comment) {
        this.comment = comment
        // Clearing the Glide request and the drawable stops a recycled row from showing the
        // previous comment's avatar.
        if(comment.creator?.smallavatar.isNullOrEmpty()) {
            GlideApp.with(itemView).clear(avatarImageView)
            avatarImageView?.setImageDrawable(null)
        } else {
            GlideApp.with(itemView)
                    .load(comment.creator?.smallavatar!!)
                    .placeholder(R.mipmap.yy_default_avatar)
                    .into(avatarImageView)
        }

        // With creator "A", type 1 gives "A 同感了这篇。". Type 0 with receiver "B" gives "A 回复 B". A
        // missing receiver leaves just "A".
        val usernameTemp = StringBuilder()
        comment.creator?.username?.let { usernameTemp.append(comment.creator?.username) }
        if(comment.type == 1) {
            usernameTemp.append(" 同感了这篇。")
        } else {
            comment.receiver?.username?.let {
                usernameTemp.append(" 回复 ${comment.receiver?.username}")
            }
        }

        usernameTemp.toString().also {
            if(it.isNotEmpty()) {
                val spannable = SpannableString(it)
                val spanA = YYClickSpan {
                    onClickAuthor?.invoke(comment.creator)
                }
                // The author span covers the creator's name, from index 0 to its length. For "A 回复
                // B" that is [0,1).
                spannable.setSpan(spanA, 0, comment.creator.username.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                val colorA = ForegroundColorSpan(UIUtils.getColor(R.color.basicBlue))
                spannable.setSpan(colorA, 0, comment.creator.username.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

                // Only type 0 with a receiver name links the trailing name. In "A 回复 B", the start
                // is 1 + 4 = 5, so the span is [5,6), which covers "B".
                if(comment.type == 0 && comment.receiver?.username != null) {
                    val spanB = YYClickSpan {
                        onClickReceiver?.invoke(comment.receiver)
                    }
                    val colorB = ForegroundColorSpan(UIUtils.getColor(R.color.basicBlue))
                    spannable.setSpan(spanB, comment.creator.username.length + " 回复 ".length, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(colorB, comment.creator.username.length + " 回复 ".length, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                userNameTextView?.text = spannable
            } else {
                // An empty header still overwrites the text, so a recycled row does not keep an
                // old name.
                userNameTextView?.text = ""
            }
        }

        datetimeTextView?.text = DateTimeUtils.getCommentTimeString(comment.datetime)

        updateZan(comment)


        // Content is only set for rows whose content view was left visible, which means the
        // Comment view type.
        if(contentTextView?.visibility == View.VISIBLE)
        contentTextView?.text = comment.content?.trim()
    }

    /**
     * The count text turns basicBlue with the blue icon when hasZaned is true. Otherwise it shows
     * lightGray with the gray icon.
     */
    fun updateZan(comment: Comment) {
        zanCountTextView?.text = "${comment.likecnt}"
        if(comment.hasZaned) {
            zanCountTextView?.textColor = UIUtils.getColor(R.color.basicBlue)
            zanImageView?.setImageResource(R.mipmap.icons8_thumbs_up_30_blue_36w)
        } else {
            zanCountTextView?.textColor = UIUtils.getColor(R.color.lightGray)
            zanImageView?.setImageResource(R.mipmap.icons8_thumbsup_30_gray_36w)
        }
    }
}
