/*
 * Binds one User to a list row, showing the avatar, the username and a subscriber count. Every
 * field is rewritten on each bind, so a recycled row keeps nothing from its previous user.
 */
package com.taltenia.GongMing.UI.Activity.UserListPage

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.taltenia.GongMing.Beans.User
import com.taltenia.GongMing.R
import bramenix.kyle.library_third.GlideApp

class UserListItemViewHolder(view: View ):  RecyclerView.ViewHolder(view) {
    var avatarImageView = view.findViewById<ImageView>(R.id.ul_item_avatar)
    var userName = view.findViewById<TextView>(R.id.ul_item_username_textview)
    var countTextView = view.findViewById<TextView>(R.id.ul_item_right_textview)
    var user : User? = null

    fun fillData(user: User) {
        this.user = user
        if (user.smallavatar != null) {
            GlideApp.with(this.itemView).load(user.smallavatar).placeholder(R.mipmap.yy_default_avatar).into(this.avatarImageView)
        } else {
            // Clearing cancels any pending load for this recycled view, so an older avatar cannot
            // replace the default image later.
            GlideApp.with(this.itemView).clear(this.avatarImageView)
            this.avatarImageView?.setImageResource(R.mipmap.yy_default_avatar)
        }

        userName?.text = user.username
        // For example, fanscnt 12 shows "12 订阅"; a zero count or an isYY user leaves the label
        // empty.
        if (user.fanscnt > 0 && !user.isYY) {
            countTextView?.text = user.fanscnt.toString() + " 订阅"
        } else {
            countTextView?.text = ""
        }
    }

}
