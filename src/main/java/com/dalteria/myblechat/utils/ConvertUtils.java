/*
 * Converts between ints and 4-byte big-endian arrays, and builds fixed-width strings by zero- or
 * space-padding. toInt and int2bytes are inverses: int2bytes(258) gives {0,0,1,2}, and toInt reads
 * that back as 1*256+2 = 258.
 */
package com.dalteria.myblechat.utils;

public class ConvertUtils {

    /**
     * 将4字节的byte[]（大端）转换为int
     *
     * @param b byte[]
     * @return int
     */
    public static int toInt(byte[] b) {
        int s;
        try {
            int[] a = new int[4];
            for (int i = 0; i < 4; i++) {
                a[i] = b[i];
                // Java bytes are signed, so adding 256 maps -1 (0xFF) back to 255 before it is
                // weighted.
                if (a[i] < 0) {
                    a[i] = a[i] + 256;
                }
            }

            // When the first byte is 128 or more, the sum overflows into the matching negative
            // int. For {FF,FF,FF,FF}, the terms 255*16777216 wraps to -16777216, then adding the
            // remaining terms gives -65536, then -256, then -1.
            s = a[0] * 256 * 256 * 256 + a[1] * 256 * 256 + a[2] * 256 + a[3];
        } catch (Exception e) {
            // An array that is null or shorter than 4 bytes throws while being read, and the
            // method returns 0 instead.
            s = 0;
            e.printStackTrace();
        }
        return s;
    }

    /**
     * 8位1字节
     * 将一个int数字转换为byte[]的数组
     *
     * @param intValue int数字
     * @return byte[]的数组
     */
    public static byte[] int2bytes(int intValue) {
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Shifts of 24, 16, 8 and 0 put the most significant byte first, and the cast keeps
            // only the low 8 bits of each.
            b[i] = (byte) (intValue >>> (24 - i * 8));
        }
        return b;
    }

    /**
     * 返回Object对象中的字符串值
     * @param obj obj
     * @return 字符串
     */
    public static String ObjectToString(Object obj) {
        if (obj == null) {
            return "";
        }
        return String.valueOf(obj);
    }

    public static String getMsgLength(int msgLength, int digit) {
        String temp = String.valueOf(msgLength);
        int length1 = temp.length();
        // Left-pads with zeros to digit characters. For example, (42,5) gives "00042", while a
        // longer number is returned untouched, so (12345,3) gives "12345".
        if (length1 == digit) {
            return temp;
        } else if (length1 < digit) {
            String space = "";

            while (digit > length1) {
                space = space + "0";
                digit--;
            }

            temp = space + temp;
        }
        return temp;
    }

    public static String setValue(String value, String length, String jType) {
        int lenght = Integer.parseInt(length);
        int len = lenght - value.length();
        // For jType "int", padding is leading zeros, and for any other type it is trailing spaces.
        // For example, ("7","3","int") gives "007" and ("ab","4","str") gives "ab  ". Values
        // longer than length are not cut.
        if (value.length() < lenght) {
            for (int i = 0; i < len; i++) {
                if ("int".equals(jType)) {
                    value = "0" + value;
                } else {
                    value = value + " ";
                }
            }
        }
        return value;
    }
}
