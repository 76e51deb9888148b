/*
 * Scales and compresses bitmaps to the size limits declared here. The limits are read once, when
 * the object is first used, from integerValueForCMD with a key and a fallback value. The
 * three-argument compressBitmap chains two steps: compressBitmapSize narrows the width, then the
 * two-argument compressBitmap re-encodes as JPEG at falling quality until the bytes fit.
 * drawableToBitmap and bitmapToByteArray stand alone; bitmapToByteArray yields raw pixel bytes,
 * not an encoded image.
 */
package com.taltenia.GongMing.Utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import com.taltenia.GongMing.Beans.CMDManager

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.nio.ByteBuffer

object ImageUtils {

    /**
     * 最大图片字节
     *
     */
    public val MAX_IMAGE_BYTES = CMDManager.getSharedInstance().integerValueForCMD("CMD_ADR_MIB", 120*1024)
    /**
     * 最大图片宽度
     */
    public val MAX_IMAGE_WIDTH = CMDManager.getSharedInstance().integerValueForCMD("CMD_ADR_MIW", UIUtils.screenWidth)

    /**
     * 最大头像字节数
     */
    public val MAX_AVATAR_BYTES = CMDManager.getSharedInstance().integerValueForCMD("CMD_ADR_AVB", 60*1024)
    /**
     * 最大头像宽度
     */
    public val MAX_AVATAR_WIDTH = CMDManager.getSharedInstance().integerValueForCMD("CMD_ADR_AVW", 800)

    /**
     * 最大电子书大小
     */
    public val MAX_BOOK_BYTES = CMDManager.getSharedInstance().integerValueForCMD("CMD_ADR_BKB", 80*1024)



    /**
     * Drawable to bitmap
     *
     */
    fun drawableToBitmap(drawable: Drawable?): Bitmap? {

        drawable?.run {

            // For a BitmapDrawable the drawable's own bitmap is returned, not a copy, so recycling
            // the result also affects the drawable.
            if (drawable is BitmapDrawable) {
                if (drawable.bitmap != null) {
                    return drawable.bitmap
                }
            }
            // Drawables with no intrinsic size report 0 or below, so they are drawn into a 1x1
            // bitmap, because createBitmap rejects a zero size.
            val bitmap: Bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                Bitmap.createBitmap(1, 1,
                    Bitmap.Config.ARGB_8888) // Single color bitmap will be
                // created of 1x1 pixel
            } else {
                Bitmap.createBitmap(drawable.intrinsicWidth,
                    drawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888)
            }
            val canvas = Canvas(bitmap)
            // setBounds changes the drawable's own bounds, and they stay set after this call.
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        }

        return null
    }

    /**
     * Bitmap to bytes.
     *
     */
    fun bitmapToByteArray(bitmap: Bitmap?): ByteArray? {
        bitmap?.run {
            // rowBytes is the stored row stride, so size covers every stored byte; e.g. a 100x50
            // ARGB_8888 bitmap has 400 row bytes, giving 20000 bytes, and copyPixelsToBuffer
            // throws if the buffer is smaller.
            val size = rowBytes * height
            val buf = ByteBuffer.allocate(size) // 创建存放bitmap内容的buffer
            bitmap.copyPixelsToBuffer(buf)
            // The array holds raw pixels with no width, height or format header, so BitmapFactory
            // cannot decode it.
            return  buf.array()
        }

        return null
     }

    /**
     * 对图片进行大小压缩
     *
     */
    fun compressBitmap(bm: Bitmap?, maxBytes: Int): Bitmap? {
        bm?.run {
            try {
                // Quality 100 is only a first measurement; if that encoding already fits, nothing
                // is decoded and bm itself is returned.
                val quality = 100
                val  os = ByteArrayOutputStream()
                compress(Bitmap.CompressFormat.JPEG, quality, os)
                var options = 90
                var needReload = false

                var jpgStream: InputStream
                //循环判断如果压缩后图片是否大于MaxBytes，大于继续压缩
                while(os.toByteArray().size > maxBytes && options > 0) {
                    //清空os
                    os.reset()
                    //按照下面的options压缩
                    compress(Bitmap.CompressFormat.JPEG, options, os)
                    // The qualities tried are 90, 70, 50, 30 and 10; after 10, options becomes -10
                    // and the loop ends, so the result can still exceed maxBytes.
                    options -= 20
                    needReload = true
                }
                // The decoded JPEG is a new Bitmap without alpha, and the caller still owns bm.
                return  if (needReload) {
                    jpgStream = ByteArrayInputStream(os.toByteArray())
                    BitmapFactory.decodeStream(jpgStream, null, null)
                } else  bm

            } catch (e: Exception) {}

            // Reached only after an exception was swallowed, giving back the unchanged input.
            return bm
        }

        return null
    }

    // 对图片进行长度压缩
    fun compressBitmapSize(bm: Bitmap?, maxWidth: Int): Bitmap? {

        bm?.run {

            var resized = this

            //图片允许最大宽度
            val baseWidth = maxWidth
            //判断如果图片大于允许最大宽度则压缩，小于的话不压缩
            if (this.width > baseWidth) {
                //按比例计算缩放后的图片大小，maxWidth是这里设置的宽度最大值
                val s = baseWidth * 1.0f / this.width
                // One factor s scales both axes to keep the aspect ratio; e.g. width 1440 with
                // maxWidth 720 gives s = 0.5, so 1440x2560 becomes 720x1280.
                val matrix = Matrix()
                //实现图片的缩放，setScale是前两个参数控制x,y轴的缩放比例
                matrix.setScale(s, s)
               resized = Bitmap.createBitmap(this, 0, 0, this.width, this.height, matrix, true)//重新绘制Bitmap
            }

           // When no scaling is needed the same object comes back, which lets the three-argument
           // compressBitmap tell whether it made a new bitmap.
           return  resized
        }

        return null
    }


    fun compressBitmap(bm: Bitmap?, maxWidth: Int, maxBytes: Int): Bitmap? {
        bm?.run {

           var tmpbitmap =  compressBitmapSize(this, maxWidth)
           var temp = compressBitmap(tmpbitmap, maxBytes)

            // The resized intermediate is recycled only when it is new and not the final result;
            // the caller's bm is never recycled here.
            if (tmpbitmap != null && tmpbitmap != this
                && tmpbitmap != temp )  {
                tmpbitmap.recycle()
            }

            // Null comes back when bm is null or when decoding the JPEG in compressBitmap yields
            // null.
            temp?.run {
               return this
            }
        }

        return null
    }

}
