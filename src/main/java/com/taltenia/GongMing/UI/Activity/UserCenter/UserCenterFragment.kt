/*
 * A user profile screen: a header with the avatar, reader, follow, book and card counts and a
 * follow button, above a draggable grid of the user's books inside a pull-to-refresh scroll view.
 * The caller sets user, booklist, isMyUserCenter and autoRefresh before the view is created.
 * onCreateView binds the views and draws that data through reloadUserInfo, which redraws the
 * header and rebuilds the book adapter. A pull or an automatic refresh runs onRefresh, which
 * fetches the user and book list in the background and then redraws on the UI thread. doFollow
 * toggles the follow state, and EventBus subscribers redraw the own center when cards, books,
 * follows or feedback change.
 */
package com.taltenia.GongMing.UI.Activity.UserCenter

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.support.v4.widget.NestedScrollView
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUIDelay
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.Beans.CollectTextCardEvent
import com.taltenia.GongMing.Beans.DidAddCardEvent
import com.taltenia.GongMing.Beans.DidDeleteCardEvent
import com.taltenia.GongMing.Beans.DidEditCardEvent
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NewFeedBackNoticeEvent
import com.taltenia.GongMing.Beans.NewOrEditBookEvent
import com.taltenia.GongMing.Beans.ReloadMyUserCenterHeaderInfo
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.Beans.YYFeedbackManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookDataSource
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookMode
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragmentDataSource
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeListType
import com.taltenia.GongMing.UI.Activity.Setting.YYSettingActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.UserListPage.UserListActivity
import com.taltenia.GongMing.UI.Activity.UserListPage.UserListDataSource
import com.taltenia.GongMing.UI.Activity.UserListPage.UserListType
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrUIHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.header.StoreHouseHeader
import com.taltenia.GongMing.UI.Component.PtrRefresh.indicator.PtrIndicator
import com.taltenia.GongMing.UI.Component.YYActionSheet
import com.taltenia.GongMing.UI.Component.YYActionSheetItem
import com.taltenia.GongMing.UI.Component.YYImagePreviewView
import com.taltenia.GongMing.UI.Component.YYRedDotView
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.Component.drag.YYBookItemAdapter
import com.taltenia.GongMing.UI.Component.drag.YYDragGridView
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.SPUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils
import com.umeng.analytics.MobclickAgent
import okhttp3.ResponseBody
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick
import bramenix.kyle.library_third.GlideApp
import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils
import java.io.IOException

class UserCenterFragment : YYTitleFragment() {

    /**
     * The setter copies the value to followBtn once that view is bound. It is false while a follow
     * request or the automatic first refresh runs. doFollow's callbacks and onRefresh's success
     * path set it back to true.
     */
    var enableFollow: Boolean = true
        set(value) {  field = value
            followBtn?.isEnabled = value }

    private var rootView: RelativeLayout? = null
    /**
     * reloadUserInfo and reloadUserHeaderInfo do nothing while this is null. onRefresh
     * dereferences it with !!, so a refresh needs a non-null user.
     */
    var user: User? = null
    /**
     * Null means not loaded: the header then shows an empty book count and a card count of 0.
     * onRefresh clears and refills an existing list instead of assigning a new one.
     */
    var booklist: ArrayList<Book>? = null
    private var avatarView: ImageView? = null
    private var gridView: YYDragGridView? = null
    private var followBtn: Button? = null
    private var fansCountTV: TextView? = null
    private var followCountTV: TextView? = null
    private var bookCountTV: TextView? = null
    private var cardCountTV: TextView? = null
    private var myLikeTV: TextView? = null
    private var mTabZiJu: View? = null
    private var mTabMyLike: View? = null

    private var mFansView: View? = null
    private var mFollowsView: View? = null
    private var mScrollView: NestedScrollView? = null
    private var mPtrFrameLayout: PtrFrameLayout? = null

