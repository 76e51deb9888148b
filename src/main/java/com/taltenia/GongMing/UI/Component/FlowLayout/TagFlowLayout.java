/*
 * setAdapter rebuilds every child from the adapter, gives each a 5 dp margin and a tap listener,
 * and paints the selection the adapter already holds. Taps change the adapter's selected set
 * directly and repaint through showSelection, which calls onSelected or unSelected for every child
 * by index. After a tap at most one position is selected, though the adapter's setSelectedList may
 * select several.
 */
package com.taltenia.GongMing.UI.Component.FlowLayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.Set;
import java.util.TreeSet;

/**
 * FlowLayout of the adapter's tags. A tap selects a tag in place of the one selected before, or
 * unselects it when it was selected.
 */
public class TagFlowLayout extends FlowLayout {

    private static final int TAG_MARGIN_DP = 5;

    private TagAdapter<?> mAdapter;

    public TagFlowLayout(Context context) {
        super(context);
    }

    public TagFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TagAdapter<?> getAdapter() {
        return mAdapter;
    }

    public void setAdapter(TagAdapter<?> adapter) {
        mAdapter = adapter;
        removeAllViews();
        if (adapter == null) {
            return;
        }
        adapter.setLayout(this);
        // Example: at density 2.0 the margin is 10 px; the int cast drops any fraction.
        int margin = (int) (TAG_MARGIN_DP * getResources().getDisplayMetrics().density);
        for (int i = 0; i < adapter.getCount(); i++) {
            final int position = i;
            View tagView = adapter.getView(this, i);
            MarginLayoutParams params = new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin, margin, margin);
            tagView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Set<Integer> selected = mAdapter.getSelected();
                    // Example: with 2 selected, tapping 4 leaves only 4, and tapping 4 again
                    // leaves none.
                    boolean wasSelected = selected.contains(position);
                    selected.clear();
                    if (!wasSelected) {
                        selected.add(position);
                    }
                    showSelection();
                }
            });
            addView(tagView, params);
        }
        showSelection();
    }

    /**
     * Positions in ascending order.
     */
    public Set<Integer> getSelectedList() {
        // A copy, so changes to the returned set leave the selection as it is.
        return mAdapter == null ? new TreeSet<Integer>() : new TreeSet<Integer>(mAdapter.getSelected());
    }

    void showSelection() {
        for (int i = 0; i < getChildCount(); i++) {
            // Child index equals adapter position because setAdapter adds one child per position
            // in order.
            if (mAdapter.getSelected().contains(i)) {
                mAdapter.onSelected(i, getChildAt(i));
            } else {
                mAdapter.unSelected(i, getChildAt(i));
            }
        }
    }
}
