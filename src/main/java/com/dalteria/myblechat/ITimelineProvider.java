/*
 * Methods a timeline list host exposes: item clicks with their view holder, a set of selected
 * positions tied to an ActionMode, offline tasks per feed item, and refreshing by URL or scrolling
 * to a position.
 */
package com.dalteria.myblechat;

import android.view.View;

import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Map;
import java.util.Set;

public interface ITimelineProvider {

    public void addOrRemove(View view,int position);

    public ActionMode getActionMode();
    boolean onClick(View view, Map<String, String> feedItem, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position);

    Set<Integer> getPositionSet();

    public RecyclerView getRecyclerView();

    boolean startOfflineTask(Map<String,String> feedItem,int what);

    public void refreshAdapter(String url);

    public void scrollToPosition(int position);
}
