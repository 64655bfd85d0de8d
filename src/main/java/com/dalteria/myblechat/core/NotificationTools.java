/*
 * Drives one foreground-service notification for a long save job, always posted under the same ID,
 * so every call replaces the entry already on screen. notifySaveStarted builds a fresh builder and
 * makes the service foreground with an indeterminate bar and cancel buttons. updateProgress and
 * updateText then change that shared builder and post it again. notifyFinished, notifyFinished_bak
 * and notifyFailure replace the builder, leave foreground while keeping the notification, and post
 * a final, swipeable state. Each of these methods catches its own exceptions and prints them, so a
 * failed notification never reaches the caller.
 */
package com.dalteria.myblechat.core;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import com.dalteria.myblechat.R;
import com.dalteria.myblechat.services.Service_WifiAp;

import java.io.File;

public class NotificationTools {
    /**
     * One ID for every post, so startForeground and later notify calls all refer to the same
     * notification.
     */
    private final int NOTIFICATION_ID = 1;
    private NotificationManager notificationManager;
    private Notification.Builder builder;
    private Service context;

    /**
     * Only updateText sets this, and nothing resets it, so updateText adds the cancel-all button
     * at most once per instance.
     */
    private boolean hasCancelAllAction = false;


    public NotificationTools(Service context) {
        this.context = context;
        notificationManager = (NotificationManager) (context.getSystemService(Context.NOTIFICATION_SERVICE));
        // From Android 8 a notification shows only on a channel, which NotificationHelper registers.
        new NotificationHelper(context);
        // Gives updateProgress and updateText a builder to change even before notifySaveStarted
        // has run.
        builder = newBuilder();
    }

    /** A builder on the app's notification channel where the platform has channels. */
    private Notification.Builder newBuilder() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, NotificationHelper.CHANNEL_ID) : new Notification.Builder(context);
    }


    public void notifySaveStarted(int pageCount) {
        this.notifySaveStarted(pageCount, "处理中...");
    }

    public void notifySaveStarted(int pageCount, String text) {
        try {
            // addAction appends, so a new builder stops buttons and the large icon from an earlier
            // run piling up on this one.
            builder = newBuilder();
            builder.setTicker(text).setContentTitle(text)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setProgress(0, 1, true)
                    .setOnlyAlertOnce(true)
                    .setOngoing(true);
            addCancelAction();
            // pageCount 3 gives both buttons; pageCount 0 gives only the single cancel button.
            if (pageCount > 0) {
                addCancelAllAction();
            }
            // Posts the notification and promotes the service in one step; the small icon set
            // above is required for this to succeed.
            context.startForeground(NOTIFICATION_ID, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateProgress(int supportProgress, int max, boolean indeterminate, int cachedCount) {
        try {
            // The builder takes max before progress, so updateProgress(30, 100, false, n) shows 30
            // of 100.
            builder.setProgress(max, supportProgress, indeterminate);
            // Same ID replaces the entry in place; setOnlyAlertOnce keeps these repeated posts
            // from alerting again.
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void updateText(String title, String text, int cachedCount) {
        try {
            // A null title or text keeps whatever the builder already holds.
            if (title != null) {
                builder.setContentTitle(title);
            }
            if (text != null) {
                builder.setContentText(text);
            }
            // With cachedCount 2 the first call adds the button and sets the flag; later calls
            // skip it.
            if (cachedCount > 0 && !hasCancelAllAction) {
                hasCancelAllAction = true;
                addCancelAllAction();
            }
            builder.setNumber(cachedCount);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public void notifyFinished(String title, String text) {
        try {
            // A new builder drops the cancel buttons and the ongoing flag left over from the
            // running state.
            builder = newBuilder();
            builder.setTicker(text)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notify_save)
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false)
                    .setOngoing(false);

            // Passing false leaves foreground but keeps the notification, which the next notify
            // then overwrites with the finished state.
            context.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void notifyFinished_bak(String text, String notifiIconPath) {
        try {
            builder = newBuilder();
            builder.setTicker("保存成功:" + text)
                    .setContentTitle("保存成功")
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_notify_save)
                    .setProgress(0, 0, false)
                    .setOnlyAlertOnce(false)
                    .setOngoing(false);

            // A null or empty path skips the large icon entirely.
            if (notifiIconPath != null && notifiIconPath.length() > 0) {
                int largeIconWidth = context.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
                // decodeFile returns null for a missing or unreadable file, and the check below
                // then skips the icon.
                Bitmap bitmap = BitmapFactory.decodeFile(notifiIconPath + File.separator + "MyReader_icon.png");
                if (bitmap != null) {
                    // Square at half the platform large-icon width: a 128 px width gives 64 by 64,
                    // scaled without filtering.
                    Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, largeIconWidth / 2, largeIconWidth / 2, false);
                    builder.setLargeIcon(bitmap2);
                }
            }

            context.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void notifyFailure(String url, String errorMessage) {
        try {
            Log.w("NotificationTools", "通知栏信息发送失败");
            builder = newBuilder();
            builder.setTicker("页面保存失败：" + url)
                    .setContentTitle("页面保存失败")
                    .setContentText(url)
                    .setProgress(0, 0, false)
                    .setOngoing(false)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(android.R.drawable.stat_sys_warning);

            // Same pattern as notifyFinished: leave foreground but keep the entry, then show the
            // failure in it.
            context.stopForeground(false);
            notificationManager.notify(NOTIFICATION_ID, builder.build());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void cancelAll() {
        // Passing true removes the foreground notification along with the foreground state.
        context.stopForeground(true);
    }

    private void addCancelAction() {
        // The flag travels as the string "true", not a boolean, so the receiving service must read
        // it as a string.
        Intent intent = new Intent(context, Service_WifiAp.class);
        intent.putExtra("USER_CANCELLED", String.valueOf(true));
        // Request code 0 with FLAG_UPDATE_CURRENT: a later intent with the same code replaces
        // these extras.
        PendingIntent pintent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notify_discard, "取消", pintent);
    }

    private void addCancelAllAction() {
        Intent intent = new Intent(context, Service_WifiAp.class);
        intent.putExtra("USER_CANCELLED_ALL", String.valueOf(true));
        // own request code so this does not overwrite the extras of the single cancel action
        PendingIntent pintent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.addAction(R.drawable.ic_notify_discard, "全部取消", pintent);
    }

    public void dispose() {
        // Only cancels the posted notification; it does not leave foreground, which cancelAll
        // does.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
