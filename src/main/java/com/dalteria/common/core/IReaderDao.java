/*
 * Declares the attribute key names and the read contract that both map-backed base classes
 * implement: id, name, title, timestamp and the raw attribute map.
 */
package com.dalteria.common.core;

import java.util.Map;

public interface IReaderDao {
	
	
	public final static String ID = "_id";
	public final static String TITLE = "title";
	public final static String TIMESTAMP = "timestamp";
	public final static String UPDATETIME = "updatetime";
	public final static String STATE = "state";
	public final static String IS_HIDE = "ishide";
	public final static String FOLDER_SIZE = "foldersize";
	public final static String AUTHOR = "author";
	public final static String URL = "url";
	public final static String TAGS = "tags";
	public static final String WEBSRC = "websrc";
	
	public String getId();
	
	/**
	 * The implementations shown return the runtime class's simple name, not an attribute.
	 */
	public String getName();
	public String getTitle();
	
	public void setTitle(String title);
	
	public String getTimestamp();
	
	public Map<String, String> getAttributeMap();
}
