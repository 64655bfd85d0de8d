/*
 * Keeps an ongoing foreground notification with a custom layout that holds two icon buttons,
 * serving as a base for concrete services. onCreate builds the channel, the RemoteViews and the
 * builder, then posts them through startForeground. onStartCommand reads two string extras, swaps
 * the matching button icon in the shared viewNoti, and re-posts the same builder. onDestroy
 * cancels the notification. The builder and viewNoti are only set on Android O and later, so later
 * updates depend on onCreate having built them.
 */
package com.dalteria.myreader.services;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.dalteria.common.core.IAppConstants;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;

import org.apache.commons.lang3.StringUtils;

public abstract class MyAppService extends Service implements IAppConstants {

    public static final String ACTION_START = "com.dalteria.myapp.services.Action.start";
    public static final String ACTION_STOP = "com.dalteria.myapp.services.Action.stop";
    public static final int NOTIFICATION_ID = 10000;
    /**
     * Used both as intent extra keys read in onStartCommand and as actions of the button
     * PendingIntents.
     */
    public static final String KEY_UPDATE_CLIPBOARD_SWITCH = "updateClipboardSwitch";
    public static final String KEY_UPDATE_DISABLE_IMAGES_WITCH = "updateDisableImageSwitch";


    private final String CHANNEL_ID = "com.dalteria.myreader";
    private final String CHANNEL_NAME = "自动保存剪贴板网页";
    /**
     * Kept so onStartCommand can rebuild the same notification after changing viewNoti, without
     * setting it up again.
     */
    protected NotificationCompat.Builder builder;
    protected RemoteViews viewNoti;

    @Override
    public void onCreate() {
        // 创建前台服务
        String channelId = null;
        // Below Android O nothing is built or posted, and builder and viewNoti stay null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            channelId = createNotificationChannel(CHANNEL_ID, CHANNEL_NAME);
            viewNoti = new RemoteViews(getPackageName(), R.layout.notification_layout);
            builder = new NotificationCompat.Builder(getApplicationContext(), channelId);
            // 设定跳转activity
            Intent notificationIntent = new Intent(this, MenuManageActivity.class);
            notificationIntent.putExtra("url", "http://m.baidu.com/s?word=左右手APP");
            notificationIntent.setAction("restartClipBoardServiceService");
            // Request code 0 together with FLAG_IMMUTABLE means the extras and action set above
            // cannot be altered by whoever fires the intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    this, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE);
            // The custom viewNoti replaces the standard content. On Android O and later the
            // channel's IMPORTANCE_HIGH decides how loudly it shows, not PRIORITY_MIN.
            builder.setOngoing(true)
                    .setSmallIcon(R.drawable.notify_icon)
                    .setContentIntent(pendingIntent)
                    .setWhen(System.currentTimeMillis())
                    .setContent(viewNoti)
                    .setGroupSummary(false)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setPriority(NotificationCompat.PRIORITY_MIN);

            Intent intent = new Intent(this, MenuManageActivity.class);
            intent.setAction(KEY_UPDATE_CLIPBOARD_SWITCH);
            // Both button PendingIntents use request code 0. They stay distinct only because their
            // actions differ, so FLAG_UPDATE_CURRENT does not make one overwrite the other.
            PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The button is hidden, but its click intent is still wired, so making it visible
            // later needs no other change.
            viewNoti.setViewVisibility(R.id.clipboardCtrlBtn, View.GONE);
            viewNoti.setOnClickPendingIntent(R.id.clipboardCtrlBtn, pi);

            Intent intent2 = new Intent(this, MenuManageActivity.class);
            intent2.setAction(KEY_UPDATE_DISABLE_IMAGES_WITCH);
            PendingIntent pi2 = PendingIntent.getActivity(this, 0, intent2, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            viewNoti.setViewVisibility(R.id.disableImageBtn, View.GONE);
            viewNoti.setOnClickPendingIntent(R.id.disableImageBtn, pi2);

            // Must run soon after the service is started in the foreground, or the system stops
            // it. It reuses NOTIFICATION_ID so that later calls replace this notification.
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    protected String createNotificationChannel(String channelId, String channelName) {
        // If a channel with this id already exists, the system keeps it, so repeated onCreate
        // calls are harmless.
        NotificationChannel chan = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);
        return channelId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing or blank extra skips that button entirely, leaving its current icon as it was.
        String updateClipboardSwitch = intent.getStringExtra(KEY_UPDATE_CLIPBOARD_SWITCH);
        if (StringUtils.isNotBlank(updateClipboardSwitch)) {
            try {
                // Only the exact string "true" picks the on icon. For example, "false" or "yes"
                // both pick star_big_off.
                if ("true".equals(intent.getStringExtra(KEY_UPDATE_CLIPBOARD_SWITCH))) {
                    viewNoti.setImageViewResource(R.id.clipboardCtrlBtn, android.R.drawable.star_big_on);
                } else {
                    viewNoti.setImageViewResource(R.id.clipboardCtrlBtn, android.R.drawable.star_big_off);
                }
                // Re-posting under the same NOTIFICATION_ID applies the changed RemoteViews to the
                // notification already shown.
                startForeground(NOTIFICATION_ID, this.builder.build());
            } catch (Exception e) {
                // Failures, such as null fields below Android O, are passed to CrashHandler so one
                // button's failure doesn't block the other update.
                CrashHandler.getInstance().handleException(e);
            }
        }
        String disableImageSwitch = intent.getStringExtra(KEY_UPDATE_DISABLE_IMAGES_WITCH);
        if (StringUtils.isNotBlank(disableImageSwitch)) {
            try {
                if ("true".equals(intent.getStringExtra(KEY_UPDATE_DISABLE_IMAGES_WITCH))) {
                    viewNoti.setImageViewResource(R.id.disableImageBtn, android.R.drawable.presence_offline);
                } else {
                    viewNoti.setImageViewResource(R.id.disableImageBtn, android.R.drawable.presence_online);
                }
                startForeground(NOTIFICATION_ID, this.builder.build());
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }
        // Returns the Service default restart mode, so no custom restart behaviour is chosen here.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Removes the notification posted under NOTIFICATION_ID so it doesn't remain after the
            // service ends.
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }
}
