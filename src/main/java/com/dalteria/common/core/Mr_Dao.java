/*
 * Holds a record as a string attribute map, with typed accessors for id, state, title, update
 * time, timestamp and tags, and toString renders the whole map through CsvUtil. Tags live in a
 * single attribute as one string. setTags and strTags encode an array and getTags decodes it, so
 * both sides must use the same #,# separator and outer # marks. All setters go through put, where
 * a null value removes the key.
 */
package com.dalteria.common.core;

import com.dalteria.common.csv.CsvUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 抽象类，所有元素的基类
 *
 */
public abstract class Mr_Dao implements IReaderDao
{

	protected Map<String, String> attributeMap = new HashMap<String, String>();

    public Mr_Dao()
    {
    }

    public Mr_Dao(Map<String, String> map)
    {
        // The given map is used directly, not copied.
        this.attributeMap = map;
    }

    public String get(String key)
    {
        return attributeMap.get(key);
    }
    
    public String get(String key, String defaultValue) {
    	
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

    @Override
	public String getId() {
		
		return get(ID);
	}
    public void setId(String id)
	{
		put(ID, id);
	}

    public EnumState getState()
    {
    	
    	// A blank or missing state falls back to "0" before parsing.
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
	
	public String getUpdateTime() {
		return get(UPDATETIME);
	}
	
	public String getTimestamp() {

		return get(TIMESTAMP);
	}
	
	public void setTimestamp(String timestamp) {
		
		put(TIMESTAMP, timestamp);
	}

	public void setTags(String[] tags) {

		if (tags == null) {
			// A null array stores an empty string rather than removing the key, so getTags later
			// returns an empty array.
			put("tags", "");
			return;
		}
		
		String s = StringUtils.join(tags, "#,#");
		if (!StringUtils.isBlank(s)) {

			// For example ["a","b"] joins to a#,#b and is stored as #a#,#b#.
			put("tags", String.format("#%s#", s));
		} else {
			put("tags", "");
		}
	}

	/**
	 * 获取标签
	 * 
	 * @return
	 */
	public String[] getTags() {
		if (StringUtils.isBlank(get("tags")))
			return new String[0];
		else
			return StringUtils.removeEnd(StringUtils.removeStart(get("tags"), "#"), "#").split("#,#");

	}

	/**
	 * 通过tags字符串获取真实的标签列表
	 * 
	 * @param rawTags
	 * @return
	 */
	public static String[] getTags(String rawTags) {
		if (StringUtils.isBlank(rawTags))
			return new String[0];
		else
			return StringUtils.removeEnd(StringUtils.removeStart(rawTags.trim(), "#"), "#").split("#,#");
	}
	
	public static String strTags(String[] tags) {
		String ts = "";
		if (tags == null || tags.length == 0) {
			ts = "";
		} else {
			String s = StringUtils.join(tags, "#,#");
			if (!StringUtils.isBlank(s))
				ts = String.format("#%s#", s);
		}
		return ts;
	}
	public Map<String, String> getAttributeMap() {

		return attributeMap;
	}
	
	

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {

		return CsvUtil.mapToCsv(attributeMap);
	}
}
