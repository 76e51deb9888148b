/*
 * Bitmap helpers for images that are about to be saved or shared.
 */
package com.taltenia.GongMing.Utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View

import bramenix.kyle.library_third.utils.ViewUtils
import com.taltenia.GongMing.R

// 水印：右下角画上 app 名，返回新图，原图不变
fun Bitmap.addMaskToBitmap(): Bitmap {
    // A mutable ARGB_8888 copy, since a Canvas can only draw into a mutable bitmap.
    val result = copy(Bitmap.Config.ARGB_8888, true)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(128, 128, 128, 128)
        // Text size and margin scale with the width; e.g. an image 1000 px wide gets 40 px text,
        // whose right end and baseline sit 40 px from the corner.
        textSize = width / 25f
        textAlign = Paint.Align.RIGHT
    }
    val margin = paint.textSize
    Canvas(result).drawText(UIUtils.getContext().getString(R.string.app_name), width - margin, height - margin, paint)
    return result
}

// 卡片截图，用于分享
fun snapShotView(view: View?): Bitmap? = ViewUtils.captureViewSnapshot(view)
