/*
 * Stores a record as a map of string attributes and builds typed accessors for id, state, title,
 * update time and timestamp on top of it. Every accessor reads through get and writes through put,
 * so the rule in put that a null value removes the key applies to all setters.
 */
package com.dalteria.common.core;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽象类，所有元素的基类
 *
 */
public abstract class IMr_Dao implements IReaderDao
{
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
	 * Backing store for every accessor; a subclass can read it or replace it directly.
	 */
	protected Map<String, String> attributeMap = new HashMap<String, String>();

    public IMr_Dao()
    {
    }

    public IMr_Dao(Map<String, String> map)
    {
        // Keeps the given map itself rather than a copy, so later put calls also change the
        // caller's map.
        this.attributeMap = map;
    }

    public String get(String key)
    {
        return attributeMap.get(key);
    }
    
    public String get(String key, String defaultValue) {
    	
    	// A value that is null, empty or only whitespace counts as missing and yields
    	// defaultValue.
    	return !StringUtils.isBlank(get(key))?get(key):defaultValue;
    }

    public void put(String key, String value)
    {
    	if(value != null) {
    		attributeMap.put(key, value);
    	} else {
    		attributeMap.remove(key);
    	}
    }

    public String getId() {
		
		return get(ID);
	}
    public void setId(String id)
	{
		put(ID, id);
	}

    public EnumState getState()
    {
    	
    	// A missing or blank state reads as 0; a non-numeric stored value makes Integer.valueOf
    	// throw NumberFormatException.
    	return EnumState.getState(Integer.valueOf(get(STATE, "0")));
    }
    
    public void setState(int state) {
    	
    	put(STATE, String.valueOf(state));
    }
    
    public void setState(EnumState state)
    {
    	
    	setState(state.state);
    }

	public String getName() {

		return this.getClass().getSimpleName();
	}

	public String getTitle() {

		return get(TITLE);
	}

	public void setTitle(String title) {

		put(TITLE, title);
	}
	

	public void setUpdateTime(String updatetime) {
		put(UPDATETIME, updatetime);
	}
	
	public String getTimestamp() {

		return get(TIMESTAMP);
	}

	public Map<String, String> getAttributeMap() {

		return attributeMap;
	}
}
