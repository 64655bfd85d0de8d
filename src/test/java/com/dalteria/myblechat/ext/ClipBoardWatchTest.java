/*
 * Follows a copied link from the clipboard to the share list. Opening UnitConverterActivity starts
 * ClipBoardService, which the test creates from that same intent; plain text posts no notification
 * with id 10086, while a link sends a broadcast limited to this package and posts that
 * notification, whose content intent opens AddToShareActivity to save the link in Mr_FileServer.
 * Two saved links then show in the file server's own-shares tab, where a tap opens the row's
 * file_uri, text handed straight to AddToShareActivity adds a third row, and destroying the
 * service ends the offers.
 */
package com.dalteria.myblechat.ext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.Host;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.core.IViewAdapter;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.services.ClipBoardService;
import com.dalteria.myreader.services.WebServerService;
import com.dalteria.share.fileserver.FileServerActivity;
import com.dalteria.share.fileserver.MySharedFragment;
import com.dalteria.unit.converter.UnitConverterActivity;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClipBoardWatchTest {

    @Test
    public void aCopiedLinkIsOfferedAndSavedButPlainTextIsNot() {
        // Sets up the application's uid and storage and resets the database helper before any
        // screen is built.
        Host.app();
        UnitConverterActivity screen = Robolectric.buildActivity(UnitConverterActivity.class).setup().get();
        Intent started = shadowOf(screen).getNextStartedService();
        assertEquals(ClipBoardService.class.getName(), started.getComponent().getClassName());
        // Created but never started, so onCreate alone must be enough for the clipboard to be
        // watched.
        ServiceController<ClipBoardService> watch = Robolectric.buildService(ClipBoardService.class, started).create();
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        NotificationManager notifications = (NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE);

        clipboard.setPrimaryClip(ClipData.newPlainText("text", "just some words"));
        // Runs anything the copy posted to the main looper before checking for a notification.
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(10086));

        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.org/a.html"));
        ShadowLooper.idleMainLooper();
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // The link goes to this app alone.
        assertEquals(screen.getPackageName(), sent.get(sent.size() - 1).getPackage());
        Notification notification = shadowOf(notifications).getNotification(10086);
        // Posted on a channel the app has, as Android 8 and later need.
        assertNotNull(notifications.getNotificationChannel(notification.getChannelId()));
        saveOffer(notification);
        // getInstance builds its helper after Host.app() cleared the previous one, so only this
        // test's rows are counted.
        List<Map<String, String>> rows = DataBaseProxy.getInstance(screen).dbQuery("select * from Mr_FileServer");
        assertEquals(1, rows.size());
        assertEquals("https://example.org/a.html", rows.get(0).get("url"));

        // A second link; both are listed among my shares, and a tap opens one.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.org/b.html"));
        ShadowLooper.idleMainLooper();
        saveOffer(shadowOf(notifications).getNotification(10086));
        // So that a bindService call for WebServerService from the file server screen gets the
        // service's binder.
        Host.bind(WebServerService.class);
        FileServerActivity files = Robolectric.buildActivity(FileServerActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        MySharedFragment mine = (MySharedFragment) ((FileServerActivity.MyReaderAdapter)
                ((ViewPager) files.findViewById(R.id.viewpager)).getAdapter()).getItem(0);
        RecyclerView list = mine.getRecyclerView();
        assertEquals(2, list.getAdapter().getItemCount());
        // A RecyclerView creates row views only once laid out; without this
        // findViewHolderForAdapterPosition returns null.
        Host.layOut(list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The started activity carries the opening intent as an extra, and its data must equal the
        // row's file_uri.
        Intent open = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(((IViewAdapter) list.getAdapter()).getData(0).get("file_uri"), open.getDataString());

        // A line naming a title but no link is passed over; the link after it is saved.
        AddToShareActivity add = Robolectric.buildActivity(AddToShareActivity.class,
                new Intent().putExtra("myblechat.EXTRA_TEXT", "[标题==]\nhttps://example.org/d.html")).setup().get();
        add.findViewById(R.id.unBlack_btn).performClick();
        // Two links saved from notifications plus this one make three rows.
        assertEquals(3, DataBaseProxy.getInstance(screen).dbQuery("select * from Mr_FileServer").size());

        // Once the service stops, copying offers nothing more.
        watch.destroy();
        notifications.cancelAll();
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.org/c.html"));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(10086));
    }

    private static void saveOffer(Notification notification) {
        // Takes the intent saved in the notification's pending intent and opens the share screen
        // with it, as a tap on the notification would.
        Intent offer = shadowOf(notification.contentIntent).getSavedIntent();
        AddToShareActivity add = Robolectric.buildActivity(AddToShareActivity.class, offer).setup().get();
        // The link is in: the paste button offers clearing it.
        assertEquals(add.getString(R.string.clear_str), ((Button) add.findViewById(R.id.addBlackUrl_btn)).getText().toString());
        // Clicking this button saves the link; callers confirm it by counting rows.
        add.findViewById(R.id.unBlack_btn).performClick();
    }
}
