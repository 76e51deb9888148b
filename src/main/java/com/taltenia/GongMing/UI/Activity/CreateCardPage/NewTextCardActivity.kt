/*
 * Opens the text card editor. It fetches an optional BaseTextCard passed through
 * IntentExtraManager under this activity's key and configures the base activity. It then adds a
 * NewTextCardFragment, carrying that card if there was one, to the layout's container.
 */
package com.taltenia.GongMing.UI.Activity.CreateCardPage

import android.os.Bundle
import com.taltenia.GongMing.Beans.BaseTextCard
import com.taltenia.GongMing.Beans.IntentExtraManager
import com.taltenia.GongMing.R
import com.taltenia.GongMing.UI.base.YYFragmentActivity

class NewTextCardActivity : YYFragmentActivity() {

    // MARK: - properties

    private var newTextCardFragment: NewTextCardFragment? = null

    // MARK: - override functions
    override fun onCreate(savedInstanceState: Bundle?) {
        // textCard can be null
        val textCard = IntentExtraManager.fetchExtra("NewTextCardActivity")

        swipeBackEnable = false
        useSlideActivityAnimation = false
        transparentStatusBar = false
        usePushAnimation = true;

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_textcard)

        newTextCardFragment = NewTextCardFragment()
        // With no card, the fragment's textCard is left untouched. A non-null extra of any other
        // type makes the cast throw ClassCastException.
        if (textCard != null) {
            newTextCardFragment?.textCard = textCard as BaseTextCard
        }

        // The card is set before the fragment is added, so it is already present when the
        // fragment's lifecycle starts.
        addFragmentToView(R.id.yy_nt_fragment_container, newTextCardFragment)
    }

}
