/*
 * Full-screen overlay that shows a bitmap over a background and animates it from the on-screen
 * rect of a thumbnail to its centered position. Both constructors inflate the same layout and wire
 * identical handlers: releasing a touch on the background calls cancel(), and the save button
 * writes the held bitmap to the photo album, closing the preview only on success. showInView
 * attaches the view and sets the bitmap, while cancel() clears it, fades out and detaches the view
 * once the fade ends.
 */
package com.taltenia.GongMing.UI.Component

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView

import com.taltenia.GongMing.R
import com.taltenia.GongMing.Utils.FileUtils
import com.taltenia.GongMing.Utils.UIUtils
import com.taltenia.GongMing.Utils.fadeAnimation
import com.taltenia.GongMing.Utils.scaleAnimation
import com.taltenia.GongMing.Utils.translateAnimation

import org.jetbrains.anko.sdk25.coroutines.onClick

class YYImagePreviewView : FrameLayout {
    private var imageView:ImageView? = null
    private var imageBg:View? = null
    private var saveButton:ViewGroup? = null
    /**
     * Set only between showInView and cancel; while it is null the save button does nothing.
     */
    private var bitmap:Bitmap? = null

    constructor(context:Context):super(context) {
        val view = LayoutInflater.from(context).inflate(R.layout.ui_image_preview, null)
        this.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        imageView = view.findViewById(R.id.yy_preview_imageview)
        imageBg = view.findViewById(R.id.yy_preview_imagebg)
        saveButton = view.findViewById(R.id.yy_preview_savebtn)
        // Returning true consumes every touch, so touches never reach views beneath the overlay;
        // only ACTION_UP closes it.
        imageBg?.setOnTouchListener { _, event ->
            if(event?.action == MotionEvent.ACTION_UP) {
                this.cancel()
            }
            true
        }

        saveButton?.onClick {
            if(bitmap != null) {
                val result = FileUtils.saveImageToPhotoAlbum(bitmap!!)
                if(result) {
                    YYToast.makeText(UIUtils.getContext(), "已保存图片", 1000).show()
                    cancel()
                }
                else
                    YYToast.makeText(UIUtils.getContext(), "保存图片失败", 1000).show()
            }
        }
    }

    constructor(context:Context, inflateSet : AttributeSet):super(context, inflateSet) {
        val view = LayoutInflater.from(context).inflate(R.layout.ui_image_preview, null)
        this.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        imageView = view.findViewById(R.id.yy_preview_imageview)
        imageBg = view.findViewById(R.id.yy_preview_imagebg)
        saveButton = view.findViewById(R.id.yy_preview_savebtn)
        imageBg?.setOnTouchListener { _, event ->
            if(event?.action == MotionEvent.ACTION_UP) {
                this.cancel()
            }
            true
        }
        saveButton?.onClick {
            if(bitmap != null) {
                val result = FileUtils.saveImageToPhotoAlbum(bitmap!!)
                if(result) {
                    YYToast.makeText(UIUtils.getContext(), "已保存图片", 1000).show()
                    cancel()
                } else
                    YYToast.makeText(UIUtils.getContext(), "保存图片失败", 1000).show()
            }
        }
    }

    fun showInView(parentView: ViewGroup, imageObj: Bitmap, imageCellRect: Rect) {
        imageView?.setImageBitmap(imageObj)
        bitmap = imageObj
        // The view must not already have a parent, because ViewGroup.addView throws in that case.
        parentView.addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))

        fadeAnimation(imageBg, 0f, 1f, 200, null)

        var animated = false

        // An empty or zero-size rect skips the move-and-scale animation and falls back to the fade
        // below.
        if(imageCellRect.width() > 0 && imageCellRect.height() > 0) {
            // Offset from the thumbnail's center to the screen's center, e.g. screenWidth 1080 and
            // centerX 200 give dx=340, so the image starts shifted by -340 and slides back to 0.
            val dx = UIUtils.screenWidth / 2 - imageCellRect.centerX()
            val dy = UIUtils.screenHeight / 2 - imageCellRect.centerY()
            // Example: a 270 px thumbnail, a 2000 px bitmap and a 1080 px screen give width 1080
            // and scaleRate 0.25.
            val width = Math.min(imageObj.width, UIUtils.screenWidth)

            // Guards the division below against a bitmap of zero width.
            if(width > 0) {
                animated = true
                val scaleRate = (imageCellRect.width())/(width.toFloat())
                translateAnimation(imageView, -dx.toFloat(), 0f, -dy.toFloat(), 0f, 300, null)
                scaleAnimation(imageView, scaleRate, 1f, 300, 0, 0, null)
            }
        }

        if(!animated) {
            fadeAnimation(imageView, 0f, 1f, 200, null)
        }
    }

    fun cancel() {
        bitmap = null
        fadeAnimation(this, 1f, 0f, 200, {
            // The parent may already be null if the view was detached during the fade.
            val parentView = this.parent as ViewGroup?
            if(parentView != null) {
                parentView.removeView(this)
            }
        })
    }


}
