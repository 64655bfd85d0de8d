/*
 * Runs a background Android service that carries chat text, files and folders over a plain TCP
 * socket between two devices on a Wi-Fi hotspot. It listens when this device hosts the hotspot and
 * acts as a client when told to connect. Screens bind, register a reply messenger, and then get
 * every state change, sent item and received item as messages: the service posts each one to its
 * own handler thread, which forwards a copy to that messenger. Commands arrive as intents whose
 * user_oper extra picks the action, and sends started this way run one after another on a
 * single-thread executor. The shared states cState and sState, and the connect, accept and
 * connected thread fields, are mostly changed inside the service's synchronized methods.
 */
package com.dalteria.myblechat.services;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.core.NotificationTools;
import com.dalteria.myblechat.db.Database;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myreader.ext.ObserverAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * On the wire each item starts with its type ordinal as decimal text written by writeUTF. TXT adds
 * the text; FILE and IMAGE add the name, the byte length as text and the raw bytes; FOLDER adds
 * the name, the folder size as text, a CSV map string and the raw zip bytes. writeUTF strings
 * carry a two-byte length, so each is limited to 65535 encoded bytes.
 */
public class Service_WifiAp extends Service
{
    private final String TAG="Service_WifiAp";
    private Handler handler;
    private ThreadPoolExecutor executor;
    private Database database;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Static, so it outlives one service instance within the process; start only creates a
     * listener while this is null, which is why restart, stop and onDestroy clear it.
     */
    private static AcceptThread mAcceptThread;
    /**
     * Copy of cState as last reported to the UI by updateUITitle.
     */
    private int mNewState;
    /**
     * Connection state reported to the UI: CONNECTING from the ConnectThread constructor,
     * CONNECTED from the ConnectedThread constructor on either side, and NONE after loss, failure,
     * restart or stop.
     */
    private int cState=STATE_NONE;
    /**
     * Listener state: LISTEN once AcceptThread has bound a port, NONE after restart or stop; the
     * accept loop runs only while it is LISTEN, and a lost or failed connection leaves it
     * unchanged.
     */
    private int sState=STATE_NONE;
    public static final int STATE_NONE = 0;         // we're doing nothing
    public static final int STATE_LISTEN = 1;       // now listening for incoming connections
    public static final int STATE_CONNECTING = 2;   // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;    // now connected to a remote device
    private NotificationTools notificationTools;
    /**
     * Reply messenger of the last screen that registered with what 17; while it is null, forwarded
     * messages are dropped.
     */
    private Messenger mActivityMessenger;
    public static final int   BROADCAST_PORT = 31313;
    public DatagramPacket outPacket;
    /**
     * Wraps the handler; every service message, including those meant for the UI, is sent here
     * first, so delivery happens on the handler thread.
     */
    private Messenger mServiceMessenger;

