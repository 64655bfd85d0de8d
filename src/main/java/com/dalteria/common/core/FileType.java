/*
 * Marks an entry as a file (0) or a folder (1); getState maps a code back to its constant, or
 * returns null for any other code.
 */
package com.dalteria.common.core;

public enum FileType {
	FILE(0),FOLDER(1);
	public int type;
	private FileType(int type){this.type = type;}
	public static FileType getState(int type) {
		FileType[] enums = values();
		for (FileType et : enums) {
			if ( et.type == type ) {
				return et;
			}
		}
		return null;
	}
}
