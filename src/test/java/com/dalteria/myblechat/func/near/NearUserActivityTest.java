package com.dalteria.myblechat.func.near;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.Host;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.core.IViewAdapter;
import com.dalteria.myblechat.services.Service_Near;
import com.dalteria.myblechat.func.near.bean.NearMsgBean;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NearUserActivityTest {

    @Test
    public void aPhoneThatAnswersWhoAreYouShowsInTheList() throws Exception {
        Host.wifiOnLoopback();
        NearUserActivity activity = Robolectric.buildActivity(NearUserActivity.class,
                new Intent().putExtra("function_filter", NearUserFragment.class.getName() + "#none")).setup().get();
        NearUserFragment fragment = (NearUserFragment) activity.getSupportFragmentManager().getFragments().get(0);
        // The multicast socket is created unbound so reuse-address can be set first, since the
        // option only takes effect before bind.
        try (MulticastSocket group = new MulticastSocket(null);
             DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            group.setReuseAddress(true);
            group.bind(new InetSocketAddress(FindPhonesBroadCast.BROADCAST_PORT));
            // A ten-second timeout makes a missing ask fail the test instead of hanging it.
            group.setSoTimeout(10000);
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_refresh));

            NearMsgBean asked;
            // Packets of other types are skipped until the ask type arrives; each packet is
            // decoded as GBK CSV text.
            do {
                DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
                group.receive(in);
                asked = new NearMsgBean(CsvUtil.csvToMap(new String(in.getData(), 0, in.getLength(), "gbk")));
            } while (asked.getMsgType() != 268435457);

            NearMsgBean answer = new NearMsgBean(268435458);
            answer.setUser("小米-Otto");
            answer.setMsgFromMac("02:00:00:00:00:02");
            byte[] out = answer.toCsv().getBytes("gbk");

            // Sent again while unlisted: the phone's answer socket may open a moment after its ask.
            RecyclerView list = fragment.getRecyclerView();
            // The answer is resent every tenth round (once a second) until the list holds a second
            // entry, for up to 100 rounds of 100 ms.
            for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
                if (i % 10 == 0) peer.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), FindPhonesDatagram.BROADCAST_PORT_PLUS));
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(2, list.getAdapter().getItemCount());
            // The answering phone is expected at position 1, with its user name under msg_user.
            assertEquals("小米-Otto", ((IViewAdapter) list.getAdapter()).getData(1).get("msg_user"));

            // A tap asks that phone to connect to a port of this one, which listens on it.
            Service_Near service = Host.bind(Service_Near.class);
            list.findViewHolderForAdapterPosition(1).itemView.performClick();
            Intent chat = shadowOf(activity).getNextStartedActivity();
            UserChatActivity server = Robolectric.buildActivity(UserChatActivity.class, chat).setup().get();
            Socket phone = null;
            // Retries the connection up to 100 times until the phone listens on msg_host_port; a
            // missing extra gives port -1, and that connection fails.
            for (int i = 0; phone == null && i < 100; i++) {
                Host.deliverStarts(service);
                ShadowLooper.idleMainLooper();
                try {
                    phone = new Socket(InetAddress.getLoopbackAddress(), chat.getIntExtra("msg_host_port", -1));
                } catch (IOException notYet) {
                    Thread.sleep(100);
                }
            }
            try (Socket socket = phone) {
                // Two seconds are idled before the line is sent, so the screen has handled the
                // link first.
                for (int i = 0; i < 20; i++) { // the link is shown before the line comes
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                }
                DataOutputStream toPhone = new DataOutputStream(socket.getOutputStream());
                toPhone.writeUTF(String.valueOf(WeChatBean.Type.TXT.ordinal()));
                toPhone.writeUTF("连上了");
                toPhone.flush();
                assertTrue(Host.lineShows(server, "连上了"));
            }
            service.stop();

            // Two other phones ask to chat, one after the other: each gets its chat screen.
            try (DatagramSocket third = new DatagramSocket(new InetSocketAddress("127.0.0.3", 0))) {
                // Both askers name port 4000 but send from different loopback addresses, so each
                // opened chat's msg_from_ip tells them apart.
                for (DatagramSocket asker : new DatagramSocket[]{peer, third}) {
                    NearMsgBean request = new NearMsgBean(268435459);
                    request.setMsgHostPort(4000);
                    byte[] ask = request.toCsv().getBytes("gbk");
                    asker.send(new DatagramPacket(ask, ask.length, InetAddress.getLoopbackAddress(), FindPhonesDatagram.BROADCAST_PORT_PLUS));
                }
                Set<String> askers = new HashSet<>();
                // Collects msg_from_ip from each started activity, for up to 100 rounds, until
                // both addresses have been seen.
                for (int i = 0; i < 100 && !askers.containsAll(Arrays.asList("127.0.0.2", "127.0.0.3")); i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                    Intent opened = shadowOf(activity).getNextStartedActivity();
                    if (opened != null) askers.add(opened.getStringExtra("msg_from_ip"));
                }
                assertTrue(askers.containsAll(Arrays.asList("127.0.0.2", "127.0.0.3")));
            }
        }
        activity.finish();
        fragment.onDestroy();
    }
}
