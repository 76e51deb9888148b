/*
 * Stand-in for HTextView's FadeTextView, which no registry serves here: a TextView whose
 * animateText shows the new text with a fade-in. Only the members the app calls.
 */
package com.hanks.htextview.fade;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class FadeTextView extends TextView {

    private static final long FADE_DURATION = 1500;

    public FadeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FadeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The whole view fades in at once here, where HTextView's FadeTextView fades each character in
     * separately.
     */
    public void animateText(CharSequence text) {
        animate().cancel();
        setAlpha(0f);
        setText(text);
        animate().alpha(1f).setDuration(FADE_DURATION).start();
    }
}
