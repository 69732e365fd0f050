/*
 * Generic RecyclerView adapter that keeps its rows in items. Subclasses create and bind the view
 * holders, and the base class forwards the adapter callbacks to them.
 */
package com.draviza.sdk.customerservice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView 适配器基类，数据放在 items 中
 */
public abstract class BaseAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected List<T> items = new ArrayList<>();
    private Context context;

    public List<T> getData() {
        return items;
    }

    public void setData(List<T> data) {
        // Keeps the caller's list object itself, with no copy, and then redraws every row.
        items = data;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void clearData() {
        // clearData and addItem change the list without notifying the RecyclerView, so callers
        // must send the notification themselves.
        items.clear();
    }

    public void addItem(int position, T item) {
        items.add(position, item);
    }

    public Context getContext() {
        return context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Taken from the first parent seen here, so getContext returns null until a row view has
        // been created.
        context = parent.getContext();
        return createItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder(holder, position);
    }

    public abstract void bindItemViewHolder(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, int viewType);
}
