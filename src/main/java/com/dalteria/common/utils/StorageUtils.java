/*
 * Finds and creates app-private and public storage folders, falling back to internal storage when
 * external storage is missing. Also builds file Uris in the public Download folder, deletes by
 * Uri, and copies files into public Pictures.
 */
package com.dalteria.common.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.dalteria.myblechat.utils.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * The app's folders on external storage and the public Download and Pictures folders.
 */
public class StorageUtils {

    public static File getExternalFilesDir(Context context) {
        return getExternalFilesDir(context, null);
    }

    public static File getExternalFilesDir(Context context, String subDir) {
        File dir = context.getExternalFilesDir(subDir);
        // getExternalFilesDir returns null when external storage is unavailable; the internal
        // files folder is used instead.
        if (dir == null) dir = new File(context.getFilesDir(), subDir == null ? "" : subDir);
        dir.mkdirs();
        return dir;
    }

    /** A name in the app's cache folder: a folder or a file, as the caller uses it. */
    public static File getExternalCacheDir(Context context, String subDir) {
        File base = context.getExternalCacheDir() == null ? context.getCacheDir() : context.getExternalCacheDir();
        base.mkdirs();
        // Only the base is created, never the named entry.
        return new File(base, subDir);
    }

    public static File getAppDownloadDir(Context context, String subDir) {
        // Example: subDir "apk" gives Download/apk inside the app's external files folder; that
        // last folder is not created.
        return new File(getExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS), subDir);
    }

    public static File getPublicDownloadDir(Context context) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir;
    }

    public static File getPublicPicturesDir(Context context, String subDir) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), subDir);
        dir.mkdirs();
        return dir;
    }

    /** A new file's Uri under Download/folder; a name taken gets a number. */
    public static Uri getDownloadPublicFileInsertUri(Context context, String folder, String fileName) {
        File dir = new File(getPublicDownloadDir(context), folder);
        dir.mkdirs();
        File file = new File(dir, fileName);
        String base = FileUtils.getFileNameNoFormat(fileName);
        String ext = FileUtils.getFileFormat(fileName);
        // With base b and extension e, tries b(1).e, b(2).e and so on until a name is free; a name
        // with no extension gets no dot.
        for (int i = 1; file.exists(); i++) {
            file = new File(dir, base + "(" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
        }
        // Only the folder is created, not the file, and the Uri uses the file scheme.
        return Uri.fromFile(file);
    }

    public static String getRealPathFromURI(Context context, Uri uri) {
        return FileUtils.getPath(context, uri);
    }

    public static boolean delete(Context context, Uri uri) {
        if (uri == null) return false;
        // file: Uris are deleted on disk; any other goes to the ContentResolver and counts as done
        // only if a row was removed.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return new File(uri.getPath()).delete();
        try {
            return context.getContentResolver().delete(uri, null, null) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    /** Copies a private image into Pictures/folder. */
    public static Uri copyPrivateToPicture(Context context, String path, String folder, String name) {
        File target = new File(getPublicPicturesDir(context, folder), name);
        try {
            // Overwrites a file of the same name in the target folder; a failed copy returns null.
            org.apache.commons.io.FileUtils.copyFile(new File(path), target);
            return Uri.fromFile(target);
        } catch (IOException e) {
            return null;
        }
    }
}
