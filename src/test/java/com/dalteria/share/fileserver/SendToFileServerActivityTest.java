/*
 * Checks that a file sent to SendToFileServerActivity with ACTION_SEND is recorded as a share in
 * the Mr_FileServer table, read back through DataBaseProxy, both for a file Uri and for another
 * app's content Uri.
 */
package com.dalteria.share.fileserver;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.dalteria.Host;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.db.DataBaseProxy;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendToFileServerActivityTest {

    @Test
    public void aFileSentFromAnotherAppIsShared() throws Exception {
        // A plain file Uri carries a path, so the share is expected to point at the file where it
        // already is, with its name as title.
        File file = new File(Host.app().getExternalFilesDir(null), "from-another-app.txt");
        Files.write(file.toPath(), "sent".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(SendToFileServerActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))).setup();

        List<Map<String, String>> rows = DataBaseProxy.getInstance(Host.app()).dbQuery("select * from Mr_FileServer");
        assertEquals(1, rows.size());
        assertEquals("from-another-app.txt", rows.get(0).get("title"));
        assertEquals(file.getPath(), rows.get(0).get("file_location"));

        // Another app's file provider gives a name and a size, no path: the share keeps a copy.
        File note = new File(Host.app().getCacheDir(), "note.txt");
        Files.write(note.toPath(), "a note".getBytes(StandardCharsets.UTF_8));
        // The FileProvider Uri is built with MyBLEChatHelper.PROVIDER over a file in the cache
        // directory.
        Robolectric.buildActivity(SendToFileServerActivity.class, new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(Host.app(), MyBLEChatHelper.PROVIDER, note))).setup();
        // get(0) throws if no row titled note.txt was stored. The row's file_location has to hold
        // the same bytes, "a note".
        Map<String, String> shared = DataBaseProxy.getInstance(Host.app()).dbQuery("select * from Mr_FileServer where title='note.txt'").get(0);
        assertEquals("a note", new String(Files.readAllBytes(new File(shared.get("file_location")).toPath()), StandardCharsets.UTF_8));
    }
}
