package com.dalteria.common.widgets.gridgrag.adapter;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalteria.common.widgets.gridgrag.DragAdapterInterface;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myblechat.app.MyBLEChatAppcation;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * The user's own home grid. In edit mode each cell shows "－": a tap removes it; a drag reorders.
 * Every change is saved as "UsersTemp", which the finish button makes the saved "Users" grid.
 */
public class DragGridAdapter extends BaseAdapter implements DragAdapterInterface {
    private final MenuManageActivity activity;
    private final MyBLEChatAppcation app;
    private final List<MenuEntity> list;
    private boolean edit;

    public DragGridAdapter(MenuManageActivity activity, MyBLEChatAppcation app, List<MenuEntity> list) {
        this.activity = activity;
        this.app = app;
        this.list = list;
    }

    public void setEdit() {
        edit = true;
        app.saveObject((Serializable) list, "UsersTemp");
        notifyDataSetChanged();
    }

    public void endEdit() {
        edit = false;
        notifyDataSetChanged();
    }

    public boolean getEditStatue() {
        return edit;
    }

    @Override
    public void reOrder(int startPosition, int endPosition) {
        if (startPosition < endPosition) {
            Collections.rotate(list.subList(startPosition, endPosition + 1), -1);
        } else {
            Collections.rotate(list.subList(endPosition, startPosition + 1), 1);
        }
        app.saveObject((Serializable) list, "UsersTemp");
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public MenuEntity getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView cell = MenuChildAdapter.cell(parent.getContext(), convertView);
        final MenuEntity entity = list.get(position);
        cell.setText(edit ? entity.getTitle() + " －" : entity.getTitle());
        cell.setTextColor(edit ? Color.RED : Color.BLACK);
        if (edit) {
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    list.remove(entity);
                    app.saveObject((Serializable) list, "UsersTemp");
                    activity.DelMeun(entity, position);
                }
            });
        } else {
            cell.setOnClickListener(null);
            cell.setClickable(false);
        }
        cell.setGravity(Gravity.CENTER);
        return cell;
    }
}
