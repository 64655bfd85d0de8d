/*
 * Drives the file-sharing screens end to end under Robolectric. Each test builds
 * FileServerActivity, binds WebServerService, and checks results both in the pages' list adapters
 * and over real HTTP on loopback. Local requests go through get, which retries until the server
 * answers. Downloads are awaited with whenDownloaded, which polls a file's size while idling the
 * main looper so main-thread callbacks land. Two tests stand up a com.sun HttpServer as the other
 * phone, and the pause test holds its answers on a latch so a download stays in flight while rows
 * are tapped. Pages are taken by ViewPager index: 0 is the user's own shares, 1 the other phone's,
 * 2 the downloads.
 */
package com.dalteria.share.fileserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalteria.Host;
import com.dalteria.common.app.CommOrderByActivity;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.selector.FileInfoFragment;
import com.dalteria.common.selector.FileSelectorActivity;
import com.dalteria.common.widgets.flowtag.TagManageActivity;
import com.dalteria.common.widgets.text.MyTextInputLayout;
import com.dalteria.myblechat.core.IViewAdapter;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.db.dao.EnumState;
import com.dalteria.myblechat.R;
import com.dalteria.myreader.services.WebServerService;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FileServerActivityTest {

    /**
     * Fetches a path from the local web server and returns the whole body. A failed attempt is
     * remembered, followed by a 100 ms sleep, and retried up to 150 times, so a server not yet
     * listening is waited out for about 15 s plus timeouts. Each attempt is capped at 1 s to
     * connect and 5 s between reads. An error status surfaces from getInputStream as an
     * IOException and is retried the same way.
     */
    private static byte[] get(String path) throws Exception {
        Exception last = null;
        for (int i = 0; i < 150; i++) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServerService.HTTP_PORT + path).openConnection();
                connection.setConnectTimeout(1000);
                connection.setReadTimeout(5000);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    return out.toByteArray();
                }
            } catch (Exception e) {
                last = e;
                Thread.sleep(100);
            }
        }
        // last cannot be null here, because the loop only falls through after 150 caught failures.
        throw last;
    }

    /** The downloaded file's text, once it has all its bytes (or after 15 s). */
    private static String whenDownloaded(File downloaded, int length) throws Exception {
        // Polls every 100 ms for up to 150 rounds and stops once the file's size equals length; a
        // missing file reports size 0 and keeps it waiting. Idling the main looper each round lets
        // callbacks posted to the main thread run. Whatever is on disk afterwards is read as
        // UTF-8, so a short file returns partial text and a file never created makes readAllBytes
        // throw.
        for (int i = 0; i < 150 && downloaded.length() != length; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        return new String(Files.readAllBytes(downloaded.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void sharesAreListedServedZippedAndDeletedOverHttp() throws Exception {
        // The bound service is kept so the test can end it on its last line.
        WebServerService service = Host.bind(WebServerService.class);
        File shared = new File(Environment.getExternalStorageDirectory(), "hello.txt");
        Files.write(shared.toPath(), "shared bytes".getBytes(StandardCharsets.UTF_8));
        Host.wifiOnLoopback();
        FileServerActivity activity = Robolectric.buildActivity(FileServerActivity.class).setup().get();
        // Starts queued for the bound service are delivered, then the main looper idles so
        // anything they post runs before the dialog is read.
        Host.deliverStarts(service);
        ShadowLooper.idleMainLooper();
        // The latest dialog is expected to show the loopback address with port 61667.
        assertEquals("http://127.0.0.1:61667", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shared_wifi_address)).getText().toString());
        // Page 0's fragment holds the user's own shares; adding the file there is what publishes
        // it to the server.
        MySharedFragment mine = (MySharedFragment) ((FileServerActivity.MyReaderAdapter)
                ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        mine.doAddFileServer(new File[]{shared});
        ShadowLooper.idleMainLooper();

        // /files answers a JSON array of shares, each with name and md5. The md5 then serves as
        // the path segment that downloads that file's bytes.
        JSONArray files = new JSONArray(new String(get("/files"), StandardCharsets.UTF_8));
        assertEquals(1, files.length());
        JSONObject file = files.getJSONObject(0);
        assertEquals("hello.txt", file.getString("name"));
        assertEquals("shared bytes", new String(get("/files/" + file.getString("md5")), StandardCharsets.UTF_8));

        // "添加文件夹" opens the folder chooser in AppData; enter the album and take it.
        File folder = new File(Environment.getExternalStorageDirectory(), "AppData/album");
        folder.mkdirs();
        Files.write(new File(folder, "a.txt").toPath(), "a".getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).clickMenuItem(R.id.action_addfolder);
        assertTrue(Host.chooseFolder("album"));
        // The folder is expected as the first entry, named with the "[文件夹]" prefix. Its md5
        // downloads as a zip, which is checked by the two bytes every zip archive starts with.
        JSONArray both = new JSONArray(new String(get("/files"), StandardCharsets.UTF_8));
        assertEquals("[文件夹]album", both.getJSONObject(0).getString("name"));
        String folderMd5 = both.getJSONObject(0).getString("md5");
        byte[] zip = get("/files/" + folderMd5);
        assertEquals("PK", new String(zip, 0, 2, StandardCharsets.US_ASCII));
        // The folder pages: shared folders by md5, a folder's files, one file of it.
        String listed = new JSONObject(new String(get("/folder/list"), StandardCharsets.UTF_8)).keys().next();
        // /folder/list is a JSON object keyed by shared folder md5. Its first key lists that
        // folder's files, and one file's md5 downloads its bytes, here "a".
        JSONObject inside = new JSONArray(new String(get("/folder/list/md5/" + listed), StandardCharsets.UTF_8)).getJSONObject(0);
        assertEquals("a", new String(get("/folder/download/md5/" + inside.getString("md5")), StandardCharsets.UTF_8));
        // A folder listed by its path: the shared one is, the storage above it is not.
        HttpURLConnection byPath = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServerService.HTTP_PORT + "/file/list").openConnection();
        // /file/list takes the folder in a request header called file, not in the URL. A path
        // above the shared folder is answered with status 500.
        byPath.setRequestProperty("file", folder.getPath());
        assertEquals("a.txt", new JSONArray(new String(byPath.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONObject(0).getString("name"));
        HttpURLConnection above = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServerService.HTTP_PORT + "/file/list").openConnection();
        above.setRequestProperty("file", Environment.getExternalStorageDirectory().getPath());
        assertEquals(500, above.getResponseCode());

        // The page's upload: the name as a text part, then the file.
        HttpURLConnection upload = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServerService.HTTP_PORT + "/files").openConnection();
        // The multipart body uses boundary XyZ: a fileName text part carrying up.txt, then the
        // file part with its content, closed by --XyZ--.
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        upload.getOutputStream().write(("--XyZ\r\nContent-Disposition: form-data; name=\"fileName\"\r\n\r\nup.txt\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"file\"; filename=\"up.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nuploaded\r\n--XyZ--\r\n").getBytes(StandardCharsets.UTF_8));
        // A 200 is expected. The share count of two that follows (hello.txt and album) shows the
        // upload was not added to the shares.
        assertEquals(200, upload.getResponseCode());
        // It is not shared on; the downloads page lists it as uploaded from the computer.
        assertEquals(2, new JSONArray(new String(get("/files"), StandardCharsets.UTF_8)).length());
        ViewPager pager = activity.findViewById(R.id.viewpager);
        // Page 2 is the downloads page; it is shown and the looper idled before its fragment is
        // used.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        DownloadFragment downloads = (DownloadFragment) ((FileServerActivity.MyReaderAdapter) pager.getAdapter()).getItem(2);
        // refreshAdapter(null) re-reads the rows. A req_type of "1" on the first row is what marks
        // the upload.
        downloads.refreshAdapter(null);
        assertEquals("1", ((IViewAdapter) downloads.getRecyclerView().getAdapter()).getData(0).get("req_type"));
        // The uploaded bytes land under AppData in the public Downloads folder.
        File uploaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "AppData/up.txt");
        assertEquals("uploaded", new String(Files.readAllBytes(uploaded.toPath()), StandardCharsets.UTF_8));

        // Deletion is a POST to the share's md5 path whose form body carries _method=delete.
        // Success means status 200 and the file gone from storage.
        HttpURLConnection delete = (HttpURLConnection) new URL("http://127.0.0.1:" + WebServerService.HTTP_PORT + "/files/" + file.getString("md5")).openConnection();
        delete.setDoOutput(true);
        delete.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        delete.getOutputStream().write("_method=delete".getBytes(StandardCharsets.UTF_8));
        assertEquals(200, delete.getResponseCode());
        assertFalse(shared.exists());
        // Ends the service bound at the start of the test.
        service.onDestroy();
    }

    @Test
    public void anotherPhonesSharesAreListedAndOneDownloads() throws Exception {
        // The other phone: its file server's list and file, on loopback.
        byte[] theirs = "their bytes".getBytes(StandardCharsets.UTF_8);
        Host.bind(WebServerService.class);
        // Port 0 lets the system pick a free port, which is read back later with getAddress.
        HttpServer otherPhone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context serves both calls. The exact /files path answers a one-entry JSON list, and
        // any path below it gets the 11 bytes of theirs, matching the listed length of 11.
        otherPhone.createContext("/files", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/files")
                    ? "[{\"name\":\"theirs.txt\",\"path\":\"/sdcard/theirs.txt\",\"length\":11,\"md5\":\"abc123\"}]".getBytes(StandardCharsets.UTF_8)
                    : theirs;
            // The body length is sent up front, so the reply has a fixed length instead of being
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        otherPhone.start();
        // The try makes sure the other phone's server stops even when an assertion fails.
        try {
            FileServerActivity activity = Robolectric.buildActivity(FileServerActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.viewpager);
            pager.setCurrentItem(1);
            ShadowLooper.idleMainLooper();
            WebSharedFragment online = (WebSharedFragment) ((FileServerActivity.MyReaderAdapter) pager.getAdapter()).getItem(1);
            // A long press on the page's button asks for the address; an empty one is refused.
            activity.findViewById(R.id.fab).performLongClick();
            // The long press starts the address screen for a result; that screen is then built
            // from the same intent.
            Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
            AddUrlActivity address = Robolectric.buildActivity(AddUrlActivity.class, ask).setup().get();
            // With the address field still empty, OK must not finish the activity, and the confirm
            // button stays disabled.
            address.okButtonClick(null);
            assertFalse(address.isFinishing());
            assertFalse(address.findViewById(R.id.unBlack_btn).isEnabled());
            ((MyTextInputLayout) address.findViewById(R.id.mti_url)).setText("http://127.0.0.1:" + otherPhone.getAddress().getPort());
            address.findViewById(R.id.unBlack_btn).performClick();
            // The address screen's result is handed to the file server activity by hand with the
            // same request intent.
            shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(address).getResultIntent());
            RecyclerView list = online.getRecyclerView();
            // Waits up to about 15 s for the list fetched from the other phone, idling the main
            // looper each round so posted results reach the adapter.
            for (int i = 0; i < 150 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(1, list.getAdapter().getItemCount());

            // "下载" hands the row to the downloads page, which fetches it.
            Map<String, String> row = ((IViewAdapter) list.getAdapter()).getData(0);
            // The row is passed as CSV in the START_DOWNLOAD broadcast, which the downloads page
            // acts on.
            activity.sendBroadcast(new Intent("com.dalteria.myreader.services.action.START_DOWNLOAD")
                    .putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(row)));
            pager.setCurrentItem(2);
            File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "theirs.txt");
            // The download is saved under the row's name in the public Downloads folder.
            assertEquals("their bytes", whenDownloaded(downloaded, theirs.length));
        } finally {
            otherPhone.stop(0);
        }
    }

    @Test
    public void mySharesAreSortedTaggedAndUnshared() throws Exception {
        Host.bind(WebServerService.class);
        FileServerActivity activity = Robolectric.buildActivity(FileServerActivity.class).setup().get();
        MySharedFragment mine = (MySharedFragment) ((FileServerActivity.MyReaderAdapter)
                ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        // z.txt is added before a.txt, so an ascending title sort has to reorder them.
        for (String name : new String[]{"z.txt", "a.txt"}) {
            File file = new File(Environment.getExternalStorageDirectory(), name);
            Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
            mine.doAddFileServer(new File[]{file});
        }

        // "排序": by title, ascending.
        shadowOf(activity).clickMenuItem(R.id.action_orderby);
        // The order screen is started for a result and built from that intent. It is set to title
        // with cb_orderby unchecked, and its result is passed back.
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        CommOrderByActivity order = Robolectric.buildActivity(CommOrderByActivity.class, ask).setup().get();
        assertTrue(Host.clickText(order.findViewById(android.R.id.content), "按标题"));
        ((CompoundButton) order.findViewById(R.id.cb_orderby)).setChecked(false);
        order.okButtonClick(null);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(order).getResultIntent());
        // After the result, the rows are expected to read a.txt then z.txt.
        IViewAdapter rows = (IViewAdapter) mine.getRecyclerView().getAdapter();
        assertEquals("a.txt", rows.getData(0).get("title"));
        assertEquals("z.txt", rows.getData(1).get("title"));

        // "取消共享" on the second row: it leaves the list and the shares.
        RecyclerView list = mine.getRecyclerView();
        // The list has to be laid out before findViewHolderForAdapterPosition can return a holder;
        // without a layout pass it returns null.
        Host.layOut(list);
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        assertTrue(Host.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消共享"));
        // The row leaves the current adapter at once. After refreshAdapter("") re-reads the shares
        // the count is still 1, so the removal was stored and not only hidden.
        assertEquals(1, rows.getItemCount());
        mine.refreshAdapter("");
        rows = (IViewAdapter) list.getAdapter();
        assertEquals(1, rows.getItemCount());

        // "分组管理" on the one left: pick a suggested tag and save; the tag filter finds it.
        Host.layOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        assertTrue(Host.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "分组管理"));
        Intent edit = shadowOf(activity).getNextStartedActivityForResult().intent;
        TagManageActivity tags = Robolectric.buildActivity(TagManageActivity.class, edit).setup().get();
        // The "科技" suggestion is tapped and saved. The delivered result is expected to store the
        // tags wrapped in hashes as "#科技#".
        assertTrue(Host.clickText(tags.findViewById(R.id.recommend_tags), "科技"));
        shadowOf(tags).clickMenuItem(R.id.action_save);
        shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, shadowOf(tags).getResultIntent());
        assertEquals("#科技#", rows.getData(0).get("tags"));
        // refreshAdapter with "#科技" filters the shares down to the tagged row.
        mine.refreshAdapter("#科技");
        assertEquals("a.txt", ((IViewAdapter) list.getAdapter()).getData(0).get("title"));
    }

    @Test
    public void aFileTickedInTheSelectorIsShared() throws Exception {
        Host.bind(WebServerService.class);
        File picked = new File(Environment.getExternalStorageDirectory(), "pick.txt");
        Files.write(picked.toPath(), "picked".getBytes(StandardCharsets.UTF_8));
        // A five-byte file with the .apk suffix, the damaged package that the apps tab still has
        // to list.
        File half = new File(Environment.getExternalStorageDirectory(), "Download/half.apk");
        half.getParentFile().mkdirs();
        Files.write(half.toPath(), new byte[]{'P', 'K', 3, 4, 20});
        FileServerActivity activity = Robolectric.buildActivity(FileServerActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_addfile);
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileSelectorActivity selector = Robolectric.buildActivity(FileSelectorActivity.class, ask).setup().get();
        FileInfoFragment files = (FileInfoFragment) ((FileSelectorActivity.MyReaderAdapter)
                ((ViewPager) selector.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        RecyclerView list = files.getRecyclerView();
        // The adapter may not be set at once, so this waits up to about 15 s for it.
        for (int i = 0; i < 150 && list.getAdapter() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Host.layOut(list);
        // The row count before the taps is kept to show afterwards that tapping the row did not
        // change the listing.
        int rows = list.getAdapter().getItemCount();
        // The count is read afresh each round. Only the row whose filePath matches picked gets
        // ticked through its isSelect view.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (picked.getPath().equals(((IViewAdapter) list.getAdapter()).getData(i).get("filePath"))) {
                list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.isSelect).performClick();
                // A tap on the file's row itself leaves the folder shown.
                list.findViewHolderForAdapterPosition(i).itemView.performClick();
            }
        }
        assertEquals(rows, list.getAdapter().getItemCount());
        // The apps tab lists a damaged .apk with the placeholder icon.
        ViewPager tabs = selector.findViewById(R.id.viewpager);
        // Tab 2 of the selector lists apps; its rows are awaited the same way as the files tab.
        tabs.setCurrentItem(2);
        RecyclerView apps = ((FileInfoFragment) ((FileSelectorActivity.MyReaderAdapter) tabs.getAdapter()).getItem(2)).getRecyclerView();
        for (int i = 0; i < 150 && (apps.getAdapter() == null || apps.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        Host.layOut(apps);
        // half.apk is expected as the first app row, with a drawable still set in its icon view.
        assertEquals(half.getPath(), ((IViewAdapter) apps.getAdapter()).getData(0).get("filePath"));
        assertNotNull(((ImageView) apps.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_shortcut)).getDrawable());
        // "下一步" ends the selection, and its result goes back to the file server activity.
        assertTrue(Host.clickText(selector.findViewById(android.R.id.content), "下一步"));
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, shadowOf(selector).getResultIntent());

        MySharedFragment mine = (MySharedFragment) ((FileServerActivity.MyReaderAdapter)
                ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        // There is exactly one share, the ticked file; the apk seen in the apps tab was never
        // ticked.
        assertEquals(1, mine.getRecyclerView().getAdapter().getItemCount());
        assertEquals(picked.getPath(), ((IViewAdapter) mine.getRecyclerView().getAdapter()).getData(0).get("file_location"));
    }

    @Test
    public void aTapPausesADownloadAndAnotherStartsItAgain() throws Exception {
        byte[] theirs = "their bytes".getBytes(StandardCharsets.UTF_8);
        // One latch holds back both servers' answers mid-body until the test counts it down.
        CountDownLatch stall = new CountDownLatch(1);
        // asked counts requests to /files/slow and otherAsked those to /files/other. The waits
        // below poll them to know a transfer has begun.
        AtomicInteger asked = new AtomicInteger();
        HttpServer otherPhone = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets both stalled handlers run at once. Without an executor, handlers run
        // on the single thread created by start(), and the first stall would block the second
        // request.
        otherPhone.setExecutor(Executors.newCachedThreadPool());
        AtomicInteger otherAsked = new AtomicInteger();
        otherPhone.createContext("/files/other", exchange -> {
            // Another download that runs on while the first is paused.
            exchange.sendResponseHeaders(200, theirs.length);
            otherAsked.incrementAndGet();
            exchange.getResponseBody().write(theirs, 0, 5);
            exchange.getResponseBody().flush();
            try {
                stall.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
                // the test is over
            }
            exchange.getResponseBody().write(theirs, 5, theirs.length - 5);
            exchange.close();
        });
        otherPhone.createContext("/files/slow", exchange -> {
            exchange.sendResponseHeaders(200, theirs.length);
            // Only the first request stalls; a later one, such as the request made after resuming,
            // gets all 11 bytes at once.
            if (asked.incrementAndGet() == 1) {
                // The first answer stops half way, until the test lets it go.
                exchange.getResponseBody().write(theirs, 0, 5);
                exchange.getResponseBody().flush();
                try {
                    stall.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    // the test is over
                }
            } else {
                exchange.getResponseBody().write(theirs);
            }
            exchange.close();
        });
        otherPhone.start();
        try {
            Host.bind(WebServerService.class);
            FileServerActivity activity = Robolectric.buildActivity(FileServerActivity.class).setup().get();
            ViewPager pager = activity.findViewById(R.id.viewpager);
            pager.setCurrentItem(2);
            ShadowLooper.idleMainLooper();
            // A row with only a title and a url is enough to start a download.
            Map<String, String> row = new LinkedHashMap<>();
            row.put("title", "slow.txt");
            row.put("url", "http://127.0.0.1:" + otherPhone.getAddress().getPort() + "/files/slow");
            activity.sendBroadcast(new Intent("com.dalteria.myreader.services.action.START_DOWNLOAD")
                    .putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(row)));
            DownloadFragment downloads = (DownloadFragment) ((FileServerActivity.MyReaderAdapter) pager.getAdapter()).getItem(2);
            RecyclerView list = downloads.getRecyclerView();
            // Polls until the slow server has been asked, idling the looper and laying out the
            // list each round. The first row then has to read DOING.
            for (int i = 0; i < 150 && asked.get() == 0; i++) {
                ShadowLooper.idleMainLooper();
                Host.layOut(list);
                Thread.sleep(100);
            }
            assertEquals(String.valueOf(EnumState.DOING.state), ((IViewAdapter) list.getAdapter()).getData(0).get("state"));
            row.put("title", "other.txt");
            row.put("url", "http://127.0.0.1:" + otherPhone.getAddress().getPort() + "/files/other");
            activity.sendBroadcast(new Intent("com.dalteria.myreader.services.action.START_DOWNLOAD")
                    .putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(row)));
            // Same wait for the second download, so both transfers are in flight before the rows
            // are inspected.
            for (int i = 0; i < 150 && otherAsked.get() == 0; i++) {
                ShadowLooper.idleMainLooper();
                Host.layOut(list);
                Thread.sleep(100);
            }
            // The row shows how far it is with a bar.
            assertFalse(((ProgressBar) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_progress)).isIndeterminate());

            // Leave and come back: the row is still among the downloads, running.
            ActivityController<FileServerActivity> back = Robolectric.buildActivity(FileServerActivity.class).setup();
            // A second activity instance stands for coming back, and its downloads page is read
            // afresh.
            FileServerActivity again = back.get();
            pager = again.findViewById(R.id.viewpager);
            pager.setCurrentItem(2);
            ShadowLooper.idleMainLooper();
            list = ((DownloadFragment) ((FileServerActivity.MyReaderAdapter) pager.getAdapter()).getItem(2)).getRecyclerView();
            Host.layOut(list);
            // The two rows' order is not fixed here, so slowAt finds slow.txt at index 0 or 1, and
            // 1 - slowAt is the other row.
            int slowAt = "slow.txt".equals(((IViewAdapter) list.getAdapter()).getData(0).get("title")) ? 0 : 1;
            // shown is the adapter's own row map, so its state is read again after each tap
            // without fetching the row anew.
            Map<String, String> shown = ((IViewAdapter) list.getAdapter()).getData(slowAt);
            assertEquals(String.valueOf(EnumState.DOING.state), shown.get("state"));

            // A tap on a running row is expected to pause it.
            list.findViewHolderForAdapterPosition(slowAt).itemView.performClick();
            assertEquals(String.valueOf(EnumState.PAUSE.state), shown.get("state"));
            // Opening the latch lets both servers finish; the other download completes while the
            // slow one stays paused.
            stall.countDown();
            // The other download is not stopped with it.
            File other = new File(((IViewAdapter) list.getAdapter()).getData(1 - slowAt).get("file_location"));
            assertEquals("their bytes", whenDownloaded(other, theirs.length));

            Host.layOut(list);
            // A second tap restarts the paused row. That makes a new request to /files/slow, which
            // gets the whole body.
            list.findViewHolderForAdapterPosition(slowAt).itemView.performClick();
            assertEquals(String.valueOf(EnumState.DOING.state), shown.get("state"));
            File downloaded = new File(shown.get("file_location"));
            assertEquals("their bytes", whenDownloaded(downloaded, theirs.length));
            ShadowLooper.idleMainLooper();
            // Both downloads are expected in Mr_FileServer with the DONE state.
            List<Map<String, String>> rows = DataBaseProxy.getInstance(activity).dbQuery("select * from Mr_FileServer");
            assertEquals(2, rows.size());
            for (Map<String, String> done : rows) {
                assertEquals(String.valueOf(EnumState.DONE.state), done.get("state"));
            }
            // "移动到" puts the file in another folder; its row keeps its title and names the new place.
            File moved = new File(Environment.getExternalStorageDirectory(), "AppData/moved");
            moved.mkdirs();
            Host.layOut(list);
            // Moving keeps the title and points file_location at the chosen folder. Paths are
            // compared canonically so different forms of the same path still match.
            list.findViewHolderForAdapterPosition(slowAt).itemView.performLongClick();
            assertTrue(Host.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "移动到"));
            assertTrue(Host.chooseFolder("moved"));
            Map<String, String> after = ((IViewAdapter) list.getAdapter()).getData(slowAt);
            assertEquals("slow.txt", after.get("title"));
            assertEquals(new File(moved, "slow.txt").getCanonicalPath(), new File(after.get("file_location")).getCanonicalPath());

            // Leaving the list again lets go of its download listener.
            back.pause().stop().destroy();
            assertEquals(1, Host.receiversOf(DownloadFragment.class));
        } finally {
            // Counted down again so a test that failed early does not leave handlers stalled for
            // 20 s before the server stops.
            stall.countDown();
            otherPhone.stop(0);
        }
    }
}
