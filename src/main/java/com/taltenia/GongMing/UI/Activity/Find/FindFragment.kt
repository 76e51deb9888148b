/*
 * Builds a screen with a search box that opens YYSearchActivity, above a vertical stack of titled
 * sections, each a two-column grid of tags. Section layout comes from a JSON string read through
 * CMDManager under CMD_SquareLayout1 and parsed into FindSectionDataItem objects. initAdapterData
 * makes one adapter per section, kept at the same index as sectionDataArray, and relayoutItems
 * then inflates one section view per item. A CMDChangedEvent repeats both steps, so the sections
 * follow config changes. Tapping a tag opens a hot-user list or a tag card list in the
 * yy_wrap_find_fl_root container and logs an analytics event.
 */
package com.taltenia.GongMing.UI.Activity.Find

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.GridView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.gson.reflect.TypeToken
import com.taltenia.GongMing.Beans.CMDChangedEvent
import com.taltenia.GongMing.Beans.CMDManager
import com.taltenia.GongMing.Beans.TextCategoryManager
import com.taltenia.GongMing.Beans.YanTag
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeFragmentDataSource
import com.taltenia.GongMing.UI.Activity.NoticePage.NoticeListType
import com.taltenia.GongMing.UI.Activity.Search.YYSearchActivity
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListDataSource
import com.taltenia.GongMing.UI.Activity.TagCardListPage.TagTextCardListFragment
import com.taltenia.GongMing.UI.Component.JHFontTextView
import com.taltenia.GongMing.UI.base.YYFragmentAnimationType
import com.taltenia.GongMing.UI.base.YYTitleFragment
import com.taltenia.GongMing.Utils.UIUtils
import com.umeng.analytics.MobclickAgent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import bramenix.kyle.library_third.context.ContextUtils
import bramenix.kyle.library_third.gson.GsonUtils

