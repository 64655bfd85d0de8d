/*
 * Base record that keeps every column as a string in attributeMap, with typed accessors for id,
 * state, title, update time and timestamp built on the generic get and put. Subclasses such as
 * Mr_Message add their own columns through those same two methods. The map is the only stored
 * state, and getAttributeMap hands it out live.
 */
package com.dalteria.myblechat.db.dao;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class IMr_Dao implements IReaderDao {
    public static final String FOLDER_SIZE = "foldersize";
    public static final String ID = "_id";
    public static final String IS_HIDE = "ishide";
    public static final String STATE = "state";
    public static final String TAGS = "tags";
    public static final String TIMESTAMP = "timestamp";
    public static final String TITLE = "title";
    public static final String UPDATETIME = "updatetime";
    public static final String URL = "url";

    /**
     * The map-taking constructor replaces this with the caller's map itself, so later puts change
     * the caller's map too.
     */
    protected Map<String,String> attributeMap = new HashMap<>();

    public IMr_Dao() {
    }

    public IMr_Dao(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    public String get(final String key){
        return attributeMap.get(key);
    }
    /**
     * Blank counts as absent: a null, empty or whitespace-only value yields defaultVal.
     */
    public String get(final String key, String defaultVal){
        return !StringUtils.isBlank(get(key)) ? get(key) : defaultVal;
    }
    /**
     * Null removes the key instead of storing null, so get gives null both for keys never set and
     * for keys cleared.
     */
    public void put(final String key, String val){
        if(val !=null){
            attributeMap.put(key, val);
        }else{
            attributeMap.remove(key);
        }
    }
    //*****************************************************************************
    //*                     重写以及扩展方法
    //*****************************************************************************
    @Override
    public String getId() {
        return get(ID);
    }

    public void setId(String id) {
         put(ID, id);
    }
    public EnumState getState(){
        // A missing or blank state reads as "0", which is INITED. A non-numeric value makes
        // Integer.valueOf throw NumberFormatException, and a number no constant uses gives null.
        return EnumState.getState(Integer.valueOf(get(STATE,"0")));
    }

    public void setState(int state){
        put(STATE, String.valueOf(state));
    }

    public void setState(EnumState state) {
        setState(state.state);
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getTitle() {
        return get(TITLE);
    }

    @Override
    public void setTitle(String title) {
        put(TITLE, title);
    }
    public void setUpdateTime(String time){
        put(UPDATETIME, time);
    }

    @Override
    public String getTimestamp() {
        return get(TIMESTAMP);
    }

    @Override
    public Map<String, String> getAttributeMap() {
        return this.attributeMap;
    }
}
