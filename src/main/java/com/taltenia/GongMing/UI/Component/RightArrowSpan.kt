/*
 * Replaces a text range with a stroked arrow: getSize reserves its width and keeps the line
 * height, and draw paints three lines with a copy of the text paint. The size in dp becomes pixels
 * through the system density each time it is used.
 */
package com.taltenia.GongMing.UI.Component

import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan

/**
 * Draws a right arrow, size dp long, in the given colour in place of the characters it covers,
 * centred on the text.
 */
class RightArrowSpan(private val color: Int, private val size: Int) : ReplacementSpan() {

    private val length: Float
        get() = size * Resources.getSystem().displayMetrics.density

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        if (fm != null) {
            // Filling fm with the paint's own metrics keeps the line as tall as plain text.
            paint.getFontMetricsInt(fm)
        }
        // A quarter of the arrow's length is left as space after it.
        return (length * 1.25f).toInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        // Copied so that the colour and stroke changes don't carry over to the text drawn after
        // the span.
        val arrowPaint = Paint(paint)
        arrowPaint.color = color
        arrowPaint.style = Paint.Style.STROKE
        arrowPaint.strokeCap = Paint.Cap.ROUND
        arrowPaint.strokeWidth = length / 8
        // y is the baseline and ascent is negative, so this is the middle of the glyph box; e.g.
        // ascent -28 and descent 8 give y - 10.
        val centerY = y + (paint.ascent() + paint.descent()) / 2
        val tipX = x + length
        // E.g. size 12 at density 2 gives length 24, stroke 3 and two 8 px arms at 45 degrees back
        // from the tip.
        val head = length / 3
        canvas.drawLine(x, centerY, tipX, centerY, arrowPaint)
        canvas.drawLine(tipX - head, centerY - head, tipX, centerY, arrowPaint)
        canvas.drawLine(tipX - head, centerY + head, tipX, centerY, arrowPaint)
    }
}
