/*
 * Extends commons-lang3 StringUtils so callers get its helpers and isDouble from one class.
 */
package com.dalteria.myblechat.utils;

/**
 * commons-lang3's StringUtils, plus isDouble for the converter's fields.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {

    public static boolean isDouble(String str) {
        if (isBlank(str)) return false;
        try {
            // Accepts anything Double.parseDouble does, such as "1e3", "NaN" or a number with
            // surrounding spaces.
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
