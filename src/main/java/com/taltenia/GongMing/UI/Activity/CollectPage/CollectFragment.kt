/*
 * Shows the account's books in a selectable grid and, depending on `config`, either collects an
 * existing text card into the chosen book or assigns the chosen book to a new card before template
 * selection. The adapter's `selectedIndex` is the shared state: `getCurBook` reads it for the
 * bottom label, the collect request and the "完成" button. `config` is read in `onCreateView`, so it
 * must be assigned before the view is created. Tapping the create tile opens `NewBookActivity`,
 * and a `NewOrEditBookEvent` handler refreshes the grid.
 */
package com.taltenia.GongMing.UI.Activity.CollectPage

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView
import android.widget.TextView

import com.baidu.searchcraft.library.utils.taskdispatcher.asyncDispatch
import com.baidu.searchcraft.library.utils.taskdispatcher.asyncUI
import com.taltenia.GongMing.R
import com.taltenia.GongMing.Beans.AccountManager
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.Book
import com.taltenia.GongMing.Beans.CollectTextCardEvent
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.Beans.NewOrEditBookEvent
import com.taltenia.GongMing.UI.Activity.CreateCardPage.ChooseTemplateFragment
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookActivity
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookDataSource
import com.taltenia.GongMing.UI.Activity.NewBook.NewBookMode
import com.taltenia.GongMing.UI.Component.YYToast
import com.taltenia.GongMing.UI.Component.drag.YYBookItemAdapter
import com.taltenia.GongMing.UI.base.YYFragmentAnimationType
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.network.YYHttpRequestUtils

import java.io.IOException

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.sdk25.coroutines.onClick

class CollectFragment: YYTitleFragment() {

    private val TAG = "CollectFragment"
    private var rootView: ViewGroup? = null
    private var gridView: GridView? = null
    private var adapter: YYBookItemAdapter? = null
    private var bottomBar: ViewGroup? = null
    internal var bottomTextView: TextView? = null
    /**
     * Null config means an empty title, no preselection, no bottom bar and no swipe-back.
     */
    var config: CollectActivityConfig? = null
    companion object {
        /**
         * Lives in the companion, so every instance shares it; here it is only written, when a
         * book is confirmed for a new card.
         */
        var historySelectedBookId:String? = null
    }

    /**
     * Only the NewTextCard path uses this card; `doCollect` reads `config.textCard` instead.
     */
    var textCard:BaseTextCard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with attachToRoot false because the view, or its swipe wrapper, is returned for
        // the fragment to attach.
        rootView = inflater.inflate(R.layout.fragment_collect, container, false) as ViewGroup
        addBackButton = true
        addTitleViewToRoot(rootView!!)
        gridView = rootView?.findViewById<GridView>(R.id.yy_collect_gridview)
        adapter = YYBookItemAdapter(context)
        adapter?.gridView = gridView
        adapter?.needNewBook = true
        val booklist = AccountManager.getSharedInstance().booklist
        adapter?.list = booklist
        adapter?.showCheckBox = true


