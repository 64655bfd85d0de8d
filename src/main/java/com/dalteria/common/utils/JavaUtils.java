/*
 * Static helpers for enum arrays, String arrays and timestamp-based ID strings. No state is
 * shared, so each method works on its arguments alone, and the array helpers return early on null
 * input.
 */
package com.dalteria.common.utils;

import org.apache.commons.lang3.StringUtils;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class JavaUtils {
    /**
     * Names come from toString(), so an enum that overrides it yields that text rather than its
     * declared name.
     */
    public static String[] getEnumNames(Enum[] values) {
        int size = values.length;
        String[] nameVals = new String[size];
        for(int i = 0; i < size; i++) {
            Enum val = values[i];
            nameVals[i] = val.toString();
        }
        return nameVals;
    }

    /**
     * Matches on name() and returns the first match's ordinal, so "B" in [A, B] gives 1; no match
     * or a null name gives -1.
     */
    public static int getEnumValue(Enum[] values, String name) {
        for(int i = 0; i<values.length; i++) {
            Enum val = values[i];
            if(val.name().equals(name)) {
                return val.ordinal();
            }
        }
        return -1;
    }

    public static String[] append(String[] strs, String... strs2) {
        if(strs != null && strs2 != null) {
            String[] mergeStrs = new String[strs.length + strs2.length];
            System.arraycopy(strs, 0, mergeStrs, 0, strs.length);
            for(int i = 0; i < strs2.length; i++) {
                mergeStrs[strs.length + i] = strs2[i];
            }
            return mergeStrs;
        }
        // If either array is null, the first array is returned unchanged, possibly null.
        return strs;
    }

    public static boolean has(String[] strs, String str) {
        if(strs == null || StringUtils.isBlank(str)) {
            return false;
        }
        for(String s: strs) {
            if(s.equals(str)) {
                return true;
            }
        }
        return false;
    }

    public static String[] mergeStrs(String[] srcStrs, String... strs) {

        if(strs == null || strs.length == 0) {
            return null;
        }
        // The HashSet drops duplicates and order, so ["a","b"] merged with "b","c" gives three
        // items in no fixed order.
        Set<String> sets = new HashSet<>(Arrays.asList(srcStrs));
        for(int i = 0; i < strs.length; i++) {
            sets.add(strs[i]);
        }
        return sets.toArray(new String[0]);
    }

    public static String createUUID() {
        Random random = new Random();
        DecimalFormat formatter = new DecimalFormat("1000000");
        // The result is the current epoch milliseconds followed by a formatted random number below
        // 1000000.
        return String.format("%s%s", System.currentTimeMillis(), formatter.format(random.nextInt(1000000)));
    }

}
