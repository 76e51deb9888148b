/*
 * Animates a nullable View's alpha, scale and translation through ObjectAnimator, starting each
 * animation at once and returning it so the caller can cancel it. Every function adds a listener
 * whose onAnimationEnd runs endCallback; Android also calls onAnimationEnd after a cancel, so the
 * callback runs in that case too. The top-level functions at the end forward to the extensions,
 * taking the view as their first argument instead of as a receiver.
 */
package com.taltenia.GongMing.Utils

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.TimeInterpolator
import android.view.View
import android.view.animation.DecelerateInterpolator

// fade 动画
fun View?.fadeAnimation(fromAlpha: Float, toAlpha: Float, duration: Long, endCallback: (() -> Unit)?): ObjectAnimator? {
    // A repeatCount of 0 plays the fade once, so the RESTART mode passed here has no effect.
    return this.fadeAnimation(fromAlpha, toAlpha, duration, 0, ObjectAnimator.RESTART, endCallback)
}

fun View?.fadeAnimation(fromAlpha: Float, toAlpha: Float, duration: Long, repeatCount: Int, repeatMode: Int = ObjectAnimator.RESTART,
                       endCallback: (() -> Unit)?): ObjectAnimator? {

    // A null view gives null: no animator is created and endCallback never runs.
    if (this == null) {
        return null
    }

    return ObjectAnimator.ofFloat(this, "alpha", fromAlpha, toAlpha)
        .setDuration(duration).apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationEnd(animation: Animator?) {
                    endCallback?.invoke()
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationCancel(animation: Animator?) {
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })

            // INFINITE is -1; any other count of 0 or below leaves the animator playing once.
            if (repeatCount > 0 || repeatCount == ObjectAnimator.INFINITE)  {
                this.repeatCount = repeatCount
                this.repeatMode = repeatMode
            }
        }.run {
            // start() returns nothing, so run hands back the started animator itself.
            start()
            this
        }

}

// scale 动画
fun View?.scaleAnimation(fromScale: Float, toScale: Float, duration: Long, repeatCount: Int, repeatMode: Int = ObjectAnimator.REVERSE, endCallback: (() -> Unit)?): AnimatorSet? {

   if (this == null) {
       return null
   }

   // scaleX and scaleY get the same values and duration so the view scales uniformly; the default
   // REVERSE mode makes each repeat go back toward fromScale.
   return ObjectAnimator.ofFloat(this, "scaleX", fromScale, toScale)
       .setDuration(duration).let { aniScaleX ->

       var aniScaleY = ObjectAnimator.ofFloat(this, "scaleY", fromScale, toScale)
                   .setDuration(duration)

       var set = AnimatorSet()

       set.run {
          playTogether(aniScaleX, aniScaleY) //两者同时动画

          addListener(object : Animator.AnimatorListener {
               override fun onAnimationEnd(animation: Animator?) {
                  endCallback?.invoke()
               }

               override fun onAnimationRepeat(animation: Animator?) {
               }

               override fun onAnimationCancel(animation: Animator?) {
               }

               override fun onAnimationStart(animation: Animator?) {
               }

           })

          // Repeats are set on the two child animators because AnimatorSet has no repeat of its
          // own; with INFINITE the set never ends by itself, so endCallback waits for a cancel.
          if (repeatCount > 0 || repeatCount == ObjectAnimator.INFINITE)  {
              aniScaleX.repeatCount = repeatCount
              aniScaleX.repeatMode = repeatMode
              aniScaleY.repeatCount = repeatCount
              aniScaleY.repeatMode = repeatMode
          }

           start()

           this
       }
   }
}