        // Preselects by id, e.g. selectedBookId "b2" over books [b1, b2] gives selectedIndex 1;
        // with no match the index keeps its default, and with duplicate ids the last match wins.
        if (config?.selectedBookId != null) {
            booklist.forEach {
                if(it.bookid != null && it.bookid == config?.selectedBookId){
                    adapter?.selectedIndex = booklist.indexOf(it)
                }
            }
        }
        gridView?.adapter = adapter
        // The create tile hands a NEWOREDIT data source to `NewBookActivity` through
        // `IntentExtraManager`; any other tile only refreshes the label.
        adapter?.onTapBookView = {
            if(it.book?.isCreateBook == true){
                val intent = Intent(activity, NewBookActivity::class.java)
                val source = NewBookDataSource()
                source.mode = NewBookMode.NEWOREDIT
                // The source is registered under the key "NewBookActivity" before the activity
                // starts.
                IntentExtraManager.addExtra("NewBookActivity",source)
                startActivity(intent)
            }else{
                updateBottomText(it.book)
            }
        }
        // Only Collect mode binds the bar and label; otherwise `bottomTextView` stays null and
        // `updateBottomText` changes nothing visible.
        if(config?.activityType == CollectActivityType.Collect) {
            bottomBar = rootView?.findViewById<ViewGroup>(R.id.yy_collect_bottom_bar)
            bottomTextView = rootView?.findViewById<TextView>(R.id.yy_collect_bottom_tv)

            bottomBar?.visibility = View.VISIBLE
            updateBottomText(getCurBook())
            bottomTextView?.onClick {
                doCollect()
            }
        }
        // With swipe-back on, the wrapping layout is returned in place of the root view.
        if(config?.fragmentSwipeBackEnable == true){
            val swipeLayout =  attachToSwipeBack(rootView)
            swipeLayout.setEnableGesture(true)
            return swipeLayout
        }else{
            return rootView
        }
    }

    override  fun getTitleContent() :String {
        return config?.title ?: ""
    }

    fun getCurBook(): Book? {
        // Throws if the adapter has no selectedIndex, so callers rely on a selection having been
        // set. The create tile's placeholder, all there is with no books, is no book to choose.
        return adapter?.getItem(adapter?.selectedIndex!!)?.takeIf { !it.isCreateBook }
    }

    fun updateBottomText(book: Book?) {
        // With no book yet the label keeps its plain text.
        book ?: return
        val str = "收藏到「${book?.bookname}」"
        bottomTextView?.setText(str)

    }

    private fun doCollect() {
        // Validates the selection, builds the POST form, locks the label, then sends the request
        // off the main thread.
        val curBook = getCurBook()
        if (curBook == null) {
            YYToast.makeText(UIUtils.getContext(), "还未选择文集", 1000).show()
            return
        }
        val textCard = this.config?.textCard
        val map = HashMap<String, String>()
        // The `!!` calls throw before the label is locked if the card, its id, or the book's id or
        // name is null.
        map["cardid"] = textCard?.textcardid!!
        map["collectuid"] = AccountManager.getSharedInstance().user.uid
        map["collectun"] = AccountManager.getSharedInstance().user.username
        map["collectbookid"] = curBook?.bookid!!
        map["collectbn"] = curBook?.bookname!!

        // The label is disabled so it can't be tapped twice during the request; only the failure
        // path enables it again.
        bottomTextView?.text = "收藏中..."
        bottomTextView?.isEnabled = false
        asyncDispatch {
            YYHttpRequestUtils.postRequestForRspBody(
                    YYHttpRequestUtils.url_CollectTextCard,
                    YYHttpRequestUtils.BASE_URL, map,
                    { rsp ->
                        //收藏数量+1
                        curBook.cardcnt += 1
                        // Counts are raised locally, not read from the response, e.g. cardcnt 3
                        // becomes 4, and then saved with `saveToDB`.
                        textCard.collectcnt += 1
                        AccountManager.getSharedInstance().saveToDB()
                        asyncUI {
                            YYToast.makeText(UIUtils.getContext(), "已收藏", 1000).show()
                            // Subscribers receive the collected card, then the back press leaves
                            // the page.
                            EventBus.getDefault().post(CollectTextCardEvent(textCard))
                            activity?.onBackPressed()
                        }
                    },
                    { e: IOException?, errString: String ->
                        asyncUI {
                            bottomTextView?.isEnabled = true
                            // Puts back the "收藏到" text, replacing "收藏中...".
                            updateBottomText(getCurBook())
                            YYToast.makeText(UIUtils.getContext(), errString, 1000).show()
                        }
                    })

        }
    }

    override  fun getRightTextViewContent() :String {
        // The right-hand text shows only in NewTextCard mode; other modes get an empty string.
        if(config?.activityType == CollectActivityType.NewTextCard) {
            return "完成"
        }else{
            return ""
        }
    }

    override fun onRightIconClick() {
        if(config?.activityType == CollectActivityType.NewTextCard) {
            //新建文字卡片
            if (getCurBook() == null) {
                YYToast.makeText(UIUtils.getContext(), "还未选择文集", 1000).show()
                return
            }
            // Remembers the chosen book's id and sets it as the card's origin before the card goes
            // to template selection.
            historySelectedBookId = getCurBook()?.bookid
            textCard?.originbook = getCurBook()
            val chooseTemplateFragment = ChooseTemplateFragment()
            chooseTemplateFragment.textCard = textCard
            // The template fragment opens in `yy_nt_fragment_container` with a slide animation.
            openFragment(chooseTemplateFragment,
                    R.id.yy_nt_fragment_container,
                    YYFragmentAnimationType.SLIDE)
        }
    }

    /**
     * Redraws the grid and the label on the main thread after a book is created or edited.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveNewOrEditBookEvent(newOrEditBookEvent: NewOrEditBookEvent) {
        adapter?.notifyDataSetChanged()
        // If a book was selected, the label picks up its possibly edited name.
        updateBottomText(getCurBook())
    }
}
