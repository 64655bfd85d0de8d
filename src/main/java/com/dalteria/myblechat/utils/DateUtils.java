package com.dalteria.myblechat.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /** The layout of SQLite's CURRENT_TIMESTAMP, which the tables use for updatetime. */
    public static final String TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    public static String getCurrentDate(String pattern) {
        return formatLastModified(System.currentTimeMillis(), pattern);
    }

    public static String getCurrentTime() {
        return getCurrentDate(TIME_PATTERN);
    }

    public static String formatLastModified(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * A time as "刚刚", "n分钟前", "n小时前", "n天前", or its date when older than a month; a value
     * that is not a time comes back as it is.
     */
    public static String getFuzzy2(String time) {
        Date date;
        try {
            date = new SimpleDateFormat(TIME_PATTERN, Locale.getDefault()).parse(time);
        } catch (ParseException | NullPointerException e) {
            return time == null ? "" : time;
        }
        long minutes = (System.currentTimeMillis() - date.getTime()) / 60000;
        if (minutes < 1) return "刚刚";
        if (minutes < 60) return minutes + "分钟前";
        if (minutes < 24 * 60) return minutes / 60 + "小时前";
        if (minutes < 30 * 24 * 60) return minutes / (24 * 60) + "天前";
        return time.substring(0, 10);
    }
}
