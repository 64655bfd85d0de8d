/*
 * File helpers. getFileSize and longFileSize convert between byte counts and 1024-based unit
 * strings using the shared UNITS table. Kind checks go through getFileFormat and hasExtension, and
 * getDirSize walks folders recursively. Opening and sharing build an ACTION_VIEW or ACTION_SEND
 * intent whose Uri comes from uriFor (a FileProvider content Uri) and whose type comes from
 * mimeType, with read permission granted to the receiving app. getSpecificTypeFiles walks external
 * storage through collect, and getDetailFileInfos then fills in each result's name and kind.
 */
package com.dalteria.myblechat.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import com.dalteria.common.selector.FileInfo;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.core.DirectoryHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Files: sizes in words and back, kinds by extension, folder sizes, opening and sharing a file
 * with another app, and the files of a kind on the device.
 */
public class FileUtils {
    /**
     * The index is the power of 1024: 0 is bytes, 4 is terabytes. getFileSize and longFileSize
     * both rely on this order.
     */
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /** 1536 gives "1.50 KB". */
    public static String getFileSize(long size) {
        if (size <= 0) return "0 B";
        // The unit is the whole part of the log to base 1024. For 1536, log10(1536)/log10(1024) ≈
        // 1.06 gives unit 1 (KB); anything past TB is capped at TB.
        int unit = Math.min(UNITS.length - 1, (int) (Math.log10(size) / Math.log10(1024)));
        // Locale.US keeps the decimal separator a dot, so longFileSize can parse the result back.
        return String.format(Locale.US, "%.2f %s", size / Math.pow(1024, unit), UNITS[unit]);
    }

    public static String formatFileSize(long size) {
        return getFileSize(size);
    }

    /** The reverse of getFileSize: "1.50 KB" gives 1536; a plain number is bytes. */
    public static long longFileSize(String size) {
        // Upper-casing lets "1.5 kb" match too.
        String text = size.trim().toUpperCase(Locale.US);
        // Tries units from TB down, so "KB" is checked before "B", the suffix every unit ends
        // with.
        for (int unit = UNITS.length - 1; unit >= 0; unit--) {
            if (text.endsWith(UNITS[unit])) {
                double value = Double.parseDouble(text.substring(0, text.length() - UNITS[unit].length()).trim());
                // The cast truncates: "1.001 KB" is 1025.024 bytes and gives 1025.
                return (long) (value * Math.pow(1024, unit));
            }
        }
        // Text without a unit must be a whole number, else Long.parseLong throws
        // NumberFormatException.
        return Long.parseLong(text);
    }

