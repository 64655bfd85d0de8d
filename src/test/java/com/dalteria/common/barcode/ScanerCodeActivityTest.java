/*
 * Drives the scanner from the home screen: the top-bar button starts the scanner for a result,
 * preview frames are pushed through the shadow camera, and the scanner's result is handed back to
 * home, which must open the Bluetooth chat for the scanned address. A second test renders the
 * code-creation screen and decodes its QR image back to text.
 */
package com.dalteria.common.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;

import com.dalteria.Host;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.func.btchat.MyBtChatActivity;
import com.dalteria.myreader.services.UpdateService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScanerCodeActivityTest {

    @Test
    public void aScannedChatCodeFromHomeOpensTheBluetoothChat() throws Exception {
        Host.backCamera();
        Host.bind(UpdateService.class);
        MenuManageActivity home = Robolectric.buildActivity(MenuManageActivity.class).setup().get();
        assertTrue(Host.tap(home.findViewById(R.id.tv_top_sure)));
        Intent scan = shadowOf(home).getNextStartedActivityForResult().intent;
        ScanerCodeActivity scanner = Robolectric.buildActivity(ScanerCodeActivity.class, scan).setup().get();
        Camera camera = Host.camera(scanner);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // A blank grey frame holds no code, so the scanner must stay open; the sleep and looper
        // idle let any background decode and posted result land before the check.
        shadowOf(camera).invokePreviewCallback(Host.frame(null, size.width, size.height));
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertFalse(scanner.isFinishing());

        Map<String, String> code = new LinkedHashMap<>();
        code.put("TYPE", "btchat");
        code.put("ADDRESS", "00:11:22:33:AA:BB");
        code.put("NAME", "PEER");
        shadowOf(camera).invokePreviewCallback(Host.frame(CsvUtil.mapToCsv(code), size.width, size.height));
        // Polls up to 100 times at 100 ms, about ten seconds, for the scanner to finish after
        // decoding; the loop ends early once it does.
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals(CsvUtil.mapToCsv(code), result.getStringExtra(ScanerCodeActivity.EXTRA_DATA));

        // Hands the scanner's result intent to home as the answer to the request it started, as
        // the platform would when the scanner returns.
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, result);
        Intent chat = shadowOf(home).getNextStartedActivity();
        assertEquals(MyBtChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("00:11:22:33:AA:BB", chat.getStringExtra("device_address"));
    }

    @Test
    public void theShownCodeDecodesBackToItsText() throws Exception {
        CreateCodeActivity activity = Robolectric.buildActivity(CreateCodeActivity.class).setup().get();
        assertEquals("http://www.baidu.com", Host.decode(activity.findViewById(R.id.iv_qr_code)));
    }
}
