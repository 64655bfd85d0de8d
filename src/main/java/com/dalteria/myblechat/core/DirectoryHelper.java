/*
 * Maps each kind of app content, such as downloads, pictures, logs, caches, offline pages, lists,
 * backups and temp files, to a File location. Most locations sit under the app's external files
 * directory, obtained from StorageUtils. The base getters only build paths, while many getters
 * that take a subDir also create the folder with mkdirs and do not check the result. Other helpers
 * write .nomedia marker files, which tell the Android media scanner to skip a folder. The rest
 * build timestamp file names, shorten paths relative to external storage and delete folders
 * recursively.
 */
package com.dalteria.myblechat.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.dalteria.common.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

public class DirectoryHelper {
    public static final String PACKAGE_NAME = "com.dalteria.myblechat";

    public static File getDownloadDir(Context context) {
        // The empty subDir makes the two-argument version return the public download directory
        // itself.
        return DirectoryHelper.getDownloadDir(context, "");
    }

    public static File getExternalFilesDir(Context context) {
        return StorageUtils.getExternalFilesDir(context);
    }

    public static File getDownloadDir(Context context, String subDir) {
        // isEmpty treats null and "" alike, so both return the base directory rather than a child
        // path.
        if(StringUtils.isEmpty(subDir)) return StorageUtils.getPublicDownloadDir(context);
        return new File(StorageUtils.getPublicDownloadDir(context), subDir);
    }

    public static File getAppDownloadDir(Context context, String subDir) {
        return StorageUtils.getAppDownloadDir(context, subDir);
    }

    public static File getAppCacheDir(Context context, String subDir) {
        return StorageUtils.getExternalCacheDir(context, subDir);
    }