    /** The size of a file, or of everything in a folder. */
    public static long getDirSize(File file) {
        // A null or missing file counts as 0.
        if (file == null || !file.exists()) return 0;
        if (file.isFile()) return file.length();
        long size = 0;
        // listFiles gives null for an unreadable folder, which then adds nothing.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) size += getDirSize(child);
        }
        return size;
    }

    public static long getFileDirSize(File file) {
        return getDirSize(file);
    }

    public static String readFileToString(File file, String encoding) throws IOException {
        return org.apache.commons.io.FileUtils.readFileToString(file, encoding);
    }

    public static void deleteDirectory(File directory) {
        // deleteQuietly removes a file or a whole folder tree and swallows errors instead of
        // throwing.
        org.apache.commons.io.FileUtils.deleteQuietly(directory);
    }

    public static boolean deleteFile(String path) {
        return org.apache.commons.io.FileUtils.deleteQuietly(new File(path));
    }

    /** "a.tar.gz" gives "gz"; no dot gives "". */
    public static String getFileFormat(String fileName) {
        // A name starting with a dot such as ".nomedia" gives "nomedia", and a trailing dot gives
        // "".
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String getFileNameNoFormat(String fileName) {
        // Strips the folder part, then the last extension: "/sdcard/a.tar.gz" gives "a.tar".
        int slash = fileName.lastIndexOf('/');
        String name = fileName.substring(slash + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static boolean isImageFile(File file) {
        return hasExtension(file, "jpg", "jpeg", "png", "gif", "bmp", "webp");
    }

    public static boolean isMusicFile(File file) {
        return hasExtension(file, "mp3", "flac", "wav", "aac", "ogg", "m4a");
    }

    public static boolean isVideoFile(File file) {
        return hasExtension(file, "mp4", "3gp", "mkv", "avi", "mov", "webm");
    }

    public static boolean isApkFile(File file) {
        return hasExtension(file, "apk");
    }

    private static boolean hasExtension(File file, String... extensions) {
        // The extension is lower-cased, so "PHOTO.JPG" counts as an image; the lists hold
        // lower-case entries only.
        String ext = getFileFormat(file.getName()).toLowerCase(Locale.US);
        for (String e : extensions) {
            if (e.equals(ext)) return true;
        }
        return false;
    }

    /** The icon of an apk file, or null when it is no package. */
    public static Drawable getApkThumbnail(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_ACTIVITIES);
        if (info == null || info.applicationInfo == null) return null;
        ApplicationInfo appInfo = info.applicationInfo;
        // Pointing both source paths at the archive lets loadIcon read the icon from the apk file
        // itself.
        appInfo.sourceDir = apkPath;
        appInfo.publicSourceDir = apkPath;
        return appInfo.loadIcon(pm);
    }

    /** The drawable as a bitmap; null when there is no drawable, so the caller's placeholder shows. */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) return null;
        // A BitmapDrawable's own bitmap is returned directly instead of being redrawn.
        if (drawable instanceof BitmapDrawable) return ((BitmapDrawable) drawable).getBitmap();
        // A drawable without intrinsic size reports -1, and taking the max with 1 keeps
        // createBitmap from getting a size below 1.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }

    /** The path of a file: or content: Uri. */
    public static String getPath(Context context, Uri uri) {
        // A file: Uri carries the path directly.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) return uri.getPath();
        // First asks for the MediaStore DATA column. An exception or a null value falls through to
        // the copy below.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) return cursor.getString(0);
        } catch (Exception ignored) {
        }
        // Another app's provider names the file but gives no path: the app keeps a copy of its
        // own, under the shown name, in its folder.
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
             InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (cursor != null && cursor.moveToFirst() && in != null) {
                // getName keeps only the part of the display name after its last slash, so the
                // copy lands directly in the "shared" tmp folder, replacing any file of that name.
                File copy = new File(DirectoryHelper.getFilesTmpFolder(context, "shared"), new File(cursor.getString(0)).getName());
                org.apache.commons.io.FileUtils.copyInputStreamToFile(in, copy);
                return copy.getPath();
            }
        } catch (Exception ignored) {
        }
        // When both lookups fail, the Uri's own path is returned; for a content Uri this need not
        // be a real file path.
        return uri.getPath();
    }

    /** Opens a file with the app that takes its type. */
    public static void openFile(File file, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The FileProvider Uri together with the read-permission flag lets the chosen app read a
        // file that belongs to this app.
        intent.setDataAndType(uriFor(activity, file), mimeType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(intent, "打开方式"));
    }

    /** Shows a folder in a file manager. */
    public static void openAssignFolder(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The chooser offers only apps that declare this folder type.
        intent.setDataAndType(uri, "resource/folder");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // NEW_TASK is set on the chooser as well, because context need not be an Activity.
        context.startActivity(Intent.createChooser(intent, "打开方式").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void shareSysFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, uriFor(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, "分享").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    private static Uri uriFor(Context context, File file) {
        return FileProvider.getUriForFile(context, MyBLEChatHelper.PROVIDER, file);
    }

    private static String mimeType(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(getFileFormat(file.getName()).toLowerCase(Locale.US));
        return type == null ? "*/*" : type;
    }

    /** The files under external storage whose names end with one of the extensions. */
    public static List<FileInfo> getSpecificTypeFiles(Context context, String[] extensions) {
        List<FileInfo> found = new ArrayList<>();
        // The walk is synchronous and recursive over the whole of external storage.
        collect(Environment.getExternalStorageDirectory(), extensions, found);
        return found;
    }

    private static void collect(File dir, String[] extensions, List<FileInfo> found) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                // Dot-prefixed folders are skipped; dot-prefixed files are still checked.
                if (!child.getName().startsWith(".")) collect(child, extensions, found);
                continue;
            }
            for (String ext : extensions) {
                // Extensions must be lower case to match. "mp3" also matches a name ending in
                // "xmp3", while ".mp3" does not.
                if (child.getName().toLowerCase(Locale.US).endsWith(ext)) {
                    found.add(new FileInfo(child.getPath(), child.length()));
                    // Stops at the first matching extension so each file is added once.
                    break;
                }
            }
        }
    }

    /** Gives each file its name and kind. */
    public static List<FileInfo> getDetailFileInfos(Context context, List<FileInfo> fileInfos, int type) {
        for (FileInfo fileInfo : fileInfos) {
            // Updates the given FileInfo objects in place and returns the same list.
            fileInfo.setName(new File(fileInfo.getFilePath()).getName());
            fileInfo.setFileType(type);
        }
        return fileInfos;
    }
}