/**
 * Use the [FindFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class FindFragment : YYTitleFragment() {

    private val TAG = "FindFragment"
    private var mRootView: FrameLayout? = null
    private var mLLSearchBox: LinearLayout? = null
    private var mSectionContainer: LinearLayout? = null

    /**
     * One adapter per entry of sectionDataArray, at the same index; relayoutItems looks each
     * adapter up by that index.
     */
    private var adapterArray: ArrayList<YYFindYanItemAdapter> = ArrayList()
    private var sectionDataArray: ArrayList<FindSectionDataItem> = ArrayList()
    /**
     * Only section views whose inflated root is a ViewGroup are tracked here.
     */
    private var sectionViewArray: ArrayList<ViewGroup> = ArrayList()

    /**
     * @see Fragment.onCreate
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Data and adapters are built before any view exists, so onCreateView can lay the sections
        // out at once.
        this.initAdapterData()
    }

    /**
     * @see YYTitleFragment.onCreateView
     */
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_find, container, false) as FrameLayout
        this.addTitleViewToRoot(mRootView!!)

        mLLSearchBox = mRootView?.findViewById(R.id.yy_find_ll_search_box)
        mLLSearchBox?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                val searchIntent: Intent = Intent(this@FindFragment.activity, YYSearchActivity::class.java)
                startActivity(searchIntent)
            }
        })

        mSectionContainer = mRootView?.findViewById(R.id.yy_find_ll_section_wrapper)
        // Runs only after mSectionContainer is looked up, because relayoutItems adds sections to
        // that container.
        this.relayoutItems()


        return mRootView
    }

    /**
     * Detaches every section view added earlier, then for each section inflates ui_square_section,
     * sets its title, binds the adapter at the same index, sizes the grid to hold all of its items
     * and appends it to the container.
     */
    private fun relayoutItems() {
        for (v: ViewGroup in sectionViewArray) {
            if (v.parent is ViewGroup) {
                (v.parent as ViewGroup).removeView(v)
            }
        }
        sectionViewArray.clear()

        // itemSpace is a Float, so the height arithmetic below stays in Float and is truncated
        // only when it is assigned.
        val itemSpace = resources.getDimension(R.dimen.find_yan_item_space)
        val itemHeightRaw = UIUtils.getYanItemHeight(context)
        for (sectionItem: FindSectionDataItem in sectionDataArray) {
            val inflater = layoutInflater
            val sectionView: View? = inflater.inflate(R.layout.ui_square_section, null)
            var titleTextView: TextView? = null
            var gridView: GridView? = null
            if (sectionView != null) {
                titleTextView = sectionView.findViewById(R.id.yy_square_section_title)
            }
            if (sectionView != null) {
                gridView = sectionView.findViewById(R.id.yy_square_section_gridview)
            }
            if (titleTextView != null) {
                titleTextView.text = sectionItem.title
            }
            // FindSectionDataItem does not override equals, so indexOf matches by identity and
            // returns the index at which initAdapterData added this section's adapter.
            val adapter = adapterArray[sectionDataArray.indexOf(sectionItem)]
            if (gridView != null) {
                gridView.adapter = adapter
            }
            // two items per row, rounded up
            val gridViewRawHeight = (adapter.count / 2 + adapter.count % 2) * itemHeightRaw
            // Example: 7 items with item height h and space s give 7/2 + 7%2 = 4 rows, so a raw
            // height of 4h, plus an overlap of s*7/2 = 3.5s, for a total of 4h + 3.5s before
            // toInt.
            val overlapHeight = itemSpace * adapter.count / 2
            val gridViewHeight = gridViewRawHeight + overlapHeight
            if (gridView != null) {
                // The ?. leaves the height unset if the grid has no layout params.
                gridView.layoutParams?.height = gridViewHeight.toInt()
            }
            if (gridView != null) {
                gridView.requestLayout()
            }

            if (gridView != null) {
                // The listener passes the tag at the tapped position of this section's adapter to
                // openPage.
                gridView.onItemClickListener = AdapterView.OnItemClickListener { parent: AdapterView<*>?, view: View?, position: Int, id: Long ->
                    this@FindFragment.openPage(adapter.getItem(position))
                }
            }

            if (mSectionContainer != null) {
                // Sections take the full width of the container and take their height from their
                // content.
                mSectionContainer?.addView(sectionView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
            // remember the section so the next relayout can remove it
            if (sectionView is ViewGroup) {
                sectionViewArray.add(sectionView)
            }
        }
        mSectionContainer?.requestLayout()
    }

    override fun onDestroy() {
        super.onDestroy()
        // After destruction this fragment stops receiving CMDChangedEvent from the default
        // EventBus.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Handled on the main thread because it rebuilds views. The order matters: tag data is
     * reloaded first, then the adapters, then the views, since relayoutItems reads adapterArray.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceiveEvent(cmdChangedEvent: CMDChangedEvent) {
        TextCategoryManager.getSharedInstance().reloadYanTagsData()
        this.initAdapterData()
        this.relayoutItems()
    }

    override fun getTitleContent(): String {
        return resources.getString(R.string.find_title)
    }

    interface OnFindFragmentInteractionListener

    /**
     * Init Adapter Data
     */
    private fun initAdapterData() {
        // Only the adapters are cleared here, because sectionDataArray is replaced as a whole by
        // the parse below.
        adapterArray.clear()

        // The JSON passed as the second argument holds two sections in the shape
        // FindSectionDataItem expects, each with secid, title, linecnt and tagitems made of tagid,
        // tagtype and tagname.
        val sectionDataStr: String = CMDManager.getSharedInstance().stringValueForCMD("CMD_SquareLayout1",
                "[{\"secid\":\"Square\",\"title\":\"广场\",\"linecnt\":0,\"tagitems\":[{\"tagid\":\"-1\",\"tagtype\":\"1\",\"tagname\":\"所有\"},{\"tagid\":\"-2\",\"tagtype\":\"1\",\"tagname\":\"原创\"},{\"tagid\":\"0\",\"tagtype\":\"0\",\"tagname\":\"文字\"},{\"tagid\":\"1\",\"tagtype\":\"0\",\"tagname\":\"语录\"},{\"tagid\":\"2\",\"tagtype\":\"0\",\"tagname\":\"歌词\"},{\"tagid\":\"3\",\"tagtype\":\"0\",\"tagname\":\"电影\"},{\"tagid\":\"1000\",\"tagtype\":\"0\",\"tagname\":\"诗\"}]},{\"secid\":\"More\",\"title\":\"更多\",\"linecnt\":1,\"tagitems\":[{\"tagid\":\"10000\",\"tagtype\":\"0\",\"tagname\":\"最近获关注作者\"},{\"tagid\":\"10010\",\"tagtype\":\"0\",\"tagname\":\"最近热门\"}]}]")
        // Gson matches JSON keys to property names, so tagitems stays null when a section has no
        // tagitems key.
        sectionDataArray = GsonUtils.getGsonInstance().fromJson(sectionDataStr, object : TypeToken<ArrayList<FindSectionDataItem?>?>() {}.type)
        for (sectionItem: FindSectionDataItem in sectionDataArray) {
            // A section without tagitems gets an empty adapter, so adapterArray stays in step.
            val adapter = YYFindYanItemAdapter(ContextUtils.getAppContext(), sectionItem.tagitems ?: ArrayList())
            adapterArray.add(adapter)
        }

    }

    /**
     * Item Click Event  Open Page
     */
    private fun openPage(yanItem: YanTag?) {
        // Tags for which isFindMoreUserTag is true open RecentHotUserFragment with a HotUser
        // notice list titled by the tag name, and they return without logging analytics.
        if (yanItem != null && yanItem.isFindMoreUserTag()) {
            val noticeDataSource: NoticeFragmentDataSource = NoticeFragmentDataSource()
            noticeDataSource.autoRefresh = true
            noticeDataSource.listType = NoticeListType.HotUser
            noticeDataSource.title = yanItem.tagname
            noticeDataSource.enableFragmentBackGesture = true

            val hotUserFragment: RecentHotUserFragment = RecentHotUserFragment()
            // tagid is a String here, and toInt throws NumberFormatException if it is not numeric.
            hotUserFragment.userType = yanItem.tagid.toInt()
            hotUserFragment.dataSource = noticeDataSource
            this.openFragment(hotUserFragment, R.id.yy_wrap_find_fl_root, YYFragmentAnimationType.FADE)
            return
        }

        // Every other tag, including a null one, opens a card list for that tag.
        val listDataSource: TagTextCardListDataSource = TagTextCardListDataSource()
        listDataSource.yanTag = yanItem
        listDataSource.autoRefresh = true
        listDataSource.enableFragmentBackGesture = true

        val cellListFragment: TagTextCardListFragment = TagTextCardListFragment()
        cellListFragment.dataSource = listDataSource

        this.openFragment(cellListFragment, R.id.yy_wrap_find_fl_root, YYFragmentAnimationType.FADE)

        // The all and origin tags log fixed category labels, other tags log their own name, and a
        // tag with a null name logs nothing.
        if (yanItem != null && yanItem.tagid == YanTag.TagId_ALL) {
            MobclickAgent.onEvent(ContextUtils.getAppContext(), "SquareTag", hashMapOf<String, String>("category" to "所有"))

        } else if (yanItem != null && yanItem.tagid == YanTag.TagId_Origin) {
            MobclickAgent.onEvent(ContextUtils.getAppContext(), "SquareTag", hashMapOf<String, String>("category" to "原创"))

        } else if (yanItem != null && yanItem.tagname != null) {
            val tagname = yanItem.tagname
            MobclickAgent.onEvent(ContextUtils.getAppContext(), "SquareTag", hashMapOf<String, String>("category" to tagname))

        }
    }

    /**
     * Supplies YanTag items to a section grid and shows each one as ui_find_item with the tag name
     * set between corner brackets.
     */
    private class YYFindYanItemAdapter(context: Context, data: List<YanTag>) : ArrayAdapter<YanTag?>(context, 0, data) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val yanTagItem = getItem(position)
            val finalView: View
            if (convertView != null) {
                finalView = convertView
            } else {
                val inflater = LayoutInflater.from(context)
                finalView = inflater.inflate(R.layout.ui_find_item, parent, false)
                // The size is set only on a newly inflated view, and recycled views keep the size
                // they already have.
                finalView.layoutParams.width = UIUtils.getYanItemWidth(context)
                finalView.layoutParams.height = UIUtils.getYanItemHeight(context)
            }
            // Label text is set, also on a recycled view, only when the root is a JHFontTextView.
            val yyTextView: JHFontTextView? = finalView as? JHFontTextView
            if (yyTextView != null) {
                // The !! throws if the list holds null at this position.
                yyTextView.text = "「 ${yanTagItem!!.tagname} 」"
            }
            return finalView
        }


    }

    companion object {
        /**
         * Creates a new instance of this fragment with empty arguments;
         * the parameters are not used.
         *
         * @return A new instance of fragment FindFragment.
         */
        fun newInstance(param1: String?, param2: String?): FindFragment {
            val fragment = FindFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
