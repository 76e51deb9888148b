/*
 * Shows a loading indicator made of a pulsing dot and a "no more data" label. startLoading runs an
 * endless reversing scale animation on the dot and keeps it in animatorSet, so a restart or stop
 * cancels the one in progress. noMoreData swaps the dot for the label. cancel fades the whole view
 * out and can detach it from its parent.
 */
package com.taltenia.GongMing.UI.Component;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltenia.GongMing.R;
import com.taltenia.GongMing.Utils.UIUtils;
import com.taltenia.GongMing.Utils.YYAnimationUtilsKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class YYDotLoading extends LinearLayout {

    private TextView textView;
    private AnimatorSet animatorSet;
    private View dotView;
    private View view;

    public YYDotLoading(Context context) {
        super(context);
        commonInit(context);
    }

    public YYDotLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        commonInit(context);
    }

    public void commonInit(Context context) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        view = LayoutInflater.from(context).inflate(R.layout.ui_dot_loading, null);
        dotView = view.findViewById(R.id.dot_loading_dot);
        textView = view.findViewById(R.id.tv_loading_nomore);
        addView(view, params);
    }

    /**
     * When opaque, the touch listener returns true and consumes every touch, so views underneath
     * get none. The transparent branch only disables the view.
     */
    public void setBgTransParent(boolean bgTransParent) {
        if (bgTransParent) {
            view.setBackgroundColor(Color.TRANSPARENT);
            setEnabled(false);
        } else {
            view.setBackgroundColor(UIUtils.getColor(R.color.dotLoaingBG));
            setEnabled(true);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        }
    }

    public void setTextViewColor(int color) {
        textView.setTextColor(color);
    }

    public void setNoMoreDataText(String text) {
        textView.setText(text);
    }

    public void startLoading() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        // Scales the dot between 1.1 and 0.9 every 550 ms, repeating forever in reverse. The
        // previous set is cancelled first so two animators never drive the same dot.
        animatorSet = YYAnimationUtilsKt.scaleAnimation(dotView, 1.1f, 0.9f, 550, ValueAnimator.INFINITE, ValueAnimator.REVERSE, null);

        dotView.setVisibility(VISIBLE);
        textView.setVisibility(GONE);
    }

    public void startLoading(ViewGroup parentView) {
        // Returns at once if the view is already attached, so repeated calls neither add it twice
        // nor restart the animation.
        if (getParent() != null) {
            return;
        }
        parentView.addView(this, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        startLoading();
    }

    public void stopLoading() {
        if (animatorSet != null) {
            animatorSet.cancel();
        }
        dotView.setVisibility(GONE);
    }

    /**
     * The label appears only after the dot is stopped and hidden; a later startLoading hides it
     * again.
     */
    public void noMoreData() {
        stopLoading();
        textView.setVisibility(VISIBLE);
    }

    public void cancel(final boolean removeFromParent) {
        stopLoading();
        // Removal happens in the fade's end callback, so the view stays in the hierarchy for the
        // 250 ms fade.
        YYAnimationUtilsKt.fadeAnimation(this, 1.0f, 0.0f, 250, 0, 0, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                if (removeFromParent) {
                    ViewGroup parent = (ViewGroup) getParent();
                    parent.removeView(YYDotLoading.this);
                }
                return null;
            }
        });

    }
}
