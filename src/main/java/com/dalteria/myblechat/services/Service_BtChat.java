/*
 * Runs a Bluetooth RFCOMM chat on top of Service_Near. onCreate and the start/restart commands
 * open two server sockets, each with its own UUID and its own accept thread, while connect opens
 * an outgoing socket on a background thread. Whichever side succeeds goes through connected, which
 * closes both listeners and wraps the BluetoothSocket in a java.net.Socket whose streams and close
 * delegate to it, so Service_Near can use it as its connection. The two server-socket fields are
 * shared by listen, stop, onDestroy and connected; listen, stop and connected are synchronized on
 * the service.
 */
package com.dalteria.myblechat.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.app.CrashHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;

/**
 * The Bluetooth chat: Service_Near's framing and files over RFCOMM. It listens with the app's own
 * UUIDs, one secure and one insecure (a UUID takes one listener), or connects to the device it is
 * given; the connected socket is handed to Service_Near as its connection.
 */
public class Service_BtChat extends Service_Near {
    /**
     * nameUUIDFromBytes gives a name-based UUID, so the same string yields the same UUID on every
     * device and both peers agree on it without exchanging it.
     */
    public static final UUID MY_UUID = UUID.nameUUIDFromBytes("com.dalteria.myblechat.btchat".getBytes());
    public static final UUID MY_UUID_INSECURE = UUID.nameUUIDFromBytes("com.dalteria.myblechat.btchat.insecure".getBytes());
    /**
     * Service record name registered with both listeners.
     */
    private static final String NAME = "MyBLEChat";

    /**
     * Null whenever the service is not listening. The accept thread on a socket ends when
     * cancelListening closes it, because accept then throws.
     */
    private BluetoothServerSocket serverSecure;
    private BluetoothServerSocket serverInsecure;

    /** Listens as soon as the chat screen binds the service, when Bluetooth is on. */
    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Returns at once when there is no adapter or Bluetooth is off; a later start command
            // can listen again.
            listen();
        } catch (IOException e) {
            CrashHandler.getInstance().handleException(e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through every branch and only returns START_NOT_STICKY; an unknown
        // operation with a non-null intent goes to Service_Near.
        String userOper = intent == null ? null : intent.getStringExtra("user_oper");
        try {
            if ("start".equals(userOper) || "restart".equals(userOper)) {
                listen();
            } else if ("connect".equals(userOper) || "reconnect".equals(userOper)) {
                // A missing secure extra defaults to true, which picks the authenticated socket
                // and MY_UUID.
                connect(intent.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS),
                        intent.getBooleanExtra(MyBLEChat.EXTRA_DEVICE_SECURE, true));
            } else if ("write".equals(userOper)) {
                // Bytes are decoded as GBK here. The write then runs on its own thread, which
                // keeps the socket write in Service_Near off the main thread where onStartCommand
                // runs.
                final String text = new String(intent.getByteArrayExtra("user_data"), "gbk");
                new Thread(() -> {
                    try {
                        write(text);
                    } catch (IOException e) {
                        CrashHandler.getInstance().handleException(e);
                    }
                }).start();
            } else if ("stop".equals(userOper)) {
                stop();
            } else if (intent != null) {
                return super.onStartCommand(intent, flags, startId);
            }
        } catch (Exception e) {
            // Failures from any branch go to the crash handler instead of ending the service. This
            // includes a missing byte array, which makes new String throw.
            CrashHandler.getInstance().handleException(e);
        }
        return START_NOT_STICKY;
    }

    /** Waits for a device to connect, on both a secure and an insecure RFCOMM socket. */
    public synchronized void listen() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) return;
        // Closing the old listeners first lets a repeated start or restart replace them instead of
        // trying to register the same UUIDs a second time.
        cancelListening();
        serverSecure = adapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
        serverInsecure = adapter.listenUsingInsecureRfcommWithServiceRecord(NAME, MY_UUID_INSECURE);
        // accept blocks, so each listener gets its own thread.
        accept(serverSecure);
        accept(serverInsecure);
        showSnackbar("等待蓝牙设备连接...");
    }

    public void connect(final String address, final boolean secure) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || address == null) return;
        // An ongoing discovery slows an RFCOMM connect, so it is stopped first.
        adapter.cancelDiscovery();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        new Thread(() -> {
            try {
                // The socket kind must match the peer's listener: secure pairs with MY_UUID and
                // insecure with MY_UUID_INSECURE.
                BluetoothSocket socket = secure
                        ? device.createRfcommSocketToServiceRecord(MY_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(MY_UUID_INSECURE);
                // Blocks until the link is up or fails; a failure only shows a snackbar with the
                // address.
                socket.connect();
                connected(socket, device);
            } catch (IOException e) {
                showSnackbar("无法连接蓝牙设备:" + address);
            }
        }, "BtConnect").start();
    }

    @Override
    public synchronized void stop() {
        // Listeners close before Service_Near stops, so no new device is taken during or after the
        // stop.
        cancelListening();
        super.stop();
    }

    /** An ended service takes no more devices. */
    @Override
    public void onDestroy() {
        cancelListening();
        super.onDestroy();
    }

    private void accept(final BluetoothServerSocket server) {
        new Thread(() -> {
            // A null socket loops back to accept again. Once either listener or connect hands over
            // a socket, connected closes both server sockets, accept throws and the loop breaks.
            while (getState() != STATE_CONNECTED) {
                try {
                    BluetoothSocket socket = server.accept();
                    if (socket != null) {
                        connected(socket, socket.getRemoteDevice());
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }, "BtAccept").start();
    }

    /**
     * Serializes handovers coming from the two accept threads and the connect thread.
     */
    private synchronized void connected(final BluetoothSocket socket, BluetoothDevice device) {
        cancelListening();
        // Only the two streams and close are overridden, and every other Socket method keeps plain
        // unconnected java.net.Socket behaviour. The peer is named by its Bluetooth name, or by
        // its address when the name is null.
        connected(new Socket() {
            @Override
            public InputStream getInputStream() throws IOException {
                return socket.getInputStream();
            }

            @Override
            public OutputStream getOutputStream() throws IOException {
                return socket.getOutputStream();
            }

            @Override
            public synchronized void close() throws IOException {
                socket.close();
            }
        }, device.getName() == null ? device.getAddress() : device.getName());
    }

    /**
     * A failed close is reported to the crash handler. The fields are cleared in any case, so a
     * later listen starts fresh.
     */
    private void cancelListening() {
        try {
            if (serverSecure != null) serverSecure.close();
            if (serverInsecure != null) serverInsecure.close();
        } catch (IOException e) {
            CrashHandler.getInstance().handleException(e);
        }
        serverSecure = null;
        serverInsecure = null;
    }
}
