/*
 * Null-safe checks for whether an object array has no elements.
 */
package com.dalteria.common.utils;

public class ArrayUtils {

	public static boolean isNotEmpty(Object[] array){
		return !isEmpty(array);
	}
	
	public static boolean isEmpty(Object[] array){
		return array == null || array.length == 0;
	}
}
