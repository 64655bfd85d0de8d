package com.dalteria.myblechat.func.wifiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;

import com.dalteria.Host;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.services.Service_WifiAp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyWifiApActivityTest {

    /** The hotspot's chat listener, on the first free port of 4447–4451 at the gateway (loopback). */
    private static ServerSocket hotspotPeer() throws IOException {
        for (int port = 4447; port <= 4451; port++) {
            try {
                return new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            } catch (IOException busy) {
                // the next one
            }
        }
        throw new IOException("ports 4447-4451 busy");
    }

    @Test
    public void joiningAHotspotConnectsTheChatToItsGateway() throws Exception {
        Host.wifiOnLoopback();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0100007F;
        dhcp.ipAddress = 0x0100007F;
        shadowOf((WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        Service_WifiAp service = Host.bind(Service_WifiAp.class);
        try (ServerSocket peer = hotspotPeer()) {
            peer.setSoTimeout(20000);
            MyWifiApActivity activity = Robolectric.buildActivity(MyWifiApActivity.class,
                    new Intent().putExtra("function_filter", MyWifiApFragment.class.getName() + "#none")).setup().get();
            MyWifiApFragment fragment = (MyWifiApFragment) activity.getSupportFragmentManager().getFragments().get(0);
            fragment.connectDevice(new Intent().putExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS, "左右手_Pixel"), true);
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Host.deliverStarts(service);
            try (Socket socket = peer.accept()) {
                socket.setSoTimeout(10000);
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                }
                EditText input = activity.findViewById(R.id.edit_text_out);
                input.setText("over the hotspot");
                activity.findViewById(R.id.button_send).performClick();
                Host.deliverStarts(service);
                DataInputStream fromPhone = new DataInputStream(socket.getInputStream());
                String txt = String.valueOf(WeChatBean.Type.TXT.ordinal());
                assertEquals(txt, fromPhone.readUTF());
                assertEquals("over the hotspot", fromPhone.readUTF());

                DataOutputStream toPhone = new DataOutputStream(socket.getOutputStream());
                toPhone.writeUTF(txt);
                toPhone.writeUTF("hotspot says hi");
                toPhone.flush();
                assertTrue(Host.chatShows(activity, "hotspot says hi"));
            }
        }
        service.stop();
    }
}
