/*
 * Reports an update check through one foreground-service notification under ID 9, built on
 * NotificationCompat builders from NotificationHelper. A start call makes the service foreground
 * with a running bar. The progress and text calls change the stored builder and post it again
 * under the same ID. The finish and failure calls replace the builder, keep the entry after
 * leaving foreground, and post a final, dismissible state. All errors go to CrashHandler. No
 * builder exists until a start, finish or failure call, so an early update call fails inside its
 * own catch.
 */
package com.dalteria.myblechat.core;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;

import java.io.File;

public class NotificationTools_Update {
    /**
     * One ID for the whole check, so each post overwrites the previous state instead of adding a
     * second entry.
     */
    private final int NOTIFICATION_ID = 9;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private Service context;

    /**
     * Becomes true only in dispose; callers read it through isDisposed, since the posting methods
     * ignore it.
     */
    private boolean disposed;
    private NotificationHelper helper;


    public NotificationTools_Update(Service context) {
        this.context = context;
        notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        helper = new NotificationHelper(context);
    }


    public void notifySaveStarted(int notifyCount) {
        this.notifySaveStarted(notifyCount, "正在检查更新...");
    }

    public void notifySaveStarted(int notifyCount, String text) {
        try {
            // The helper's builder already carries the title, text and count; ticker, icon, bar
            // and flags are layered on here.
            builder = helper.getNotification(text,  text,notifyCount);
            builder.setTicker(text)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(0, 1, true)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            // The first post of this ID also promotes the calling service to the foreground.
            context.startForeground(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void updateProgress(int supportProgress, int max, boolean indeterminate, int cachedCount) {
        try {
            // Progress is given as (max, current, indeterminate); with indeterminate true the two
            // numbers are ignored.
            builder.setProgress(max, supportProgress, indeterminate);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void updateText(String title, String text, int notifyCount) {
        try {
            if (title != null) {
                // A null title or text leaves the builder's current value; a non-null title is run
                // through formatTitle with the count.
                builder.setContentTitle(NotificationHelper.formatTitle(title, notifyCount));
            }
            if (text != null) {
                builder.setContentText(text);
            }
            builder.setNumber(notifyCount);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }


    public void notifyFinished(String text, String notifiIconPath) {
        try {
            // A new builder with a fixed title discards the running bar and the auto-cancel set at
            // start.
            builder = helper.getNotification("检查完毕",text);
            builder.setTicker("检查更新:" + text)
                    .setSmallIcon(R.drawable.ic_notify_save)
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false)
                    .setOngoing(false);

            // The icon is looked up as a fixed file name inside the given directory and skipped if
            // the path is empty or decoding fails.
            if (notifiIconPath != null && notifiIconPath.length() > 0) {
                int largeIconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                Bitmap bitmap = BitmapFactory.decodeFile(notifiIconPath + File.separator + "MyReader_icon.png");
                if (bitmap != null) {
                    // Half the platform large-icon width on each side, for example 96 px gives 48
                    // by 48.
                    Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, largeIconWidth / 2, largeIconWidth / 2, false);
                    builder.setLargeIcon(bitmap2);
                }
            }
            // Leaves foreground without removing the entry, so the finished state replaces the
            // running one.
            context.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }


    /***
     * 检查更新失败消息
     */
    public void notifyFailure(String url, String errorMessage) {
        try {
            Log.w("NotificationTools", "通知栏信息发送失败");

            builder = helper.getNotification("检查更新失败",url);
            // The url fills both the ticker suffix and the content text.
            builder.setTicker("订阅失败：" + url)
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_warning);

            context.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void cancelAll() {
        // Drops foreground and its notification; disposed stays false.
        context.stopForeground(true);
    }


    public void dispose() {
        try {
            disposed = true;
            // The flag is set before the platform calls, so isDisposed reports true even if
            // stopping foreground throws.
            context.stopForeground(true);
            if (notificationManager != null) {
                notificationManager.cancel(NOTIFICATION_ID);
            }
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public boolean isDisposed() {
        return disposed;
    }
}
