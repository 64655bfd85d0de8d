/*
 * Keeps file chooser settings as string key-value pairs in one map, with overload pairs where the
 * version taking an argument writes a key and the one without reads it. Booleans are stored as
 * "true"/"false" text and read back as true only on an exact "true", so a missing key reads as
 * false. toCsv serializes the whole map through CsvUtil, and the order-by setting is itself a
 * nested CSV value of two items.
 */
package com.dalteria.common.widgets.filechooser;

import com.dalteria.common.csv.CsvUtil;

import java.util.HashMap;
import java.util.Map;

public class FileChooserConfigCsv{
	
	static final String KEY_DIRECTORYNAME="directoryName";
	static final String KEY_INITIALDIRECTORY="initialDirectory";
	static final String KEY_ALLOWREADONLYDIRECTORY="allowReadOnlyDirectory";
	static final String KEY_ALLOWNEWDIRECTORYNAMEMODIFICATION="allowNewDirectoryNameModification";
	static final String KEY_ALLOW_DISPLAY_SYSDIR="allowDisplaySystemDir";
	static final String KEY_ORDER_BY = "orderBy";
	private Map<String, String> attributeMap = new HashMap<String, String>();
	
	public FileChooserConfigCsv() { }

	/**
	 * Uses the given map itself as the store, so later writes land in the caller's map; a null map
	 * makes every accessor throw.
	 */
	public FileChooserConfigCsv(Map<String, String> attributeMap) {
		super();
		this.attributeMap = attributeMap;
	}
	
	public void newDirectoryName(String newDirectoryName){
		attributeMap.put(KEY_DIRECTORYNAME, newDirectoryName);
	}
	
	public String newDirectoryName(){
		return attributeMap.get(KEY_DIRECTORYNAME);
	}
	
	public void initialDirectory(String initialDirectory){
		attributeMap.put(KEY_INITIALDIRECTORY, initialDirectory);
	}
	
	public String initialDirectory(){
		return attributeMap.get(KEY_INITIALDIRECTORY);
	}
	
	public void allowReadOnlyDirectory(boolean allowReadOnlyDirectory){
		attributeMap.put(KEY_ALLOWREADONLYDIRECTORY, String.valueOf(allowReadOnlyDirectory));
	}

	public boolean allowReadOnlyDirectory(){
		return "true".equals(attributeMap.get(KEY_ALLOWREADONLYDIRECTORY));
	}
	
	public boolean allowNewDirectoryNameModification(){
		return "true".equals(attributeMap.get(KEY_ALLOWNEWDIRECTORYNAMEMODIFICATION));
	}
	
	public void allowNewDirectoryNameModification(boolean allowNewDirectoryNameModification){
		attributeMap.put(KEY_ALLOWNEWDIRECTORYNAMEMODIFICATION, String.valueOf(allowNewDirectoryNameModification));
	}
	
	public boolean allowDisplaySystemFile(){
		
		return "true".equals(attributeMap.get(KEY_ALLOW_DISPLAY_SYSDIR));
	}
	
	public void allowDisplaySystemFile(boolean allowDisplaySystemFile){
		attributeMap.put(KEY_ALLOW_DISPLAY_SYSDIR, String.valueOf(allowDisplaySystemFile));
	}
	
	public String toCsv() {
		return CsvUtil.mapToCsv(attributeMap);
		
	}

	/**
	 * Field and direction, for example "name" and "asc", are stored together as one CSV string
	 * under a single key, which getOrderBy splits back into an array.
	 */
	public void setOrderBy(String orderBy, String order) {
		attributeMap.put(KEY_ORDER_BY, CsvUtil.stringArrayToCsv(new String[]{orderBy, order}));
	}

	public String[] getOrderBy() {
		return CsvUtil.csvToStringArray(attributeMap.get(KEY_ORDER_BY));
	}
}
