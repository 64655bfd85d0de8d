/*
 * Small helpers over enum arrays and string arrays: converting enums to names or ordinals,
 * appending to an array, testing membership and merging arrays without duplicates.
 */
package com.dalteria.myblechat.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class JavaUtils {
    /**
     * 枚举类型转换为字符串数组
     *
     * @param enums enums
     * @return String[]
     */
    public static String[] getEnumNames(Enum[] enums) {
        String[] names = new String[enums.length];
        for (int i = 0; i < names.length; i++) {
            // Uses toString, which an enum can override, whereas getEnumValue matches on name(),
            // so the two results can differ for the same constant.
            names[i] = enums[i].toString();
        }
        return names;
    }

    public static int getEnumValue(Enum[] enums, String clsName) {
        for (int i = 0; i < enums.length; i++) {
            if (enums[i].name().equals(clsName)) return enums[i].ordinal();
        }
        // Returns -1 when no constant's name() equals clsName exactly.
        return -1;
    }

    /**
     * 追加字符串数组
     * @param sourceArray 原来数组
     * @param inputArray 新增项
     * @return 数组
     */
    public static String[] append(String[] sourceArray, String... inputArray) {
        // If either argument is null, sourceArray itself is returned unchanged, which may be null.
        if(sourceArray == null || inputArray == null) return sourceArray;
        String[] array = new String[inputArray.length + sourceArray.length];

        System.arraycopy(sourceArray, 0, array, 0, sourceArray.length);//数组拷贝

        for(int i=0; i<inputArray.length; i++) {
            // Order and duplicates are kept, so append({"a"},"b","a") gives {"a","b","a"}.
            array[sourceArray.length + i] = inputArray[i];
        }
        return array;
    }

    /**
     * 判断字符串数组中是否含有某项
     * @param sourceArray sourceArray
     * @param v v
     * @return boolean
     */
    public static boolean has(String[] sourceArray, String v) {
        // A null array or a blank v returns false before any element is compared.
        if(sourceArray == null || StringUtils.isBlank(v)) return false;
        boolean sign = false;
        for (String s : sourceArray) {
            if (s.equals(v)) {
                sign = true;
                break;
            }
        }
        return sign;
    }

    /**
     * 合并字符串数组（去掉重复项）
     * @param appendSrcs 追加源
     * @param strs 项
     * @return 合并后字符串数组
     */
    public static String[] mergeStrs(String[] appendSrcs, String... strs) {
        // Returns null whenever strs is empty, even if appendSrcs has items. The result follows
        // HashSet iteration order rather than input order, and duplicates are dropped.
        if (strs == null || strs.length == 0) return null;
        Set<String> set = new HashSet<>(Arrays.asList(appendSrcs));
        for (int i = 0; i < strs.length; i++) {
            set.add(strs[i]);
        }
        return set.toArray(new String[0]);
    }
}
