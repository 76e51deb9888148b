/*
 * Full-screen splash view that inflates ui_splashscreen and passes taps on its image or its skip
 * text to onClickImage or onClickJump, together with the current item. showInView attaches the
 * view to a parent and loads the item's image from its local save path. The display time in
 * milliseconds is computed at construction for callers to read.
 */
package com.taltenia.GongMing.UI.Activity.Launch

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.taltenia.GongMing.Beans.CMDManager
import com.taltenia.GongMing.R
import org.jetbrains.anko.sdk25.coroutines.onClick
import bramenix.kyle.library_third.GlideApp

class SplashScreenView: FrameLayout
{
    private var imageView: ImageView? = null
    var jumpButton: TextView? = null
    // In milliseconds: CMD_SplashShowTime defaults to 4 seconds, which gives 4000.
    var defaultShowTime: Int? = null
    var splashItem: SplashItem? = null
    var onClickImage: ((splashItem: SplashItem?) -> Unit)? = null
    var onClickJump: ((splashItem: SplashItem?) -> Unit)? = null


    constructor(context:Context) : super(context)
    {
        commonInit(context)
    }
    constructor(context:Context, attrs: AttributeSet) : super(context, attrs)
    {
        commonInit(context)
    }

    private fun commonInit(context: Context)
    {
        // Configured in seconds, stored in milliseconds
        defaultShowTime = CMDManager.getSharedInstance().integerValueForCMD("CMD_SplashShowTime", 4)
        defaultShowTime = defaultShowTime!! * 1000

        // Inflated with a null root, so the layout root's own params are dropped; the view is
        // added below with match_parent params.
        val view = LayoutInflater.from(context).inflate(R.layout.ui_splashscreen, null)

        imageView = view.findViewById(R.id.splash_imageview)
        jumpButton = view.findViewById(R.id.splash_jump_textview)

        // The callbacks are read at click time, so they can be assigned after construction.
        imageView?.onClick {
            onClickImage?.invoke(splashItem)
        }

        jumpButton?.onClick {
            onClickJump?.invoke(splashItem)
        }

        this.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }


    fun showInView(viewGroup: ViewGroup, splashItem: SplashItem)
    {
        this.splashItem = splashItem
        val layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        viewGroup.addView(this, layoutParams)

        // Loads from the local file path, so the item's image must already be saved;
        // getCurSplashItem only returns items marked finishdownload.
        GlideApp.with(this)
            .load(splashItem.imageSavePath)
            .into(imageView!!)
    }
}
