/*
 * Contract for list adapters whose rows are string maps: lookup by position or by key and value,
 * add, replace, merge, removal by index or id, progress marking and full refresh.
 * DefaultRecyclerViewAdapter implements it and exposes itself through its ViewHolder.
 */
package com.dalteria.myblechat.core;

import java.util.List;
import java.util.Map;

public interface IViewAdapter {
    String getValueAt(int position);

    boolean removeItem(String msg_id);

    Map<String, String> getData(int position);

    void addItem(int pos, Map<String, String> item);

    void setItem(final int pos, final Map<String, String> item);

    void updateItem(int i, Map<String, String> item);

    boolean hasItem(String key, String value);

    void updateProgress(int index, String msg);

    void refreshItems();

    void removeItem(int i);

    List<Map<String, String>> getDataMaps();

    int getItemCount();
}
