package com.dalteria.myblechat.func.near;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.dalteria.Host;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myblechat.func.near.bean.NearMsgBean;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NearUserActivityTest {

    @Test
    public void aPhoneThatAnswersWhoAreYouShowsInTheList() throws Exception {
        Host.wifiOnLoopback();
        NearUserActivity activity = Robolectric.buildActivity(NearUserActivity.class,
                new Intent().putExtra("function_filter", NearUserFragment.class.getName() + "#none")).setup().get();
        NearUserFragment fragment = (NearUserFragment) activity.getSupportFragmentManager().getFragments().get(0);
        try (MulticastSocket group = new MulticastSocket(null);
             DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.2", 0))) {
            group.setReuseAddress(true);
            group.bind(new InetSocketAddress(FindPhonesBroadCast.BROADCAST_PORT));
            group.setSoTimeout(10000);
            fragment.onOptionsItemSelected(new RoboMenuItem(com.dalteria.myblechat.R.id.action_refresh));

            NearMsgBean asked;
            do {
                DatagramPacket in = new DatagramPacket(new byte[4096], 4096);
                group.receive(in);
                asked = new NearMsgBean(CsvUtil.csvToMap(new String(in.getData(), 0, in.getLength(), "gbk")));
            } while (asked.getMsgType() != 268435457);

            NearMsgBean answer = new NearMsgBean(268435458);
            answer.setUser("peer phone");
            answer.setMsgFromMac("02:00:00:00:00:02");
            byte[] out = answer.toCsv().getBytes("gbk");
            peer.send(new DatagramPacket(out, out.length, InetAddress.getLoopbackAddress(), FindPhonesDatagram.BROADCAST_PORT_PLUS));

            RecyclerView list = fragment.getRecyclerView();
            for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 2; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(2, list.getAdapter().getItemCount());
        }
        activity.finish();
        fragment.onDestroy();
    }
}
