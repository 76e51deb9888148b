/*
 * Holds the steps screen tests share: tapping a main-screen tab and finding its page, pulling to
 * refresh and waiting for the header to close, bringing a list row into view, reading a text view,
 * and checking which screen an activity opened along with the extra handed to it. Waits run the
 * main looper, through idle or TestBackend.idleUntil, so posted work and server answers land
 * before anything is read.
 */
package com.taltenia.GongMing.UI.Activity

import android.app.Activity
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.TestBackend
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrFrameLayout
import com.taltenia.GongMing.UI.Component.PtrRefresh.PtrUIHandler
import com.taltenia.GongMing.UI.Component.PtrRefresh.indicator.PtrIndicator
import org.junit.Assert.assertEquals
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives and reads the app's screens as their user does. */
object Screens {

    /**
     * Runs every task queued on the main looper now.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the main looper's clock run on, as time passes on the screen. */
    fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Taps a tab of the main screen and returns its page. */
    fun <T : Fragment> tab(main: YYMainActivity, tab: Int, page: Class<T>): T {
        main.findViewById<View>(tab).performClick()
        idle()
        // The page is looked up among the child fragments of the main screen's first fragment; it
        // fails if none is of the asked class.
        return page.cast(main.supportFragmentManager.fragments.first().childFragmentManager.fragments.first { page.isInstance(it) })
    }

    /** Pulls to refresh, and waits until the refresh has ended and the header has closed again. */
    fun pull(frame: PtrFrameLayout?) {
        var closed = false
        // onUIReset is the only callback used; it marks the header as closed.
        frame!!.addPtrUIHandler(object : PtrUIHandler {
            override fun onUIReset(frame: PtrFrameLayout) { closed = true }
            override fun onUIRefreshPrepare(frame: PtrFrameLayout) {}
            override fun onUIRefreshBegin(frame: PtrFrameLayout) {}
            override fun onUIRefreshComplete(frame: PtrFrameLayout) {}
            override fun onUIPositionChange(frame: PtrFrameLayout, isUnderTouch: Boolean, status: Byte, ptrIndicator: PtrIndicator) {}
        })
        // Starts a refresh as if pulled.
        frame.autoRefresh(false, 1000)
        TestBackend.idleUntil { closed }
    }

    /** The row at a position, scrolled into view (rows are recycled: read it before asking for another). */
    fun row(list: RecyclerView, position: Int): View {
        list.scrollToPosition(position)
        idle()
        // The view holder exists only once the idle above has laid the row out.
        return list.findViewHolderForAdapterPosition(position).itemView
    }

    /** Records the row ranges the list is told were inserted, as start to count. */
    fun insertions(list: RecyclerView) = mutableListOf<Pair<Int, Int>>().also { seen ->
        list.adapter!!.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            // Each insertion is recorded as its start position and row count.
            override fun onItemRangeInserted(start: Int, count: Int) { seen += start to count }
        })
    }

    fun text(view: View?, id: Int) = view!!.findViewById<TextView>(id).text.toString()

    /** Checks that the activity started this screen last, and returns what it handed to it. */
    @Suppress("UNCHECKED_CAST")
    fun <T> opened(activity: Activity?, screen: Class<*>): T {
        // Consumes the activity's next started screen and fails if it is not this one.
        assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component?.className)
        // Screens receive their data through IntentExtraManager under their class's simple name.
        return IntentExtraManager.fetchExtra(screen.simpleName) as T
    }
}
