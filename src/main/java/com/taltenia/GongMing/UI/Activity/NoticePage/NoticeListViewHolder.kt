/*
 * A RecyclerView row holder that shows a Notice, a BaseTextCard or a Comment in a two-line layout
 * with an avatar. Each fillData overload stores its item, writes the first line (card content with
 * line breaks removed) and the second line, and loads the creator's small avatar through Glide or
 * falls back to the default image. Each overload then rebinds the listeners on the avatar, the row
 * and both text views. Taps only forward to the caller-assigned callbacks onClickBook,
 * onClickAvatar and onClickTextCard. setOneLineStyle hides the first-line wrapper and makes the
 * Notice overload skip writing card content, so it should be called before fillData.
 */
package com.taltenia.GongMing.UI.Activity.NoticePage

import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.taltenia.GongMing.R
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.Notice
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.Beans.notiType_Collect
import com.taltenia.GongMing.Beans.notiType_Comment
import com.taltenia.GongMing.Beans.notiType_Follow
import com.taltenia.GongMing.Beans.notiType_Like
import com.taltenia.GongMing.Beans.notiType_Rec
import com.taltenia.GongMing.Beans.notiType_Reply
import com.taltenia.GongMing.Beans.notiType_ZanComment
import com.taltenia.GongMing.UI.Component.YYClickSpan
import com.taltenia.GongMing.Utils.StringUtils
import com.taltenia.GongMing.Utils.UIUtils

import org.jetbrains.anko.sdk25.coroutines.onClick

import bramenix.kyle.library_third.GlideApp

class NoticeListViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    var firstLineWrapper: ViewGroup? = null
    var firstLineTextView: TextView? = null
    var secondLineTextView: TextView? = null
    var avatarImageView: ImageView? = null
    var fansTextView: TextView? = null

    init {
        firstLineWrapper = view.findViewById(R.id.noti_first_line_wrapper)
        firstLineTextView = view.findViewById(R.id.noti_first_line_content)
        secondLineTextView = view.findViewById(R.id.noti_second_line_textview)
        avatarImageView = view.findViewById(R.id.noti_avatar)
        fansTextView = view.findViewById(R.id.noti_second_line_fanscount)

        // Lets the click spans set on these texts, such as the book span in a collect notice,
        // receive taps; without it the spans are drawn but do nothing.
        firstLineTextView?.movementMethod = LinkMovementMethod.getInstance()
        secondLineTextView?.movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Called with the collect notice's book when its highlighted span is tapped; while null, such
     * taps are ignored.
     */
    var onClickBook: ((book: Book?) -> Unit)? = null
    
    var onClickAvatar: ((user: User?) -> Unit)? = null

    var onClickTextCard: ((textCard: BaseTextCard?) -> Unit)? = null
    

    var notice: Notice? = null
    
    var textCard: BaseTextCard? = null
    
    var comment: Comment? = null

    /**
     * The style last applied by setOneLineStyle; starting at false, a first call with false
     * returns early and leaves the wrapper's visibility as the layout set it.
     */
    var oneLine = false

    fun setOneLineStyle(oneLine: Boolean) {
        if (this.oneLine == oneLine) {
            return
        }
        this.oneLine = oneLine

        if (oneLine) {
            this.firstLineWrapper?.visibility = View.GONE
        } else {
            this.firstLineWrapper?.visibility = View.VISIBLE
        }
    }

    fun fillData(notice: Notice) {
        this.notice = notice

        // Listeners are set again on every bind because holders are reused; each lambda captures
        // this call's notice and replaces the one from the previous bind.
        this.avatarImageView?.onClick {
            this@NoticeListViewHolder.onClickAvatar?.invoke(notice.creator)
        }

        // Only these seven types update visibility, texts and avatar; any other type gets only the
        // click listeners.
        if (notice.notitype == notiType_Collect
                || notice.notitype == notiType_Rec
                || notice.notitype == notiType_Comment
                || notice.notitype == notiType_Reply
                || notice.notitype == notiType_Like
                || notice.notitype == notiType_ZanComment
                || notice.notitype == notiType_Follow) {

            if (notice.notitype == notiType_Rec) {
                this.avatarImageView?.visibility = View.GONE
            } else {
                this.avatarImageView?.visibility = View.VISIBLE
            }

            // In one-line mode the wrapper is hidden, so the card content is not written.
            if (!this.oneLine) {
                this.firstLineTextView?.text = StringUtils.replaceBreakLineAndTrim(notice.textcard?.content)
            }

            val avatarUser = notice.creator
            val imageView = this.avatarImageView
            // This runs after the visibility step, so a recommendation notice always takes the
            // else branch; clear cancels a load pending from an earlier bind so it cannot replace
            // the default image later.
            if (avatarUser?.smallavatar != null && imageView != null && imageView.visibility == View.VISIBLE) {
                GlideApp.with(this.itemView).load(avatarUser.smallavatar).placeholder(R.mipmap.yy_default_avatar).into(imageView)
            } else {
                GlideApp.with(this.itemView).clear(this.avatarImageView)
                this.avatarImageView?.setImageResource(R.mipmap.yy_default_avatar)
            }

            if (notice.notitype == notiType_Collect) {
                // Both spans start at the username's length: for username "Ann" they cover index 3
                // to the end, i.e. " 收藏到 「…」". A null creator or username is printed as "null",
                // whose four characters the fallback 4 matches.
                val text = "${notice.creator?.username} 收藏到 「${notice.collectbook?.bookname}」"
                val spannable = SpannableString(text)

                // the book part after the user name is clickable and highlighted
                spannable.setSpan(YYClickSpan {
                    this.onClickBook?.invoke(notice.collectbook)
                }, notice.creator?.username?.length ?: 4, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                spannable.setSpan(ForegroundColorSpan(UIUtils.getColor(R.color.basicBlue)), notice.creator?.username?.length ?: 4, text.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                this.secondLineTextView?.text = spannable
            } else if (notice.notitype == notiType_Rec) {
                this.secondLineTextView?.text = "已被系统推荐至首页"
            } else if (notice.notitype == notiType_Like) {
                this.secondLineTextView?.text = "${notice.creator?.username} 同感了这篇。"
            } else if (notice.notitype == notiType_Reply) {
                // Reply and comment notices put notice.content on a new line after the name.
                this.secondLineTextView?.text = "${notice.creator?.username} 回复了你：\n${notice.content}"
            } else if (notice.notitype == notiType_ZanComment) {
                // Even in one-line mode this overwrites the first line, putting the liked
                // comment's text there in place of card content.
                this.firstLineTextView?.text = StringUtils.replaceBreakLineAndTrim(notice.content)
                this.secondLineTextView?.text = "${notice.creator?.username} 赞了你的评论。"
            } else if (notice.notitype == notiType_Comment) {
                this.secondLineTextView?.text = "${notice.creator?.username} 说：\n${notice.content}"
            } else if (notice.notitype == notiType_Follow) {
                this.secondLineTextView?.text = "${notice.creator?.username} 关注了你。"
            }
        }


        // The row and both text views all route through onClickNoticeCell, so a tap anywhere but
        // the avatar or the book span acts the same.
        this.itemView?.onClick {
            this@NoticeListViewHolder.onClickNoticeCell(notice)
        }

        this.firstLineTextView?.onClick {
            this@NoticeListViewHolder.onClickNoticeCell(notice)
        }
        this.secondLineTextView?.onClick {
            this@NoticeListViewHolder.onClickNoticeCell(notice)
        }
    }

    /**
     * Follow notices go to the creator through onClickAvatar; every other type passes
     * notice.textcard, which may be null.
     */
    private fun onClickNoticeCell(notice: Notice) {
        if (notice.notitype != notiType_Follow) {
            this.onClickTextCard?.invoke(notice.textcard)
        } else {
            this.onClickAvatar?.invoke(notice.creator)
        }
    }
    
    /**
     * The first line shows the card content, the second the author name, and the fans line the
     * author's subscriber count.
     */
    fun fillData(textCard: BaseTextCard) {
        this.textCard = textCard
        this.avatarImageView?.onClick {
            this@NoticeListViewHolder.onClickAvatar?.invoke(textCard.creator)
        }

        this.firstLineTextView?.text = StringUtils.replaceBreakLineAndTrim(textCard.content)

        val avatarUser = textCard.creator
        val imageView = this.avatarImageView
        // This overload never sets the avatar's visibility, so a holder last bound to a
        // recommendation notice keeps the avatar hidden and takes the default-image branch.
        if (avatarUser?.smallavatar != null && imageView != null && imageView.visibility == View.VISIBLE) {
            GlideApp.with(this.itemView).load(avatarUser.smallavatar).placeholder(R.mipmap.yy_default_avatar).into(imageView)
        } else {
            GlideApp.with(this.itemView).clear(this.avatarImageView)
            this.avatarImageView?.setImageResource(R.mipmap.yy_default_avatar)
        }

        this.secondLineTextView?.text = textCard.creator?.username

        // For example, fanscnt 12 on an author for whom isYY() is false shows "12 订阅". Any other
        // case clears the text so a reused holder keeps no stale count.
        if (textCard.creator != null && textCard.creator!!.fanscnt > 0 && !textCard.creator!!.isYY()) {
            this.fansTextView?.text = "${textCard.creator!!.fanscnt} 订阅"
        } else {
            this.fansTextView?.text = ""
        }

        // Here only the first line opens the card; the row and the second line open the author.
        this.firstLineTextView?.onClick {
            this@NoticeListViewHolder.onClickTextCard?.invoke(textCard)
        }
        this.itemView?.onClick {
            this@NoticeListViewHolder.onClickAvatar?.invoke(textCard.creator)
        }
        this.secondLineTextView?.onClick {
            this@NoticeListViewHolder.onClickAvatar?.invoke(textCard.creator)
        }
    }

    /**
     * comment.textcard is read without a null check, so its type is non-null here.
     */
    fun fillData(comment: Comment) {
        this.comment = comment
        this.avatarImageView?.onClick {
            this@NoticeListViewHolder.onClickAvatar?.invoke(comment.creator)
        }

        this.firstLineTextView?.text = StringUtils.replaceBreakLineAndTrim(comment.textcard.content)

        val avatarUser = comment.creator
        val imageView = this.avatarImageView
        if (avatarUser?.smallavatar != null && imageView != null && imageView.visibility == View.VISIBLE) {
            GlideApp.with(this.itemView).load(avatarUser.smallavatar).placeholder(R.mipmap.yy_default_avatar).into(imageView)
        } else {
            GlideApp.with(this.itemView).clear(this.avatarImageView)
            this.avatarImageView?.setImageResource(R.mipmap.yy_default_avatar)
        }

        // Type 1 shows a fixed "同感了这篇。" line. Otherwise, a receiver with a username gives "回复
        // name：" plus the content on a new line, and a missing receiver or username shows the
        // plain content.
        if (comment.type == 1) {
            this.secondLineTextView?.text = "同感了这篇。"
        } else if (comment.receiver?.username != null) {
            this.secondLineTextView?.text = "回复 ${comment.receiver.username}：\n${comment.content}"
        } else {
            this.secondLineTextView?.text = comment.content
        }

        // The row and both text views all open the card the comment belongs to.
        this.itemView?.onClick {
            this@NoticeListViewHolder.onClickTextCard?.invoke(comment.textcard)
        }

        this.firstLineTextView?.onClick {
            this@NoticeListViewHolder.onClickTextCard?.invoke(comment.textcard)
        }
        this.secondLineTextView?.onClick {
            this@NoticeListViewHolder.onClickTextCard?.invoke(comment.textcard)
        }
    }
}
