/*
 * Exercises the hotspot chat through MyWifiApActivity, its fragment and Service_WifiAp. The other
 * phone's side is a real socket on the loopback address, on one of ports 4447 to 4451. The tests
 * cover joining a hotspot and connecting out to its gateway, and picking a network from the join
 * entry, which starts the service. They also cover opening a hotspot from the home menu, where
 * phones connect in, exchange text and a file, and the hotspot's QR code is shared before it is
 * closed. Each message on the wire is a type ordinal as text, then its fields, all as writeUTF
 * strings. Service starts are delivered by hand and the main looper is idled in polling loops,
 * because socket work runs on other threads.
 */
package com.dalteria.myblechat.func.wifiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.SoftApConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.widget.EditText;
import android.widget.ListView;

import com.dalteria.Host;
import com.dalteria.common.barcode.ScanerCodeActivity;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.services.Service_WifiAp;
import com.dalteria.myreader.services.UpdateService;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MyWifiApActivityTest {

    /** The hotspot's chat listener, on the first free port of 4447–4451 at the gateway (loopback). */
    private static ServerSocket hotspotPeer() throws IOException {
        // Ports are tried in order with a backlog of one, and the first that binds is returned. If
        // all five are taken, the test fails with an IOException.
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
            // A 100 ms accept timeout lets the loop below keep idling the looper and delivering
            // service starts between attempts.
            peer.setSoTimeout(100);
            MyWifiApActivity activity = Robolectric.buildActivity(MyWifiApActivity.class,
                    new Intent().putExtra("function_filter", MyWifiApFragment.class.getName() + "#none")).setup().get();
            MyWifiApFragment fragment = (MyWifiApFragment) activity.getSupportFragmentManager().getFragments().get(0);
            // The address extra carries a network name, the same kind of value the hotspot list
            // returns on a pick.
            fragment.connectDevice(new Intent().putExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS, "左右手_Pixel"), true);
            // The join waits on a worker thread, while the screen goes on.
            Socket joined = null;
            // There are up to 200 tries of about 100 ms each. If nothing connects, joined stays
            // null and the first call on it below throws.
            for (int i = 0; joined == null && i < 200; i++) {
                ShadowLooper.idleMainLooper();
                Host.deliverStarts(service);
                try {
                    joined = peer.accept();
                } catch (SocketTimeoutException notYet) {
                    // the worker is still waiting for the network
                }
            }
            try (Socket socket = joined) {
                socket.setSoTimeout(10000);
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                }
                EditText input = activity.findViewById(R.id.edit_text_out);
                input.setText("over the hotspot");
                activity.findViewById(R.id.button_send).performClick();
                // The send reaches the socket through a service start, so that start must be
                // delivered before reading. The 10 s read timeout bounds the wait.
                Host.deliverStarts(service);
                DataInputStream fromPhone = new DataInputStream(socket.getInputStream());
                // The frame type is the decimal text of the enum ordinal, read before the message
                // text.
                String txt = String.valueOf(WeChatBean.Type.TXT.ordinal());
                assertEquals(txt, fromPhone.readUTF());
                assertEquals("over the hotspot", fromPhone.readUTF());
                assertTrue(Host.lineShows(activity, "over the hotspot"));

                DataOutputStream toPhone = new DataOutputStream(socket.getOutputStream());
                // The same two-string frame is written in the other direction to check receiving.
                toPhone.writeUTF(txt);
                toPhone.writeUTF("hotspot says hi");
                toPhone.flush();
                assertTrue(Host.lineShows(activity, "hotspot says hi"));
            }
        }
        service.stop();
    }

    /** The platform's side of a local-only hotspot, which Robolectric leaves out: it starts at once. */
    @Implements(WifiManager.class)
    public static class HotspotPlatform extends ShadowWifiManager {
        @RealObject
        private WifiManager manager;

        @Implementation
        protected void startLocalOnlyHotspot(WifiManager.LocalOnlyHotspotCallback callback, Handler handler) {
            // The SSID and passphrase set here come back later in the shared QR code, where the
            // test expects them joined by a newline.
            SoftApConfiguration config = new SoftApConfiguration.Builder().setSsid("AndroidShare_4447")
                    .setPassphrase("hotspot-key", SoftApConfiguration.SECURITY_TYPE_WPA2_PSK).build();
            // onStarted is called synchronously on the caller's thread and the handler is ignored,
            // so the hotspot is up when the call returns.
            callback.onStarted(manager.new LocalOnlyHotspotReservation(config));
        }
    }

    /** A phone on the hotspot connects to its chat listener, on one of ports 4447–4451. */
    private static Socket join(Service_WifiAp service) throws Exception {
        Socket joiner = null;
        // There are up to 150 rounds over all five ports, about fifteen seconds. Between rounds,
        // service starts and main-looper work are run. If no port accepts, joiner stays null and
        // setSoTimeout throws.
        for (int i = 0; joiner == null && i < 150; i++) {
            for (int port = 4447; joiner == null && port <= 4451; port++) {
                try {
                    joiner = new Socket(InetAddress.getLoopbackAddress(), port);
                } catch (IOException notThere) {
                    // another port, or later
                }
            }
            Host.deliverStarts(service);
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        joiner.setSoTimeout(10000);
        return joiner;
    }

    @Test
    public void theJoinEntryStartsTheChatServiceOnceANetworkIsPicked() {
        Host.bind(Service_WifiAp.class);
        MyWifiApActivity activity = Robolectric.buildActivity(MyWifiApActivity.class,
                new Intent().putExtra("function_filter", MyWifiApFragment.class.getName() + "#connect")).setup().get();
        // With the #connect filter, the screen at once starts the hotspot list for a result and
        // does not finish yet.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(WifiApListActivity.class.getName(), pick.getComponent().getClassName());
        assertFalse(activity.isFinishing());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent());
        Intent started = null;
        // Drains every started service and keeps the last one aimed at Service_WifiAp. If none
        // matches, started stays null and the check below throws.
        for (Intent next = shadowOf(activity).getNextStartedService(); next != null; next = shadowOf(activity).getNextStartedService()) {
            if (Service_WifiAp.class.getName().equals(next.getComponent().getClassName())) started = next;
        }
        assertEquals("start", started.getStringExtra("user_oper"));
        assertTrue(activity.isFinishing());
    }

    private static MenuEntity hotspotSwitch() {
        MenuEntity entry = new MenuEntity();
        entry.setTitle("开启热点");
        // The id names the fragment class with its #openAp operation. openUrl on the home acts on
        // it, and the same entry is opened twice: first to turn the hotspot on, later to turn it
        // off.
        entry.setId(MyWifiApFragment.class.getName() + "#openAp");
        return entry;
    }

    @Test
    @Config(shadows = HotspotPlatform.class)
    public void theHomeOpensTheHotspotAJoiningPhoneChatsAndTheHomeClosesIt() throws Exception {
        Host.bind(UpdateService.class);
        Service_WifiAp service = Host.bind(Service_WifiAp.class);
        MenuManageActivity home = Robolectric.buildActivity(MenuManageActivity.class).setup().get();
        home.openUrl(hotspotSwitch());
        // With HotspotPlatform the platform reports the hotspot started at once, so 100 ms of
        // looper time is enough for the switch to take effect.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(WifiUtils.isWifiApEnabled(home));
        Host.deliverStarts(service);

        MyWifiApActivity activity = Robolectric.buildActivity(MyWifiApActivity.class,
                new Intent().putExtra("function_filter", MyWifiApFragment.class.getName() + "#none")).setup().get();
        try (Socket socket = join(service)) {
            String txt = String.valueOf(WeChatBean.Type.TXT.ordinal());
            DataOutputStream toPhone = new DataOutputStream(socket.getOutputStream());
            toPhone.writeUTF(txt);
            toPhone.writeUTF("joined your hotspot");
            // A file frame is the FILE ordinal, the name, the length as text, then exactly that
            // many raw bytes: here 2 for "hi". A text frame follows at once, so the receiver must
            // stop after 2 bytes for "after the file" to show.
            toPhone.writeUTF(String.valueOf(WeChatBean.Type.FILE.ordinal()));
            toPhone.writeUTF("hi.txt");
            toPhone.writeUTF("2");
            toPhone.write("hi".getBytes(StandardCharsets.UTF_8));
            toPhone.writeUTF(txt);
            toPhone.writeUTF("after the file");
            toPhone.flush();
            assertTrue(Host.chatShows(activity, "joined your hotspot"));
            assertTrue(Host.chatShows(activity, "after the file"));
            ListView rows = activity.findViewById(R.id.list_msg);
            String saved = null;
            // Looks for the row whose message ends with the file name. Its text is used as the
            // saved file's path and read back as "hi".
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                String row = ((Mr_Message) rows.getAdapter().getItem(i)).getMsg();
                if (row.endsWith("hi.txt")) saved = row;
            }
            assertEquals("hi", new String(Files.readAllBytes(new File(saved).toPath()), StandardCharsets.UTF_8));
            // The lines are kept as the hotspot's.
            for (Map<String, String> kept : DataBaseProxy.getInstance(activity).dbQuery("select * from Mr_Message")) {
                assertEquals(WeChatBean.Channel.WIFIAP, new Mr_Message(kept).getChannel());
            }
            EditText input = activity.findViewById(R.id.edit_text_out);
            input.setText("welcome");
            activity.findViewById(R.id.button_send).performClick();
            Host.deliverStarts(service);
            DataInputStream fromPhone = new DataInputStream(socket.getInputStream());
            assertEquals(txt, fromPhone.readUTF());
            assertEquals("welcome", fromPhone.readUTF());
            // The chat bar's own send button.
            ((EditText) activity.findViewById(R.id.et_sendmessage)).setText("from the bar");
            activity.findViewById(R.id.btn_send).performClick();
            Host.deliverStarts(service);
            assertEquals(txt, fromPhone.readUTF());
            assertEquals("from the bar", fromPhone.readUTF());
        }
        // That phone leaves: the link is lost, and the next one to join is taken and heard.
        for (int i = 0; i < 50 && service.getState() != Service_WifiAp.STATE_NONE; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(Service_WifiAp.STATE_NONE, service.getState());
        try (Socket socket = join(service)) {
            DataOutputStream toPhone = new DataOutputStream(socket.getOutputStream());
            toPhone.writeUTF(String.valueOf(WeChatBean.Type.TXT.ordinal()));
            toPhone.writeUTF("second phone here");
            toPhone.flush();
            assertTrue(Host.chatShows(activity, "second phone here"));
        }

        MyWifiApFragment fragment = (MyWifiApFragment) activity.getSupportFragmentManager().getFragments().get(0);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.showQrCode));
        // The dialog's image field is read by reflection and decoded back to the code's text.
        String code = Host.decode(ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "image"));
        // The home's top button starts the scanner for a result. The decoded code comes back as
        // that result, and the home must then start a join whose address is the SSID and
        // passphrase from HotspotPlatform.
        assertTrue(Host.tap(home.findViewById(R.id.tv_top_sure)));
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(ScanerCodeActivity.EXTRA_DATA, code));
        Intent join = shadowOf(home).getNextStartedActivity();
        assertEquals("AndroidShare_4447\nhotspot-key", join.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS));

        home.openUrl(hotspotSwitch());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(WifiUtils.isWifiApEnabled(home));
        service.stop();
    }
}
