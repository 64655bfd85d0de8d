package com.dalteria.common.widgets.gridgrag.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myblechat.R;

import java.util.List;

/**
 * The functions of one home group. In edit mode a function not yet on the home grid shows "＋",
 * and a tap adds it there.
 */
public class MenuChildAdapter extends BaseAdapter {
    private final MenuManageActivity activity;
    private final List<MenuEntity> list;
    private final boolean edit;

    public MenuChildAdapter(MenuManageActivity activity, List<MenuEntity> list, boolean edit) {
        this.activity = activity;
        this.list = list;
        this.edit = edit;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = cell(parent.getContext(), convertView);
        final MenuEntity entity = list.get(position);
        boolean addable = edit && !entity.isSelect();
        cell.setText(addable ? entity.getTitle() + " ＋" : entity.getTitle());
        cell.setTextColor(addable ? Color.rgb(46, 125, 50) : Color.BLACK);
        if (addable) {
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MenuManageActivity.AddMenu(entity);
                }
            });
        } else {
            cell.setOnClickListener(null);
            cell.setClickable(false);
        }
        return cell;
    }

    /** A grid cell: the function's title under the app's icon. */
    static TextView cell(Context context, View convertView) {
        if (convertView instanceof TextView) return (TextView) convertView;
        TextView cell = new TextView(context);
        int pad = (int) (8 * context.getResources().getDisplayMetrics().density);
        cell.setPadding(pad, pad, pad, pad);
        cell.setGravity(Gravity.CENTER);
        cell.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_launcher, 0, 0);
        return cell;
    }
}
