/*
 * Pairs a fragment with the SwipeBackLayout that wraps its view: attachToSwipeBack builds the
 * wrapper and links it back to this fragment, and setSwipeBackEnable switches its gesture. The
 * layout calls onSwipeBack once its slide-out animation ends.
 */
package com.taltenia.GongMing.UI.Component.SwipeBackFragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * Fragment whose view can be wrapped in a SwipeBackLayout: with the gesture on, a drag from the
 * left edge past the threshold pops it.
 */
public class SwipeBackFragment extends Fragment {

    private SwipeBackLayout mSwipeBackLayout;

    /**
     * Returns the wrapper to hand back from onCreateView. Its gesture is off until turned on.
     */
    public SwipeBackLayout attachToSwipeBack(View view) {
        mSwipeBackLayout = new SwipeBackLayout(view.getContext());
        mSwipeBackLayout.attachToFragment(this, view);
        return mSwipeBackLayout;
    }

    public void setSwipeBackEnable(boolean enable) {
        // Before attachToSwipeBack there is no layout, so the call does nothing and is not
        // remembered for a later attach.
        if (mSwipeBackLayout != null) {
            mSwipeBackLayout.setEnableGesture(enable);
        }
    }

    /**
     * Pops this fragment off its back stack; a fragment opened without one closes its activity.
     */
    void onSwipeBack() {
        // getFragmentManager is null once the fragment is detached; the activity check is then all
        // that remains.
        FragmentManager manager = getFragmentManager();
        if (manager != null && manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }
}
