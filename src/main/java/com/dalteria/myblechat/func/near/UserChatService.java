/*
 * Wraps chat operations as start intents to Service_Near, each naming its operation in the
 * "user_oper" extra, and stores outgoing text, folders and files as messages in the local
 * database. It keeps a connection state number and reports it to the UI handler as
 * MESSAGE_STATE_CHANGE after connect, reconnect and stop; toasts and snackbars travel through the
 * same handler. The transfers themselves are left to the service, since no method here opens a
 * connection.
 */
package com.dalteria.myblechat.func.near;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.db.Database;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.func.wifiap.udp.IPMSGProtocol;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.services.Service_Near;

import java.io.File;
import java.util.Date;

public class UserChatService {
    public static final int STATE_NONE = 0;            // 空闲
    public static final int STATE_LISTEN = 1;          // 监听
    public static final int STATE_CONNECTING = 2;      // 正在连接
    public static final int STATE_CONNECTED = 3;       // 已连接
    /**
     * Action put on every intent this class sends to Service_Near.
     */
    public static final String RECEIVER_OFFLINE = "com.dalteria.myblechat.func.wifiap.RECEIVER";
    public static final int FILE_RECV_PERCENT = 8;
    public static final int FILE_SEND_PERCENT = 9;
    private Context context;
    private int mState;                                         // 当前状态
    /**
     * Written alongside mState but not read in this class.
     */
    @SuppressWarnings("unused")
    private int mNewState;                                      // 新状态值
    private final Handler mHandler;                             // 消息句柄
    private Database database;

    public UserChatService(Context context, Handler handler) {
        this.context = context;
        mState = STATE_NONE;
        mNewState = mState;
        mHandler = handler;
        // Each instance opens its own Database for recording sent messages.
        database = new Database(context);
    }

    /**
     * Sends MESSAGE_STATE_CHANGE with the state in arg1 to the UI; UserChatActivity closes its QR
     * dialog when arg1 is STATE_CONNECTED.
     */
    private synchronized void updateUITitle() {
        // Re-reads the state through the synchronized getter and sends it in arg1 with arg2 fixed
        // at -1.
        mState = getState();
        mNewState = mState;
        // 通知UI更新下
        mHandler.obtainMessage(MyBLEChat.MESSAGE_STATE_CHANGE, mState, -1).sendToTarget();
    }

    /**
     * Changes the state without notifying the UI; a later connect, reconnect or stop sends the
     * update.
     */
    public synchronized void setState(int state) {
        mState = state;
    }

    public synchronized int getState() {
        return mState;
    }

    /** Listens as the server side on the port the activity chose, as its own start does. */
    public void start(int port) {
        Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_Near.class);
        intent.putExtra("user_oper", "start");
        intent.putExtra("is_server_side", true);
        intent.putExtra("msg_host_port", port);
        context.startService(intent);
    }

    /**
     * The host is sent both as host_name and as msg_from_ip. connect does not change mState, so
     * the UI receives whatever state was current.
     */
    public synchronized void connect(String hostName, int hostPort) {
        Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_Near.class);
        intent.putExtra("user_oper", "connect");
        intent.putExtra("host_name", hostName);
        intent.putExtra("is_server_side", false);
        intent.putExtra("msg_from_ip", hostName);
        intent.putExtra("msg_host_port", hostPort);
        context.startService(intent);
        updateUITitle();
    }

    /**
     * Only the host name is passed; the service must use a port it already holds.
     */
    public void reconnect(String hostName) {
        Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_Near.class);
        intent.putExtra("user_oper", "reconnect");
        intent.putExtra("host_name", hostName);
        context.startService(intent);
        updateUITitle();
    }

    /**
     * Unlike stop, this sends no state update to the UI.
     */
    public void restart() {
        Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_Near.class);
        intent.putExtra("user_oper", "restart");
        context.startService(intent);
    }

    public synchronized void stop() {
        Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_Near.class);
        intent.putExtra("user_oper", "stop");
        context.startService(intent);
        // The state is reset before the update so the UI receives STATE_NONE, 0.
        mState = STATE_NONE;
        updateUITitle();
    }

    /**
     * The sender is the hotspot's SSID when this phone hosts the access point, otherwise the
     * joined network's SSID; Android quotes SSIDs, so "\"MyNet\"" is stored as MyNet.
     */
    private Mr_Message buildMessage(String msg, WeChatBean.Type type) {
        Mr_Message message = new Mr_Message();
        message.setMessage(msg);
        message.setType(type);
        message.setChannel(WeChatBean.Channel.WIFIAP);

        if (WifiUtils.isWifiApEnabled(context)) {
            message.setSender(WifiUtils.getApSSID().replace("\"", ""));
        } else {
            message.setSender(WifiUtils.getSSID().replace("\"", ""));
        }
        return message;
    }

    /**
     * The intent is sent first and the database record after it; if either throws, the exception
     * reaches the caller, and the record is written without waiting for the service to deliver.
     */
    public void write(String msg) throws Exception {
        Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_Near.class);
        intent.putExtra("user_oper", "write");
        intent.putExtra("user_data", msg);
        context.startService(intent);

        Mr_Message message = buildMessage(msg, WeChatBean.Type.TXT);
        database.dbAdd(message);
    }

    public void writeFolder(File dirFile) throws Exception {
        Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_Near.class);
        intent.putExtra("user_oper", "writeFolder");
        // getCanonicalPath can throw IOException, in which case nothing is sent or stored.
        intent.putExtra("user_data", dirFile.getCanonicalPath());
        context.startService(intent);

        Mr_Message message = buildMessage(dirFile.getCanonicalPath(), WeChatBean.Type.FILE);
        database.dbAdd(message);
    }

    public void sendFile(File file2Send, WeChatBean.Type type) throws Exception {
        Intent intent = new Intent(RECEIVER_OFFLINE, null, context, Service_Near.class);
        intent.putExtra("user_oper", "sendFile");
        intent.putExtra("data_file", file2Send.getCanonicalPath());
        // The type travels by its enum name, such as "IMAGE" for WeChatBean.Type.IMAGE.
        intent.putExtra("data_type", type.name());
        context.startService(intent);

        Mr_Message message = buildMessage(file2Send.getCanonicalPath(), type);
        database.dbAdd(message);
    }

    public void showToast(String toast) {
        // The text goes in the message's data Bundle under "toast", as showSnackbar uses
        // "snackbar".
        Message msg = mHandler.obtainMessage(MyBLEChat.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString("toast", toast);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    public void showSnackbar(String message) {
        Message msg = mHandler.obtainMessage(MyBLEChat.MESSAGE_SNACKBAR);
        Bundle bundle = new Bundle();
        bundle.putString("snackbar", message);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    protected IPMSGProtocol getConfirmCommand(int commandNo, String senderIP, String targetIP) {
        IPMSGProtocol command = new IPMSGProtocol();
        command.commandNo = commandNo;
        command.senderIP = senderIP;
        command.targetIP = targetIP;
        // The packet number is the current time in milliseconds as a decimal string, so two
        // commands built in the same millisecond share a number.
        command.packetNo = "" + new Date().getTime();
        return command;
    }
}
