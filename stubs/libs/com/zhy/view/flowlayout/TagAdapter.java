// Stand-in for TagAdapter of the zhy flowlayout library (com.zhy:flowlayout-lib; not served by any registry):
// the items of a TagFlowLayout, the view for each, and the positions to show as selected.
package com.zhy.view.flowlayout;

import android.view.View;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class TagAdapter<T> {
    private final List<T> mDatas;
    private final Set<Integer> mSelected = new HashSet<>();
    private TagFlowLayout mLayout;

    public TagAdapter(List<T> datas) {
        mDatas = datas;
    }

    void attach(TagFlowLayout layout) {
        mLayout = layout;
    }

    Set<Integer> getPreCheckedList() {
        return mSelected;
    }

    public int getCount() {
        return mDatas.size();
    }

    public T getItem(int position) {
        return mDatas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);

    /** Replaces the selection of the attached layout with these positions. */
    public void setSelectedList(Set<Integer> set) {
        mSelected.clear();
        mSelected.addAll(set);
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        if (mLayout != null) {
            mLayout.changeAdapter();
        }
    }
}
