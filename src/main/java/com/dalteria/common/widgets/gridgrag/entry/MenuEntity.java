package com.dalteria.common.widgets.gridgrag.entry;

import java.io.Serializable;
import java.util.List;

/**
 * One function on the home screen, read with Gson from assets/menulist: id is the function
 * filter that MenuHandler reads, activity the screen it opens; a group holds childs.
 */
public class MenuEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String id;
    private String activity;
    private List<MenuEntity> childs;
    private boolean visible = true;
    private boolean hide;
    private boolean select;
    private boolean longClick;
    private String blacklist;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getActivity() { return activity; }
    public List<MenuEntity> getChilds() { return childs; }
    public void setChilds(List<MenuEntity> childs) { this.childs = childs; }
    public boolean isVisible() { return visible; }
    public boolean isHide() { return hide; }
    public boolean isSelect() { return select; }
    public void setSelect(boolean select) { this.select = select; }
    public boolean isLongClick() { return longClick; }
    public String getBlacklist() { return blacklist; }
}
