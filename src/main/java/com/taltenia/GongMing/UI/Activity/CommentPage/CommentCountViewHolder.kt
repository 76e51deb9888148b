/*
 * Wraps a RecyclerView row whose view must be a YYSettingItemView; the init cast throws
 * ClassCastException for any other view type.
 */
package com.taltenia.GongMing.UI.Activity.CommentPage

import android.support.v7.widget.RecyclerView
import android.view.View
import com.taltenia.GongMing.UI.Component.YYSettingItemView

class CommentCountViewHolder(view: View) : RecyclerView.ViewHolder(view){
    var settingItemView: YYSettingItemView? = null
    init {
        settingItemView = view as YYSettingItemView
    }
}
