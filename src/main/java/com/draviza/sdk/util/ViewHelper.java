/*
 * Row-view lookup: the first call for an id runs findViewById, and later calls reuse the stored
 * result.
 */
package com.draviza.sdk.util;

import android.util.SparseArray;
import android.view.View;

/**
 * 列表项的 view 查找，查过的 view 缓存在 convertView 的 tag 里
 */
public class ViewHelper {

    @SuppressWarnings("unchecked")
    public static View findView(View convertView, int id) {
        // A tag of any other type makes this cast throw ClassCastException.
        SparseArray<View> holder = (SparseArray<View>) convertView.getTag();
        if (holder == null) {
            holder = new SparseArray<>();
            convertView.setTag(holder);
        }
        View view = holder.get(id);
        if (view == null) {
            view = convertView.findViewById(id);
            // An id that is not found is stored as null, so each later call searches again.
            holder.put(id, view);
        }
        return view;
    }
}
