/*
 * Keeps a record's columns as strings in the same attribute map as IMr_Dao, adding an update-time
 * getter, a timestamp setter, a tag-list codec and a CSV toString. Tags are stored in the single
 * TAGS string: joined with "#,#" and wrapped in "#", which the getters undo. The map-taking
 * constructor keeps the caller's map itself rather than a copy.
 */
package com.dalteria.myblechat.db.dao;

import com.dalteria.common.csv.CsvUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class Mr_Dao implements IReaderDao {


    protected Map<String,String> attributeMap = new HashMap<>();

    public Mr_Dao() {
    }

    public Mr_Dao(Map<String, String> attributeMap) {
        this.attributeMap = attributeMap;
    }

    public String get(final String key){
        return attributeMap.get(key);
    }
    public String get(final String key, String defaultVal){
        // Null, empty and whitespace-only values all fall back to defaultVal.
        return !StringUtils.isBlank(get(key)) ? get(key) : defaultVal;
    }
    /**
     * Null removes the key, so the map never gets a null value through put.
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
        // A blank state reads as 0, which is INITED. A non-numeric value throws
        // NumberFormatException, and an unknown code returns null.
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
    public String getUpdateTime(){
        return get(UPDATETIME);
    }
    @Override
    public String getTimestamp() {
        return get(TIMESTAMP);
    }

    public void setTimestamp(String timestamp){
        put(TIMESTAMP, timestamp);
    }

    /**
     * Example: {"a","b"} joins to "a#,#b" and is stored as "#a#,#b#". Null or an empty array
     * stores "" rather than removing the key.
     */
    public void setTags(String[] tags) {
        if(tags==null){
            put(TAGS, "");
            return ;
        }
        String newStr = StringUtils.join(tags, "#,#");
        put(TAGS, !StringUtils.isBlank(newStr) ? String.format("#%s#", newStr) : "");
    }
    public String[] getTags() {
        if(StringUtils.isBlank(get(TAGS))){
            return new String[0];
        }
        // Strips one leading and one trailing "#", then splits on "#,#": "#a#,#b#" gives
        // ["a","b"]. A missing or blank value gives an empty array.
        return StringUtils.removeEnd(StringUtils.removeStart(get(TAGS),"#"),"#").split("#,#");
    }
    public static String[] getTags(String attritue) {
        if(StringUtils.isBlank(attritue)){
            return new String[0];
        }
        // Static form for a raw column value; it trims first, so " #a# " gives ["a"].
        return StringUtils.removeEnd(StringUtils.removeStart(attritue.trim(),"#"),"#").split("#,#");
    }

    /**
     * Static counterpart of setTags that returns the encoded string; null or empty input gives "".
     */
    public static String strTags(String[] tags) {
        if(tags==null || tags.length == 0){
            return "";
        }
        String newStr = StringUtils.join(tags, "#,#");
        return !StringUtils.isBlank(newStr) ? String.format("#%s#", newStr) : "";
    }

    public Map<String,String> getAttributeMap(){
        return this.attributeMap;
    }

    @Override
    public String toString() {
        // Only the attribute map is rendered, through CsvUtil.
        return CsvUtil.mapToCsv(attributeMap);
    }
}
