/*
 * Wraps a bound service's IBinder in a Messenger so that callers can pass Message objects to that
 * service; send forwards each message and propagates any RemoteException.
 */
package com.dalteria.common.app;

import android.content.Context;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

/**
 * 服务消息回调
 *
 */
public class RssReaderMessenger {
    /**
     * Activity 与 service 交互用到的信使,
     */
    private Messenger mServiceMessenger;

    public RssReaderMessenger(Context context, IBinder iBinder) {
        mServiceMessenger = new Messenger(iBinder);
    }

    /**
     * 将消息交给service, 由service处理
     * @param msg
     * @throws RemoteException
     */
    public void send(Message msg) throws RemoteException {
        mServiceMessenger.send(msg);
    }
}
