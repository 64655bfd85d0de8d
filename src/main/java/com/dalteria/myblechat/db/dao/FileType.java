/*
 * Two kinds, file or folder, each with a stored integer code; getState returns null for any other
 * code.
 */
package com.dalteria.myblechat.db.dao;

public enum FileType {
    FILE(0),
    FOLDER(1);
    public int type;

    FileType(int type) {
        this.type = type;
    }

    public static FileType getState(int type) {
        for (FileType value : FileType.values()) {
            if(value.type == type){
                return value;
            }
        }
        return null;
    }
}
