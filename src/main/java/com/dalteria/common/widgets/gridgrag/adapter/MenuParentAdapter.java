/*
 * Shows menu groups in an expandable list where each group opens into a single four-column grid of
 * its child entries. Group headers show the entry title through a recycled view holder. Each child
 * row gets a new MenuChildAdapter built with the current edit flag, and the grid sends clicks and
 * long clicks back to this adapter. Those handlers open an entry through the activity's openUrl,
 * taking the entry's long-click flag and a manufacturer blacklist into account. setEdit and
 * endEdit toggle the flag and redraw.
 */
package com.dalteria.common.widgets.gridgrag.adapter;

import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.MyGridView;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.utils.ToastUtils;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class MenuParentAdapter extends BaseExpandableListAdapter implements OnItemClickListener,OnItemLongClickListener{

    private MenuManageActivity mContext;
    private List<MenuEntity> addressProvincesList = null;
    private LayoutInflater inflater;
    private MenuChildAdapter adapter;
    /**
     * Edit flag handed to every new MenuChildAdapter; changed only by setEdit and endEdit.
     */
    private boolean IsEdit;

    public MenuParentAdapter(MenuManageActivity context,
                             List<MenuEntity> addressProvincesList) {
        this.mContext = context;
        this.addressProvincesList = addressProvincesList;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Returns the group's whole child list and ignores childPosition, because each group has
        // exactly one child row that holds all its entries.
        return addressProvincesList.get(groupPosition).getChilds();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    private MyGridView toolbarGrid;

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, so its child adapter always carries the current
        // edit flag after a redraw.
        convertView = inflater.inflate(R.layout.items_cate_grid_child, null);
        toolbarGrid = (MyGridView)convertView.findViewById(R.id.gv_toolbar);
        toolbarGrid.setNumColumns(4);
        toolbarGrid.setGravity(Gravity.CENTER);
        adapter = new MenuChildAdapter(mContext,addressProvincesList.get(groupPosition).getChilds(), IsEdit);
        toolbarGrid.setAdapter(adapter);
        // Both listeners point back to this adapter, so taps in any group's grid reach onItemClick
        // and onItemLongClick.
        toolbarGrid.setOnItemClickListener(this);
        toolbarGrid.setOnItemLongClickListener(this);
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child per group: the grid row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return addressProvincesList.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return addressProvincesList.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        GroupViewHolde holde;
        // Reuses a recycled header view and the holder stored in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.items_cate_parent, null);
            holde = new GroupViewHolde();
            holde.tv_item_cate_name = (TextView) convertView.findViewById(R.id.tv_item_cate_name);
            convertView.setTag(holde);
        } else {
            holde = (GroupViewHolde) convertView.getTag();
        }
        holde.tv_item_cate_name.setText(addressProvincesList.get(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    class GroupViewHolde {
        TextView tv_item_cate_name;
        ImageView iv_items_cate_pic;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The entry comes from the grid's own adapter, not from addressProvincesList.
        final MenuEntity menu = (MenuEntity) parent.getItemAtPosition(position);
        if(menu != null) {
            try {
                // Entries flagged for long click are not opened by a short tap; a toast is shown
                // instead.
                if (menu.isLongClick()) {
                    ToastUtils.show(parent.getContext(),"请长按打开");
                } else {
                    if(isAdapterFor(menu)){
                        mContext.openUrl(menu);
                    }else {
                        ToastUtils.show(parent.getContext(),"当前机型不支持该功能");
                    }
                }
            }catch (Exception e){
                CrashHandler.getInstance().handleException(e);
            }
        }
    }

    /**
     * Returns false only when both the blacklist and Build.MANUFACTURER are non-empty and the
     * lowercased blacklist contains the lowercased manufacturer. For example, blacklist
     * "Xiaomi,Huawei" with manufacturer "huawei" gives false, while "samsung" gives true.
     */
    private boolean isAdapterFor(MenuEntity menu) {
        String blacklist = menu.getBlacklist();
        if(StringUtils.isEmpty(blacklist)){
            return true;
        }

        String manufacturer = android.os.Build.MANUFACTURER;
        if(StringUtils.isEmpty(manufacturer)){
            return true;
        }else{
            if(blacklist.toLowerCase().contains(manufacturer.toLowerCase())){
                return false;
            }else{
                return true;
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final MenuEntity menu = (MenuEntity) parent.getItemAtPosition(position);
        if(menu != null) {
            try {
                // Returning true consumes the long press. Other entries return false so the grid
                // handles the press normally.
                if (menu.isLongClick()) {
                    mContext.openUrl(menu);
                    return true;
                }
            }catch (Exception e){
                CrashHandler.getInstance().handleException(e);
            }
        }
        return false;
    }

    public void setEdit(){
        IsEdit = true;
        // Redrawing rebuilds each child row and its MenuChildAdapter with the new flag.
        this.notifyDataSetChanged();
    }

    public void endEdit(){
        IsEdit = false;
        this.notifyDataSetChanged();
    }
}
