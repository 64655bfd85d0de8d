/*
 * Runs a TCP chat link between two devices as an Android service. One side listens on a port
 * through the accept thread and the other dials it through the connect thread. Either path hands
 * the socket to a single connected thread, which reads incoming frames while the service's methods
 * write outgoing ones. Commands arrive as start intents keyed by "user_oper", and text, file and
 * folder sends are queued on a one-thread executor so their frames never interleave on the socket.
 * Each frame opens with the type ordinal as a modified-UTF string, then type-specific headers and,
 * for files and folders, exactly the announced count of raw bytes. Status, progress and received
 * data are posted to the service's own Messenger, whose background handler forwards them to the
 * activity that registered with message 17.
 */
package com.dalteria.myblechat.services;

import android.annotation.SuppressLint;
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
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.utils.MD5Utils;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.core.NotificationTools;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.utils.FileUtils;
import com.dalteria.myblechat.utils.ZipUtil;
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
 * onCreate builds the executor, the handler thread and mServiceMessenger, and these must exist
 * before onBind or onStartCommand use them; every report from the worker threads goes through
 * obtainMessage to that handler.
 */
public class Service_Near extends Service {
    /**
     * Also names the HandlerThread that processes outgoing reports.
     */
    private final String TAG = "Service_WifiAp";

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    /**
     * These what codes carry an Mr_Message progress object in msg.obj, as does
     * MESSAGE_WRITE/READ's byte payload for the other reports.
     */
    public static final int FILE_RECV_PERCENT = 8;
    public static final int FILE_SEND_PERCENT = 9;
    public static final int BROADCAST_PORT = 31313;

    /**
     * Written by the thread constructors, the failure callbacks and stop(), and tested by the
     * accept and read loops on every pass; getState reads it under the service lock.
     */
    private int mState = STATE_NONE;
    /**
     * Only mirrors mState; updateUITitle is the single place that sets it.
     */
    private int mNewState;

    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    /**
     * Static, so one accept thread is shared by every instance of this service in the process;
     * start() and stop() cancel it before replacing or clearing it.
     */
    private static AcceptThread mAcceptThread;

    private NotificationTools notificationTools;
    /**
     * Set once, from replyTo of the first message 17; until then forwarded reports are dropped by
     * the handler.
     */
    private Messenger mActivityMessenger; // 用来与activity通信的Messenger实现类
    /**
     * Wraps the handler; onBind hands its binder to clients, and obtainMessage sends through it so
     * each report reaches handleMessage on the handler thread.
     */
    private Messenger mServiceMessenger;
    /**
     * One core and one maximum thread with an unbounded queue, so queued sends run strictly one at
     * a time in submission order.
     */
    private ThreadPoolExecutor executor;
    private Handler handler;
    public DatagramPacket outPacket;

    @Override
    public IBinder onBind(Intent intent) {
        // Clients talk to the handler created in onCreate through this binder.
        return mServiceMessenger.getBinder();
    }

