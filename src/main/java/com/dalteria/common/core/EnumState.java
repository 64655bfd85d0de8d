/*
 * Maps download-item states to numeric codes and display titles, with linear lookups that return
 * null when nothing matches.
 */
package com.dalteria.common.core;

public enum EnumState {
	/**
	 * 已删除 -1<br/>
	 * 初始化 0<br/>
	 * 正在下载 1，	<br/>
	 * 暂停2<br/>
	 * 已完成3<br/>
	 * 隐藏4<br/>
	 */
	DELETED(-1,"已删除"), 
	INITED(0,""), 
	DOING(1,"正在下载"), 
	PAUSE(2,"暂停"), 
	DONE(3,"已完成"),
	HIDE(4,"隐藏")
	;
	
	 /*枚举成员变量*/
    public int state;
    public String title;

    private EnumState(int state,String title){
        this.state = state;
        this.title = title;
    }
	
	/**
	 * Returns the code as a decimal string, for example "3" for DONE, which is the form getTitle
	 * expects.
	 */
	public String getState() {
		return String.valueOf(state);
	}
	
	public static EnumState getState(int state) {
		EnumState[] enums = values();
		for (EnumState type : enums) {
			if ( type.state == state ) {
				return type;
			}
		}
		return null;
	}

	public static String getTitle(String state) {
		EnumState[] enums = values();
		for (EnumState type : enums) {
			if ( String.valueOf(type.state).equals(state) ) {
				return type.title;
			}
		}
		return null;
	}
	
	/**
	 * Matches on the title, not the code, so getState("3") returns null while getState(3) returns
	 * DONE.
	 */
	public static EnumState getState(String title) {
		EnumState[] enums = values();
		for (EnumState type : enums) {
			if ( type.title.equals(title) ) {
				return type;
			}
		}
		return null;
	}
	
}
