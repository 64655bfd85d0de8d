/*
 * Small helpers over Build, PackageManager and Resources: a manufacturer check, this app's version
 * name and code read from its own PackageInfo, and resource name and id lookups.
 */
package com.dalteria.myblechat.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class AndroidUtils {

    public static boolean isMIUI() {
        // Compares Build.MANUFACTURER with one maker string, ignoring case.
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getLocalVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // Gives an empty string when the package info can't be read, just as getLocalVersion gives
        // 0.
        return info == null ? "" : info.versionName;
    }

    public static int getLocalVersion(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    /** The name of resource id in R.type, e.g. "mMeter" for R.id.mMeter. */
    public static String getRFieldName(String type, int id, Context context) {
        return context.getResources().getResourceEntryName(id);
    }

    /** The id of R.type.name, or 0 when there is none. */
    public static int getRFieldValue(String type, String name, Context context) {
        // Looks the name up under the given type in this app's package, e.g. type "id" with name
        // "mMeter".
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * Flag 0 asks for no extra details. NameNotFoundException becomes null, which both version
     * getters turn into a default.
     */
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