    @Override
    public void onCreate() {
        // Text writes and file or folder sends all go through this executor, which keeps their
        // frames from mixing on the shared output stream.
        executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<>());
        PreferenceManager.getDefaultSharedPreferences(this);
        notificationTools = new NotificationTools(this);
        // Keeps message forwarding off the main thread; start() must come before getLooper(),
        // which waits for the thread's looper to be ready.
        HandlerThread threadHandler = new HandlerThread(TAG);
        threadHandler.start();
        Looper looper = threadHandler.getLooper();
        handler = new Handler(looper){
            @Override
            public void handleMessage(Message msg) {
                // Registration handshake: the first message 17 fixes the reply target, and each 17
                // is answered with 18 whose arg1 is arg1 plus arg2, e.g. 3 and 4 give 7.
                if (msg.what == 17) {
                    if (mActivityMessenger == null) {
                        mActivityMessenger = msg.replyTo;
                    }
                    // Obtained from this handler, so the reply's target is this handler, but it is
                    // delivered through the activity's Messenger.
                    final Message replyMsg = obtainMessage();
                    replyMsg.what = 18;
                    replyMsg.arg1 = msg.arg1 + msg.arg2;
                    try {
                        mActivityMessenger.send(replyMsg);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }else {
                    try{
                        // A copy is sent because the looper recycles the original after
                        // handleMessage returns; without a registered activity the copy is simply
                        // not sent.
                        Message message = Message.obtain(msg);
                        if(mActivityMessenger != null){
                            mActivityMessenger.send(message);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        };
        mServiceMessenger = new Messenger(handler);
    }

    @SuppressLint("CheckResult")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Either cancel extra set to "true" stops the service and no user_oper command runs for
        // this intent.
        if ("true".equals(intent.getStringExtra("USER_CANCELLED"))
                || "true".equals(intent.getStringExtra("USER_CANCELLED_ALL"))) {
            // 用户请求取消，则不启动service。
            if ("true".equals(intent.getStringExtra("USER_CANCELLED_ALL"))){
                stopService();
            }
            if ("true".equals(intent.getStringExtra("USER_CANCELLED"))){
                stopService();
            }
        }else{
            try{
                // Unknown or missing user_oper values do nothing; a missing port extra becomes -1.
                String user_oper = intent.getStringExtra("user_oper");
                if ("start".equals(user_oper)){
                    start(intent.getBooleanExtra("is_server_side", false),
                            intent.getIntExtra("msg_host_port", -1));
                }else if("stop".equals(user_oper)){
                    stop();
                }else if("connect".equals(user_oper)){
                    connect(intent.getStringExtra("msg_from_ip"),
                            intent.getIntExtra("msg_host_port", -1));
                }else if("write".equals(user_oper)){
                    final String user_data = intent.getStringExtra("user_data");
                    // Runs write on the executor thread so the socket write never blocks the
                    // caller; errors are only printed and the empty result just completes the
                    // chain.
                    Observable.fromCallable(() -> {
                                try{
                                    write(user_data);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                return "";
                            }).subscribeOn(Schedulers.from(executor))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new ObserverAdapter<String>() {
                                @Override
                                public void onNext(String s) {

                                }
                            });
                 }else if("sendFile".equals(user_oper)){
                    // The type name must match a WeChatBean.Type constant; valueOf throws
                    // IllegalArgumentException otherwise, which the outer catch hands to
                    // CrashHandler after the start notification is already shown.
                    final String filePath = intent.getStringExtra("data_file");
                    final String data_type_name = intent.getStringExtra("data_type");
                    notificationTools.notifySaveStarted(0, "开始发送文件:" + filePath);
                    final WeChatBean.Type type = WeChatBean.Type.valueOf(data_type_name);
                    executor.submit(new BtChatFileTask() {
                        @Override
                        public void execute() {
                            // trampoline runs the callable right on the executor's worker, so the
                            // whole transfer occupies the single thread and later sends wait
                            // behind it; onNext then dismisses the notification on the main
                            // thread.
                            Observable.fromCallable(() -> {
                                try{
                                    sendFile(new File(filePath), type);
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                return "";
                            }).subscribeOn(Schedulers.trampoline())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new ObserverAdapter<String>() {
                                        @Override
                                        public void onNext(String s) {
                                            notificationTools.dispose();
                                        }
                                    });
                        }
                    });
                }else if("writeFolder".equals(user_oper)){
                    // The folder path comes from the "user_data" extra, not "data_file" as for
                    // single files.
                    final String filePath = intent.getStringExtra("user_data");
                    notificationTools.notifySaveStarted(0, "开始发送文件夹:" + filePath);
                    executor.submit(new BtChatFileTask() {
                        @Override
                        public void execute() {
                            Observable.fromCallable(() -> {
                                try{
                                    writeFolder(new File(filePath));
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                return "";
                            }).subscribeOn(Schedulers.trampoline())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new ObserverAdapter<String>() {
                                        @Override
                                        public void onNext(String s) {
                                            notificationTools.dispose();
                                        }
                                    });
                        }
                    });
                }
            }catch (Exception e){
                // Any exception thrown while dispatching is reported to CrashHandler and the
                // service keeps running.
                CrashHandler.getInstance().handleException(e);
            }
        }
        // If the process is killed the system does not recreate this service on its own.
        return START_NOT_STICKY;
    }

    /**
     * Start the chat service. Specifically start AcceptThread to begin a
     * session in listening (server) mode.
     */
    public synchronized void start(boolean isServerSide, int port) {
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
        // Cancel the accept thread because we only want to connect to one device
        if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
        // The client side only cancels old threads and reports the state here; connect() must
        // follow to open a link.
        if (isServerSide)
        {
            // Start the thread to listen on a ServerSocket
            mAcceptThread = new AcceptThread(port, true);
            mAcceptThread.start();
        }
        // Update UI title
        updateUITitle();
    }

    /**
     * Start the ConnectThread to initiate a connection to a remote device.
     *
     * @param host   The host address to connect to
     */
    public synchronized void connect(String host, int port) {
        // Cancel any thread attempting to make a connection
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
        // Start the thread to connect with the given device
        mConnectThread = new ConnectThread(host, port);
        mConnectThread.start();
        // Update UI title
        updateUITitle();
    }

    /**
     * Stop all threads
     */
    public synchronized void stop() {
        if (mConnectThread != null) {mConnectThread.cancel(); mConnectThread = null;}
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}
        if (mAcceptThread != null) {mAcceptThread.cancel(); mAcceptThread = null;}
        mState = STATE_NONE;
        updateUITitle();
        stopService();
    }

    /**
     * Reports the state read through the synchronized getState as arg1 of MESSAGE_STATE_CHANGE,
     * with -1 as arg2 and no payload.
     */
    private void updateUITitle(){
        // 设置连接状态
        int state = getState();
        mState = state;
        mNewState = state;
        obtainMessage(MyBLEChat.MESSAGE_STATE_CHANGE, state, -1, null);
    }

    /**
     * Adapts an abstract execute() to Runnable so anonymous tasks can be passed to
     * executor.submit.
     */
    private abstract class BtChatFileTask implements Runnable{
        @Override
        public void run() {
            execute();
        }
        public abstract void execute();
    }

    /**
     * Write to the ConnectedThread in an unsynchronized manner
     * @param txt The text to write
     */
    public void write(String txt) throws IOException{
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            // Returns silently when not connected; otherwise the frame is the TXT ordinal then the
            // text, both via writeUTF, which takes a two-byte length prefix and throws
            // UTFDataFormatException past 65535 encoded bytes.
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        // Perform the write unsynchronized
        r.writeUTF(String.valueOf(WeChatBean.Type.TXT.ordinal()));
        r.writeUTF(txt);
        // The echo to the UI below converts the text to GBK bytes for MESSAGE_WRITE.
        r.flush();
        // Share the sent message back to the UI Activity
        obtainMessage(MyBLEChat.MESSAGE_WRITE, WeChatBean.Type.TXT.ordinal(), 0, txt.getBytes("gbk"));
    }

    /**
     * Same connection check as write(); a path that is a plain file is sent through sendFile as a
     * FILE frame instead.
     */
    public void writeFolder(File out) throws Exception {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        if (out != null && out.isFile()){
            sendFile(out, WeChatBean.Type.FILE);
            return;
        }
        // The folder's content size is only sent as the third header and echoed as arg2; the
        // receiver takes the byte count to read from the CSV FILE_SIZE written by sendFolder.
        long total = FileUtils.getDirSize(out);
        // Perform the write unsynchronized
        r.writeUTF(String.valueOf(WeChatBean.Type.FOLDER.ordinal()));
        r.writeUTF(out.getName());
        r.writeUTF(String.valueOf(total));
        // Appends the CSV header line and the zip bytes to the frame begun by the three headers
        // above.
        sendFolder(out, r);
        // Share the sent message back to the UI Activity
        obtainMessage(MyBLEChat.MESSAGE_WRITE, WeChatBean.Type.FOLDER.ordinal(), (int)total, out.getCanonicalPath().getBytes("gbk"));
    }
    /**
     * Frame layout: type ordinal, file name, decimal byte length, then the raw bytes; recvFile
     * reads exactly that length, so the next frame's header lines up.
     */
    public void sendFile(File out, final WeChatBean.Type type) throws Exception {
        // Create temporary object
        ConnectedThread r;
        // Synchronize a copy of the ConnectedThread
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        // Perform the write unsynchronized
        r.writeUTF(String.valueOf(type.ordinal()));
        r.writeUTF(out.getName());
        r.writeUTF(String.valueOf(out.length()));
        // 进度展示对象
        FileInputStream fileInputStream = new FileInputStream(out);
        // Files are streamed in 64 KiB chunks, each flushed before the next read.
        int MAX_BUFFER_SIZE = 65536;//1024*64
        // Used as the percentage base: after three full chunks of a 1,000,000-byte file, 196608 *
        // 100 / 1000000 gives 19.
        int total = fileInputStream.available();
        byte[] buffers = new byte[MAX_BUFFER_SIZE];
        int readCount;
        int step = 0;
        long sumReadCount = 0;
        long begin = Calendar.getInstance().getTimeInMillis();
        long useTime;
        float speed = 0;
        String end = "文件传输完成，文件：%s\n大小：%s";
        String totalSize = FileUtils.getFileSize(out.length());
        Mr_Message data = new Mr_Message();
        try{
            while ((readCount = fileInputStream.read(buffers, 0, MAX_BUFFER_SIZE)) != -1) {
                r.write(buffers, 0, readCount);
                r.flush();
                sumReadCount += readCount;
                step += 1;
                // Speed is recomputed only every fifth chunk and otherwise keeps its last value.
                if (step % 5 == 0) {
                    useTime = Calendar.getInstance().getTimeInMillis() - begin;
                    speed = sumReadCount / useTime * 1000 / 1024 / 1024F;
                }
                data.setUpPercent(String.valueOf(sumReadCount * 100 / total));
                data.setTransSpeed(String.valueOf(Math.floor(speed * 100) / 100));
                data.setProgress(String.format("速度:%s M/s\n大小:%s, 已发送:%s\n文件:%s", data.getTransSpeed(),
                        totalSize, FileUtils.getFileSize(sumReadCount), out));
                // showFlag is true only for the first chunk's report.
                if (step == 1){
                    data.setShowFlag(true);
                }else{
                    data.setShowFlag(false);
                }
                // Progress is posted on every fifth chunk.
                if (step == 0 || step % 5 == 0 || speed == 100){
                    obtainMessage(FILE_SEND_PERCENT, data);
                }
            }
            fileInputStream.close();
            // After the loop the speed field is set to 100 and one last progress report goes out.
            data.setTransSpeed(String.valueOf(100));
            obtainMessage(FILE_SEND_PERCENT, data);
            // Share the sent message back to the UI Activity
            end = String.format(end, out.getCanonicalPath(), FileUtils.getFileSize(sumReadCount));
            byte[] sendBytes = end.getBytes("gbk");
            // For IMAGE, FILE and FOLDER the echo carries the canonical path; any other type
            // carries the formatted completion text.
            if (type == WeChatBean.Type.IMAGE || type == WeChatBean.Type.FILE || type == WeChatBean.Type.FOLDER){
                sendBytes = out.getCanonicalPath().getBytes("gbk");
            }
            // The (int) cast keeps the low 32 bits, so byte counts above 2^31 - 1 wrap in arg2.
            obtainMessage(MyBLEChat.MESSAGE_WRITE, type.ordinal(), (int)sumReadCount, sendBytes);
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Zips the folder into the temp dir, sends a CSV line naming it, streams the zip, then deletes
     * the whole temp dir.
     */
    protected void sendFolder(File out, ConnectedThread connectedThread) throws Exception{
        showSnackbar(String.format("准备文件夹：%s", out));
        // 文件发送
        String zipName = MD5Utils.encrypt(out.getCanonicalPath()) + ".dll.zip";
        File fileOut = new File(getBleChatTempDir(), zipName);
        if (!fileOut.exists() || fileOut.lastModified() != out.lastModified()){
            ZipUtil.zip(out.getCanonicalPath(),fileOut.getCanonicalPath());
            fileOut.setLastModified(out.lastModified());
        }
        // 发送文件信息
        Map<String, String> fileInfo = new HashMap<>();
        fileInfo.put("FILE_NAME", out.getName());
        fileInfo.put("FILE_SIZE", String.valueOf(fileOut.length()));
        fileInfo.put("FILE_ZIP_NAME", zipName);
        // recvFolder reads these three keys back: FILE_SIZE tells it how many zip bytes follow and
        // FILE_ZIP_NAME names the temp file.
        connectedThread.writeUTF(CsvUtil.mapToCsv(fileInfo));
        // 进度展示对象
        String totalSize = FileUtils.getFileSize(fileOut.length());
        showSnackbar("发送文件夹大小：" + totalSize);
        FileInputStream fileInputStream = new FileInputStream(fileOut);
        long total = fileOut.length();
        long sumReadCount = 0;
        int MAX_BUFFER_SIZE = 65536;//1024*64
        byte[] buffers = new byte[MAX_BUFFER_SIZE];
        int readCount = 0;
        int step = 0;
        long begin = Calendar.getInstance().getTimeInMillis();
        long useTime;
        float speed = 0;
        Mr_Message data = new Mr_Message();
        try{
            while ((readCount = fileInputStream.read(buffers, 0, MAX_BUFFER_SIZE)) != -1) {
                connectedThread.write(buffers, 0, readCount);
                connectedThread.flush();
                sumReadCount += readCount;
                step += 1;
                if (step % 5 == 0) {
                    useTime = Calendar.getInstance().getTimeInMillis() - begin;
                    speed = sumReadCount / useTime * 1000 / 1024 / 1024F;
                }
                // The percentage base here is the zip's length, not the folder's content size.
                data.setUpPercent(String.valueOf(sumReadCount * 100 / total));
                data.setTransSpeed(String.valueOf(Math.floor(speed * 100) / 100));
                data.setProgress(String.format("速度:%s M/s\n大小:%s, 已发送:%s\n文件:%s", data.getTransSpeed(),
                        totalSize, FileUtils.getFileSize(sumReadCount), out));
                if (step == 1){
                    data.setShowFlag(true);
                }else{
                    data.setShowFlag(false);
                }
                if (step == 0 || step % 5 == 0 || speed == 100){
                    obtainMessage(FILE_SEND_PERCENT, data);
                }
            }
            fileInputStream.close();
            data.setTransSpeed(String.valueOf(100));
            obtainMessage(FILE_SEND_PERCENT, data);
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        showSnackbar("开始清理文件...");
        // Runs after the loop ends or an IOException is caught, removing the temp dir along with
        // the zip just sent.
        FileUtils.deleteDirectory(getBleChatTempDir());
        showSnackbar("");
    }

    /**
     * This thread runs while attempting to make an outgoing connection
     * with a device. It runs straight through; the connection either
     * succeeds or fails.
     */
    class ConnectThread extends Thread {
        /**
         * Created unconnected in the constructor so cancel() can close it while connect() blocks,
         * which makes connect() throw.
         */
        private Socket mmSocket;
        private String hostName;
        private int serverPort;

        public ConnectThread(String host, int port) {
            hostName = host;
            serverPort = port;
            mmSocket = new Socket();
            // Set on the caller's thread, which holds the service lock in connect().
            mState = STATE_CONNECTING;
        }

        public void run() {
            setName("ConnectThread:" + hostName);
            try{
                InetSocketAddress address = new InetSocketAddress(hostName, serverPort);
                // 连接到服务端，设置超时时间
                mmSocket.connect(address, 30000);
            }catch (Exception e){
                e.printStackTrace();
            }
            // If a connection was accepted
            if (mmSocket.isConnected()){
                // Cleared under the lock so a later connect() or stop() won't cancel this thread
                // and close the socket the connected thread now owns.
                synchronized (Service_Near.this) {
                    mConnectThread = null;
                }
                connected(mmSocket, hostName);
            }else{
                try {
                    mmSocket.close();
                } catch (IOException e) {
                }
                // Reports the failure and resets the state to STATE_NONE.
                connectionFailed();
            }

        }

        /**
         * Closing the socket aborts a pending connect(); the run() then takes the failure branch.
         */
        public void cancel() {
            try {
                if (mmSocket != null){
                    mmSocket.close();
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * This thread runs during a connection with a remote device.
     * It handles all incoming and outgoing transmissions.
     */
    class ConnectedThread extends Thread{
        private final Socket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;
        private final DataInputStream dataInputStream;
        private final DataOutputStream dataOutputStream;

        public ConnectedThread(Socket socket, String hostName) {
            Log.d(TAG, "create ConnectedThread: " + hostName);
            mmSocket = socket;
            // If getting the streams fails, both stay null; the first read then throws, and
            // readStream treats that as a lost connection.
            InputStream tmpIn = null;
            OutputStream tmpOut = null;
            // Get the socket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
            dataInputStream = new DataInputStream(mmInStream);
            dataOutputStream = new DataOutputStream(mmOutStream);
            // Setting CONNECTED starts the read loop's condition and makes the accept loop exit
            // after its current pass.
            mState = STATE_CONNECTED;
        }

        public void run() {
            this.readStream();
        }

        /**
         * Reads one frame per pass: a type header, then headers and payload as sendFile,
         * writeFolder or write produced them; it runs until the state leaves CONNECTED, a frame
         * fails, or an unknown type arrives.
         */
        public void readStream() {
            while (mState == STATE_CONNECTED) {
                try {
                    byte[] data = null;
                    long totalSize = 0;
                    // 接收类型
                    int recvDataType = Integer.valueOf(dataInputStream.readUTF());
                    // TXT and SHARE carry one UTF string, turned into GBK bytes for the UI.
                    if(recvDataType == WeChatBean.Type.TXT.ordinal()
                            || recvDataType == WeChatBean.Type.SHARE.ordinal()){
                        data = dataInputStream.readUTF().getBytes("gbk");
                    }else if ( recvDataType == WeChatBean.Type.FILE.ordinal()
                            || recvDataType == WeChatBean.Type.IMAGE.ordinal()){
                        String fileName = dataInputStream.readUTF();
                        // The announced length lets recvFile stop exactly at the end of the
                        // payload.
                        totalSize = Long.valueOf(dataInputStream.readUTF());
                        data = recvFile(dataInputStream, recvDataType, fileName, totalSize);
                    }else if (recvDataType == WeChatBean.Type.FOLDER.ordinal()){
                        // 获取接收目录信息
                        String dirName = dataInputStream.readUTF();
                        // Received folders go under AppData/blechat on external storage;
                        // resolveInside rejects a name that would escape it.
                        String dirPath = Environment.getExternalStorageDirectory().toString();
                        File bleChatPath = new File(dirPath + "/AppData/blechat/");
                        File outFolder = resolveInside(bleChatPath, dirName);
                        if (!outFolder.exists()){
                            outFolder.mkdirs();
                        }
                        // This folder size is only passed on as arg2; recvFolder takes the zip
                        // byte count from its CSV header.
                        totalSize = Long.parseLong(dataInputStream.readUTF());
                        try {
                            recvFolder(dataInputStream, outFolder);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The stream is out of step: the connection ends as lost.
                            throw e;
                        }
                        data = outFolder.getCanonicalPath().getBytes("gbk");
                    }else{
                        // An unknown type ends the loop without changing the state or reporting a
                        // loss.
                        break;
                    }
                    // Reports the type in arg1, the size truncated to int in arg2 and the payload
                    // bytes as obj.
                    obtainMessage(MyBLEChat.MESSAGE_READ, recvDataType, (int)totalSize, data);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The peer closed or the socket failed; a connection that a newer one
                    // replaced ends quietly.
                    synchronized (Service_Near.this) {
                        if (mConnectedThread == this) connectionLost();
                    }
                    break;
                }
            }
        }

        /**
         * Write to the connected OutStream.
         * @param buffer  The bytes to write
         */
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // DataOutputStream adds no buffer of its own, so raw writes here and writeUTF calls
            // reach the socket stream in the order they are made.
            mmOutStream.write(buffer, offset, length);
        }

        public void write(byte[] buffer) throws IOException {
            mmOutStream.write(buffer);
        }

        /**
         * Writes through the DataOutputStream wrapper around the same socket stream used by
         * write().
         */
        public void writeUTF(String text) throws IOException {
            dataOutputStream.writeUTF(text);
        }

        /**
         * Flushes the socket stream itself, which also covers the DataOutputStream writes.
         */
        public void flush() throws IOException {
            mmOutStream.flush();
        }

        /**
         * Closing the socket makes a blocked readUTF throw, ending readStream; if a newer thread
         * has replaced this one, no loss is reported.
         */
        public void cancel() {
            try {
                if (mmSocket != null){
                    mmSocket.close();
                }
            } catch (IOException e) { }
        }
    }

    /**
     * 此线程运行时侦听传入连接。
     * 它的行为就像一个服务器端客户机。它运行直到接受一个连接（或者直到取消）。
     */
    class AcceptThread extends Thread {
        /**
         * Stays null when the port cannot be bound.
         */
        private ServerSocket mmServerSocket = null;
        private String mSocketType;
        public AcceptThread(int port, boolean secure) {
            try {
                mmServerSocket = new ServerSocket(port);
            }catch (IOException e) {
                e.printStackTrace();
            }
            // LISTEN is set only when binding worked; otherwise run() hits a NullPointerException
            // on accept, catches it and exits.
            if (mmServerSocket != null){
                mState = STATE_LISTEN;
            }

        }

        public void run() {
            Socket socket;
            // Listen to the server socket if we're not connected
            while (mState != STATE_CONNECTED) {
                try {
                    // Blocks until a peer arrives; cancel() closes the server socket, which makes
                    // accept throw and breaks the loop.
                    socket = mmServerSocket.accept();
                    mSocketType = socket.getInetAddress().getHostAddress();
                } catch (Exception e) {
                    break;
                }
                setName("AcceptThread:" + mSocketType);
                // 如果连接被接受
                if (socket != null) {
                    // Holding the service lock keeps the state check and connected() atomic with
                    // respect to connect(), start() and stop().
                    synchronized (Service_Near.this) {
                        // LISTEN or CONNECTING hands the socket to connected(); NONE or CONNECTED
                        // closes it, so at most one link is served.
                        switch (mState) {
                            case STATE_LISTEN:
                            case STATE_CONNECTING:
                                // Situation normal. Start the connected thread.
                                connected(socket, mSocketType);
                                break;
                            case STATE_NONE:
                            case STATE_CONNECTED:
                                // Either not ready or already connected. Terminate new socket.
                                try {
                                    socket.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                break;
                        }
                    }
                }
            }
        }

        /**
         * Closing the server socket unblocks accept() in run().
         */
        public void cancel() {
            try {
                if (mmServerSocket != null){
                    mmServerSocket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callers pass an empty string once a transfer step ends.
     */
    public void showSnackbar(String text){
        Bundle bundle = new Bundle();
        bundle.putString("snackbar", text);
        obtainMessage(MyBLEChat.MESSAGE_SNACKBAR, bundle);
    }

    /**
     * Called only by the current connected thread, under the service lock; the text goes under the
     * "toast" key of a MESSAGE_SNACKBAR bundle.
     */
    private void connectionLost() {
        Bundle bundle = new Bundle();
        bundle.putString("toast", "已断开无线连接");
        obtainMessage(MyBLEChat.MESSAGE_SNACKBAR, bundle);
        // Resetting to STATE_NONE also stops any read loop still testing mState.
        mState = STATE_NONE;
        updateUITitle();
    }

    // 从UI Activity中连接设备失败
    private void connectionFailed() {
        // Reached from ConnectThread when the socket never connected within the timeout.
        Bundle bundle = new Bundle();
        bundle.putString("toast", "无法连接到指定无线网络");
        obtainMessage(MyBLEChat.MESSAGE_SNACKBAR, bundle);
        mState = STATE_NONE;
        updateUITitle();
    }

    /**
     * Start the ConnectedThread to begin managing a socket connection
     *
     * @param socket The Socket on which the connection was made
     * @param hostName The ip address which was connected
     */
    public synchronized void connected(Socket socket, String hostName) {
        // Cancel any thread currently running a connection
        if (mConnectedThread != null) {mConnectedThread.cancel(); mConnectedThread = null;}

        // Start the thread to manage the connection and perform transmissions
        mConnectedThread = new ConnectedThread(socket, hostName);
        // ConnectedThread's constructor already set STATE_CONNECTED, so the updateUITitle call
        // below reports 3.
        mConnectedThread.start();
        Bundle bundle = new Bundle();
        bundle.putString("device_name", hostName);
        // socket.getPort() is the remote port, sent under the "device_addr" key.
        bundle.putString("device_addr", String.valueOf(socket.getPort()));
        obtainMessage(MyBLEChat.MESSAGE_DEVICE_NAME, bundle);
        updateUITitle();
    }

    /**
     * Creates the directory on first use; the mkdirs result is not checked.
     */
    private File getBleChatDir(){
        String dirPath = Environment.getExternalStorageDirectory().toString();
        File bleChatPath = new File(dirPath + "/AppData/blechat/");
        if (!bleChatPath.exists()){
            bleChatPath.mkdirs();
        }
        return bleChatPath;
    }

    private File getBleChatTempDir(){
        File bleChatPath = getBleChatDir();
        // mkdir suffices here because getBleChatDir has just created the parent.
        File bleChatTempPath = new File(bleChatPath, "tmp");
        if (!bleChatTempPath.exists()){
            bleChatTempPath.mkdir();
        }
        return bleChatTempPath;
    }

    /** get the state of the connection */
    public synchronized int getState() {
        // Read under the service lock so it sees writes made by the other synchronized methods.
        return mState;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix check: with base
     * /sdcard/AppData/blechat, "a/b.txt" gives /sdcard/AppData/blechat/a/b.txt and passes, while
     * "../x" gives /sdcard/AppData/x and throws IOException.
     */
    private File resolveInside(File base, String name) throws IOException {
        File target = new File(base, name);
        String basePath = base.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("Invalid file name: " + name);
        }
        return target;
    }

    /**
     * Streams exactly totalSize bytes into a file under the blechat dir, reports progress, and
     * returns the file's canonical path in GBK for FILE and IMAGE, or null for other types.
     */
    protected byte[] recvFile(DataInputStream dataInputStream, int recvDataType, String fileName, long totalSize) throws IOException {
        File bleChatPath = getBleChatDir();
        File outFile = resolveInside(bleChatPath, fileName);
        // Creates the file or truncates an existing one of the same name.
        FileOutputStream fileOutputStream = new FileOutputStream(outFile);
        String size = FileUtils.getFileSize(totalSize);
        showSnackbar(String.format("开始接收文件:%s，大小：%s", fileName, size));
        // The progress text shows the path relative to the external storage root.
        String showFile = outFile.toString().replace(Environment.getExternalStorageDirectory().toString(), "");
        int readCount;
        int step = 0;
        int MAX_BUFFER_SIZE = 1024*64;
        long sumReadCount = 0;
        Mr_Message data = new Mr_Message();
        long begin = Calendar.getInstance().getTimeInMillis();
        long useTime;
        float speed = 0;
        byte[] buffers = new byte[MAX_BUFFER_SIZE];
        byte[] returnData = null;
        while (sumReadCount<totalSize){
            // Asks for at most the bytes still owed, so the next frame's header is never consumed
            // as file data.
            readCount = dataInputStream.read(buffers, 0, (int) Math.min(buffers.length, totalSize - sumReadCount));
            fileOutputStream.write(buffers, 0, readCount);
            sumReadCount += readCount;
            step += 1;
            // Speed is recomputed and progress posted only every tenth chunk here.
            if (step % 10 == 0){
                useTime = Calendar.getInstance().getTimeInMillis() - begin;
                speed = sumReadCount / useTime * 1000 / 1024 / 1024F;
            }
            data.setUpPercent(String.valueOf(sumReadCount * 100 / totalSize));
            data.setTransSpeed(String.valueOf(Math.floor(speed * 100) / 100));
            data.setProgress(String.format("速度:%s M/s\n大小:%s, 已接收:%s\n文件:%s", data.getTransSpeed(),
                    size, FileUtils.getFileSize(sumReadCount), showFile));
            if (step == 1){
                data.setShowFlag(true);
            }else{
                data.setShowFlag(false);
            }
            if (step == 0 || step % 10 == 0){
                obtainMessage(FILE_RECV_PERCENT, data);
            }
            if (sumReadCount == totalSize){
                break;
            }
        }
        fileOutputStream.close();
        data.setTransSpeed(String.valueOf(100));
        obtainMessage(FILE_SEND_PERCENT, data);
        showSnackbar("");
        // FILE and IMAGE both return the saved path; only IMAGE also registers a MediaStore row.
        if (recvDataType == WeChatBean.Type.FILE.ordinal()){
            returnData = outFile.getCanonicalPath().getBytes("gbk");
        }else if (recvDataType == WeChatBean.Type.IMAGE.ordinal()){
            returnData = outFile.getCanonicalPath().getBytes("gbk");
            //文件保存到系统相册
            ContentResolver contentResolver = getContentResolver();
            // Holds the five columns put below.
            ContentValues contentValues = new ContentValues(5);
            contentValues.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
            contentValues.put(MediaStore.Images.ImageColumns.ORIENTATION, 0);
            contentValues.put(MediaStore.Images.ImageColumns.TITLE, fileName);
            contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, fileName);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // the album takes no path from Android 10
                contentValues.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
            } else {
                contentValues.put(MediaStore.Images.ImageColumns.DATA, outFile.getCanonicalPath());
            }
            // Registers the image row in the external images table.
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        }
        return returnData;
    }

    /**
     * Reads the CSV header from sendFolder, streams FILE_SIZE bytes into a temp zip, extracts it
     * into outFolder's parent, then deletes the temp dir.
     */
    protected void recvFolder(DataInputStream dataInputStream, File outFolder) throws Exception{
        // 处理数据
        Map<String, String> fileInfo = CsvUtil.csvToMap(dataInputStream.readUTF());
        String sourceFile = fileInfo.get("FILE_NAME");
        String zipFileName = fileInfo.get("FILE_ZIP_NAME");
        long fileSize = Long.valueOf(fileInfo.get("FILE_SIZE"));
        // The zip name from the peer is also confined to the temp dir.
        File fileOut = resolveInside(getBleChatTempDir(), zipFileName);
        if (!fileOut.getParentFile().exists()){
            fileOut.getParentFile().mkdir();
        }
        String size = FileUtils.getFileSize(fileSize);
        showSnackbar(String.format("开始接收文件夹:%s，大小：%s", sourceFile, size));
        FileOutputStream fileOutputStream = new FileOutputStream(fileOut);
        Mr_Message data = new Mr_Message();
        String showFile = outFolder.toString().replace(Environment.getExternalStorageDirectory().toString(), "");
        int readCount = 0;
        int fileRecvStep = 0;
        long sumReadCount = 0;
        int MAX_BUFFER_SIZE = 65536;//1024*64
        byte[] buffers = new byte[MAX_BUFFER_SIZE];
        long begin = Calendar.getInstance().getTimeInMillis();
        long useTime;
        float speed = 0;
        while (sumReadCount<fileSize){
            // Same clamp to the remaining byte count as recvFile, keeping the stream aligned for
            // the next frame.
            readCount = dataInputStream.read(buffers, 0, (int) Math.min(buffers.length, fileSize - sumReadCount));
            fileOutputStream.write(buffers, 0, readCount);
            //自动保存百分比
            sumReadCount += readCount;
            fileRecvStep += 1;
            // Speed is recomputed every tenth chunk while progress is posted every fifth.
            if (fileRecvStep % 10 == 0){
                useTime = Calendar.getInstance().getTimeInMillis() - begin;
                speed = sumReadCount / useTime * 1000 / 1024 / 1024F;
            }
            data.setUpPercent(String.valueOf(sumReadCount * 100 / fileSize));
            data.setTransSpeed(String.valueOf(Math.floor(speed*100) / 100));
            data.setProgress(String.format("速度:%s M/s\n大小:%s, 已接收:%s\n文件:%s", data.getTransSpeed(),
                    size, FileUtils.getFileSize(sumReadCount), showFile));
            if (fileRecvStep == 1){
                data.setShowFlag(true);
            }else{
                data.setShowFlag(false);
            }
            if (fileRecvStep == 0 || fileRecvStep % 5 == 0){
                obtainMessage(FILE_RECV_PERCENT, data);
            }
        }
        fileOutputStream.flush();
        fileOutputStream.close();
        data.setTransSpeed(String.valueOf(100));
        obtainMessage(FILE_SEND_PERCENT, data);
        showSnackbar(String.format("开始处理文件夹:%s", outFolder.getCanonicalPath()));
        // Extraction target is outFolder's parent, the blechat dir, not outFolder itself.
        ZipUtil.unZip(fileOut.getCanonicalPath(), outFolder.getParentFile().getCanonicalPath());
        // Removes the temp dir together with the received zip.
        FileUtils.deleteDirectory(getBleChatTempDir());
        showSnackbar("");
    }

    private void stopService() {
        // Stops the service regardless of the start id.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // Only the connected socket is closed here, which ends its read loop.
        Log.d(TAG, "Service destroyed");
        // 取消后台通知
        if (notificationTools != null)
            notificationTools.dispose();
        // 关闭连接
        if (mConnectedThread != null)
            mConnectedThread.cancel();
    }

    // obtain message
    private void obtainMessage(int what, Bundle bundle){
        // The Bundle travels in the message's data; like every overload, it posts to this
        // service's handler, which forwards a copy to the registered activity.
        Message msg = handler.obtainMessage();
        msg.what = what;
        msg.setData(bundle);
        try{
            mServiceMessenger.send(msg);
        }catch (RemoteException e){
            e.printStackTrace();
        }
    }

    /**
     * arg1 and arg2 carry the type and size, obj the payload bytes; any exception is only printed.
     */
    private void obtainMessage(int what, int arg1, int arg2, byte[] obj){
        try{
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            msg.obj = obj;
            mServiceMessenger.send(msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Used for the Mr_Message progress objects; Bundle arguments pick the more specific Bundle
     * overload instead.
     */
    public void obtainMessage(int what, Object obj){
        try{
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mServiceMessenger.send(msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Chosen at compile time for WeChatBean arguments and behaves like the Object overload.
     */
    public void obtainMessage(int what, WeChatBean obj){
        try{
            Message msg = handler.obtainMessage();
            msg.what = what;
            msg.obj = obj;
            mServiceMessenger.send(msg);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
