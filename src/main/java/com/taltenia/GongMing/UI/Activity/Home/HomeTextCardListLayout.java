/*
 * Lays out the card row like a plain LinearLayoutManager, then after every layout pass and every
 * horizontal scroll rescales and shifts each visible child by its distance from the screen centre.
 * A card at the centre is drawn at full size. Cards further away shrink toward textCardMinScale
 * and slide outward by up to textCardMaxTransition. Beyond textCardActionDistance from the centre
 * they stay at the minimum scale and the maximum shift.
 */
package com.taltenia.GongMing.UI.Activity.Home;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.taltenia.GongMing.Utils.UIUtils;

/** 对整个recyclerView的layoutManager进行定制
 * 包括一些glide移动的过程中对每个child的动画 **/
public class HomeTextCardListLayout extends LinearLayoutManager {

    public HomeTextCardListLayout(Context context) {
        super(context);
    }

    // ============ Override pubic
    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        super.onLayoutChildren(recycler, state);
        // Runs after the parent's layout so that the transforms use the children's final
        // positions.
        updateChildTransform();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrollValue = super.scrollHorizontallyBy(dx, recycler, state);

        // 0.修改布局
        updateChildTransform();

        return scrollValue;
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
    }


    public void updateChildTransform() {
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);

            // 1. get curValue
            int viewCenterX = getDecoratedLeft(childView) + UIUtils.textCardWidth / 2;
            int screenCenter = UIUtils.screenWidth / 2;
            int distance = viewCenterX - screenCenter;


            // 2. calculate
            float percent = (float) (UIUtils.textCardActionDistance - Math.abs(distance)) / (float) UIUtils.textCardActionDistance;
            float scale = Math.abs(distance) > UIUtils.textCardActionDistance ? UIUtils.textCardMinScale : UIUtils.textCardMinScale + (1 - UIUtils.textCardMinScale) * percent;
            float transitionX = Math.abs(distance) > UIUtils.textCardActionDistance ? UIUtils.textCardMaxTransition : UIUtils.textCardMaxTransition * (1 - Math.abs(percent));

            // A child at or left of the centre is shifted left, and one to the right is shifted
            // right.
            if (distance <= 0) {
                transitionX = -transitionX;
            }

            // 3. update
            childView.setScaleX(scale);
            childView.setScaleY(scale);
            childView.setTranslationX(transitionX);
        }
    }
}