// 位移动画
fun View?.translateAnimation(fromX: Float, toX: Float, fromY: Float, toY: Float, duration: Long, endCallback: (() -> Unit)? , timeInterpolator: TimeInterpolator = DecelerateInterpolator() ): AnimatorSet? {

    if (this == null) {
        return null
    }

    return ObjectAnimator.ofFloat(this, "translationX",fromX, toX).let { translateX ->
        ObjectAnimator.ofFloat(this, "translationY",fromY, toY).let { translateY ->
            AnimatorSet().run {

                playTogether(translateX, translateY)
                // setDuration on the set overrides both children's durations, and setInterpolator
                // applies timeInterpolator to each of them.
                setDuration(duration)
                setInterpolator(timeInterpolator)

                addListener(object : Animator.AnimatorListener {
                     override fun onAnimationEnd(animation: Animator?) {
                        endCallback?.invoke()
                     }

                     override fun onAnimationRepeat(animation: Animator?) {
                     }

                     override fun onAnimationCancel(animation: Animator?) {
                     }

                     override fun onAnimationStart(animation: Animator?) {
                     }

                 })

                start()

                this
            }
        }
    }

}

// for slide right guid

fun View?.slideRightHintAnimation(fromX: Float, toX: Float, duration: Long, repeatCount: Int, delay: Long, endCallback: (() -> Unit)?): AnimatorSet {
    // The three animators overlap: fade-in over the first 300 ms, the slide over duration,
    // fade-out over the last 300 ms; e.g. duration 1000 fades out from 700 to 1000 ms.
    var animator_in = ObjectAnimator.ofFloat(this, "alpha",0.0f,1.0f)
        .setDuration(300)

    var xAnimator = ObjectAnimator.ofFloat(this, "translationX",fromX, toX)
        .setDuration(duration)

    // fade out during the last 300 ms of the slide
    var animator_out = ObjectAnimator.ofFloat(this, "alpha",1.0f,0.0f)
        .setDuration(300)
        .apply {
            startDelay = duration - 300
        }

    var set = AnimatorSet()

    set?.run {
        // The set's interpolator is applied to all three children, the fades included.
        this.setInterpolator(DecelerateInterpolator())
        this.playTogether(animator_in, xAnimator, animator_out)

        this.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator?) {
                endCallback?.invoke()
            }

            override fun onAnimationRepeat(animation: Animator?) {
            }

            override fun onAnimationCancel(animation: Animator?) {
            }

            override fun onAnimationStart(animation: Animator?) {
            }

        })

        // delay postpones the whole set, and the fade-out's own startDelay counts from that later
        // start.
        this.setStartDelay(delay)
        this.start()

    }

    return set
}

// the same animations with the view as the first argument
@JvmName("fadeAnimationOf")
fun fadeAnimation(view: View?, fromAlpha: Float, toAlpha: Float, duration: Long, action: (() -> Unit)?): ObjectAnimator? =
    view.fadeAnimation(fromAlpha, toAlpha, duration, action)

/**
 * The JVM name keeps this from clashing with the extension, which compiles to a static method with
 * the same parameter list.
 */
@JvmName("scaleAnimationOf")
fun scaleAnimation(view: View?, fromScale: Float, toScale: Float, duration: Long, repeatCount: Int, repeatMode: Int, endCallback: (() -> Unit)?): AnimatorSet? =
    view.scaleAnimation(fromScale, toScale, duration, repeatCount, repeatMode, endCallback)

/**
 * No JVM name is needed because the extension has the extra timeInterpolator parameter; through
 * this wrapper the default DecelerateInterpolator is always used.
 */
fun translateAnimation(view: View?, fromX: Float, toX: Float, fromY: Float, toY: Float, duration: Long, action: (() -> Unit)?): AnimatorSet? =
    view.translateAnimation(fromX, toX, fromY, toY, duration, action)

/**
 * Renamed on the JVM for the same reason as scaleAnimationOf; unlike the other wrappers it never
 * returns null.
 */
@JvmName("slideRightHintAnimationOf")
fun slideRightHintAnimation(view: View?, fromX: Float, toX: Float, duration: Long, repeatCount: Int, delay: Long, endCallback: (() -> Unit)?): AnimatorSet =
    view.slideRightHintAnimation(fromX, toX, duration, repeatCount, delay, endCallback)
