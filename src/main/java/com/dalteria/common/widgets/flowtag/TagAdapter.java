package com.dalteria.common.widgets.flowtag;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;

import com.dalteria.myblechat.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The tags of a FlowTagLayout, one view each from the item layout. With canAdd(true) the last
 * cell is a field: text typed there and confirmed becomes a new tag through notifyItemAdd.
 */
public class TagAdapter<T> extends BaseAdapter {
    private final Context context;
    private final int layoutId;
    private final List<T> dataList = new ArrayList<>();
    private boolean canAdd;

    public TagAdapter(Context context) {
        this(context, R.layout.tag_recycler_item);
    }

    public TagAdapter(Context context, int layoutId) {
        this.context = context;
        this.layoutId = layoutId;
    }

    public void canAdd(boolean canAdd) {
        this.canAdd = canAdd;
        notifyDataSetChanged();
    }

    public List<T> getDataList() {
        return dataList;
    }

    public void add(T item) {
        if (!dataList.contains(item)) {
            dataList.add(item);
            notifyDataSetChanged();
        }
    }

    public void remove(T item) {
        dataList.remove(item);
        notifyDataSetChanged();
    }

    public void onlyAddAll(List<T> items) {
        for (T item : items) {
            if (!dataList.contains(item)) dataList.add(item);
        }
        notifyDataSetChanged();
    }

    public void clearAndAddAll(List<T> items) {
        dataList.clear();
        onlyAddAll(items);
    }

    boolean isAddButton(int position) {
        return canAdd && position == dataList.size();
    }

    @Override
    public int getCount() {
        return dataList.size() + (canAdd ? 1 : 0);
    }

    @Override
    public T getItem(int position) {
        return dataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (isAddButton(position)) return buildAddBtn();
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        TextView text = view instanceof TextView ? (TextView) view : (TextView) view.findViewById(R.id.tv_tag);
        text.setText(String.valueOf(dataList.get(position)));
        return view;
    }

    /** The add cell: a field that adds its text as a tag when confirmed. */
    protected View buildAddBtn() {
        final EditText input = new EditText(context);
        input.setHint("+ 标签");
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            String text = v.getText().toString().trim();
            if (!text.isEmpty()) notifyItemAdd(v, text);
            return true;
        });
        return input;
    }

    /** A tag typed into the add cell. */
    @SuppressWarnings("unchecked")
    public void notifyItemAdd(View anchor, String text) {
        add((T) text);
    }

    public void onItemClick(View convertView, int position) {
    }

    public void onLongClick(View convertView, int position) {
    }
}
