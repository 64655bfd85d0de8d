/*
 * Checks the hotspot list screen. Scan results given to the Wi-Fi shadow are listed as SSID and
 * BSSID on two lines, and picking a row returns only the SSID as the device address. One test
 * queues the io scheduler to show that a scan runs off the main thread and fills the list once
 * results are available. Another opens the screen with a shared file and expects the pick to start
 * an activity with a file path holding the shared bytes.
 */
package com.dalteria.myblechat.func.wifiap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.widget.ListView;

import com.dalteria.Host;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.R;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import io.reactivex.rxjava3.schedulers.TestScheduler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowScanResult;

@RunWith(RobolectricTestRunner.class)
public class WifiApListActivityTest {

    private static ScanResult hotspot(String ssid, String bssid) {
        // Every hotspot is WPA2-PSK at 2412 MHz with level 0, so rows differ only by SSID and
        // BSSID.
        return ShadowScanResult.newInstance(ssid, bssid, "[WPA2-PSK-CCMP][ESS]", 0, 2412);
    }

    @Test
    public void scannedHotspotsAreListedAndAPickNamesTheNetworkOnly() throws Exception {
        Host.wifiOnLoopback();
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(hotspot("左右手_Pixel", "aa:bb:cc:dd:ee:01"), hotspot("Cafe", "aa:bb:cc:dd:ee:02")));
        ActivityController<WifiApListActivity> controller = Robolectric.buildActivity(WifiApListActivity.class);
        // The calling activity is set on the unbuilt activity, so it is already in place when
        // setup() runs the screen's creation code.
        shadowOf(controller.get()).setCallingActivity(new android.content.ComponentName(Host.app(), MyWifiApActivity.class));
        WifiApListActivity list = controller.setup().get();

        ListView ours = list.findViewById(R.id.paired_devices);
        // Each item is the SSID, a newline, then the BSSID, and the pick below must return only
        // the first line.
        assertEquals("左右手_Pixel\naa:bb:cc:dd:ee:01", ours.getAdapter().getItem(0));
        ours.performItemClick(ours.getAdapter().getView(0, null, ours), 0, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals("左右手_Pixel", shadowOf(list).getResultIntent().getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void aScanWaitsForResultsWithoutHoldingTheScreen() throws Exception {
        Host.wifiOnLoopback();
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        // The io thread is held until the results are in: Robolectric's SystemClock.sleep doesn't wait.
        TestScheduler io = new TestScheduler();
        // Every io-scheduler request now gets the TestScheduler, so the scan work stays queued
        // until triggerActions. The reset in finally keeps this swap from reaching other tests.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> io);
        try {
            WifiApListActivity list = Robolectric.buildActivity(WifiApListActivity.class).setup().get();
            list.findViewById(R.id.button_scan).performClick();

            // The results are set only after the click, so they reach the list only if the scan
            // reads them when its queued work runs.
            shadowOf(wifi).setScanResults(Arrays.asList(hotspot("左右手_Mate", "aa:bb:cc:dd:ee:03")));
            io.triggerActions();
            // Idling the main looper delivers the list update posted by the io work.
            ShadowLooper.idleMainLooper();
            ListView ours = list.findViewById(R.id.paired_devices);
            assertEquals("左右手_Mate\naa:bb:cc:dd:ee:03", ours.getAdapter().getItem(0));
        } finally {
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void aFileSharedByAnotherAppGoesToTheHotspotChatAsAFile() throws Exception {
        Host.wifiOnLoopback();
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(hotspot("左右手_Pixel", "aa:bb:cc:dd:ee:01")));
        File note = new File(Host.app().getCacheDir(), "note.txt");
        Files.write(note.toPath(), "shared bytes".getBytes(StandardCharsets.UTF_8));
        Uri shared = Host.contentUri(note);
        WifiApListActivity list = Robolectric.buildActivity(WifiApListActivity.class,
                new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared)).setup().get();

        ListView ours = list.findViewById(R.id.paired_devices);
        // Under ACTION_SEND, the pick starts an activity whose EXTRA_TEXT is a file path. That
        // file's content must equal the shared bytes.
        ours.performItemClick(ours.getAdapter().getView(0, null, ours), 0, 0);
        String file = shadowOf(list).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertEquals("shared bytes", new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8));
    }
}
