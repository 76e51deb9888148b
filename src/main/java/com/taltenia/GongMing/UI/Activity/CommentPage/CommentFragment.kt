/*
 * Shows the comments of one text card in a pull-to-refresh RecyclerView, with an input bar below
 * it for writing and replying. onCreateView wires the views, adapter callbacks, refresh header and
 * keyboard listener. Refresh, load-more, send, delete and like work is wrapped in action objects
 * that get this fragment and run through asyncDispatch. The adapter's isLoadingMore and noMoreData
 * flags guard load-more: tryLoadMore sets the first, and onLoadMoreSuccess, onLoadMoreFailed and
 * onNoMoreData update them. For replies, commentReceiver is the reply target: receiverHeader
 * builds the prefix, onReply puts it in the input, and onTapSendComment strips it off again.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.taltenia.GongMing.Beans.CMDManager
import com.taltenia.GongMing.Beans.Comment
import com.taltenia.GongMing.Beans.CommentZanManager
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.UserCenter.UserCenterActivity
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.header.StoreHouseHeader
import com.taltenia.GongMing.UI.Component.YYActionSheet
import com.taltenia.GongMing.UI.Component.YYActionSheetItem
import com.taltenia.GongMing.UI.Component.YYDotLoading
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.base.YYFragmentAnimationType
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.SoftKeyBoardListener
import com.taltenia.GongMing.Utils.UIUtils

import org.jetbrains.anko.sdk25.coroutines.onClick

class CommentFragment : YYTitleFragment() {
    private var recyclerView: RecyclerView? = null
    internal var adapter: CommentListAdapter? = null
    internal var commentInputView: EditText? = null
    private var commentSendButton: ViewGroup? = null
    private var layoutManager: LinearLayoutManager? = null

    /**
     * Set this before the view is created, because onCreateView hands it to the adapter, and the
     * title, refresh and auto-refresh logic all read it.
     */
    var dataSource: CommentActivityDataSource? = null

    var rootView: ViewGroup? = null

    /**
     * Null means a plain comment with no reply header; onReply sets it to the creator of the
     * tapped comment.
     */
    internal var commentReceiver: User? = null

    internal var bottomView: ViewGroup? = null
    internal var mPtrFrameLayout: PtrFrameLayout? = null


    val TAG = "CommentFragment"
    val ActionSheetTag_Delete = 1
    val ActionSheetTag_Reply = 2

    /**
     * A null dataSource or an unlisted type gives an empty title; for LikeAndComment the card's
     * count is put in the text, e.g. 12 gives "同感(12)".
     */
    override fun getTitleContent() :String {
        val type = dataSource?.listType ?: return ""

        return when (type) {
            CommentListType.JustComment -> {
                "感悟"
            }
            CommentListType.JustHotComment -> {
                "热门"
            }
            CommentListType.LikeAndComment -> {
                val count =  dataSource?.textCard?.commentcnt
                "同感($count)"
            }
            else -> ""
        }
    }

    internal var bgMaskView: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.fragment_comment, container, false) as ViewGroup

        addBackButton = true
        addTitleViewToRoot(rootView!!)

        recyclerView = rootView?.findViewById(R.id.cm_recyclerview)

        bottomView = rootView?.findViewById(R.id.cm_input_wrapper)
        commentInputView = rootView?.findViewById(R.id.cm_input_edittext)
        commentSendButton = rootView?.findViewById(R.id.cm_input_send)

        val ptrFrameLayout = rootView?.findViewById(R.id.store_house_ptr_frame) as PtrFrameLayout
        mPtrFrameLayout = ptrFrameLayout
        bgMaskView = rootView?.findViewById(R.id.bg_mask)

        layoutManager = LinearLayoutManager(context)
        recyclerView?.layoutManager = layoutManager

        // Load-more starts when a scroll state change leaves the last adapter item visible, e.g.
        // itemCount 20 and last visible position 19; lists of two items or fewer never trigger it.
        recyclerView?.addOnScrollListener(object :RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView?, newState: Int) {
                val itemCount = recyclerView?.adapter?.itemCount!!
                if (itemCount > 2) {
                    val lastVisibleItemPosition = layoutManager?.findLastVisibleItemPosition()
                    val childCount = layoutManager?.childCount!!
                    if (lastVisibleItemPosition != null && lastVisibleItemPosition == (itemCount - 1) && childCount > 0) {
                        if (adapter != null && adapter!!.isLoadingMore == false) {
                            tryLoadMore()
                        }
                    }
                }
            }
        })

        // The adapter is created after the scroll listener, which is fine because the listener
        // reads the adapter field only when it fires.
        adapter = CommentListAdapter()
        adapter?.dataSource = dataSource
        recyclerView?.adapter = adapter
        initAdapterActions()

        mPtrFrameLayout?.attachToRecyclerView(recyclerView)


        val header = StoreHouseHeader(context)
        header.setPadding(0, UIUtils.dip2Px(10), 0, 0)
        header.initWithStringArray(R.array.pullRefreshRect)
        header.setTextColor(R.color.basicGray)

        // After a refresh the header takes 3000 ms to close.
        ptrFrameLayout.setDurationToCloseHeader(3000)
        ptrFrameLayout.headerView = header
        ptrFrameLayout.addPtrUIHandler(header)

        ptrFrameLayout.addPtrUIHandler(CommentPtrUIHandler())
        ptrFrameLayout.setPtrHandler(object : PtrHandler {
            override fun onRefreshBegin(frame: PtrFrameLayout?) {
                onRefresh()
            }

            // This handler lets the pull gesture begin at any time, whatever the list's scroll
            // position.
            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                return true
            }
        })

        // The flag is cleared before the delayed call, so the automatic refresh runs once per data
        // source even if the view is created again.
        if (dataSource?.autoRefresh ?: false) {
            dataSource?.autoRefresh = false
            asyncUIDelay({
                mPtrFrameLayout?.autoRefresh(false, 1000)
            }, 100)
        }

        initKeyboardAction()

        return attachToSwipeBack(rootView)
    }

    private fun initAdapterActions() {
        // The tapped user is passed through IntentExtraManager under the key "UserCenterActivity",
        // not through the Intent.
        adapter?.onTapUserAvatar = {user->
            IntentExtraManager.addExtra("UserCenterActivity", user)
            val intent = Intent(activity, UserCenterActivity::class.java)
            startActivity(intent)
        }

        adapter?.onTapCommentContent = CommentActionsHandler(this)
        // Opens a new CommentFragment for the same text card in LikeAndComment mode; autoRefresh
        // makes that fragment load its list as soon as its view is built.
        adapter?.onTapAllComment = {
            val source = CommentActivityDataSource()
            source.listType = CommentListType.LikeAndComment
            source.autoRefresh = true
            source.textCard = dataSource?.textCard
            val fragment = CommentFragment()
            fragment.dataSource = source
            openFragment(fragment, R.id.yy_cm_activity_root, YYFragmentAnimationType.SLIDE)
        }
        // Same as onTapAllComment, but the new fragment lists only hot comments.
        adapter?.onTapMoreHotComment = {
            val source = CommentActivityDataSource()
            source.listType = CommentListType.JustHotComment
            source.autoRefresh = true
            source.textCard = dataSource?.textCard
            val fragment = CommentFragment()
            fragment.dataSource = source
            openFragment(fragment, R.id.yy_cm_activity_root, YYFragmentAnimationType.SLIDE)
        }
        adapter?.onTapZan = { comment, toLike, indexInAllCommentList ->
            doLikeComment(comment, toLike, indexInAllCommentList)
        }
    }

    private fun initKeyboardAction() {
        SoftKeyBoardListener.setListener(this, CommentKeyboardListener(this))

        commentSendButton?.onClick{
            onTapSendComment()
        }
    }

    /**
     * Does nothing while the card has no textcardid, so there is nothing to refresh against.
     */
    fun onRefresh() {
        dataSource?.textCard?.textcardid ?: return
        asyncDispatch(CommentRefreshAction(this))
    }

    /**
     * isLoadingMore is set before anything is dispatched, so scroll events that arrive during a
     * request do not start a second one.
     */
    fun tryLoadMore() {
        if (adapter!!.noMoreData == true) {
            return
        }
        if (adapter!!.isLoadingMore) {
            return
        }

        adapter!!.isLoadingMore = true
        onLoadMore()
    }

    /**
     * An empty list returns here without starting a request.
     */
    fun onLoadMore() {
        if (adapter!!.itemCount <= 0) {
            return
        }

        asyncDispatch(CommentLoadMoreAction(this))
    }

    fun onLoadMoreFailed() {
        adapter!!.isLoadingMore = false
    }

    fun onLoadMoreSuccess() {
        adapter!!.isLoadingMore = false
    }

    fun onNoMoreData() {
        adapter!!.noMoreData = true
    }

    /**
     * Only a stored state of 1 counts as liked; any other value leaves hasZaned false.
     */
    internal fun fillCommentZanState(comment:Comment) {
        val zanState = CommentZanManager.getSharedManager().getZanState(comment.commentid.toLong())
        comment.hasZaned = zanState == 1
    }

    /**
     * Asks for confirmation with a one-item action sheet; tag 100 is what links that item to the
     * delete.
     */
    fun onDeleteComment(comment: Comment) {
        val sheetItem = YYActionSheetItem()
        sheetItem.title = "确定删除"
        sheetItem.textColor = Color.RED
        sheetItem.tag = 100

        val yySheet = YYActionSheet(UIUtils.getContext(), arrayListOf(sheetItem))
        yySheet.showInView(rootView)
        yySheet.onClickActionSheetItem = {item ->
            if (item.tag == 100) {
                doDeleteComment(comment)
            }
        }
    }

    /**
     * A null comment is ignored; otherwise the dot loading is shown, which also blocks swipe-back,
     * before the delete task is dispatched.
     */
    fun doDeleteComment(comment: Comment?) {
        if (comment == null) {
            return
        }

        showDotloading(true)
        asyncDispatch(DeleteCommentTask(this, comment))
    }

    fun onReply(comment: Comment) {
        // The old header is read before commentReceiver changes, so the previous target's prefix
        // can still be matched and removed, e.g. "回复 A：hi" becomes "回复 B：hi".
        val oldHeader = receiverHeader()?.toString() ?: ""
        commentReceiver = comment.creator
        val tempHeader = receiverHeader()
        if (tempHeader != null && commentInputView != null) {
            if (commentInputView!!.text != null && !commentInputView!!.text.startsWith(tempHeader)) {
                // The header is put in front of the text already typed, in place of the header of
                // an earlier reply target, and the blue span covers only the header's characters.
                var total = "$tempHeader${commentInputView?.text?.removePrefix(oldHeader)}"
                val sp = SpannableString(total)
                sp.setSpan(ForegroundColorSpan(UIUtils.getColor(R.color.basicBlue)), 0, tempHeader.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                commentInputView?.setText(sp)
            }
        }
        // The caret goes to the end of the text and the keyboard opens only when the input method
        // service can be found.
        val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        if (imm != null) {
            commentInputView?.requestFocus()
            commentInputView?.setSelection(commentInputView!!.text.length)
            imm.showSoftInput(commentInputView, 0)
        }
    }

    fun onTapSendComment() {
        // Leading and trailing spaces and newlines are trimmed. content keeps the reply header and
        // str does not; both go to the send action, and the length limit is checked against
        // content, so the header counts toward it.
        val content = commentInputView?.text?.trim('\n', ' ')
        val str:String? = clipReceiverHeader(content.toString())
        if (content == null || content.length == 0) {
            return
        }

        //check content length
        val maxLength = CMDManager.getSharedInstance().integerValueForCMD("CMD_CmtMaxL", 1000)
        if (content.length > maxLength) {
            YYToast.makeText(UIUtils.getContext(), "内容不可超过${maxLength}字", 1000).show()
            return
        }

        showDotloading(true)

        asyncDispatch(CommentSendAction(this, str, content))

    }

    /**
     * Builds "回复 <username>：" with a blue span over all of it, or returns null when there is no
     * reply target.
     */
    internal fun receiverHeader() : SpannableString? {
        if (commentReceiver != null) {
            val tempHeader = "回复 ${commentReceiver?.username}："
            val sp = SpannableString(tempHeader)
            sp.setSpan(ForegroundColorSpan(UIUtils.getColor(R.color.basicBlue)), 0, tempHeader.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            return sp
        }
        return null
    }

    /**
     * Removes the current header only when the text starts with it exactly; otherwise the text
     * comes back unchanged.
     */
    private fun clipReceiverHeader(str: String?) : String? {
        if (str == null) {
            return str
        }
        val tempHeader = receiverHeader()?.toString()
        if (tempHeader != null && str.startsWith(tempHeader)) {
            return str.substring(tempHeader.length)
        }
        return str
    }

    /**
     * Each call with true creates a new YYDotLoading and replaces the stored reference; swipe-back
     * stays disabled until a call with false cancels the loading.
     */
    internal fun showDotloading(show :Boolean) {
        if (show == true) {
            dotLoadingView = YYDotLoading(context)
            dotLoadingView?.setBgTransParent(false)
            dotLoadingView?.startLoading(rootView)
            setSwipeBackEnable(false)
        } else {
            dotLoadingView?.cancel(true)
            setSwipeBackEnable(true)
        }
    }

    private var dotLoadingView: YYDotLoading? = null
    /**
     * Content longer than 300 characters is cut to its first 299, e.g. 350 characters become 299.
     * cancel is 0 for a like and 1 for an unlike, and the list index is passed along with the
     * request.
     */
    fun doLikeComment(comment: Comment, toLike: Boolean, indexInAllCommentList: Int) {
        var content = comment.content
        if (content != null && content.length > 300) {
            content = content.substring(0, 299)
        }
        val likeInput = hashMapOf<String, Any>("commentid" to comment.commentid, "cancel" to (if (toLike) 0 else 1), "content" to content)
        asyncDispatch(LikeCommentTask(this, likeInput, toLike, comment, indexInAllCommentList))
    }

    companion object {
        val LikeCommentResult_MySelf = 0
        val LikeCommentResult_HasLiked = 1
        val LikeCommentResult_Success = 2
        val LikeCommentResult_Fail = -1
    }
}