    public static File getPictureDir(Context context) {
        // Before Android Q the public pictures directory is used. From Q on, the app's own
        // pictures directory, which it may write without a permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        } else {
            return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        }
    }

    public static File getPictureDir(Context context, String subDir) {
        // The folder is created if missing, and the mkdirs result is not checked, so callers get
        // the path even when creation failed.
        File mFile = new File(getPictureDir(context), subDir);
        if (!mFile.exists()) {
            mFile.mkdirs();
        }
        return mFile;
    }

    public static String createUniqueFileName() {
        // The name has one-second resolution, so two calls within the same second return the same
        // string.
        return createUniqueFileName("yyyy-MM-dd-HH-mm-ss");
    }

    public static String createUniqueFileName(String format) {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe; the
        // fixed locale makes the output independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.CHINA);
        return dateFormat.format(new Date());
    }

    public static String getShortPath(String path) {
        // Null or empty input gives an empty string.
        if (path == null || path.length() == 0) return "";
        String externalDir = Environment.getExternalStorageDirectory().toString();
        if (path.startsWith(externalDir)) {
            // Strips the external-storage root prefix and keeps the leading separator: with root
            // /storage/emulated/0, the path /storage/emulated/0/Download/a.txt becomes
            // /Download/a.txt.
            return path.substring(externalDir.length());
        }
        return path;
    }


    public static File getLogsFolder(Context context) {
        return StorageUtils.getExternalFilesDir(context, "logs");
    }

    public static File getLogsFolder(Context context, String subDir) {
        File logsFolder = new File(getLogsFolder(context), subDir);
        if (!logsFolder.exists()) {
            logsFolder.mkdirs();
        }
        return logsFolder;
    }

    public static File getOfflineFolder(Context context) {
        return StorageUtils.getExternalFilesDir(context, "Offlines");
    }

    public static File getScreenShotsFolder(Context context) {
        return StorageUtils.getPublicPicturesDir(context, "dulele_screenshots");
    }

    public static File getIconFolder(Context context) {
        return StorageUtils.getExternalFilesDir(context, "icons");
    }

    public static File getIconFolder(Context context, String subDir) {
        File iconFolder = new File(getIconFolder(context), subDir);
        if (!iconFolder.exists()) {
            iconFolder.mkdirs();
        }
        return iconFolder;
    }

    public static File getFilesTmpFolder(Context context) {
        return StorageUtils.getExternalFilesDir(context, "tmp");
    }

    public static File getFilesTmpFolder(Context context, String subDir) {
        File filesfolder = new File(getFilesTmpFolder(context), subDir);
        if (!filesfolder.exists()) {
            filesfolder.mkdirs();
        }
        return filesfolder;
    }

    public static File getWebSiteFolder(Context context) {
        return StorageUtils.getExternalFilesDir(context, "WebSite");
    }

    public static File getWebSiteFolder(Context context, String subDir) {
        File folder = new File(getWebSiteFolder(context), subDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static File getCacheFolder(Context context) {
        return StorageUtils.getExternalFilesDir(context, "caches");
    }
    public static File getCacheFolder(Context context, String subDir) {
        File cacheFolder = new File(getCacheFolder(context), subDir);
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        return cacheFolder;
    }

    public static File getCacheWebViewFolder(Context context) {
        // Only builds the path; the WebView subfolder is not created here.
        return new File(getCacheFolder(context), "WebView");
    }

    public static File getTempFolder(Context context) {
        // With an empty name, new File yields the tmp folder's own path.
        return getTempFolder(context, "");
    }

    public static File getTempFolder(Context context, String fileName) {
        return new File(getFilesTmpFolder(context), fileName);
    }

    public static File getFavoriteFolder(Context context) {
        return new File(getExternalFilesDir(context), "Favorites");
    }

    public static File getFavoriteFolder(Context context, String subDir) {
        File folder = new File(getFavoriteFolder(context), subDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    public static File getFeedFolder(Context context) {
        return new File(getExternalFilesDir(context), "Feeds");
    }


    public static File getOfflineDestFolder(Context context, SharedPreferences sp) {
        File offlineFolder = getOfflineFolder(context);
        // With a custom storage directory enabled, the preference path is used, falling back to
        // the default offline folder if the key is absent, and it is created and marked with
        // .nomedia. Otherwise only the marker file is added to the default folder.
        if (sp.getBoolean("is_custom_storage_dir", false)) {
            // The appended separator is dropped again when new File normalises the path.
            String destDir = sp.getString("custom_storage_dir", offlineFolder.getAbsolutePath()) + File.separator;
            createNomediaFile(destDir);
            return new File(destDir);
        } else {
            File file = new File(offlineFolder, ".nomedia");
            if (!file.exists()) {
                try {
                    // createNewFile throws IOException when the offline folder itself does not
                    // exist, and that failure is only logged.
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e("DirectoryHelper", "创建 .nomedia 文件失败! ");
                }
            }
            return offlineFolder;
        }
    }

    public static File getOfflineDestTmpFolder(Context context, SharedPreferences sp) {
        File tmpFolder = new File(getOfflineFolder(context), "tmp");
        // Unlike getOfflineDestFolder, this accepts a null sp, which selects the default folder,
        // and it creates nothing.
        if (sp != null && sp.getBoolean("is_custom_storage_dir", false)) {
            String destDir = sp.getString("custom_storage_dir", tmpFolder.getAbsolutePath()) + File.separator;
            // For a custom directory X, the result is X/tmp, directly under it, not under an
            // Offlines folder.
            return new File(destDir, "tmp");
        } else {
            return tmpFolder;
        }
    }

    public static File getBlacklistFolder(Context context) {
        return new File(getExternalFilesDir(context), "Blacklist");
    }

    public static File getWhitelistFolder(Context context) {
        return new File(getExternalFilesDir(context), "Whitelist");
    }

    public static File getGreenlistFolder(Context context) {
        return new File(getExternalFilesDir(context), "Greenlist");
    }

    public static File getOptimizedReadFolder(Context context) {
        // File normalises the slashes in the child, giving the files directory plus
        // setting/OptimizedRead.
        return new File(getExternalFilesDir(context), "/setting/OptimizedRead/");
    }

    public static File getUseDownloaderFolder(Context context) {
        return new File(getExternalFilesDir(context), "/setting/UseDownloader/");
    }

    public static File getBlacklistMD5Folder(Context context) {
        return new File(getExternalFilesDir(context), "/Blacklist/md5/");
    }

    public static File getBackupFolder(Context context) {
        return new File(getExternalFilesDir(context), "backup");
    }

    public static File getBackupTmpFolder(Context context) {
        return new File(getBackupFolder(context), "tmp");
    }

    public static File getBackupTmpFolder(Context context, String subDir) {
        File folder = new File(getBackupTmpFolder(context), subDir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /**
     * Adds the marker to an existing folder, and any failure, including a missing folder, is
     * swallowed; the private String overload also creates the folder and logs failures.
     */
    public static void createNomediaFile(File folder) {
        try {
            File nomediafile = new File(folder, ".nomedia");
            nomediafile.createNewFile();
        } catch (Exception ex) {
            //ignore
        }
    }

    public static void createRootNomediaFile(Context context) {
        // Creates the root files, backup and caches folders if needed and gives each a .nomedia,
        // then adds one to every entry of caches. The first IOException ends the method, so later
        // steps are skipped.
        try {
            File rootfolder = getExternalFilesDir(context);
            if (!rootfolder.exists()) {
                rootfolder.mkdirs();
            }
            File nomediafile = new File(rootfolder, ".nomedia");
            nomediafile.createNewFile();

            File backup = getBackupFolder(context);
            if (!backup.exists()) {
                backup.mkdirs();
            }
            File file = new File(backup, ".nomedia");
            file.createNewFile();


            File cacheFile = getCacheFolder(context);
            if (!cacheFile.exists()) {
                cacheFile.mkdirs();
            }
            file = new File(cacheFile, ".nomedia");
            file.createNewFile();

            File[] cacheFiles = cacheFile.listFiles();
            if (cacheFiles != null) {
                for (File file1 : cacheFiles) {
                    file = new File(file1, ".nomedia");
                    file.createNewFile();
                }
            }
        } catch (IOException ex) {
            Log.e("DirectoryHelper", "创建 .nomedia 文件失败! ");
        }
    }

    /**
     * Creates the folder first and logs, without stopping, when mkdirs fails; the marker step
     * below then logs its own failure.
     */
    private static void createNomediaFile(String destDir) {
        File destFile = new File(destDir);
        if (!destFile.exists()) {
            if (!destFile.mkdirs()) {
                Log.e("DirectoryHelper", "无法创建文件夹 " + destDir);
            }
        }
        try {
            File nomediafile = new File(destFile, ".nomedia");
            nomediafile.createNewFile();
        } catch (IOException ex) {
            Log.e("DirectoryHelper", "创建 .nomedia 文件失败! " + destFile);
        }
    }

    public static File getAppDataDir(Context context) {
        // Lives in the public download directory, under AppData, and is created on demand.
        File file = getDownloadDir(context, "AppData");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    public static File getAppDataDir(Context context, String subDir) {
        File file = new File(getAppDataDir(context), subDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    //删除文件信息
    public static void deleteFolder(File file) {
        // Depth-first: children are removed before their directory, because File.delete does not
        // remove a non-empty directory.
        if (!file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            for (File f : file.listFiles()) {
                deleteFolder(f);
            }
        }
        file.delete();
    }

    public static String shortPath(String path) {
        // Gives the same results as getShortPath.
        if (path == null || path.length() == 0) return "";
        String externalDir = Environment.getExternalStorageDirectory().toString();
        if (path.startsWith(externalDir)) {
            return path.substring(externalDir.length());
        }
        return path;
    }

    public static File getRootFile(Context context) {
        // Parent of the public download directory.
        return StorageUtils.getPublicDownloadDir(context).getParentFile();
    }

    public static File getRecvFile(Context context) {
        // Received files go to the app download directory, under the subfolder named here.
        return getAppDownloadDir(context, "RecivedFile");
    }

}
