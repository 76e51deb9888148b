/*
 * A character span that paints text with a mirrored linear colour gradient that can slide
 * sideways. Changing translateXPercentage and redrawing the text shifts the gradient.
 */
package com.taltenia.GongMing.UI.Component

import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

class AnimatedColorSpan(colorArray: IntArray, val fontCount: Int) : CharacterStyle(), UpdateAppearance {

    private var shader: Shader? = null
    private val matrix: Matrix = Matrix()
    var translateXPercentage: Float = 0.0F
    private val colors = colorArray

    override fun updateDrawState(paint: TextPaint) {
        paint.style = Paint.Style.FILL
        // With textSize 40 and fontCount 4, the gradient spans 200 px, and a percentage of 0.5
        // shifts it by 100 px.
        val textWidth = paint.textSize * (fontCount + 1);
        // Built once from the first paint's textSize, so later size changes do not rebuild it.
        if (shader == null) shader = LinearGradient(0f, 0f, 0f, textWidth, colors, null, Shader.TileMode.MIRROR)
        matrix.reset()
        // The gradient runs along y, so a 90-degree rotation lays it along x.
        matrix.setRotate(90f)
        matrix.postTranslate(textWidth * translateXPercentage, 0f)
        shader!!.setLocalMatrix(matrix)
        paint.shader = shader
    }

}
