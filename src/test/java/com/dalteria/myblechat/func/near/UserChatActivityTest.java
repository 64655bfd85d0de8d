/*
 * Plays the remote phone for the nearby chat screen with a loopback ServerSocket. The screen is
 * launched with that socket's port as msg_host_port, and the bound Service_Near must connect out
 * to it. Over that connection the test reads the lines and a file header the phone sends, and
 * writes a line back. It then closes the socket and waits for STATE_NONE. After recreating the
 * screen, it checks the receiver count and the toast shown for a picture that names no file.
 */
package com.dalteria.myblechat.func.near;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.dalteria.Host;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.WeChatBean;
import com.dalteria.myblechat.services.Service_Near;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserChatActivityTest {

    @Test
    public void aPhoneThatAskedConnectsAndChatsBothWays() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the one
        // expected connection.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            peer.setSoTimeout(10000);
            Host.wifiOnLoopback();
            Service_Near service = Host.bind(Service_Near.class);
            ActivityController<UserChatActivity> screen = Robolectric.buildActivity(UserChatActivity.class, new Intent()
                    .putExtra("msg_user", "peer").putExtra("msg_from_ip", "127.0.0.1")
                    .putExtra("msg_host_port", String.valueOf(peer.getLocalPort()))).setup();
            UserChatActivity activity = screen.get();
            // The second page of faces: its own 21 and the delete key.
            assertEquals(22, Host.facesOn(activity, 1));
            // Advances the main looper by two seconds so delayed work on it runs before the
            // service is handed its starts.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            Host.deliverStarts(service);
            try (Socket socket = peer.accept()) {
                socket.setSoTimeout(10000);
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                }
                DataInputStream fromPhone = new DataInputStream(socket.getInputStream());
                DataOutputStream toPhone = new DataOutputStream(socket.getOutputStream());
                EditText input = activity.findViewById(R.id.edit_text_out);
                // The empty line sits between two real ones, and the frames read below skip it, so
                // an empty send must write nothing.
                for (String line : new String[]{"line one", "", "line two"}) {
                    input.setText(line);
                    assertTrue(Host.clickText(activity.findViewById(android.R.id.content), "发送"));
                    Host.deliverStarts(service);
                }
                String txt = String.valueOf(WeChatBean.Type.TXT.ordinal());
                assertEquals(txt, fromPhone.readUTF());
                assertEquals("line one", fromPhone.readUTF());
                assertEquals(txt, fromPhone.readUTF());
                assertEquals("line two", fromPhone.readUTF());
                assertTrue(Host.lineShows(activity, "line two"));

                toPhone.writeUTF(txt);
                toPhone.writeUTF("line back");
                toPhone.flush();
                assertTrue(Host.lineShows(activity, "line back"));

                // The send-file button sends the file whose path is typed in.
                File note = new File(Host.app().getCacheDir(), "note.txt");
                Files.write(note.toPath(), "typed path".getBytes(StandardCharsets.UTF_8));
                // The send-file button takes the path typed into the same input box.
                input.setText(note.getPath());
                activity.findViewById(R.id.button_sendfile).performClick();
                for (int i = 0; i < 20; i++) {
                    Thread.sleep(100);
                    ShadowLooper.idleMainLooper();
                    Host.deliverStarts(service);
                }
                assertEquals(String.valueOf(WeChatBean.Type.FILE.ordinal()), fromPhone.readUTF());
                assertEquals("note.txt", fromPhone.readUTF());
                // The size is decimal text: "typed path" is 10 UTF-8 bytes, hence "10".
                assertEquals("10", fromPhone.readUTF());
                // The send shows its progress on the app's notification channel.
                assertNotNull(shadowOf(service).getLastForegroundNotification().getChannelId());
            }
            // The other phone hangs up: the chat hears that the line is lost.
            for (int i = 0; i < 50 && service.getState() != Service_Near.STATE_NONE; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(Service_Near.STATE_NONE, service.getState());
            // Turning the phone recreates the screen with its chat.
            screen.recreate();
            assertEquals(1, Host.receiversOf(UserChatFragment.class));
            // A picture from a provider that names no file is reported as not found.
            File pic = new File(Host.app().getCacheDir(), "pic.png");
            Files.write(pic.toPath(), new byte[]{1});
            Uri picked = Host.contentUri(pic);
            // The picked Uri is delivered straight to the fragment's onActivityResult, without a
            // picker.
            screen.get().getSupportFragmentManager().getFragments().get(0).onActivityResult(19, Activity.RESULT_OK, new Intent().setData(picked));
            ShadowLooper.idleMainLooper();
            assertEquals(screen.get().getString(R.string.cant_find_pictures), ShadowToast.getTextOfLatestToast());
            service.stop();
        }
    }
}