    /**
     * Binding clients get the messenger for the service handler and register by sending what 17
     * with replyTo set.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return mServiceMessenger.getBinder();
    }

    @Override
    public void onCreate()
    {
        // One worker and an unbounded queue, so text writes and file or folder sends run in
        // submission order and their bytes do not mix on the socket.
        executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        PreferenceManager.getDefaultSharedPreferences(this);
        notificationTools = new NotificationTools(Service_WifiAp.this);
        database = new Database(this);

        // Message forwarding runs on its own looper thread rather than the main thread; onDestroy
        // quits this looper.
        HandlerThread handlerThread = new HandlerThread("Service_WifiAp");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()){
            @Override
            public void handleMessage(Message msg)
            {
                // Registration handshake: the reply carries what 18 and arg1 equal to arg1 plus
                // arg2, so a request with 2 and 3 gets 5 back.
                if (msg.what == 17)
                {
                    // The newest screen to register gets the service's messages.
                    mActivityMessenger = msg.replyTo;

                    // Inside the Handler subclass this resolves to Handler.obtainMessage(), not to
                    // the service's obtainMessage overloads.
                    Message replyMsg = obtainMessage();
                    replyMsg.what = 18;
                    replyMsg.arg1 = msg.arg1 + msg.arg2;

                    try
                    {
                        mActivityMessenger.send(replyMsg);
                    }
                    catch (RemoteException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        // Copied because the looper recycles the original once handleMessage
                        // returns, and a message still in use cannot be sent again.
                        Message m = Message.obtain(msg);
                        if (mActivityMessenger != null)
                            mActivityMessenger.send(m);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };
        mServiceMessenger = new Messenger(handler);

        // Begins listening right away if the hotspot is already on; otherwise no accept thread
        // exists until a later start call.
        start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Either cancel flag skips the command switch and leads to the same stopService call.
        if (!"true".equals(intent.getStringExtra("USER_CANCELLED")) && !"true".equals(intent.getStringExtra("USER_CANCELLED_ALL")))
        {
            try
            {
                // user_oper selects the action; a missing or unknown value does nothing, and an
                // exception thrown directly by a branch is passed to CrashHandler.
                String user_oper = intent.getStringExtra("user_oper");
                if ("restart".equals(user_oper))
                {
                    // restart tears down every thread and listens again; user_mode none then also
                    // drops the registered screen, so later messages are no longer forwarded.
                    restart();

                    String user_mode = intent.getStringExtra("user_mode");

                    if ("none".equalsIgnoreCase(user_mode))
                    {
                        mActivityMessenger = null;
                    }
                }
                else if ("reconnect".equals(user_oper))
                {
                    String _host_name = intent.getStringExtra("host_name");

                    // A reconnect is ignored while this device is listening as the hotspot side;
                    // the plain connect branch below has no such check.
                    if (sState != Service_WifiAp.STATE_LISTEN)
                    {
                        connect(_host_name);
                    }
                }
                else if ("start".equals(user_oper))
                {
                    start();
                }
                else if ("stop".equals(user_oper))
                {
                    stop();
                }
                else if ("connect".equals(user_oper))
                {
                    String _host_name = intent.getStringExtra("host_name");

                    connect(_host_name);
                }
                else if ("write".equals(user_oper))
                {
                    final String user_data = intent.getStringExtra("user_data");

                    // Runs write on the executor thread; errors are only printed, and the empty
                    // result reaches the main thread with nothing left to do.
                    Observable.fromCallable(() -> {
                        try
                        {
                            write(user_data);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                        return "";
                    }).subscribeOn(Schedulers.from(executor)).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>()
                    {
                        @Override
                        public void onNext(String s)
                        {

                        }
                    });
                }
                else if ("sendFile".equals(user_oper))
                {
                    final String filePath = intent.getStringExtra("data_file");
                    final String _xtype = intent.getStringExtra("data_type");
                    // The start notice appears before the type is parsed; a missing or unknown
                    // data_type makes valueOf throw, the outer catch handles it, and no send is
                    // queued.
                    notificationTools.notifySaveStarted(0, "开始发送文件:" + filePath);

                    final WeChatBean.Type type = WeChatBean.Type.valueOf(_xtype);

                    // The task first waits in BtChatFileTask.run. Its trampoline observable then
                    // runs sendFile synchronously on the executor thread, and only the final
                    // dispose of the notification moves to the main thread.
                    executor.submit(new BtChatFileTask()
                    {
                        @Override
                        public void execute()
                        {
                            Observable.fromCallable(() -> {
                                try
                                {
                                    sendFile(new File(filePath), type);
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                                return "";
                            }).subscribeOn(Schedulers.trampoline()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>()
                            {
                                @Override
                                public void onNext(String s)
                                {
                                    notificationTools.dispose();
                                }
                            });
                        }
                    });
                }
                else if ("writeFolder".equals(user_oper))
                {
                    final String filePath = intent.getStringExtra("user_data");

                    notificationTools.notifySaveStarted(0, "开始发送文件夹:" + filePath);

                    // Same pattern as the sendFile branch; writeFolder chooses between the file
                    // and folder formats.
                    executor.submit(new BtChatFileTask()
                    {
                        @Override
                        public void execute()
                        {
                            Observable.fromCallable(() -> {
                                try
                                {
                                    writeFolder(new File(filePath));
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                                return "";
                            }).subscribeOn(Schedulers.trampoline()).observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>()
                            {
                                @Override
                                public void onNext(String s)
                                {
                                    notificationTools.dispose();
                                }
                            });
                        }
                    });
                }
            }
            catch (Exception e)
            {
                CrashHandler.getInstance().handleException(e);
            }

            return Service.START_NOT_STICKY;
        }
        else
        {
            if ("true".equals(intent.getStringExtra("USER_CANCELLED_ALL")))
            {
                stopService();
            }

            if ("true".equals(intent.getStringExtra("USER_CANCELLED")))
            {
                stopService();
            }
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Start the chat service. Specifically start AcceptThread to begin a
     * session in listening (server) mode.
     */
    public synchronized void start()
    {
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // start only creates a listener while this device hosts the hotspot, so a device that is
        // only a client never listens.
        if (mAcceptThread == null && WifiUtils.isWifiApEnabled(getBaseContext()))
        {
            mAcceptThread = new AcceptThread(true);
            mAcceptThread.start();
        }

        // Reports cState unchanged, because start itself does not set it.
        updateUITitle();
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param host_name The host    to connect
     */
    public synchronized void connect(String host_name)
    {
        // Cancel any thread attempting to make a connection
        if (cState == Service_WifiAp.STATE_CONNECTING)
        {
            // An earlier ConnectThread is cancelled only while cState is CONNECTING; one that
            // succeeded has already cleared mConnectThread itself.
            if (mConnectThread != null)
            {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }

        // Cancel any thread currently running a connection
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(host_name);
        mConnectThread.start();
        // Reports CONNECTING, because the ConnectThread constructor has just set cState.
        updateUITitle();
    }

    /**
     * Unlike start, this also closes the listening socket and resets both states, so the start
     * that follows binds a fresh port if the hotspot is on.
     */
    public synchronized void restart()
    {
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        if (mAcceptThread != null)
        {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        cState = STATE_NONE;
        sState = STATE_NONE;
        updateUITitle();
        start();
    }

    /**
     * Stop all threads
     */
    public synchronized void stop()
    {
        // Same teardown as restart, but it ends with stopSelf instead of listening again;
        // onDestroy calls it too.
        if (mConnectThread != null)
        {
            mConnectThread.cancel();
            mConnectThread = null;
        }

        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        if (mAcceptThread != null)
        {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }

        cState = STATE_NONE;
        sState = STATE_NONE;
        updateUITitle();

        stopService();
    }

    /**
     * Posts MESSAGE_STATE_CHANGE with arg1 set to cState (0 to 3) to the service handler, which
     * forwards it to the registered screen.
     */
    private void updateUITitle()
    {
        cState = getState();
        mNewState = cState;

        // Give the new state to the Handler so the UI Activity can update
        obtainMessage(MyBLEChat.MESSAGE_STATE_CHANGE, mNewState, -1, null);
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     *
     * @param content The String to write
     * @see ConnectedThread#write(byte[])
     */
    public void write(String content) throws IOException
    {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this)
        {
            // Sends only while connected as a client or while the listener is up; otherwise the
            // text is dropped without an error.
            if (cState != STATE_CONNECTED && sState != STATE_LISTEN) return;
            r = mConnectedThread;
        }

        // The type goes first as decimal text, so the reader's Integer.valueOf(readUTF()) gets the
        // TXT ordinal before the body.
        r.writeUTF(String.valueOf(WeChatBean.Type.TXT.ordinal()));
        r.writeUTF(content);
        r.flush();

        // Share the sent message back to the UI Activity
        obtainMessage(MyBLEChat.MESSAGE_WRITE, WeChatBean.Type.TXT.ordinal(), 0, content.getBytes("gbk"));
    }

    /**
     * Sends a directory as a FOLDER item; a plain file is sent as a FILE item instead, in the file
     * format.
     */
    public void writeFolder(File f) throws Exception
    {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this)
        {
            if (cState != STATE_CONNECTED && sState != STATE_LISTEN) return;
            r = mConnectedThread;
        }

        if (f != null && f.isFile())
        {
            sendFile(f, WeChatBean.Type.FILE);
            return;
        }

        // The header carries this folder size, while the number of bytes that follow is the zip
        // length announced in sendFolder's CSV map.
        long dirSize = com.dalteria.myblechat.utils.FileUtils.getDirSize(f);

        r.writeUTF(String.valueOf(WeChatBean.Type.FOLDER.ordinal()));
        r.writeUTF(f.getName());
        r.writeUTF(String.valueOf(dirSize));

        sendFolder(f, r);

        // Share the sent message back to the UI Activity
        byte[] words = f.getCanonicalPath().getBytes("gbk");
        obtainMessage(MyBLEChat.MESSAGE_WRITE, WeChatBean.Type.FOLDER.ordinal(), (int) dirSize, words);
    }

    /**
     * Writes the type, name and byte length, tells the UI, then streams the file in 64 KiB chunks,
     * flushing each one and showing progress in the notification.
     */
    public void sendFile(File f, WeChatBean.Type type) throws Exception
    {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this)
        {
            if (cState != STATE_CONNECTED && sState != STATE_LISTEN) return;
            r = mConnectedThread;
        }

        r.writeUTF(String.valueOf(type.ordinal()));
        r.writeUTF(f.getName());
        r.writeUTF(String.valueOf(f.length()));

        FileInputStream in = new FileInputStream(f);
        // For a FileInputStream this is the number of bytes left to read, and it is used as the
        // denominator of the percentage.
        int byteFileSize = in.available();
        String defaultBuffSize = com.dalteria.myblechat.utils.FileUtils.getFileSize(f.length());
        int off = 0;
        int defaultBuffLen = 64 * 1024;
        int blockNum = 0;

        // Only IMAGE, FILE and FOLDER sends are echoed to the UI, with the length cast to int in
        // arg2 and the canonical path in GBK in obj.
        if (type == WeChatBean.Type.IMAGE
                || type == WeChatBean.Type.FILE
                || type == WeChatBean.Type.FOLDER)
        {
            try
            {
                byte[] words = f.getCanonicalPath().getBytes("gbk");
                // Share the sent message back to the UI Activity
                obtainMessage(MyBLEChat.MESSAGE_WRITE, type.ordinal(), (int) f.length(), words);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        Mr_Message m = new Mr_Message();
        Calendar cal = Calendar.getInstance();
        try
        {
            long byteReadCount = 0;
            byte[] b = new byte[defaultBuffLen];
            float speed = 0;
            long t1 = cal.getTimeInMillis();
            while ((off = in.read(b, 0, defaultBuffLen)) != -1)
            {
                r.write(b, 0, off);
                r.flush();
                byteReadCount += off;

                ++blockNum;

                // Speed is recomputed every fifth chunk, so every 320 KiB with 64 KiB chunks.
                if ((blockNum % 5) == 0)
                {
                    long t3 = Calendar.getInstance().getTimeInMillis();
                    // The long division happens first: 10485760 bytes in 2000 ms gives 5242, times
                    // 1000 is 5242000, divided by 1024 is 5119, divided by 1024.0 is about 4.999,
                    // and it is shown below as 4.99.
                    speed = byteReadCount / (t3 - t1) * 1000L / 1024L / 1024.0F;
                }

                // For 131072 of 262144 bytes this gives 50.
                m.setUpPercent(String.valueOf(100L * byteReadCount / byteFileSize));
                m.setTransSpeed(String.valueOf(Math.floor(speed * 100.0f) / 100.0));
                String format = String.format("速度:%s M/s\n大小:%s, 已发送:%s\n文件:%s", m.getTransSpeed(), defaultBuffSize,
                        com.dalteria.myblechat.utils.FileUtils.getFileSize(byteReadCount), f);
                m.setProgress(format);

                if (blockNum == 1)
                {
                    m.setShowFlag(true);
                }
                else
                {
                    m.setShowFlag(false);
                }

                // The notification text is refreshed on every fifth chunk, in step with the speed
                // update.
                if (blockNum == 0 || (blockNum % 5) == 0 || speed == 100f)
                {
                    notificationTools.updateText(null, m.getProgress(), 0);
                }
            }

            in.close();

            m.setTransSpeed(String.valueOf(100));

            // After the last chunk the notification shows the final progress text, then the
            // finished notice with the file path.
            notificationTools.updateText(null, m.getProgress(), 0);
            notificationTools.notifyFinished("文件发送完成", f.getCanonicalPath());
        }
        catch (Exception e)
        {
            // Streaming errors go to CrashHandler instead of the caller, so the executor task
            // returns normally.
            CrashHandler.getInstance().handleException(e);
        }
    }

    /**
     * Zips the directory into the temp folder, sends a CSV header and the zip bytes, then clears
     * the temp folder; the caller has already sent the FOLDER header.
     */
    protected void sendFolder(File directory, ConnectedThread r) throws Exception
    {
        showSnackbar(String.format("准备文件夹：%s", directory));

        // The temp zip is named from MD5Utils.encrypt of the directory's canonical path plus
        // .dll.zip.
        String hashStr = com.dalteria.common.utils.MD5Utils.encrypt(directory.getCanonicalPath());
        String zipFileName = hashStr + ".dll.zip";
        File destZipFile = new File(getBleChatTempDir(), zipFileName);
        // An existing zip is reused only when its modification time equals the directory's;
        // setLastModified after zipping makes the two match at the next check.
        if (!destZipFile.exists() || destZipFile.lastModified() != directory.lastModified())
        {
            com.dalteria.myblechat.utils.ZipUtil.zip(directory.getCanonicalPath(), destZipFile.getCanonicalPath());
            destZipFile.setLastModified(directory.lastModified());
        }

        Map<String, String> pa = new HashMap<>();
        pa.put("FILE_NAME", directory.getName());
        pa.put("FILE_SIZE", String.valueOf(destZipFile.length()));
        pa.put("FILE_ZIP_NAME", zipFileName);

        // recvFolder reads this map: FILE_SIZE tells it exactly how many zip bytes follow, and
        // FILE_ZIP_NAME names the temp file it writes.
        r.writeUTF(com.dalteria.common.csv.CsvUtil.mapToCsv(pa));

        // 64 KiB per chunk, the same as sendFile.
        int defaultBuffLen = 32 * 1024 * 2;
        String defaultBuffSize = com.dalteria.myblechat.utils.FileUtils.getFileSize(destZipFile.length());

        showSnackbar("发送文件夹大小：" + defaultBuffSize);

        int blockNum = 0;
        int off = 0;
        long byteReadCount = 0;
        long byteFileSize = destZipFile.length();
        FileInputStream fis = new FileInputStream(destZipFile);
        Mr_Message m = new Mr_Message();
        try
        {
            byte[] buffer = new byte[defaultBuffLen];
            float speed = 0;
            Calendar cal = Calendar.getInstance();
            long t1 = cal.getTimeInMillis();
            while ((off = fis.read(buffer, 0, defaultBuffLen)) != -1)
            {
                r.write(buffer, 0, off);
                r.flush();

                byteReadCount += off;
                ++blockNum;

                if ((blockNum % 5) == 0)
                {
                    long t2 = Calendar.getInstance().getTimeInMillis();
                    speed = byteReadCount / (t2 - t1) * 1000L / 1024L / 1024.0F;
                }

                m.setUpPercent(String.valueOf(100L * byteReadCount / byteFileSize));
                m.setTransSpeed(String.valueOf(Math.floor(speed * 100.0f) / 100.0));
                String format = String.format("速度:%s M/s\n大小:%s, 已发送:%s\n文件:%s", m.getTransSpeed(), defaultBuffSize,
                        com.dalteria.myblechat.utils.FileUtils.getFileSize(byteReadCount), directory);
                m.setProgress(format);

                if (blockNum == 1)
                {
                    m.setShowFlag(true);
                }
                else
                {
                    m.setShowFlag(false);
                }

                if (blockNum == 0 || (blockNum % 5) == 0 || speed == 100f)
                {
                    notificationTools.updateText(null, m.getProgress(), 0);
                }
            }

            fis.close();

            m.setTransSpeed(String.valueOf(100));
            notificationTools.updateText(null, m.getProgress(), 0);
            notificationTools.notifyFinished("文件发送完成", directory.getCanonicalPath());
        }
        catch (FileNotFoundException e)
        {
            // Only IO errors are caught here, and any other exception reaches writeFolder's
            // caller; after a caught error the cleanup below still runs.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        showSnackbar("开始清理文件...");
        com.dalteria.myblechat.utils.FileUtils.deleteDirectory(getBleChatTempDir());
        showSnackbar("");
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState()
    {
        // Returns only the connection state; the listener state sState is not part of it.
        return cState;
    }

    private void stopService()
    {
        stopSelf();
    }

    /**
     * Disposes the notification, then stop closes every socket; shutdown lets send tasks already
     * queued finish but takes no new ones, and quitSafely ends the handler looper after delivering
     * messages already due.
     */
    @Override
    public void onDestroy()
    {
        Log.d(TAG, "Service destroyed");

        if (notificationTools != null)
            notificationTools.dispose();

        // Ends the accept, connect and connected threads, so a new service listens again.
        stop();
        executor.shutdown();
        handler.getLooper().quitSafely();
    }

    /**
     * The text travels in a Bundle under the snackbar key; callers send an empty text once a step
     * ends.
     */
    public void showSnackbar(String text)
    {
        Bundle bundle = new Bundle();
        bundle.putString("snackbar", text);
        obtainMessage(MyBLEChat.MESSAGE_SNACKBAR, bundle);
    }

    /**
     * Called by the reading thread, under the service lock, when its own connection ends; the
     * notice goes under the toast key of MESSAGE_SNACKBAR, and start then closes that connection
     * and listens if no listener exists and the hotspot is on.
     */
    private void connectionLost()
    {
        // Send a failure message back to the Activity
        Bundle bundle = new Bundle();
        bundle.putString("toast", "已断开无线连接");
        obtainMessage(MyBLEChat.MESSAGE_SNACKBAR, bundle);

        // sState stays: the accept thread keeps listening.
        cState = Service_WifiAp.STATE_NONE;
        updateUITitle();
        //开启服务模式
        start();
    }

    /**
     * Called by ConnectThread after all five ports failed; cState returns to NONE and start
     * listens again if this device hosts the hotspot.
     */
    private void connectionFailed()
    {
        // Send a failure message back to the Activity
        Bundle bundle = new Bundle();
        bundle.putString("toast", "无法连接到指定无线网络");
        obtainMessage(MyBLEChat.MESSAGE_SNACKBAR, bundle);

        // sState stays: the accept thread keeps listening.
        cState = Service_WifiAp.STATE_NONE;
        updateUITitle();
        //开启服务模式
        start();
    }

    /**
     * Hands a socket from either side to a new ConnectedThread; any older connection is closed
     * first, so a second incoming peer replaces the first.
     */
    public synchronized void connected(Socket socket, String str)
    {
        if (mConnectedThread != null)
        {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }

        // The constructor sets cState to CONNECTED before the thread starts, so the updateUITitle
        // call below reports 3.
        mConnectedThread = new ConnectedThread(socket, str);
        mConnectedThread.start();

        // Send the name of the connected device back to the UI Activity
        Bundle bundle = new Bundle();
        bundle.putString("device_name", str);

        bundle.putString("device_addr", str);

        // The same host string fills both keys, and one bundle goes out in two messages.
        obtainMessage(MyBLEChat.MESSAGE_SNACKBAR, bundle);
        obtainMessage(MyBLEChat.MESSAGE_DEVICE_NAME, bundle);
        updateUITitle();
    }

    /**
     * Base folder for received files under the external storage root, created on first use.
     */
    private File getBleChatDir()
    {
        String root = Environment.getExternalStorageDirectory().toString();
        File mediaStorageDir = new File(root + "/AppData/blechat/");
        if (!mediaStorageDir.exists())
        {
            mediaStorageDir.mkdirs();
        }
        return mediaStorageDir;
    }

    /**
     * Temp folder for folder zips inside the base folder; mkdir is enough because getBleChatDir
     * has created the parent.
     */
    private File getBleChatTempDir()
    {
        File bleChatDir = getBleChatDir();
        File f = new File(bleChatDir, "tmp");
        if (!f.exists())
        {
            f.mkdir();
        }
        return f;
    }

    /**
     * Makes a send wait until a link may exist: while the service is neither connected nor
     * listening, it polls every 500 ms, then runs execute on the same thread.
     */
    private abstract class BtChatFileTask implements Runnable
    {
        @Override
        public void run()
        {
            while (cState != STATE_CONNECTED && sState != STATE_LISTEN)
            {
                try
                {
                    // With the hotspot on, the wait ends at once, even if no listener has been
                    // started yet.
                    if (!WifiUtils.isWifiApEnabled(getBaseContext()))
                        Thread.sleep(500);
                    else
                        break;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            execute();
        }

        public abstract void execute();
    }

    /**
     * Reads exactly fileSize bytes into the base folder with progress, adds images to MediaStore,
     * and returns the saved path in GBK for the FILE and IMAGE types.
     */
    protected byte[] recvFile(DataInputStream dataInputStream, int itemType, String strFileName, long fileSize) throws IOException
    {
        File bleChatDir = getBleChatDir();

        // A name that leaves the base folder makes resolveInside throw IOException, which ends the
        // connection in readStream.
        File destFile = resolveInside(bleChatDir, strFileName);
        FileOutputStream fos = new FileOutputStream(destFile);

        String defaultBuffSize = com.dalteria.myblechat.utils.FileUtils.getFileSize(fileSize);
        showSnackbar(String.format("开始接收文件:%s，大小：%s", strFileName, defaultBuffSize));

        int off = 0;
        int defaultBuffLen = 64 * 1024;
        long byteReadCount = 0;
        int blockNum = 0;

        // Display path with the storage root removed, so <root>/AppData/blechat/a.jpg shows as
        // /AppData/blechat/a.jpg.
        String disp = destFile.toString().replace(Environment.getExternalStorageDirectory().toString(), "");
        Mr_Message m = new Mr_Message();
        byte[] words = null;
        float speed = 0;

        Calendar cal = Calendar.getInstance();
        long t1 = cal.getTimeInMillis();
        byte[] b = new byte[defaultBuffLen];
        while (byteReadCount < fileSize)
        {
            // Never asks for more than is left, so the next item's header stays in the stream; for
            // 100000 bytes the reads ask for at most 65536, then 34464.
            off = dataInputStream.read(b, 0, (int) Math.min(b.length, fileSize - byteReadCount));
            fos.write(b, 0, off);
            byteReadCount += off;
            blockNum++;

            // Speed and the notification refresh every tenth chunk here, so every 640 KiB.
            if ((blockNum % 10) == 0)
            {
                long t2 = Calendar.getInstance().getTimeInMillis();
                speed = byteReadCount / (t2 - t1) * 1000L / 1024L / 1024.0F;
            }

            m.setUpPercent(String.valueOf(100L * byteReadCount / fileSize));
            m.setTransSpeed(String.valueOf(Math.floor(100.0f * speed) / 100d));

            String message = String.format("速度:%s M/s\n大小:%s, 已接收:%s\n文件:%s", m.getTransSpeed(), defaultBuffSize,
                    com.dalteria.myblechat.utils.FileUtils.getFileSize(byteReadCount), disp);

            m.setProgress(message);

            if (blockNum == 1)
            {
                m.setShowFlag(true);
            }
            else
            {
                m.setShowFlag(false);
            }

            if (blockNum == 0 || (blockNum % 10) == 0)
            {
                //显示接收进度
                notificationTools.updateText(null, m.getProgress(), 0);
            }

            if (byteReadCount == fileSize)
                break;
        }

        fos.close();

        m.setTransSpeed(String.valueOf(100));
        notificationTools.updateText(null, m.getProgress(), 0);

        showSnackbar("");

        // words stays null for any other type; readStream calls this only for FILE and IMAGE.
        if (itemType == WeChatBean.Type.FILE.ordinal())
        {
            words = destFile.getCanonicalPath().getBytes("gbk");
        }
        else if (itemType == WeChatBean.Type.IMAGE.ordinal())
        {
            words = destFile.getCanonicalPath().getBytes("gbk");

            // Images are added to MediaStore; from Android 10 the row takes a relative Pictures
            // path instead of the file path.
            ContentResolver contentResolver = getContentResolver();
            ContentValues contentValues = new ContentValues(5);
            contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            contentValues.put(MediaStore.Images.ImageColumns.TITLE, strFileName);
            contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, strFileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) // the album takes no path from Android 10
                contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            else
                contentValues.put(MediaStore.Images.ImageColumns.DATA, destFile.getCanonicalPath());
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }

        notificationTools.notifyFinished("文件接收完成", destFile.getCanonicalPath());

        return words;
    }

    /**
     * With base <dir>, the name a.jpg passes, while ../a.jpg and an empty name resolve to <dir>'s
     * parent or to <dir> itself and fail. The appended separator also rejects a sibling such as
     * <dir>2/x.
     */
    private static File resolveInside(File base, String name) throws IOException
    {
        File f = new File(base, name);
        String basePath = base.getCanonicalPath();
        if (!f.getCanonicalPath().startsWith(basePath + File.separator))
        {
            throw new IOException("Invalid file name: " + name);
        }
        return f;
    }

    /**
     * Builds the database record for a received item; the sender is the hotspot SSID when this
     * device hosts it, otherwise the connected network's SSID, with double quotes removed, so
     * "net" is stored as net.
     */
    private Mr_Message buildMessage(String content, WeChatBean.Type itemType)
    {
        Mr_Message bmsg = new Mr_Message();
        bmsg.setMessage(content);
        bmsg.setType(itemType);
        bmsg.setChannel(WeChatBean.Channel.WIFIAP);

        if (WifiUtils.isWifiApEnabled(getBaseContext()))
        {
            String SSID = WifiUtils.getApSSID();
            SSID = SSID.replace("\"", "");
            bmsg.setSender(SSID);
        }
        else
        {
            String SSID = WifiUtils.getSSID();
            SSID = SSID.replace("\"", "");
            bmsg.setSender(SSID);
        }

        return bmsg;
    }

    /**
     * Reads the CSV map from sendFolder, copies exactly FILE_SIZE zip bytes into the temp folder,
     * unzips them into the parent of directory, then clears the temp folder.
     */
    protected void recvFolder(DataInputStream inputStream, File directory) throws Exception
    {
        String content = inputStream.readUTF();
        Map<String, String> map = com.dalteria.common.csv.CsvUtil.csvToMap(content);
        String strFileName = map.get("FILE_NAME");
        String strFileZipName = map.get("FILE_ZIP_NAME");
        // A missing FILE_SIZE makes Long.valueOf throw NumberFormatException; readStream rethrows
        // it and the connection counts as lost.
        long fileSize = Long.valueOf(map.get("FILE_SIZE"));

        // The zip name chosen by the peer is checked against the temp folder, just as file names
        // are checked.
        File zipFile = resolveInside(getBleChatTempDir(), strFileZipName);
        if (!zipFile.getParentFile().exists())
            zipFile.getParentFile().mkdir();

        String defaultBuffSize = com.dalteria.myblechat.utils.FileUtils.getFileSize(fileSize);
        showSnackbar(String.format("开始接收文件夹:%s，大小：%s", strFileName, defaultBuffSize));

        FileOutputStream fos = new FileOutputStream(zipFile);
        int off = 0;
        int defaultBuffLen = 64 * 1024;
        int blockNum = 0;
        long byteReadCount = 0;
        Mr_Message m = new Mr_Message();
        String disp = directory.toString().replace(Environment.getExternalStorageDirectory().toString(), "");

        Calendar cal = Calendar.getInstance();
        long t1 = cal.getTimeInMillis();
        byte[] b = new byte[defaultBuffLen];
        float speed = 0;
        while (byteReadCount < fileSize)
        {
            // Bounded by the remaining count, as in recvFile, so the next item's bytes are left
            // unread.
            off = inputStream.read(b, 0, (int) Math.min(b.length, fileSize - byteReadCount));
            fos.write(b, 0, off);
            byteReadCount += off;

            blockNum++;

            if ((blockNum % 10) == 0)
            {
                long t2 = Calendar.getInstance().getTimeInMillis();
                speed = byteReadCount / (t2 - t1) * 1000L / 1024L / 1024.0F;
            }

            m.setUpPercent(String.valueOf(100L * byteReadCount / fileSize));
            m.setTransSpeed(String.valueOf(Math.floor(100.0f * speed) / 100d));

            String message = String.format("速度:%s M/s\n大小:%s, 已接收:%s\n文件:%s", m.getTransSpeed(), defaultBuffSize,
                    com.dalteria.myblechat.utils.FileUtils.getFileSize(byteReadCount), disp);

            m.setProgress(message);

            if (blockNum == 1)
            {
                m.setShowFlag(true);
            }
            else
            {
                m.setShowFlag(false);
            }

            // The notification refreshes every fifth chunk here, while the speed updates every
            // tenth.
            if (blockNum == 0 || (blockNum % 5) == 0)
            {
                notificationTools.updateText(null, m.getProgress(), 0);
            }
        }

        fos.flush();
        fos.close();

        m.setTransSpeed(String.valueOf(100));

        //显示接收进度
        notificationTools.updateText(null, m.getProgress(), 0);

        showSnackbar(String.format("开始处理文件夹:%s", directory.getCanonicalPath()));

        // Extracts beside directory, into its parent folder.
        com.dalteria.myblechat.utils.ZipUtil.unZip(zipFile.getCanonicalPath(), directory.getParentFile().getCanonicalPath());

        com.dalteria.myblechat.utils.FileUtils.deleteDirectory(getBleChatTempDir());

        showSnackbar("");

        notificationTools.notifyFinished("文件夹接收完成", directory.getCanonicalPath());
    }

    /**
     * Client side: tries ports 4447 to 4451 on the host, the range AcceptThread binds in, and
     * hands the first socket that connects to connected().
     */
    class ConnectThread extends Thread
    {
        private Socket mmSocket;
        private String hostName;

        public ConnectThread(String host_name)
        {
            hostName = host_name;
            mmSocket = new Socket();
            // Set on the calling thread inside connect's lock, so the state is CONNECTING before
            // run starts.
            cState = STATE_CONNECTING;
        }

        public void run()
        {
            setName("ConnectThread:" + hostName);

            for (int i = 0; i < 5; i++)
            {
                try
                {
                    InetSocketAddress socketAddress = new InetSocketAddress(hostName, 4447 + i);
                    // Each attempt may wait up to 10 seconds, so five failures take up to about 50
                    // seconds before connectionFailed.
                    mmSocket.connect(socketAddress, 10 * 1000);

                    if (mmSocket.isConnected())
                        break;
                }
                catch (Exception e)
                {
                    // A socket whose connect failed cannot be connected again, so each retry uses
                    // a fresh one.
                    mmSocket = new Socket();
                }
            }

            if (!mmSocket.isConnected())
            {
                try
                {
                    mmSocket.close();
                }
                catch (IOException e2)
                {
                }

                connectionFailed();

                return;
            }

            // Cleared before connected() so that a later connect or start does not cancel and
            // close this socket, which now belongs to the ConnectedThread.
            synchronized (Service_WifiAp.this)
            {
                mConnectThread = null;
            }

            connected(mmSocket, hostName);
        }

        public void cancel()
        {
            try
            {
                if (mmSocket != null)
                {
                    mmSocket.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Server side: binds one of ports 4447 to 4451 and accepts peers until its socket is closed or
     * sState leaves LISTEN; each accepted peer becomes the current connection.
     */
    class AcceptThread extends Thread
    {
        private ServerSocket mmServerSocket = null;
        private String mSocketType;

        public AcceptThread(boolean secure)
        {
            int portSearchMaxCount = 5;
            for (int i = 0; i < portSearchMaxCount; i++)
            {
                try
                {
                    // The random value is below 1, so (int)(4447 + 5 * random) falls in 4447 to
                    // 4451. Ports are drawn at random and a busy one may be tried again; a client
                    // finds the bound one by scanning all five.
                    int server_port = (int) (4447 + 5 * Math.random());
                    mmServerSocket = new ServerSocket(server_port);
                    break;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }

            // If no port could be bound, sState keeps its previous value.
            if (mmServerSocket != null)
                sState = STATE_LISTEN;
        }

        public void run()
        {
            // Listen to the server socket if we're not connected
            while (sState == STATE_LISTEN)
            {
                Socket socket = null;
                try
                {
                    // This is a blocking call and will only return on a
                    // successful connection or an exception
                    socket = mmServerSocket.accept();

                    // mSocketType holds the peer's IP address; it names the thread and becomes the
                    // connection's device name.
                    mSocketType = socket.getInetAddress().getHostAddress();

                    String content = String.format("服务正在运行:%s:%s", mSocketType, mmServerSocket.getLocalPort());
                    ToastUtils.show(Service_WifiAp.this, content);
                }
                catch (Exception e)
                {
                    // cancel closes the server socket, which makes accept throw and ends this
                    // loop.
                    break;
                }

                setName("AcceptThread:" + mSocketType);

                // If a connection was accepted
                if (socket != null)
                {
                    synchronized (Service_WifiAp.this)
                    {
                        // LISTEN hands the socket on; once restart or stop has set NONE, the
                        // socket is closed instead.
                        switch (sState)
                        {
                            case STATE_LISTEN:
                            case STATE_CONNECTING:
                                // Situation normal. Start the connected thread.
                                connected(socket, mSocketType);
                                break;
                            case STATE_NONE:
                                // Not ready. Terminate new socket.
                                try
                                {
                                    socket.close();
                                }
                                catch (IOException e)
                                {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                }
            }
        }

        public void cancel()
        {
            try
            {
                if (mmServerSocket != null)
                {
                    mmServerSocket.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    class ConnectedThread extends Thread
    {
        /**
         * Owns the socket for one link; the reader loop runs on this thread while sends use the
         * write methods from the executor thread.
         */
        private final Socket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        private final DataInputStream dataInputStream;
        private final DataOutputStream dataOutputStream;

        public ConnectedThread(Socket socket, String str)
        {
            Log.d(TAG, "create ConnectedThread: " + str);
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the socket input and output streams
            try
            {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            }
            catch (IOException e)
            {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            dataInputStream = new DataInputStream(mmInStream);
            dataOutputStream = new DataOutputStream(mmOutStream);
            // Set here for both client and server, so write and readStream treat an accepted peer
            // the same as an outgoing one.
            cState = STATE_CONNECTED;
        }

        public void run()
        {
            readStream();
        }

        /**
         * Reads one item per pass: the type ordinal, then the fields for that type; it then
         * reports the item with MESSAGE_READ and stores it in the database.
         */
        public void readStream()
        {
            // Keep listening to the InputStream while connected
            while (cState == STATE_CONNECTED)
            {
                try
                {
                    byte[] words;
                    // Text that is not a number makes Integer.valueOf throw, which lands in the
                    // catch below like any read error.
                    int itemType = Integer.valueOf(dataInputStream.readUTF());
                    long suffixLength = 0;
                    if (itemType == WeChatBean.Type.TXT.ordinal()
                            || itemType == WeChatBean.Type.SHARE.ordinal())
                    {
                        words = dataInputStream.readUTF().getBytes("gbk");
                    }
                    else if (itemType == WeChatBean.Type.FILE.ordinal()
                            || itemType == WeChatBean.Type.IMAGE.ordinal())
                    {
                        String strFileName = dataInputStream.readUTF();
                        // The length arrives as decimal text and sets exactly how many raw bytes
                        // recvFile takes.
                        suffixLength = Long.valueOf(dataInputStream.readUTF());

                        notificationTools.notifySaveStarted(0, "开始接收文件...");
                        notificationTools.updateText(null, "开始接收文件:" + strFileName, 0);
                        words = recvFile(dataInputStream, itemType, strFileName, suffixLength);
                    }
                    else if (itemType == WeChatBean.Type.FOLDER.ordinal())
                    {
                        String dir_name = dataInputStream.readUTF();
                        File bleChatDir = getBleChatDir();
                        // The folder is created in the base folder before its data arrives; names
                        // that leave it are rejected.
                        File directory = resolveInside(bleChatDir, dir_name);
                        if (!directory.exists())
                        {
                            directory.mkdirs();
                        }

                        notificationTools.notifySaveStarted(0);
                        notificationTools.updateText(null, "开始接收文件夹:" + directory, 0);

                        // Folder size from the sender's header; it only becomes arg2 of the UI
                        // message, since recvFolder takes its byte count from the CSV map.
                        String fnLength = dataInputStream.readUTF();
                        suffixLength = Long.parseLong(fnLength);

                        try
                        {
                            recvFolder(dataInputStream, directory);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            // The stream is out of step: the connection ends as lost.
                            throw e;
                        }

                        words = directory.getCanonicalPath().getBytes("gbk");
                    }
                    else
                    {
                        // An unknown type ends this reading loop without reporting a lost
                        // connection.
                        return;
                    }

                    // Send the obtained bytes to the UI Activity
                    obtainMessage(MyBLEChat.MESSAGE_READ, itemType, (int) suffixLength, words);

                    // Text goes through GBK both ways, so characters GBK cannot encode are stored
                    // as question marks.
                    database.dbAdd(buildMessage(new String(words, "gbk"), WeChatBean.Type.get(itemType)));
                }
                catch (Exception e)
                {
                    // Also a clean close by the peer (EOFException). A connection that a newer one
                    // replaced ends quietly, leaving the newer one alone.
                    CrashHandler.getInstance().handleException(e);

                    synchronized (Service_WifiAp.this)
                    {
                        if (mConnectedThread == this)
                            connectionLost();
                    }
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         *
         * @param buffer The bytes to write
         */
        public void write(byte[] buffer, int off, int len) throws IOException
        {
            // Raw chunks skip the DataOutputStream, but DataOutputStream writes straight through
            // to this same stream, so headers and chunks keep their order.
            mmOutStream.write(buffer, off, len);
        }

        public void write(byte[] buffer) throws IOException
        {
            mmOutStream.write(buffer);
        }

        public void writeUTF(String content) throws IOException
        {
            dataOutputStream.writeUTF(content);
        }

        public void flush() throws IOException
        {
            mmOutStream.flush();
        }

        public void cancel()
        {
            // Closing the socket also makes a read blocked in readStream throw; by then the
            // callers have replaced or cleared mConnectedThread, so that thread ends without
            // calling connectionLost.
            try
            {
                if (mmSocket != null)
                {
                    mmSocket.close();
                }
            }
            catch (IOException e)
            {
            }
        }
    }

    /**
     * Each of the three overloads posts to the service's own messenger, and the handler thread
     * forwards a copy to the registered screen.
     */
    private void obtainMessage(int what, Bundle bundle)
    {
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.setData(bundle);

        try
        {
            if (mServiceMessenger != null)
                mServiceMessenger.send(msg);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Carries a type or state in arg1, a size or -1 in arg2, and raw bytes in obj.
     */
    private void obtainMessage(int what, int arg1, int arg2, byte[] obj)
    {
        try
        {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;

            mServiceMessenger.send(msg);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same route as the other overloads, with any object as obj.
     */
    public void obtainMessage(int what, Object obj)
    {
        try
        {
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mServiceMessenger.send(msg);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
