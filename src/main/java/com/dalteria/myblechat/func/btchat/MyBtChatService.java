/*
 * Acts as the client side of Service_BtChat. Each command is an Intent with action
 * RECEIVER_OFFLINE, a "user_oper" word and extras, delivered with startService; stop uses
 * stopService instead. Outgoing text, folders and files are also saved to the local Database as
 * Mr_Message records, with the sender taken from the Wi-Fi SSID. It also keeps a connection-state
 * value behind synchronized accessors and sends toast and snackbar requests to the supplied
 * Handler.
 */
package com.dalteria.myblechat.func.btchat;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.db.Database;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.services.Service_BtChat;

import java.io.File;

public class MyBtChatService {
    /**
     * Must equal MyBtChatActivity.RECEIVER_OFFLINE, since both build command intents for the same
     * service.
     */
    public static final String RECEIVER_OFFLINE = "com.dalteria.myblechat.func.btchat.RECEIVER";

    /**
     * 文件接收进度
     */
    public static final int FILE_RECV_PERCENT = 8;

    /**
     * 文件发送进度
     */
    public static final int FILE_SEND_PERCENT = 9;

    /**
     * 当前连接状态：无连接
     */
    public static final int STATE_NONE = 0;

    /**
     * 当前连接状态：空闲、监听
     */
    public static final int STATE_LISTEN = 1;

    /**
     * 当前连接状态：正在连接
     */
    public static final int STATE_CONNECTING = 2;

    /**
     * 当前连接状态：已连接
     */
    public static final int STATE_CONNECTED = 3;

    /**
     * Receives toast and snackbar messages; it is set once in the constructor.
     */
    private final Handler mHandler;

    private Context context;

    /**
     * Read and written only through the synchronized getState and setState; it starts at
     * STATE_NONE.
     */
    private int mState;

    private Database database;

    public MyBtChatService(Context context, Handler handler) {
        this.context = context;
        BluetoothAdapter.getDefaultAdapter();
        mState = STATE_NONE;
        mHandler = handler;
        database = new Database(context);
    }

    /**
     * 设置当前的连接状态
     *
     * @param state 一般是 STATE_LISTEN、STATE_CONNECTING、STATE_CONNECTED 三个状态值
     */
    public synchronized void setState(int state) {
        mState = state;
    }

    /**
     * 获取当前的连接状态
     *
     * @return 连接状态值
     */
    public synchronized int getState() {
        return mState;
    }

    /**
     * 重启服务
     */
    public void restart() {
        // The restart command carries no other extras.
        final Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_BtChat.class);
        intent.putExtra("user_oper", "restart");
        context.startService(intent);
    }

    /**
     * 通知服务连接指定设备, reconnnect 为 true 时重连
     */
    public synchronized void connect(String deviceAddress, String deviceName,boolean secure,boolean reconnnect) {
        final Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_BtChat.class);
        // The reconnnect flag chooses between the "reconnect" and "connect" command words;
        // address, name and the secure flag go along either way.
        intent.putExtra("user_oper", reconnnect?"reconnect":"connect");
        intent.putExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS, deviceAddress);
        intent.putExtra(MyBLEChat.EXTRA_DEVICE_NAME, deviceName);
        intent.putExtra(MyBLEChat.EXTRA_DEVICE_SECURE, secure);
        context.startService(intent);
    }

    public synchronized void stop() {
        final Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_BtChat.class);
        intent.putExtra("user_oper", "stop");
        // Unlike the other commands this calls stopService, which stops Service_BtChat directly.
        context.stopService(intent);
    }

    /**
     * Every record is tagged with channel BLE. The sender is the hotspot SSID when this device
     * runs a Wi-Fi AP, otherwise the connected SSID, with double quotes removed, so "\"Home\""
     * becomes "Home".
     */
    private Mr_Message buildMessage(String txt, WeChatBean.Type type) {
        final Mr_Message message = new Mr_Message();
        message.setMessage(txt);
        message.setType(type);
        message.setChannel(WeChatBean.Channel.BLE);
        if (WifiUtils.isWifiApEnabled(context)) {
            message.setSender(WifiUtils.getApSSID().replace("\"", ""));
        } else {
            message.setSender(WifiUtils.getSSID().replace("\"", ""));
        }
        return message;
    }

    /**
     * 发送纯文本信息
     */
    public void write(String txt) throws Exception {
        write(txt, WeChatBean.Type.TXT);
    }

    public void write(String txt, WeChatBean.Type type) throws Exception {
        final Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_BtChat.class);
        intent.putExtra("user_oper", "write");
        // The text is encoded as GBK bytes, and getBytes can throw if that charset is missing.
        // data_type carries type.state here, while sendFile puts type.name().
        intent.putExtra("user_data", txt.getBytes("gbk"));
        intent.putExtra("data_type", type.state);
        context.startService(intent);
        final Mr_Message message = buildMessage(txt, type);
        // The record is written after startService only queues the intent, so it is stored whether
        // or not the service sends anything.
        database.dbAdd(message);
    }

    public void writeFolder(File folderPath) throws Exception {
        final Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_BtChat.class);
        intent.putExtra("user_oper", "writeFolder");
        // getCanonicalPath resolves "." and ".." and may throw IOException; the same resolved path
        // is stored in the database record.
        intent.putExtra("user_data", folderPath.getCanonicalPath());
        context.startService(intent);
        final Mr_Message message = buildMessage(folderPath.getCanonicalPath(),  WeChatBean.Type.FILE);
        database.dbAdd(message);
    }

    public void sendFile(File file,WeChatBean.Type type) throws Exception {
        //将文件发送给对方
        final Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_BtChat.class);
        intent.putExtra("user_oper", "sendFile");
        intent.putExtra("data_file", file.getCanonicalPath());
        // The type is sent by enum name, and the record's message text is the file's canonical
        // path.
        intent.putExtra("data_type", type.name());
        context.startService(intent);
        final Mr_Message message = buildMessage(file.getCanonicalPath(), type);
        database.dbAdd(message);
    }

    /**
     * 发送 Toast 提示信息
     */
    public void showToast(String txt) {
        // obtainMessage ties the message to mHandler; the text goes under the bundle key "toast".
        Message msg = mHandler.obtainMessage(MyBLEChat.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", txt);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 发送 Snackbar 提示信息
     */
    public void showSnackbar(String msg_txt) {
        // The text goes under the bundle key "snackbar" for MESSAGE_SNACKBAR.
        Message msg = mHandler.obtainMessage(MyBLEChat.MESSAGE_SNACKBAR);
        Bundle bundle = new Bundle();
        bundle.putString("snackbar", msg_txt);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * 获取 blechat 在内置 SD 卡中保存信息的目录
     */
    private File getBleChatDir() {
        // default: sd/AppData/blechat
        final String path = Environment.getExternalStorageDirectory().toString();
        // mkdirs also creates missing parents; its result is not checked, so the returned File may
        // not exist.
        final File file = new File(path + "/AppData/blechat/");
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }


    private File getBleChatTempDir() {
        // mkdir creates only the last level, since getBleChatDir has already tried to create the
        // parent.
        final File file = new File(getBleChatDir(), "tmp");
        if (!file.exists()) {
            file.mkdir();
        }
        return file;
    }
}
