/*
 * Maps each record state to its stored integer code and display title. Lookups work by code, by
 * code given as text, or by title, and return null when no constant matches.
 */
package com.dalteria.myblechat.db.dao;

public enum EnumState {
    DELETED(-1,"已删除"),
    INITED(0,""),
    DOING(1,"正在下载"),
    PAUSE(2,"暂停"),
    DONE(3,"已完成"),

    HIDE(4,"隐藏")
    ;
    public int state;
    public String title;

    EnumState(int state,String title) {
        this.state = state;
        this.title = title;
    }

    public static EnumState getState(int state) {
        for (EnumState value : EnumState.values()) {
            if(value.state == state){
                return value;
            }
        }
        return null;
    }
    /**
     * The match is on exact text of the code, so "3" finds DONE, but "03" and " 3" find nothing.
     */
    public static String getTitle(String state) {
        for (EnumState value : EnumState.values()) {
            if(String.valueOf(value.state).equals(state)){
                return value.title;
            }
        }
        return null;
    }
    public static EnumState getState(String title) {
        for (EnumState value : EnumState.values()) {
            if(value.title.equals(title)){
                return value;
            }
        }
        return null;
    }
}
