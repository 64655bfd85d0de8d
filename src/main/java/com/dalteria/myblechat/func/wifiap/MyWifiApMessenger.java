/*
 * Wraps the service's IBinder in a Messenger and passes each send call straight to it; the Context
 * argument is not stored.
 */
package com.dalteria.myblechat.func.wifiap;

import android.content.Context;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MyWifiApMessenger {
    private Messenger mServiceMessenger;

    public MyWifiApMessenger(Context context, IBinder service) {
        mServiceMessenger = new Messenger(service);
    }

    public void send(Message message) throws RemoteException {
        mServiceMessenger.send(message);
    }
}
