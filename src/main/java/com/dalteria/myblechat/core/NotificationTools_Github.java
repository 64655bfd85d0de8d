/*
 * Shows progress and results of a subscription job as one foreground-service notification under ID
 * 7, using NotificationCompat builders obtained from NotificationHelper. notifySaveStarted makes
 * the service foreground with an indeterminate bar. updateProgress and updateText change the same
 * builder and post it again. notifyFinished and notifyFailure swap in a new builder, leave
 * foreground while keeping the entry, and post a final state. Every failure is passed to
 * CrashHandler instead of being thrown. The builder stays null until a start, finish or failure
 * call, so updating first ends in a NullPointerException that goes to the handler.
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

public class NotificationTools_Github {
    /**
     * Fixed ID, so every notify and startForeground from this class replaces the same entry.
     */
    private final int NOTIFICATION_ID = 7;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder builder;
    private Service context;

    /**
     * Set only by dispose and read only by isDisposed; the posting methods do not check it
     * themselves.
     */
    private boolean disposed;
    private NotificationHelper helper;


    public NotificationTools_Github(Service context) {
        this.context = context;
        notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        helper = new NotificationHelper(context);
    }


    public void notifySaveStarted(int notifyCount) {
        this.notifySaveStarted(notifyCount, "新鲜事订阅中...");
    }

    public void notifySaveStarted(int notifyCount, String text) {
        try {
            // The helper supplies the base builder from the title, text and count; the chained
            // calls add the running state on top.
            builder = helper.getNotification(text,  text,notifyCount);
            builder.setTicker(text)
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(0, 1, true)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);

            // Posts the notification and promotes the service to the foreground in one step.
            context.startForeground(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void updateProgress(int supportProgress, int max, boolean indeterminate, int cachedCount) {
        try {
            // The argument order is max then progress: (30, 100, false) shows 30 of 100.
            builder.setProgress(max, supportProgress, indeterminate);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    public void updateText(String title, String text, int notifyCount) {
        try {
            if (title != null) {
                // The title goes through NotificationHelper.formatTitle with the count rather than
                // being set as given.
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
            // A new builder from the helper with a fixed title replaces the running one and its
            // indeterminate bar.
            builder = helper.getNotification("RSS订阅成功",text);
            builder.setTicker("RSS订阅:" + text)
                    .setSmallIcon(R.drawable.ic_notify_save)
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false)
                    .setOngoing(false);

            // A null or empty directory skips the large icon; a file that cannot be decoded gives
            // null and is skipped too.
            if (notifiIconPath != null && notifiIconPath.length() > 0) {
                int largeIconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                Bitmap bitmap = BitmapFactory.decodeFile(notifiIconPath + File.separator + "MyReader_icon.png");
                if (bitmap != null) {
                    // Scaled to half the platform large-icon width on both sides, for example 128
                    // px gives 64 by 64.
                    Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, largeIconWidth / 2, largeIconWidth / 2, false);
                    builder.setLargeIcon(bitmap2);
                }
            }
            // Passing false leaves foreground but keeps the notification for the notify below to
            // overwrite.
            context.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Throwable e) {
            CrashHandler.getInstance().handleException(e);
        }
    }


    /***
     * 订阅失败消息
     */
    public void notifyFailure(String url, String errorMessage) {
        try {
            Log.w("NotificationTools", "通知栏信息发送失败");

            // The url becomes the content text, under a fixed failure title.
            builder = helper.getNotification("新鲜事RSS订阅失败",url);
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
        // Removes the foreground notification but does not set the disposed flag.
        context.stopForeground(true);
    }


    public void dispose() {
        try {
            disposed = true;
            // Stops foreground and removes its notification, then cancels by ID in case the entry
            // was already detached from foreground.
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
