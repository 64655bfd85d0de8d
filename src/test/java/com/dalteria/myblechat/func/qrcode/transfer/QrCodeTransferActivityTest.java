/*
 * Drives the QR-code file transfer screen end to end under Robolectric. A short text is
 * Base64-encoded, cut into three parts, and each part is wrapped as a CSV record with its index,
 * total, name, extension and checksum. Each record goes through the real capture activity as a
 * fake camera preview frame, and the capture result is handed back to the transfer screen. A
 * record that claims another file is delivered straight to onActivityResult. Once every part is
 * in, accepting the dialog must write the joined bytes to Downloads/AppData/note.txt.
 */
package com.dalteria.myblechat.func.qrcode.transfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;

import com.dalteria.Host;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.myblechat.R;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class QrCodeTransferActivityTest {

    /**
     * Every chunk claims the same file (total 3, name note, ext txt, one md5), so records differ
     * only by index and content. LinkedHashMap keeps the CSV columns in insertion order.
     */
    private static String chunk(int index, String base64Part) {
        Map<String, String> code = new LinkedHashMap<>();
        code.put("index", String.valueOf(index));
        code.put("total", "3");
        code.put("name", "note");
        code.put("ext", "txt");
        code.put("content", base64Part);
        code.put("md5", "d41d8cd98f00b204e9800998ecf8427e");
        return CsvUtil.mapToCsv(code);
    }

    /** One code read through the capture screen, as the transfer screen starts it. */
    private static Intent read(QrCodeTransferActivity transfer, String text) throws Exception {
        transfer.findViewById(R.id.fab).performClick();
        // The fab starts the scanner for a result. Its intent is used to build the reader and
        // again to route the result back, so both sides match the same request.
        Intent scan = shadowOf(transfer).getNextStartedActivityForResult().intent;
        QrCodeFileReaderActivity reader = Robolectric.buildActivity(QrCodeFileReaderActivity.class, scan).setup().get();
        Camera camera = Host.camera(reader);
        Camera.Size size = camera.getParameters().getPreviewSize();
        shadowOf(camera).invokePreviewCallback(Host.frame(text, size.width, size.height));
        // Decoding finishes off the main thread, so this polls up to 100 times at 100 ms (about
        // ten seconds), idling the main looper until the reader is finishing with its result.
        for (int i = 0; i < 100 && !reader.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Intent result = shadowOf(reader).getResultIntent();
        shadowOf(transfer).receiveResult(scan, Activity.RESULT_OK, result);
        return result;
    }

    @Test
    public void chunksReadOutOfOrderJoinIntoTheFile() throws Exception {
        Host.backCamera();
        byte[] source = "a small file sent as three QR codes".getBytes(StandardCharsets.UTF_8);
        String base64 = Base64.getEncoder().encodeToString(source);
        // The 35-byte text encodes to 48 Base64 characters, so third is 16 and the parts are 16,
        // 16 and 16 long; any remainder would go to the last part.
        int third = base64.length() / 3;
        String[] parts = {base64.substring(0, third), base64.substring(third, 2 * third), base64.substring(2 * third)};
        QrCodeTransferActivity transfer = Robolectric.buildActivity(QrCodeTransferActivity.class).setup().get();

        read(transfer, chunk(2, parts[2]));
        // A code of another file, cut into five, is refused and leaves the count at three.
        Map<String, String> foreign = CsvUtil.csvToMap(chunk(0, parts[0]));
        foreign.put("total", "5");
        foreign.put("md5", "another file");
        transfer.onActivityResult(QrCodeTransferActivity.REQUEST_CODE_SCAN, Activity.RESULT_OK,
                new Intent().putExtra("RET_DATA", CsvUtil.mapToCsv(foreign)));
        // This is checked after only one real chunk, so the count of three comes from the declared
        // total rather than from the number received.
        assertEquals(3, ((RecyclerView) transfer.findViewById(R.id.qrcode_grid)).getAdapter().getItemCount());
        read(transfer, chunk(0, parts[0]));
        // Index 0 is read twice. The saved bytes must still equal the source exactly, so the
        // duplicate must not be joined twice.
        read(transfer, chunk(0, parts[0]));
        read(transfer, chunk(1, parts[1]));
        // The dialog only appears after background work, so this polls in the same way as read(),
        // for up to about ten seconds.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AppData/note.txt");
        assertTrue(saved.exists());
        assertArrayEquals(source, Files.readAllBytes(saved.toPath()));
    }
}
