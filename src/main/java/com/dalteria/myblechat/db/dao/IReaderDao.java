/*
 * Contract for records that hold their columns as string attributes. It fixes the shared
 * column-name keys and the accessors for id, name, title, timestamp and the raw attribute map;
 * Mr_Dao and IMr_Dao implement it over a HashMap.
 */
package com.dalteria.myblechat.db.dao;

import java.util.Map;

public interface IReaderDao {
    //创建表
    public static final String ID = "_id";
    public static final String TITLE = "title";
    public static final String UPDATETIME = "updatetime";
    public static final String TAGS = "tags";
    public static final String STATE = "state";
    public static final String TIMESTAMP = "timestamp"; //时间戳
    public static final String IS_HIDE = "ishide";

    public static final String WEBSRC = "websrc";
    public static final String AUTHOR = "author";

    public static final String URL = "url";
    public static final String FOLDER_SIZE = "foldersize";
    public String getId();
    String getName();

    String getTitle();
    void setTitle(String title);

    public Map<String,String> getAttributeMap();

    String getTimestamp();


}
