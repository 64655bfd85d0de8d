/*
 * Wraps Apache Commons IO file operations so callers get a boolean: copies report an IOException
 * through CrashHandler and return false, and deletes never throw.
 */
package com.dalteria.common.utils;

import android.content.Context;
import android.net.Uri;

import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Copying, deleting and showing files and folders; a failure is reported and answered false.
 */
public class DocumentsUtils {

    public static boolean copyFile(Context context, File src, File dst) {
        try {
            // Overwrites dst if it exists and creates its parent folders as needed.
            org.apache.commons.io.FileUtils.copyFile(src, dst);
            return true;
        } catch (IOException e) {
            CrashHandler.getInstance().handleException(e);
            return false;
        }
    }

    public static boolean copyDirectory(File src, File dst) {
        try {
            // Copies the whole tree; files already in dst are overwritten.
            org.apache.commons.io.FileUtils.copyDirectory(src, dst);
            return true;
        } catch (IOException e) {
            CrashHandler.getInstance().handleException(e);
            return false;
        }
    }

    public static boolean delete(Context context, File file) {
        // deleteQuietly removes folders recursively too, so delete and deleteDirectory act alike;
        // it returns false on null or any failure.
        return org.apache.commons.io.FileUtils.deleteQuietly(file);
    }

    public static boolean deleteDirectory(Context context, File dir) {
        return org.apache.commons.io.FileUtils.deleteQuietly(dir);
    }

    public static void openAssignFolder(Context context, Uri uri) {
        FileUtils.openAssignFolder(context, uri);
    }
}
