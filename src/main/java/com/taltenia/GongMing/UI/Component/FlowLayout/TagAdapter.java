/*
 * Subclasses build each tag's view in getView and style it in onSelected and unSelected, which do
 * nothing here. The selected positions live in this adapter's set, which TagFlowLayout reads and
 * changes in place.
 */
package com.taltenia.GongMing.UI.Component.FlowLayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Makes the tag views of a TagFlowLayout and keeps which positions are selected.
 */
public abstract class TagAdapter<T> {

    private final List<T> mTagDatas;
    private final Set<Integer> mSelected = new HashSet<>();
    /**
     * Set by TagFlowLayout.setAdapter; until then setSelectedList only stores the positions.
     */
    private TagFlowLayout mLayout;

    public TagAdapter(List<T> datas) {
        mTagDatas = datas;
    }

    public int getCount() {
        return mTagDatas == null ? 0 : mTagDatas.size();
    }

    public T getItem(int position) {
        return mTagDatas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    View getView(FlowLayout parent, int position) {
        return getView(parent, position, getItem(position));
    }

    public void onSelected(int position, View view) {
    }

    public void unSelected(int position, View view) {
    }

    /**
     * Replaces the selection; a layout already showing the tags is updated.
     */
    public void setSelectedList(int... poses) {
        // Duplicates collapse in the set, and a call with no arguments clears the selection.
        mSelected.clear();
        for (int pos : poses) {
            mSelected.add(pos);
        }
        if (mLayout != null) {
            mLayout.showSelection();
        }
    }

    Set<Integer> getSelected() {
        return mSelected;
    }

    void setLayout(TagFlowLayout layout) {
        mLayout = layout;
    }
}
