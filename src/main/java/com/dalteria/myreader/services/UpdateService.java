/*
 * Runs an update check in the background and relays its result to a bound activity through
 * Messengers. onCreate builds a fixed three-thread executor, a notification helper and a Handler
 * on its own HandlerThread, and onBind hands out the Messenger wrapping that Handler. ACTION_START
 * shows a notification, runs startTask on a new thread and schedules a forced stop 30 seconds
 * later. The task's result is posted back into the same Handler with what 0x66 and forwarded to
 * the registered activity Messenger. The cancel extras and ACTION_STOP shut the executor down and
 * call stopService.
 */
package com.dalteria.myreader.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;

import com.dalteria.myblechat.core.NotificationTools_Update;
import com.dalteria.myreader.app.update.UpdateApkTask;
import com.dalteria.myreader.app.update.Version_Apk;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateService extends Service {

	private final String TAG = UpdateService.class.getSimpleName();
	/**
	 * Set on each accepted ACTION_START and cleared by stopService; a start that arrives while it
	 * is set stops the service instead of starting a second check.
	 */
	private AtomicBoolean isRunning = new AtomicBoolean(false);
	protected NotificationTools_Update notificationTools;
	protected ThreadPoolExecutor executor;
	public static final String ACTION_START = "com.dalteria.myreader.services.Action.start";
	public static final String ACTION_STOP = "com.dalteria.myreader.services.Action.stop";
	protected SharedPreferences sharedPreferences;
	private Handler handler;
	private Thread workingThread;

	private Messenger mActivityMessenger;
	private Messenger mServiceMessenger;

	@Override
	public IBinder onBind(Intent intent) {
		return mServiceMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		executor = new ThreadPoolExecutor(3, 3, 60, TimeUnit.SECONDS,
				new LinkedBlockingDeque<Runnable>());
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		notificationTools = new NotificationTools_Update(this);
		HandlerThread handlerThread = new HandlerThread("UpdateService");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper()) {
			
			@Override
			public void handleMessage(Message msg) {
				// 0x11 is the activity registering; the newest replyTo is kept, so the answer and
				// later results go to the activity that registered last.
				if (msg.what == 0x11) {
					// activity 注册时记下它的 Messenger
					mActivityMessenger = msg.replyTo;
					Message message = this.obtainMessage();
					message.what = 0x12;
					// The reply sums the two registration arguments, e.g. arg1 2 and arg2 3 answer
					// with arg1 5.
					message.arg1 = msg.arg1 + msg.arg2;
					try {
						mActivityMessenger.send(message);
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else {
					try {
						// The copy keeps what and obj, such as the 0x66 result, after the incoming
						// message is recycled once handleMessage returns.
						Message obtain = Message.obtain(msg);
						if (mActivityMessenger == null) {
							// 没有接收到activity注册的消息
						} else {
							mActivityMessenger.send(obtain);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		mServiceMessenger = new Messenger(handler);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Compared against the string "true", so a missing extra (null) falls through to the
		// action checks.
		String isUserCanceled = intent.getStringExtra("USER_CANCELLED");
		// 点击消息提醒的取消事件 结束service
		if ("true".equals(isUserCanceled)
				|| "true".equals(intent.getStringExtra("USER_CANCELLED_ALL"))) {
			executor.getQueue().clear();
			executor.shutdownNow();
			stopService();
			return START_NOT_STICKY;
		}
		
		if (ACTION_START.equals(intent.getAction())) {
			if (notificationTools == null) {
				notificationTools = new NotificationTools_Update(this);
			}
			notificationTools.notifySaveStarted(0, "开始检查更新...");
			// 停止上次的任务
			if (workingThread != null) {
				workingThread.interrupt();
			}
			if (updateApkTask != null) {
				updateApkTask.cancel(true);
			}
			// 如果服务正在运行，停止服务
			if (isRunning.get()) {
				// 取消线程池中的所有任务
				executor.getQueue().clear();
				executor.shutdownNow();
				stopService();
				isRunning.set(false);
				return Service.START_NOT_STICKY;
			}

			isRunning.set(true);
			// 在新线程中执行任务
			workingThread = new Thread(new Runnable() {

				@Override
				public void run() {
					startTask("", "");
				}
			});
			workingThread.start();

			// 30秒后强制停止
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					executor.getQueue().clear();
					executor.shutdownNow();
					stopService();
				}
			}, 30000);
		}
		// 结束服务
		if (ACTION_STOP.equals(intent.getAction())) {
			executor.getQueue().clear();
			executor.shutdownNow();
			stopService();
		}
		return Service.START_NOT_STICKY;
	}

	private UpdateApkTask updateApkTask;

	public boolean startTask(String ip, String module) {

		// The result reaches the activity by being sent to this service's own Messenger with what
		// 0x66 and then forwarded by the Handler's else branch.
		updateApkTask = new UpdateApkTask(getContext()) {

			@Override
			protected void onPostExecute(Version_Apk result) {
				obtainMessage(result, 0x66);
			}
		};
		updateApkTask.execute();
		return true;
	}

	/**
	 * Sending through mServiceMessenger makes delivery happen on the HandlerThread, in order with
	 * registration messages; any failure is printed and dropped.
	 */
	public void obtainMessage(Object obj, int what) {
		try {
			Message obtain = handler.obtainMessage();
			obtain.what = what;
			obtain.obj = obj;
			mServiceMessenger.send(obtain);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private Context getContext() {
		return UpdateService.this;
	}

	/**
	 * Callers have already called shutdownNow, so the shutdown here only refuses new work rather
	 * than interrupting running tasks.
	 */
	public void stopService() {
		if (notificationTools != null) {
			notificationTools.dispose();
			notificationTools = null;
		}
		this.stopSelf();
		isRunning.set(false);
		if (updateApkTask != null) {
			updateApkTask.cancel(true);
		}
		if (executor != null) {
			executor.getQueue().clear();
			executor.shutdown();
		}
	}

	@Override
	public void onDestroy() {
		if (notificationTools != null) {
			notificationTools.dispose();
			notificationTools = null;
		}
		// quitSafely still delivers messages that are already due but drops future ones, such as a
		// pending 30-second stop.
		handler.getLooper().quitSafely();
		super.onDestroy();
	}

}
