package com.dalteria.myblechat.func.wifiap;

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
import com.dalteria.myblechat.services.Service_WifiAp;

import java.io.File;
import java.util.Date;

/**
 * Sends every operation as an intent to Service_WifiAp, with user_oper naming the action, and
 * keeps only local state and UI messaging here.
 */
public class MyWifiService {
    private Context context;
    private final Handler mHandler;
    private int mState;
    private int mNewState;

    private Database database;

    public static final String RECEIVER_OFFLINE = "com.dalteria.myblechat.func.wifiap.RECEIVER";

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_LISTEN = 1;     // now listening for incoming connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device

    public static final int FILE_RECV_PERCENT = 8;
    public static final int FILE_SEND_PERCENT = 9;

    /**
     * Constructor. Prepares a new Wi-Fi chat session.
     *
     * @param context The UI Activity Context
     * @param handler A Handler to send messages back to the UI Activity
     */
    public MyWifiService(Context context, Handler handler) {
        this.context = context;
        this.mState = STATE_NONE;
        this.mNewState = mState;
        this.mHandler = handler;
        this.database = new Database(context);
    }

    /**
     * Update UI title according to the current state of the chat connection
     */
    private synchronized void updateUITitle() {
        // Rereads mState and reports it to the UI as MESSAGE_STATE_CHANGE with arg1 set to the state; the call
        // is synchronized so the read and the send stay together.
        mState = getState();
        mNewState = mState;

        mHandler.obtainMessage(MyBLEChat.MESSAGE_STATE_CHANGE, mNewState, -1).sendToTarget();
    }

    /**
     * Set the current state of the chat connection
     *
     * @param state An integer defining the current connection state
     */
    public synchronized void setState(int state) {
        // Changing state does not notify the UI; only connect, reconnect and stop push an update.
        this.mState = state;
    }

    /**
     * Return the current connection state.
     */
    public synchronized int getState() {
        return mState;
    }

    public void start() {
        Intent intent = new Intent(MyWifiService.RECEIVER_OFFLINE, null, context, Service_WifiAp.class);
        intent.putExtra("user_oper", "start");
        context.startService(intent);
    }

    /**
     * Ask Service_WifiAp to connect to the given host.
     *
     * @param device The host name to connect
     */
    public synchronized void connect(String device) {
        Intent intent = new Intent(MyWifiService.RECEIVER_OFFLINE, null, context, Service_WifiAp.class);
        intent.putExtra("user_oper", "connect");
        intent.putExtra("host_name", device);
        context.startService(intent);
        updateUITitle();
    }

    public void reconnect(String device) {
        Intent intent = new Intent(MyWifiService.RECEIVER_OFFLINE, null, context, Service_WifiAp.class);
        intent.putExtra("user_oper", "reconnect");
        intent.putExtra("host_name", device);
        context.startService(intent);
        updateUITitle();
    }

    public void restart() {
        Intent intent = new Intent(MyWifiService.RECEIVER_OFFLINE, null, context, Service_WifiAp.class);
        intent.putExtra("user_oper", "restart");
        context.startService(intent);
    }

    /**
     * Ask Service_WifiAp to stop and reset the state
     */
    public synchronized void stop() {
        Intent intent = new Intent(MyWifiService.RECEIVER_OFFLINE, null, context, Service_WifiAp.class);
        intent.putExtra("user_oper", "stop");
        context.startService(intent);

        // The state is reset locally right after the stop request is queued, without waiting for
        // the service.
        mState = STATE_NONE;
        updateUITitle();
    }

    private Mr_Message buildMessage(String msgText, WeChatBean.Type type) {
        Mr_Message message = new Mr_Message();
        message.setMessage(msgText);
        message.setType(type);
        message.setChannel(WeChatBean.Channel.WIFIAP);
        // If an SSID is null or the lookup fails, the exception is swallowed and the message is
        // stored with no sender.
        try{
            if (WifiUtils.isWifiApEnabled(context)) {
                // Sender is the hotspot SSID when acting as the access point, otherwise the
                // connected Wi-Fi SSID; quotes are stripped, so "\"AP\"" becomes "AP".
                message.setSender(WifiUtils.getApSSID().replace("\"", ""));
            } else {
                message.setSender(WifiUtils.getSSID().replace("\"", ""));
            }
        }catch (Exception e){}

        return message;
    }

    public void write(String msgText) throws Exception {
        Intent intent = new Intent(MyWifiService.RECEIVER_OFFLINE, null, context, Service_WifiAp.class);
        intent.putExtra("user_oper", "write");
        intent.putExtra("user_data", msgText);
        context.startService(intent);

        // The message is stored locally as soon as the request is queued, even if the service
        // later fails to send it.
        Mr_Message message = buildMessage(msgText, WeChatBean.Type.TXT);
        database.dbAdd(message);
    }

    public void writeFolder(File activeFolder) throws Exception {
        Intent intent = new Intent(MyWifiService.RECEIVER_OFFLINE, null, context, Service_WifiAp.class);
        intent.putExtra("user_oper", "writeFolder");
        // The canonical path goes to the service and also becomes the stored message text;
        // getCanonicalPath can throw IOException.
        intent.putExtra("user_data", activeFolder.getCanonicalPath());
        context.startService(intent);

        Mr_Message message = buildMessage(activeFolder.getCanonicalPath(), WeChatBean.Type.FILE);
        database.dbAdd(message);
    }

    public void sendFile(File f, WeChatBean.Type type) throws Exception {
        Intent intent = new Intent(MyWifiService.RECEIVER_OFFLINE, null, context, Service_WifiAp.class);
        intent.putExtra("user_oper", "sendFile");
        intent.putExtra("data_file", f.getCanonicalPath());
        // The type is passed by enum name, so the receiving side must map it back with the same
        // names.
        intent.putExtra("data_type", type.name());
        context.startService(intent);

        Mr_Message message = buildMessage(f.getCanonicalPath(), type);
        database.dbAdd(message);
    }

    /** Show a toast message to screen
     */
    public void showToast(String toast) {
        // Messages what 5 and 6 carry their text in the data Bundle under "toast" and "snackbar"
        // respectively.
        Message msg = mHandler.obtainMessage(MyBLEChat.MESSAGE_TOAST);
        Bundle bd = new Bundle();
        bd.putString("toast", toast);
        msg.setData(bd);

        mHandler.sendMessage(msg);
    }

    /** Show a snackbar message to screen
     */
    public void showSnackbar(String tip) {
        Message msg = mHandler.obtainMessage(MyBLEChat.MESSAGE_SNACKBAR);
        Bundle bd = new Bundle();
        bd.putString("snackbar", tip);
        msg.setData(bd);

        mHandler.sendMessage(msg);
    }

    protected IPMSGProtocol getConfirmCommand(int commandNo, String senderIp, String targetIp) {
        IPMSGProtocol confirmSend = new IPMSGProtocol();
        confirmSend.commandNo = commandNo;
        confirmSend.senderIP = senderIp;
        confirmSend.targetIP = targetIp;
        // The packet number is the current time in milliseconds as a string, so two commands built
        // in the same millisecond share a number.
        confirmSend.packetNo = "" + new Date().getTime();

        return confirmSend;
    }
}