    /**
     * When true, this turns on the settings icon and red dot, the create-book tile, saving the
     * shared account after a refresh, and the event-driven reloads. It also keeps the follow
     * button hidden.
     */
    var isMyUserCenter: Boolean = false
    /**
     * A one-shot flag, read and cleared in onCreateView.
     */
    var autoRefresh: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_user_center, container, false) as RelativeLayout
        super.addTitleViewToRoot(rootView)
        this.rootView = rootView

        mScrollView = rootView.findViewById(R.id.yy_uc_scrollview)
        mPtrFrameLayout = rootView.findViewById(R.id.store_house_ptr_frame)
        avatarView = rootView.findViewById(R.id.yy_uc_avatar)
        gridView = rootView.findViewById(R.id.yy_uc_gv_book)
        followBtn = rootView.findViewById(R.id.yy_uc_bt_follow)
        fansCountTV = rootView.findViewById(R.id.yy_uc_tv_reader_number)
        followCountTV = rootView.findViewById(R.id.yy_uc_tv_subscribe_number)
        bookCountTV = rootView.findViewById(R.id.yy_uc_tv_collection)
        cardCountTV = rootView.findViewById(R.id.yy_uc_tv_words)
        myLikeTV = rootView.findViewById(R.id.yy_uc_i_agree)
        mFansView = rootView.findViewById(R.id.yy_uc_ll_fans)
        mFollowsView = rootView.findViewById(R.id.yy_uc_ll_follows)
        mTabZiJu = rootView.findViewById(R.id.uc_tab_ziju)
        mTabZiJu?.onClick {
            openMyZiju()
        }
        mTabMyLike = rootView.findViewById(R.id.yy_uc_i_agree)
        mTabMyLike?.onClick {
            openMyLike()
        }

        mPtrFrameLayout?.attachToScrollView(mScrollView)

        val header = StoreHouseHeader(context)
        // The header's pull animation is built from the pullRefreshRect string array resource,
        // with 10 dp of top padding.
        header.setPadding(0, UIUtils.dip2Px(10), 0, 0)
        header.initWithStringArray(R.array.pullRefreshRect)
        header.setTextColor(R.color.basicGray)

        // header
        mPtrFrameLayout?.setDurationToCloseHeader(3000)
        mPtrFrameLayout?.setHeaderView(header, true)
        // The header is registered as a UI handler so it receives the pull progress and state
        // changes that drive its animation.
        mPtrFrameLayout?.addPtrUIHandler(header)
        mPtrFrameLayout?.addPtrUIHandler(object : PtrUIHandler {
            override fun onUIReset(frame: PtrFrameLayout) { }
            override fun onUIRefreshPrepare(frame: PtrFrameLayout) { }
            override fun onUIRefreshBegin(frame: PtrFrameLayout) { }
            override fun onUIRefreshComplete(frame: PtrFrameLayout) { }
            override fun onUIPositionChange(frame: PtrFrameLayout, isUnderTouch: Boolean, status: Byte, ptrIndicator: PtrIndicator) { }
        })
        mPtrFrameLayout?.setPtrHandler(object : PtrHandler{
            // Returning true lets a pull start a refresh; no scroll-position check is made here.
            override fun checkCanDoRefresh(frame: PtrFrameLayout?, content: View?, header: View?): Boolean {
                return true
            }
            // Every refresh started by the frame, by hand or automatic, ends up in onRefresh with
            // this fragment's frame.
            override fun onRefreshBegin(frame: PtrFrameLayout?) { onRefresh(mPtrFrameLayout!!)}
        })

        if (autoRefresh) {
            // The flag is cleared first so a recreated view does not trigger a second automatic
            // refresh. Follow stays disabled until onRefresh's success path enables it again.
            autoRefresh = false
            enableFollow = false
            // After 100 ms on the UI thread, this starts the frame's automatic refresh, which
            // reaches onRefresh through the PtrHandler.
            asyncUIDelay({ mPtrFrameLayout?.autoRefresh(false, 1000) }, 100)
        }

        // This first draw uses only the user and booklist handed in, before any network data
        // arrives.
        reloadUserInfo()

        if (isMyUserCenter) {
            // The dot exists only on the own center, so every other settingRedDot?. call is a
            // no-op elsewhere. It sits on the right title icon, offset by -5 dp on each axis.
            settingRedDot = YYRedDotView(UIUtils.getContext())
            settingRedDot?.attachToView(mIvRight as View)
            settingRedDot?.setDotMargin(UIUtils.dip2Px(-5), UIUtils.dip2Px(-5))
            updateSettingRedDot()
        }

        return rootView
    }

    override fun getRightIconDrawable(): Drawable? {
        // The settings gear appears only on the own center; every other center gets null.
        if (isMyUserCenter) {
            return context!!.resources.getDrawable(R.mipmap.icon_setting_gray)
        }
        return null
    }

    override fun onRightIconClick() {
        settingRedDot?.let {
            // Tapping while the dot shows stores YYHint_Setting = true. updateSettingRedDot then
            // hides the dot unless unread feedback remains.
            if (it.isShowing) {
                SPUtils.getInstance(ContextUtils.getAppContext()).putBoolean("YYHint_Setting", true)
                updateSettingRedDot()
            }
        }
        startActivity(Intent(activity, YYSettingActivity::class.java))
    }

    /**
     * Redraws the header, sets the like-tab label and builds a new adapter on every call. A drag
     * in progress, with its hidePosition and isHoldItemShow, is lost on reload.
     */
    fun reloadUserInfo() {
        if (user == null) return
        reloadUserHeaderInfo()

        // A null isMySelf counts as false, so another user's page gets the short label.
        if (isMyUserCenter || user?.isMySelf ?: false) {
            myLikeTV?.text = "我同感的"
        } else {
            myLikeTV?.text = "同感"
        }

        bookAdapter = YYBookItemAdapter(context)
        bookAdapter!!.list = booklist
        // The create-book tile is added only on the own center, also when it has no books yet.
        if (isMyUserCenter) {
            bookAdapter!!.needNewBook = true
        }
        gridView?.adapter = bookAdapter
        // onChange forwards each drag move to the adapter. onShowHoldItem returns early when the
        // hidden position and the shown flag are unchanged, which skips a full
        // notifyDataSetChanged.
        gridView?.setOnChangeListener(object : YYDragGridView.OnChangeListener{
            override fun onChange(from: Int, to: Int) {
                bookAdapter?.updatePositionNavigation(from, to)}
            override fun onShowHoldItem( hidePosition: Int, show: Boolean) {
                if (bookAdapter?.hidePosition == hidePosition && bookAdapter?.isHoldItemShow == show){
                    return
                }

                Log.v("YYDragGridView","onShowHoldItem hidePosition = $hidePosition and show = $show")
                bookAdapter?.hidePosition = hidePosition
                bookAdapter?.isHoldItemShow = show;
                bookAdapter?.notifyDataSetChanged()
            }
        })

        // The create-book tile opens NewBookActivity in NEWOREDIT mode. Its data source is
        // registered under the key "NewBookActivity" before the start, so that screen can find it.
        // Any other tap goes to openBook, which ignores a null book.
        bookAdapter?.onTapBookView = {
            val book = it.book
            if (book != null && book.isCreateBook) {
                val newBookDataSource = NewBookDataSource()
                newBookDataSource.mode = NewBookMode.NEWOREDIT
                IntentExtraManager.addExtra("NewBookActivity", newBookDataSource)
                val intent = Intent(activity, NewBookActivity::class.java)
                startActivity(intent)
            } else {
                openBook(book)
            }
        }
    }

    private var bookAdapter: YYBookItemAdapter? = null
    private var settingRedDot: YYRedDotView? = null

    /**
     * Counts show "-" for isYY users. The card count is the sum of cardcnt over the books, e.g.
     * books holding 3, 0 and 5 cards show "8". With no large avatar the image is cleared, which
     * also turns off the tap-to-preview below.
     */
    fun reloadUserHeaderInfo() {
        if (user == null) return

        val title = user!!.username
        setTitleContent(title)

        if (user?.largeavatar != null) {
            GlideApp.with(ContextUtils.getAppContext()).asDrawable().load(user?.largeavatar)
                        .into(avatarView!!)
        } else {
            avatarView?.setImageDrawable(null)
        }

        fansCountTV?.text = if (user?.isYY ?: false) "-" else user?.fanscnt.toString()
        followCountTV?.text = if (user?.isYY ?: false) "-" else user?.followcnt.toString()
        bookCountTV?.text = if (booklist != null) booklist?.size.toString() else ""
        var cardCount = 0
        if (booklist != null) {
            for (book in booklist!!) {
                cardCount += book.cardcnt
            }
        }
        cardCountTV?.text = "" + cardCount

        // This method only ever makes the button visible, and only when viewing someone else.
        if (!isMyUserCenter && user != null && !user!!.isMySelf) {
            followBtn?.visibility = View.VISIBLE
            if (user != null && user!!.hasfollowed) {
                followBtn?.text = "已订阅"
            } else {
                followBtn?.text = "+ 订阅"
            }
        }

        // The click listeners are set again on every header reload and replace the previous ones.
        // An already-followed or null user gets the unfollow sheet; otherwise the follow is sent
        // at once.
        followBtn?.onClick {
            if (user == null || user!!.hasfollowed) {
                showUnFollowActionSheet()
            } else {
                doFollow()
            }
        }

        mFansView?.onClick {
            // The readers and follows screens get the same user and differ only in title and
            // UserListType. Each data source is stored under "UserListActivity" just before that
            // activity starts.
            val dataSource = UserListDataSource()
            dataSource.title = "读者"
            dataSource.user = this@UserCenterFragment.user
            dataSource.type = UserListType.Fans
            IntentExtraManager.addExtra("UserListActivity", dataSource)
            val userListIntent = Intent(activity, UserListActivity::class.java)
            startActivity(userListIntent)
        }

        mFollowsView?.onClick {
            val dataSource = UserListDataSource()
            dataSource.title = "订阅"
            dataSource.user = this@UserCenterFragment.user
            dataSource.type = UserListType.Followings
            IntentExtraManager.addExtra("UserListActivity", dataSource)
            val userListIntent = Intent(activity, UserListActivity::class.java)
            startActivity(userListIntent)
        }

        avatarView?.onClick {
            // The preview opens only when an avatar is shown. The large avatar is loaded again as
            // a Bitmap, and a null resource opens nothing.
            if (avatarView?.drawable != null) {
                GlideApp.with(rootView as View).asBitmap().load(user?.largeavatar).into(object : SimpleTarget<Bitmap>(){
                    override fun onResourceReady(resource: Bitmap?, transition: Transition<in Bitmap>?) {
                        if (resource != null) {
                            openImagePreview(avatarView!!, resource)
                        }
                    }
                })
            }
        }
    }

    fun openImagePreview(imageView:ImageView, image: Bitmap) {
        // Converts the view's window position into a Rect. For example, a 120×120 view at (40,
        // 200) gives Rect(40, 200, 160, 320), which is passed to the preview as the source area.
        val location = intArrayOf(0, 0)
        imageView.getLocationInWindow(location)
        val left = location[0]
        val top = location[1]
        val bottom = top + imageView.height
        val right = left + imageView.width
        val rect:Rect = Rect(left, top, right, bottom)

        val previewView = YYImagePreviewView(UIUtils.getContext())
        previewView.showInView(rootView!!, image, rect)
    }

    fun showUnFollowActionSheet() {
        val item = YYActionSheetItem()
        item.title = "取消关注"
        val items = arrayListOf(item)

        val actionSheet = YYActionSheet(UIUtils.getContext(), items)
        // The cancel item does nothing. Item 0 calls doFollow, which sends cancel = "1" because
        // hasfollowed is true at that point; with a null uid, doFollow returns at once.
        actionSheet.onClickActionSheetItem = onClickActionSheetItem@{ it:YYActionSheetItem->
            if (it.isCancelItem) {
                return@onClickActionSheetItem
            }
            if (it.index == 0) {
                doFollow()
            }
        }

        actionSheet.showInView(rootView)
    }

    private fun doFollow() {
        if (user?.uid == null) {
            return
        }
        // The button stays disabled and shows "-" until either callback runs. Both paths re-enable
        // and redraw it on the UI thread.
        enableFollow = false
        followBtn?.text = "-"

        // The same endpoint both follows and unfollows: fid is always sent, and cancel = "1" is
        // added only when already following.
        val hashMap = hashMapOf<String, Any>()
        hashMap["fid"] = user?.uid!!
        if (user != null && user!!.hasfollowed)
            hashMap["cancel"] = "1"

        asyncDispatch {
            YYHttpRequestUtils.postRequestForRspMap(YYHttpRequestUtils.url_Follow, YYHttpRequestUtils.BASE_URL, hashMap,
                    {_ : HashMap<String, Any>? ->
                        user!!.hasfollowed = !user!!.hasfollowed
                        if (user!!.hasfollowed) {
                            AccountManager.getSharedInstance().user.followcnt++
                            user!!.fanscnt++
                        } else {
                            AccountManager.getSharedInstance().user.followcnt--
                            user!!.fanscnt--
                        }
                        AccountManager.getSharedInstance().saveToDB()

                        asyncUI {
                            enableFollow = true
                            reloadUserHeaderInfo()
                            // This event makes the own-center instance redraw its header with the
                            // new follow count through onMessageReloadHeaderInfo.
                            EventBus.getDefault().post(ReloadMyUserCenterHeaderInfo(0))
                        }
                    },
                    { e: IOException?, errString:String ->
                        asyncUI {
                            enableFollow = true
                            reloadUserHeaderInfo()
                            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                        }
                    })
        }

        // The analytics event is logged when the request is dispatched, whatever its outcome.
        MobclickAgent.onEvent(ContextUtils.getAppContext(), "Follow")
    }

    fun onRefresh(ptrFrameLayout: PtrFrameLayout) {
        asyncDispatch {
            val hashMap=hashMapOf<String, String>("uid" to user!!.uid)
            // The response body is parsed into an AccountManager, the same shape as the shared
            // account, carrying a user and a booklist.
            YYHttpRequestUtils.getRequestForRspBody(YYHttpRequestUtils.url_GetUserInfoAndBookList, YYHttpRequestUtils.BASE_URL, hashMap,
                    {it: ResponseBody? ->
                        val string = it?.string()
                        val newAccount: AccountManager?
                        try {
                            newAccount = GsonUtils.getGsonInstance().fromJson(string, AccountManager::class.java)
                        } catch (e:Exception) {
                            // If parsing throws, only a toast is shown and the refresh ends; the
                            // user, the books and the follow state are unchanged.
                            asyncUI {
                                YYToast.makeText(UIUtils.getContext(), "Sorry, 请重试", 1000).show()
                                ptrFrameLayout.refreshComplete()
                            }
                            return@getRequestForRspBody
                        }
                        asyncUI {
                            // Gson gives null for a null or empty body. In that case no data
                            // changes, but follow is still enabled again and the view redrawn.
                            if (newAccount != null) {
                                if (booklist != null) {
                                    booklist!!.clear()
                                } else {
                                    booklist = ArrayList()
                                }
                                if (newAccount.booklist != null) {
                                    booklist?.addAll(newAccount.booklist)
                                }
                                // The current user object is filled from the fetched user rather
                                // than replaced, so other holders of this user see the new fields.
                                user?.fillData(newAccount.user)
                                if (isMyUserCenter) {
                                    AccountManager.getSharedInstance().saveToDB()
                                }
                            }
                            enableFollow = true
                            reloadUserInfo()
                            ptrFrameLayout.refreshComplete()
                        }
                    },
                    { e:IOException?, errString:String ->
                        asyncUI {
                            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                            ptrFrameLayout.refreshComplete()
                        }
                    })
        }
    }

    fun openMyZiju() {
        // Opens the card list for the whole user, while openBook opens it for one book. Both pass
        // isInMyBook from isMyUserCenter and register the data source under
        // "TagTextCardListActivity".
        val datasource = TagTextCardListDataSource()
        datasource.user = user
        datasource.autoRefresh = true
        datasource.isInMyBook = isMyUserCenter
        IntentExtraManager.addExtra("TagTextCardListActivity", datasource)
        startActivity(Intent(activity, TagTextCardListActivity::class.java))
    }

    fun openBook(book: Book?) {
        if (book == null) return
        val datasource = TagTextCardListDataSource()
        datasource.book = book
        datasource.autoRefresh = true
        datasource.isInMyBook = isMyUserCenter
        IntentExtraManager.addExtra("TagTextCardListActivity", datasource)
        startActivity(Intent(activity, TagTextCardListActivity::class.java))
    }

    fun openMyLike() {
        if (user == null) return
        val  myCommentDataSource=NoticeFragmentDataSource()
        myCommentDataSource.autoRefresh = true
        myCommentDataSource.listType = NoticeListType.MyLike
        // The list title copies the current label, "我同感的" on one's own page and "同感" on another's.
        myCommentDataSource.title = myLikeTV?.text.toString()
        myCommentDataSource.user = this@UserCenterFragment.user
        IntentExtraManager.addExtra("MyCommentActivity", myCommentDataSource)
        startActivity(Intent(activity, MyCommentActivity::class.java))
    }

    /**
     * All subscribers run on the main thread. A follow change only redraws the header, while card
     * and book changes rebuild everything. Both apply only to the own center.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageReloadHeaderInfo(message:ReloadMyUserCenterHeaderInfo) {
        if (isMyUserCenter) {
            reloadUserHeaderInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveCollectCardEvent(textCardEvent: CollectTextCardEvent) {
        if (isMyUserCenter) {
            reloadUserInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveDidAddCardEvent(didAddCardEvent: DidAddCardEvent) {
        if (isMyUserCenter) {
            reloadUserInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveDidDeleteCardEvent(didDeleteCardEvent: DidDeleteCardEvent) {
        if (isMyUserCenter) {
            reloadUserInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveDidEditCardEvent(didEditCardEvent: DidEditCardEvent) {
        if (isMyUserCenter) {
            reloadUserInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveNewOrEditBookEvent(newOrEditBookEvent: NewOrEditBookEvent) {
        if (isMyUserCenter) {
            reloadUserInfo()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveFeedbackCountEvent(feedBackNoticeEvent: NewFeedBackNoticeEvent) {
        updateSettingRedDot()
    }

    fun updateSettingRedDot() {
        // The dot hides only when the hint was seen and there is no unread feedback. For example,
        // a seen hint with 2 unread notices keeps the dot shown.
        if (SPUtils.getInstance(ContextUtils.getAppContext()).getBoolean("YYHint_Setting", false) && YYFeedbackManager.getUnReadNoticeCount() <= 0){
            settingRedDot?.hide()
        } else {
            settingRedDot?.show()
        }
    }
}
