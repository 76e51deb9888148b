/*
 * Animates a color span over the character range [start, end) of a TextView. start() attaches an
 * AnimatedColorSpan to either the supplied SpannableString or a fresh copy of the view's text. It
 * then runs an ObjectAnimator that moves the span's translateXPercentage linearly from 0 to 1. On
 * every animation frame the spannable is reassigned to the TextView so the view redraws with the
 * updated span. One span instance is created per TextColorAnimator and reused, and calling start()
 * again cancels any running animator before building a new one.
 */
package com.taltenia.GongMing.UI.Component

import android.animation.Animator
import android.animation.FloatEvaluator
import android.animation.ObjectAnimator
import android.text.Spannable
import android.text.SpannableString
import android.util.Log
import android.util.Property
import android.view.animation.LinearInterpolator
import android.widget.TextView

class TextColorAnimator(val textView:TextView,
                        val curSpanString: SpannableString?,
                        val start: Int,
                        val end: Int,
                        val colorArray:IntArray,
                        val duration:Long,
                        val repeatCount: Int,
                        val completion: (() -> Unit)?) {

    private var objectAnimator:ObjectAnimator? = null

    /**
     * Property adapter through which ObjectAnimator reads and writes translateXPercentage; a null
     * span reads as 0, and a null value is written as 0.
     */
    private val animatedColorSpanFloatProperty = object: Property<AnimatedColorSpan, Float>(Float::class.java, "ANIMATED_COLOR_SPAN_FLOAT_PROPERTY"){
        override fun set(animatedColorSpan: AnimatedColorSpan?, value: Float?) {
            animatedColorSpan?.translateXPercentage = value ?: 0f
        }

        override fun get(animatedColorSpan: AnimatedColorSpan?):Float {
            return animatedColorSpan?.translateXPercentage ?: 0f
        }
    }

    /**
     * The span receives the range length, e.g. start=2 and end=7 give 5.
     */
    private var animatedColorSpan: AnimatedColorSpan = AnimatedColorSpan(colorArray, end - start)

    fun start() {
        val contentText = textView.text
        // Nothing happens when end is past the text length; end is exclusive, so a range reaching
        // the last character is animated.
        if (contentText.length < end) {
            return
        }
        // With no curSpanString, a new SpannableString built from the current text is used, and it
        // replaces the view's text on the first frame.
        val spannableString = curSpanString ?: SpannableString(contentText)
        spannableString.setSpan(animatedColorSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        // Cancelling first keeps two animators from driving the same shared span.
        objectAnimator?.cancel()
        objectAnimator = ObjectAnimator.ofFloat(animatedColorSpan, animatedColorSpanFloatProperty, 0f, 1f)
        objectAnimator?.setEvaluator(FloatEvaluator())
        objectAnimator?.addUpdateListener {
            Log.d("colorspan", "" + animatedColorSpan.translateXPercentage)
            // Reassigning the text is what makes the view redraw; without it the changed span
            // value would not show.
            this@TextColorAnimator.textView.text = spannableString
        }
        objectAnimator?.interpolator = LinearInterpolator()
        objectAnimator?.duration = duration
        // Counts extra runs after the first one; ValueAnimator.INFINITE repeats forever.
        objectAnimator?.repeatCount = repeatCount
        // The first frame arrives 800 ms after start(), so until then the span sits at its initial
        // state.
        objectAnimator?.startDelay = 800
        objectAnimator?.addListener(object:Animator.AnimatorListener{
            override fun onAnimationRepeat(animation: Animator?) {

            }

            override fun onAnimationEnd(animation: Animator?) {

            }

            override fun onAnimationCancel(animation: Animator?) {

            }

            override fun onAnimationStart(animation: Animator?) {

            }

        })
        objectAnimator?.start()
    }
}
