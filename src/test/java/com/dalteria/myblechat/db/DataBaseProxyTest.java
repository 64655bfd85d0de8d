/*
 * Exercises DataBaseProxy against the Robolectric application's database: insert, update by _id
 * and query of a message row; a replace keyed by file location that must update rather than add a
 * second row; and opening a database left at version 9 whose message table has an extra column,
 * where the existing row must survive. Each test gets a new proxy from the field initializer.
 */
package com.dalteria.myblechat.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataBaseProxyTest {

    private final DataBaseProxy proxy = new DataBaseProxy(RuntimeEnvironment.getApplication());

    @Test
    public void messageRowIsInsertedReadAndUpdated() {
        Mr_Message message = new Mr_Message();
        message.setMessage("hello");
        message.setDirect(WeChatBean.Direct.RECEIVE);
        // The return is treated as the new row's id and used next as the update key.
        long id = proxy.dbAdd(message);
        assertTrue(id > 0);

        Mr_Message update = new Mr_Message();
        update.setMessage("hello again");
        assertEquals(1, proxy.dbUpdate(update, Collections.singletonMap("_id", String.valueOf(id))));

        List<Map<String, String>> rows = proxy.dbQuery("select * from Mr_Message");
        assertEquals(1, rows.size());
        assertEquals("hello again", rows.get(0).get(Mr_Message.MESSAGE));
        // Query results come back as strings; RECEIVE is expected to be stored as 1.
        assertEquals("1", rows.get(0).get(Mr_Message.DIRECT));
    }

    @Test
    public void fileServerRowIsReplacedByLocation() {
        Mr_FileServer share = new Mr_FileServer();
        share.setTitle("a.txt");
        share.setLocation("/sdcard/a.txt");
        share.setFolderSize(3);
        Map<String, String> where = Collections.singletonMap(Mr_FileServer.FILE_LOCATION, "/sdcard/a.txt");
        // The first replace finds no row at this location and must return a positive value; the
        // second finds one and must report exactly one row changed.
        assertTrue(proxy.dbReplace(share, where) > 0);
        share.setFolderSize(5);
        assertEquals(1, proxy.dbReplace(share, where));

        List<Map<String, String>> rows = proxy.dbQuery(Mr_FileServer.TABLE_NAME,
                new StringBuffer("file_location=?"), new String[]{"/sdcard/a.txt"});
        assertEquals(1, rows.size());
        assertEquals(5, new Mr_FileServer(rows.get(0)).getFolderSize());
        // The update time is never set by the test, so the write path must fill it in, shaped like
        // yyyy-MM-dd HH:mm:ss.
        assertTrue(rows.get(0).get(Mr_FileServer.UPDATETIME).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void anUpgradeKeepsTheRowsOfATableThatLostAColumn() {
        // Writes the database file first with an old schema at version 9, so the proxy's first
        // query opens that file and must carry the row across the upgrade.
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase(Database.DATABASE_NAME, 0, null);
        old.execSQL("CREATE TABLE Mr_Message (_id INTEGER PRIMARY KEY, message TEXT, gone TEXT)");
        old.execSQL("INSERT INTO Mr_Message (message, gone) VALUES ('kept', 'x')");
        old.setVersion(9);
        old.close();

        List<Map<String, String>> rows = proxy.dbQuery("select * from Mr_Message");
        assertEquals(1, rows.size());
        assertEquals("kept", rows.get(0).get(Mr_Message.MESSAGE));
    }
}
