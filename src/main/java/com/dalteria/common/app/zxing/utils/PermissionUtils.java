/*
 * Wraps Android runtime permission checks and requests, then reads the arrays handed back to the
 * permission callback. Activity requests go through ActivityCompat and Fragment requests through
 * the fragment itself, so each result arrives in that component's own onRequestPermissionsResult.
 * The two requestPermissionsResult overloads then decide from those arrays whether the permissions
 * were granted.
 */
package com.dalteria.common.app.zxing.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

public class PermissionUtils {

    /**
     * Throwing here stops instances from being made even by reflection; the class is used only
     * through its static methods.
     */
    private PermissionUtils(){
        throw new AssertionError();
    }

    /**
     * 判断 任意一个权限是否已经获取
     */
    public static boolean checkPermission(Context context, String permission) {
        int checkSelfPermission = ActivityCompat.checkSelfPermission(context, permission);
        // Only PERMISSION_GRANTED gives true; a denied permission gives false.
        return checkSelfPermission == PackageManager.PERMISSION_GRANTED ? true : false;
    }

    public static void requestPermission(Activity activity, String permission,
                                         int requestCode) {
        // The single permission is wrapped in a one-element array so that it shares the array
        // path.
        requestPermissions(activity, new String[] { permission }, requestCode);
    }

    public static void requestPermission(Fragment that, String permission,
                                         int requestCode) {
        requestPermissions(that, new String[] { permission }, requestCode);
    }

    public static void requestPermissions(Activity activity,
                                          String[] permissions, int requestCode) {
        // 第二个参数是一个字符串数组,里面写的是你要申请的权限,
        // 可以设置申请一个权限也可以设置申请多个权限
        // 最后一个参数是唯一码,在回调方法中会用到
        // 执行申请权限,会弹出对话框,用户选择授权还是拒绝
        ActivityCompat
                .requestPermissions(activity, permissions, requestCode);
    }

    public static void requestPermissions(Fragment that, String[] permissions,
                                          int requestCode) {
        // Calling the fragment's own method sends the callback to the fragment rather than to its
        // host activity.
        that.requestPermissions(permissions, requestCode);
    }

    /**
     * 判断是申请权限是否通过
     */
    public static boolean requestPermissionsResult(String permission,
                                                   String[] permissions, int[] grantResults) {
        // Returns true on the first entry whose name matches and whose result is granted. With
        // {CAMERA, STORAGE} and {GRANTED, DENIED}, CAMERA gives true and STORAGE gives false; a
        // name that is absent, or empty arrays, give false. permission must not be null.
        int length = permissions.length;
        for (int i = 0; i < length; i++) {
            if (permission.equals(permissions[i])
                    && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断是申请权限是否通过
     */
    public static boolean requestPermissionsResult(String[] permissions,
                                                   String[] permissions2, int[] grantResults) {
        // grantResults is indexed in parallel with permissions2. Each returned name that matches
        // any requested name must be granted, and other names are ignored, so an empty result
        // yields true.
        int length = permissions2.length;
        for (int i = 0; i < length; i++) {
            for (int j = 0; j < permissions.length; j++) {
                if (permissions[j].equals(permissions2[i])) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
