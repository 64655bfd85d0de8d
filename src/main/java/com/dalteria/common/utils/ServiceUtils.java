/*
 * Reports whether a running service has exactly the given fully qualified class name.
 */
package com.dalteria.common.utils;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtils {

    public static boolean isServiceRunning(Context context, String serviceClsName) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 entries the system returns are checked, so a match beyond that limit
        // is missed.
        for(ActivityManager.RunningServiceInfo service: manager.getRunningServices(100)) {
            if(service.service.getClassName().equals(serviceClsName)) {
                return true;
            }
        }
        return false;
    }
}
