/*
 * Drives the Bluetooth chat screen and Service_BtChat under Robolectric, with the test acting as
 * the peer phone. Each chat test enables the shadow adapter, pairs one device and binds the
 * service through Host. It then opens MyBtChatActivity with a function_filter extra and answers
 * the device picker. The peer's frames are written into the shadow socket's input feeder, and the
 * phone's frames are read from its output sink. A frame is a run of writeUTF strings: the
 * WeChatBean.Type ordinal as decimal text, then the text or a name, and for files a decimal size
 * followed by that many raw bytes. The service works on its own threads, so helpers alternate
 * short sleeps, main-looper idling and Host.deliverStarts until a condition holds or a fixed
 * number of rounds runs out.
 */
package com.dalteria.myblechat.func.btchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.dalteria.Host;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myblechat.MyBLEChat;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.dalteria.myblechat.services.Service_BtChat;
import com.dalteria.myreader.services.UpdateService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MyBtChatActivityTest {

    /**
     * Polls up to 150 times, 100 ms apart (about 15 seconds), for history rows with direct='1',
     * the rows the incoming line is expected in. On timeout it returns an empty list, so a
     * caller's get(0) fails with an index error rather than an assertion message.
     */
    private static List<Map<String, String>> received(Application app) throws InterruptedException {
        for (int i = 0; i < 150; i++) {
            ShadowLooper.idleMainLooper();
            // The line arrives on the service's thread, so the history database, not the screen,
            // is what is polled; the looper is idled first so posted inserts can run.
            List<Map<String, String>> rows = DataBaseProxy.getInstance(app).dbQuery("select * from Mr_Message where direct='1'");
            if (!rows.isEmpty()) return rows;
            Thread.sleep(100);
        }
        return Collections.emptyList();
    }

    /**
     * Set by connect (or directly by a test) before use; the helpers and the later steps of each
     * test read these three fields, so connect or open must come first.
     */
    private Service_BtChat service;
    private ActivityController<MyBtChatActivity> screen;
    private MyBtChatActivity activity;

    /** Two seconds in which the chat service takes the intents started for it. */
    private void letTheServiceWork() throws InterruptedException {
        // Twenty rounds of 100 ms make the two seconds. Starts are delivered after each idle so
        // that intents queued by main-thread work in that round reach the service in the same
        // round.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            Host.deliverStarts(service);
        }
    }

    /** Opens the chat screen as the launch intent says and picks the peer from the device list. */
    private void open(Intent launch, BluetoothDevice peer) {
        // setup() runs create, start and resume, so the fragment is attached and its menu can be
        // used below.
        screen = Robolectric.buildActivity(MyBtChatActivity.class, launch).setup();
        activity = screen.get();
        // Some launch intents start the device picker on their own; when none was started, the
        // first fragment's secure-connect-scan item is selected to ask for it.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        if (pick == null) {
            activity.getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(R.id.secure_connect_scan));
            pick = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        // Answers the picker as DeviceListActivity would, with device_address and device_name
        // extras; this result is what makes the screen ask the service to connect to the peer.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent()
                .putExtra("device_address", peer.getAddress()).putExtra("device_name", "PEER"));
    }

    /** Opens the chat as the launch intent says, picks the paired peer and waits for the link. */
    private BluetoothSocket connect(Intent launch) throws Exception {
        Application app = Host.app();
        // Received files are written under external storage, so both storage permissions are
        // granted before the screen opens.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice peer = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        // The peer is the only bonded device, so it is the one the picker result and the service
        // both refer to.
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
        service = Host.bind(Service_BtChat.class);
        open(launch, peer);
        // Waits up to 150 rounds (about 15 seconds) for STATE_CONNECTED without asserting; if the
        // link never forms, the later socket reads and asserts fail instead.
        for (int i = 0; i < 150 && service.getState() != Service_BtChat.STATE_CONNECTED; i++) {
            ShadowLooper.idleMainLooper();
            Host.deliverStarts(service);
            Thread.sleep(100);
        }
        // The tests read and write through this socket and rely on the shadow device handing back
        // the same socket the service's connect made for MY_UUID. Because of this, a second link
        // needs ShadowBluetoothDevice.reset() first.
        return peer.createRfcommSocketToServiceRecord(Service_BtChat.MY_UUID);
    }

    @Test
    public void aPickedPairedDeviceConnectsAndLinesGoBothWays() throws Exception {
        Application app = Host.app();
        // The part after '#' in function_filter is an action tag; this test uses "#none", while
        // other tests use "#btpan", "#open", "#settings" and "#connect".
        BluetoothSocket socket = connect(new Intent().putExtra("function_filter", MyBtChatFragment.class.getName() + "#none"));

        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream framing = new DataOutputStream(frame);
        // The type travels as the decimal text of the enum ordinal, so reordering WeChatBean.Type
        // changes what both ends expect on the wire.
        framing.writeUTF(String.valueOf(WeChatBean.Type.TXT.ordinal()));
        framing.writeUTF("hello from the peer");
        shadowOf(socket).getInputStreamFeeder().write(frame.toByteArray());
        shadowOf(socket).getInputStreamFeeder().flush();
        assertEquals("hello from the peer", received(app).get(0).get("message"));
        // The second page of faces: its own 21 and the delete key.
        assertEquals(22, Host.facesOn(activity, 1));

        EditText input = activity.findViewById(R.id.edit_text_out);
        // An empty line is sent first, and the first frame read from the sink must be "line one",
        // so an empty send must write nothing.
        input.setText("");
        activity.findViewById(R.id.button_send).performClick();
        input.setText("line one");
        activity.findViewById(R.id.button_send).performClick();
        // Hands any starts queued by the clicks to the service, so the readUTF calls below find
        // what it wrote.
        Host.deliverStarts(service);
        DataInputStream fromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        assertEquals(String.valueOf(WeChatBean.Type.TXT.ordinal()), fromPhone.readUTF());
        assertEquals("line one", fromPhone.readUTF());
        assertTrue(Host.lineShows(activity, "line one"));
        // The chat bar's own send button.
        ((EditText) activity.findViewById(R.id.et_sendmessage)).setText("line two");
        // The chat bar's send must produce the same two-string TXT frame as the plain send button.
        activity.findViewById(R.id.btn_send).performClick();
        Host.deliverStarts(service);
        assertTrue(Host.lineShows(activity, "line two"));
        assertEquals(String.valueOf(WeChatBean.Type.TXT.ordinal()), fromPhone.readUTF());
        assertEquals("line two", fromPhone.readUTF());

        // Selecting discoverable must start the platform's request-discoverable activity.
        activity.getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(R.id.discoverable));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void theTetheringEntryAsksForBluetoothAndGoesOnOnceItIsOn() throws Exception {
        service = Host.bind(Service_BtChat.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        // BluetoothPan has no public constructor, so reflection builds one from the context and
        // the adapter, and it is registered as the adapter's proxy for that profile id.
        Object pan = ReflectionHelpers.callConstructor(Class.forName("android.bluetooth.BluetoothPan"),
                ClassParameter.from(Context.class, Host.app()), ClassParameter.from(BluetoothAdapter.class, adapter));
        shadowOf(adapter).setProfileProxy(5, (BluetoothProfile) pan);
        screen = Robolectric.buildActivity(MyBtChatActivity.class,
                new Intent().putExtra("function_filter", MyBtChatFragment.class.getName() + "#btpan")).setup();
        // With Bluetooth off, the "#btpan" entry must first ask the user to enable it.
        Intent enable = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        // The request code is read from the activity's private static field, so the test follows
        // its value, and the result is delivered straight to onActivityResult.
        screen.get().onActivityResult(ReflectionHelpers.getStaticField(MyBtChatActivity.class, "REQ_ENABLE_BLUETOOTH"), Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        // mBluetoothPan is an AtomicReference that must hold the registered proxy once Bluetooth
        // is on and the result has been handled.
        assertEquals(pan, ((AtomicReference<?>) ReflectionHelpers.getField(screen.get(), "mBluetoothPan")).get());
    }

    /** The platform's listening socket: closing it ends a waiting accept, which Robolectric's doesn't. */
    @Implements(BluetoothServerSocket.class)
    public static class ClosingServerSocket extends ShadowBluetoothServerSocket {
        /**
         * Written by the thread that calls accept and read by the thread that calls close, hence
         * volatile; it holds the last thread that called accept.
         */
        private volatile Thread waiting;

        @Implementation
        protected BluetoothSocket accept(int timeout) throws IOException {
            // Recorded before delegating, so a close during the blocking call can find the waiting
            // thread.
            waiting = Thread.currentThread();
            return super.accept(timeout);
        }

        @Implementation
        protected void close() throws IOException {
            super.close();
            // Stays null when accept was never called, and close then only closes.
            if (waiting != null) waiting.interrupt();
        }
    }

    @Test
    @Config(shadows = ClosingServerSocket.class)
    public void aChatLeftBeforeConnectingTakesNoDevice() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        service = Host.bind(Service_BtChat.class);
        screen = Robolectric.buildActivity(MyBtChatActivity.class,
                new Intent().putExtra("function_filter", MyBtChatFragment.class.getName() + "#none")).setup();
        // The listening socket is taken before teardown, so a connection can still be offered to
        // it after the screen and service are gone.
        BluetoothServerSocket listening = ReflectionHelpers.getField(service, "serverSecure");
        // The screen and the service are torn down before any device arrives; the late
        // deviceConnected then plays an incoming link on the closed socket.
        screen.pause().stop().destroy();
        service.onDestroy();

        Shadow.<ClosingServerSocket>extract(listening).deviceConnected(adapter.getRemoteDevice("00:11:22:33:AA:BB"));
        // Half a second gives the service's threads time to act on the late device; the service
        // must not report connected afterwards.
        Thread.sleep(500);
        assertNotEquals(Service_BtChat.STATE_CONNECTED, service.getState());
    }

    /**
     * Builds a home-menu entry whose id is the fragment class name plus an action tag such as
     * "#open", the same form as the function_filter extra.
     */
    private static MenuEntity homeEntry(String title, String action) {
        MenuEntity entry = new MenuEntity();
        entry.setTitle(title);
        entry.setId(MyBtChatFragment.class.getName() + action);
        return entry;
    }

    @Test
    public void homeEntriesSwitchBluetoothOpenItsSettingsAndPickADevice() throws Exception {
        Host.bind(UpdateService.class);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        MenuManageActivity home = Robolectric.buildActivity(MenuManageActivity.class).setup().get();
        // The same "#open" entry toggles the adapter: the first tap turns it on and the second
        // turns it off. Each 100 ms idle lets the posted work run.
        home.openUrl(homeEntry("蓝牙开关", "#open"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(adapter.isEnabled());
        home.openUrl(homeEntry("蓝牙开关", "#open"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertFalse(adapter.isEnabled());
        home.openUrl(homeEntry("蓝牙设置", "#settings"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());

        // "连接蓝牙": the device list shows the paired phone and one found by a scan; a tap on the
        // paired one opens the chat with it.
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(paired).setName("PEER");
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        home.openUrl(homeEntry("连接蓝牙", "#connect"));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The intent the home screen started is replayed into a real DeviceListActivity, so its
        // lists and buttons can be used.
        DeviceListActivity devices = Robolectric.buildActivity(DeviceListActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        BluetoothDevice found = adapter.getRemoteDevice("00:11:22:33:CC:DD");
        shadowOf(found).setName("NEW");
        assertTrue(Host.clickText(devices.findViewById(android.R.id.content), "扫描"));
        // After the scan button is tapped, an ACTION_FOUND broadcast plays the scan finding a
        // second device.
        devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        ShadowLooper.idleMainLooper();
        // List items are "name\naddress" strings, and the found device is the first entry of the
        // new-devices list.
        assertEquals("NEW\n00:11:22:33:CC:DD", ((ListView) devices.findViewById(R.id.new_devices)).getAdapter().getItem(0));
        // Tapping the paired row must start the chat screen with the tapped address in
        // EXTRA_DEVICE_ADDRESS.
        assertTrue(Host.clickText(devices.findViewById(R.id.paired_devices), "PEER\n00:11:22:33:AA:BB"));
        Intent chat = shadowOf(devices).getNextStartedActivity();
        assertEquals(MyBtChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("00:11:22:33:AA:BB", chat.getStringExtra(MyBLEChat.EXTRA_DEVICE_ADDRESS));
    }

    @Test
    public void sharedContentIsSentOnceConnected() throws Exception {
        Intent share = new Intent().putExtra("url", "http://127.0.0.1:61667/files/abc").putExtra("title", "abc");
        // Sharing builds the chat launch intent and starts it on the application, where the test
        // picks it up to open the screen.
        MyBLEChatHelper.shareToBluetooth(Host.app(), share, true);
        Intent launch = shadowOf(Host.app()).getNextStartedActivity();
        BluetoothSocket socket = connect(launch);
        // The shared url goes out once the link is up, as a TXT frame whose text is the url.
        letTheServiceWork();
        DataInputStream fromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        assertEquals(String.valueOf(WeChatBean.Type.TXT.ordinal()), fromPhone.readUTF());
        assertEquals("http://127.0.0.1:61667/files/abc", fromPhone.readUTF());
    }

    @Test
    public void aReceivedFileIsSavedAndCopiedALineIsDeletedAndHistoryStays() throws Exception {
        Application app = Host.app();
        Intent launch = new Intent().putExtra("function_filter", MyBtChatFragment.class.getName() + "#none");
        BluetoothSocket socket = connect(launch);
        byte[] bytes = "small file".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        DataOutputStream framing = new DataOutputStream(frame);
        // A single feed carries three frames in order: a TXT line, a FILE and an IMAGE, each file
        // frame being type, name, size and then raw bytes.
        framing.writeUTF(String.valueOf(WeChatBean.Type.TXT.ordinal()));
        framing.writeUTF("a line");
        framing.writeUTF(String.valueOf(WeChatBean.Type.FILE.ordinal()));
        framing.writeUTF("note.txt");
        // The size is decimal text followed by exactly that many bytes; "small file" is 10 UTF-8
        // bytes, so "10" is written and then 10 bytes.
        framing.writeUTF(String.valueOf(bytes.length));
        framing.write(bytes);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 4x4 PNG is used so the picture frame carries decodable image data.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        framing.writeUTF(String.valueOf(WeChatBean.Type.IMAGE.ordinal()));
        framing.writeUTF("pic.png");
        framing.writeUTF(String.valueOf(png.size()));
        framing.write(png.toByteArray());
        shadowOf(socket).getInputStreamFeeder().write(frame.toByteArray());
        shadowOf(socket).getInputStreamFeeder().flush();
        // Received files land under AppData/blechat on external storage, and the chat row shows
        // the file's canonical path.
        File saved = new File(Environment.getExternalStorageDirectory(), "AppData/blechat/note.txt");
        assertTrue(Host.chatShows(activity, saved.getCanonicalPath()));
        File picture = new File(Environment.getExternalStorageDirectory(), "AppData/blechat/pic.png");
        assertTrue(Host.chatShows(activity, picture.getCanonicalPath()));
        // The picture must be saved byte for byte, so its length equals the PNG's size.
        assertEquals(png.size(), picture.length());
        assertEquals("small file", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));

        EditText input = activity.findViewById(R.id.edit_text_out);
        input.setText("my own line");
        activity.findViewById(R.id.button_send).performClick();
        Host.deliverStarts(service);
        assertTrue(Host.lineShows(activity, "my own line"));

        // Leave and come back: the rows are read back from the history.
        screen.pause().stop().destroy();
        service.onDestroy();
        // Without the reset, the second link would reuse the first link's shadow socket.
        ShadowBluetoothDevice.reset(); // the next link gets a socket of its own
        connect(launch);
        // After the screen is rebuilt, exactly one receiver is counted for the fragment class, so
        // the destroyed screen's receiver must be gone.
        assertEquals(1, Host.receiversOf(MyBtChatFragment.class));
        assertTrue(Host.lineShows(activity, "a line"));
        assertTrue(Host.lineShows(activity, "my own line"));
        assertTrue(Host.chatShows(activity, saved.getCanonicalPath()));

        // The file row's "复制到" copies it into the folder the chooser opens on.
        ListView list = activity.findViewById(R.id.list_msg);
        // getView builds a fresh row for each position; a row that has a file container gets a
        // long press, which opens its action dialog.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row.findViewById(R.id.ll_file_container) != null) row.findViewById(R.id.ll_file_container).performLongClick();
        }
        assertTrue(Host.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "复制到"));
        ShadowLooper.idleMainLooper();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        File copy = new File(Environment.getExternalStorageDirectory(), "AppData/dulele/btchat/note.txt");
        assertEquals("small file", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // A long press on the line: "复制" puts it on the clipboard, "删除" takes it out of the list
        // and the history.
        for (String action : new String[]{"复制", "删除"}) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if ("a line".equals(((Mr_Message) list.getAdapter().getItem(i)).getMsg())) {
                    list.getAdapter().getView(i, null, list).findViewById(R.id.tv_chatcontent).performLongClick();
                }
            }
            assertTrue(Host.clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action));
        }
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a line", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertTrue(DataBaseProxy.getInstance(app).dbQuery("select * from Mr_Message where message='a line'").isEmpty());
        // Four rows came back from history (the line, the file, the picture and the sent line);
        // removing the deleted line leaves 3.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void aChosenFolderGoesOutZippedAndOneComingInIsUnpacked() throws Exception {
        BluetoothSocket socket = connect(new Intent().putExtra("function_filter", MyBtChatFragment.class.getName() + "#none"));
        // The folder is created under AppData, where the folder chooser opens.
        File trip = new File(Environment.getExternalStorageDirectory(), "AppData/trip");
        trip.mkdirs();
        Files.write(new File(trip, "a.txt").toPath(), "A".getBytes(StandardCharsets.UTF_8));

        // The folder button's chooser opens on AppData; enter "trip" and take it.
        assertTrue(Host.clickText(activity.findViewById(R.id.more), "文件夹"));
        assertTrue(Host.chooseFolder("trip"));
        // Zipping and sending happen on the service's side, so it gets two seconds before the sink
        // is read.
        letTheServiceWork();

        // What the peer reads: type, name, size, then the zip's description and bytes.
        DataInputStream fromPhone = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        ByteArrayOutputStream echo = new ByteArrayOutputStream();
        DataOutputStream framing = new DataOutputStream(echo);
        assertEquals(String.valueOf(WeChatBean.Type.FOLDER.ordinal()), fromPhone.readUTF());
        framing.writeUTF(String.valueOf(WeChatBean.Type.FOLDER.ordinal()));
        assertEquals("trip", fromPhone.readUTF());
        framing.writeUTF("trip");
        // The size field is passed through unchecked; the zip's length comes from the description
        // that follows.
        framing.writeUTF(fromPhone.readUTF());
        String zipInfo = fromPhone.readUTF();
        framing.writeUTF(zipInfo);
        // The CSV description's FILE_SIZE gives the byte count; for example, a FILE_SIZE of 150
        // makes readFully take the next 150 bytes as the zip.
        byte[] zip = new byte[Integer.parseInt(CsvUtil.csvToMap(zipInfo).get("FILE_SIZE"))];
        fromPhone.readFully(zip);
        framing.write(zip);

        // The peer sends the same folder back: it lands unpacked where received files go.
        shadowOf(socket).getInputStreamFeeder().write(echo.toByteArray());
        shadowOf(socket).getInputStreamFeeder().flush();
        File back = new File(Environment.getExternalStorageDirectory(), "AppData/blechat/trip/a.txt");
        // Polls up to 150 rounds (about 15 seconds) for the unpacked file under
        // AppData/blechat/trip.
        for (int i = 0; i < 150 && !back.exists(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("A", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));
    }
}
