/*
 * Checks in the background for a newer app release, offers it in a dialog, and downloads the
 * chosen package through the system download manager. doInBackground fetches and parses the
 * manifest and returns null when there is nothing to offer; onPostExecute shows the dialog only
 * for a non-null result and only when the context is an Activity. The stored UPDATE_VERSION value
 * is shared state: ignoring a release or finishing its download writes that release's version, and
 * later checks skip any release that is not newer.
 */
package com.dalteria.myreader.app.update;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;

import com.google.gson.Gson;
import com.dalteria.common.utils.DocumentsUtils;
import com.dalteria.common.utils.NetUtils;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myblechat.core.DirectoryHelper;
import com.dalteria.myblechat.utils.AndroidUtils;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myreader.core.RefererMapping;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

public class UpdateApkTask extends AsyncTask<String, Integer, Version_Apk> {
    /**
     * Held for the task's lifetime and used both for preferences and for the dialog, so it must be
     * an Activity for any dialog to appear.
     */
    private Context context;

    public UpdateApkTask(Context context) {
        this.context = context;
    }

    @Override
    protected Version_Apk doInBackground(String... strings) {
        try {
            if(NetUtils.isConnected(context) == false) {
                return null;
            }
            // The setting "update_url" points the check at another server, such as one on this machine.
            String jsonstring = UpdateApk.getJsonFromUrl(context,
                    PreferencesUtils.getString(context, "update_url", UpdateApk.UPDATE_URL));
            // Gson fills Version_Apk from the manifest's JSON fields; a malformed manifest throws
            // and lands in the catch below, which gives no result.
            Version_Apk apk = new Gson().fromJson(jsonstring, Version_Apk.class);
            // 已忽略或已下载的版本不低于发布版本
            if(PreferencesUtils.getLong(context, UpdateApk.UPDATE_VERSION, 0) >= apk.getVersion()) {
                return null;
            }
            // 发布版本号不高于内置的基准版本号
            if(202201061200L >= apk.getVersion()) {
                return null;
            }
            // 文件名为空
            if(StringUtils.isEmpty(apk.getFileName())) {
                return null;
            }
            // 本地版本高于发布版本，则退出
            if(AndroidUtils.getLocalVersion(context)  > apk.getVcode()) {
                return null;
            }
            return apk;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Version_Apk result) {
        if(result == null) {
            return;
        }

        // With a non-Activity context the result is dropped and no dialog is shown.
        if(context instanceof Activity) {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new AlertSheetDialog(context).builder()
                            .setTitle("发现新版本")
                            .setText("更新内容：\n" + result.getChangeLog())
                            .setPositiveButton("开始更新", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        startUpdate(context, result);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).setNegativeButton("忽略这次更新", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Storing this version makes later checks skip it and any
                                    // release that is not newer.
                                    PreferencesUtils.putLong(context, UpdateApk.UPDATE_VERSION, result.getVersion());
                                }
                            }).show();
                }
            });
        }
    }

    // 启动下载任务
    public static long startUpdate(Context context, Version_Apk info) {
        // Builds the request from the manifest's url using the same header rules as the manifest
        // fetch, enqueues it and returns the download id. A receiver registered on the passed
        // context then waits for that id.
        DownloadManager manager;
        DownloadManager.Request req;
        req = new DownloadManager.Request(Uri.parse(info.getUrl()));
        req.addRequestHeader("Referer", RefererMapping.getReferer(info.getUrl()));
        req.addRequestHeader("User-Agent", RefererMapping.getUserAgent(context));
        req.setDescription(info.getUrl());
        // 下载过程中及下载完成后都显示通知
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // 通知栏标题
        req.setTitle(String.format("%s(%s)", info.getTitle(), info.getFileName()));
        req.setAllowedOverMetered(true);
        req.setVisibleInDownloadsUi(true);
        req.setAllowedOverRoaming(true);
        req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
        //发起下载任务
        manager = (DownloadManager) context.getSystemService(Activity.DOWNLOAD_SERVICE);
        // Download to app specific directory in external storage
        File outputFile = DirectoryHelper.getAppDownloadDir(context, info.getFileName());
        // The file is saved under the app's external downloads directory, with .apk appended to
        // the manifest's file name.
        req.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, info.getFileName() + ".apk");
        final long downloadId = manager.enqueue(req);
        // 文件下载完成后，记录版本并打开下载位置
        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Completion broadcasts for other downloads are ignored; once its own download finishes,
        // the receiver unregisters itself whatever the outcome.
        BroadcastReceiver downloadBroadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long myDownloadID = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (downloadId == myDownloadID) {
                    // Only a download that succeeded records the version; a failed one is offered again.
                    try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
                        if (cursor != null && cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(
                                DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                            PreferencesUtils.putLong(context, UpdateApk.UPDATE_VERSION, info.getVersion());
                            DocumentsUtils.openAssignFolder(context, Uri.fromFile(outputFile));
                        }
                    }
                    context.unregisterReceiver(this);
                }
            }
        };
        context.registerReceiver(downloadBroadcast, downloadFilter);
        return downloadId;
    }
}
