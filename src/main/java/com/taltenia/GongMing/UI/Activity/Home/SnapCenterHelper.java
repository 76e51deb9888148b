/*
 * Snaps a fling exactly one item forward or back from the view that is currently snapped. The sign
 * of the velocity picks the direction, and the result is clamped to the adapter's range.
 */
package com.taltenia.GongMing.UI.Activity.Home;

import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SnapCenterHelper extends LinearSnapHelper {

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        View centerView = findSnapView(layoutManager);

        if (centerView == null) {
            return RecyclerView.NO_POSITION;
        }

        int curPosition = layoutManager.getPosition(centerView);
        // Stays -1 if the layout scrolls in neither direction; the clamp below then turns it into
        // 0.
        int targetPosition = -1;


        if (layoutManager.canScrollHorizontally()) {
            // A velocity of zero counts as forward.
            if (velocityX < 0) {
                targetPosition = curPosition - 1;
            } else {
                targetPosition = curPosition + 1;
            }
        }

        // If both directions can scroll, the vertical check runs second and its result wins.
        if (layoutManager.canScrollVertically()) {
            if (velocityY < 0) {
                targetPosition = curPosition - 1;
            } else {
                targetPosition = curPosition + 1;
            }
        }


        // 让position保持在合法的范围里
        final int firstItem = 0;
        final int lastItem = layoutManager.getItemCount() -1;

        // For example, a forward fling on the last of 10 items gives 10, which is clamped back to
        // 9.
        targetPosition = Math.min(lastItem, Math.max(targetPosition, firstItem));

        return targetPosition;
    }
}
