/*
 * Tests the update check against a local HTTP server that serves a version document at
 * /Version.json, with its address written into the update_url preference. With UpdateService
 * bound, the home screen must show a Snackbar offer when the served version is newer and nothing
 * when it is older. A home restarted through the defaultmenu entry must have one service
 * connection unbound and still get the offer. Accepting the offer and its dialog queues one
 * download, and a failed download must not be stored as the handled version. The @After hook stops
 * whichever server the test started.
 */
package com.dalteria.myreader.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.Button;

import android.app.AlertDialog;

import com.dalteria.Host;
import com.dalteria.common.widgets.gridgrag.MenuManageActivity;
import com.dalteria.common.widgets.gridgrag.entry.MenuEntity;
import com.dalteria.myreader.app.update.UpdateApk;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.google.android.material.R;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UpdateServiceTest {
    private HttpServer server;

    /** Serves the version document on this machine and points the update setting at it. */
    private void serve(String document) throws Exception {
        // Port 0 lets the system choose a free port, which is read back from the bound address to
        // build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/Version.json", exchange -> {
            byte[] body = document.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, not the string length, so
            // non-ASCII documents are sent whole.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        PreferencesUtils.putString(Host.app(), "update_url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/Version.json");
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Runs the service's started work until the home shows the offer; the Snackbar's button, or null. */
    private static Button offerOn(MenuManageActivity home, UpdateService service) throws Exception {
        // First, two seconds of looper time run delayed posts. Then up to 150 rounds of 100 ms
        // (about fifteen seconds) deliver service starts and look for the Snackbar's action
        // button, returning null if it never appears.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        for (int i = 0; i < 150; i++) {
            Thread.sleep(100);
            Host.deliverStarts(service);
            ShadowLooper.idleMainLooper();
            Button action = home.findViewById(R.id.snackbar_action);
            if (action != null) return action;
        }
        return null;
    }

    /** The home's check, run as the platform runs the service. */
    private Button checkFromHome() throws Exception {
        UpdateService service = Host.bind(UpdateService.class);
        return offerOn(Robolectric.buildActivity(MenuManageActivity.class).setup().get(), service);
    }

    private static MenuEntity entry(String title, String id) {
        MenuEntity entry = new MenuEntity();
        entry.setTitle(title);
        entry.setId(id);
        return entry;
    }

    @Test
    public void aHomeRestartedByDefaultMenuGetsTheOffer() throws Exception {
        serve(new String(Files.readAllBytes(Paths.get("../stubs/Version.json")), StandardCharsets.UTF_8));
        UpdateService service = Host.bind(UpdateService.class);
        ActivityController<MenuManageActivity> first = Robolectric.buildActivity(MenuManageActivity.class).setup();
        first.get().openUrl(entry("恢复默认菜单", "defaultmenu"));
        Intent restart = shadowOf(first.get()).getNextStartedActivity();
        first.destroy();
        // Destroying the first home must leave exactly one unbound service connection.
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());

        MenuManageActivity home = Robolectric.buildActivity(MenuManageActivity.class, restart).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // The restarted home's pending work and service starts run before the menu check, and
        // offerOn then waits for the offer.
        Host.deliverStarts(service);
        home.openUrl(entry("检查更新", "checkversion"));
        assertNotNull(offerOn(home, service));
    }

    @Test
    public void aNewerVersionIsOfferedAndItsDownloadQueued() throws Exception {
        serve(new String(Files.readAllBytes(Paths.get("../stubs/Version.json")), StandardCharsets.UTF_8));
        Button update = checkFromHome();
        update.performClick();
        ShadowLooper.idleMainLooper();
        // Clicking the offer opens a platform AlertDialog, and its positive button is expected to
        // queue the download.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        DownloadManager downloads = (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());

        // The download fails: the version is not taken as handled, so it is offered again.
        Cursor queued = downloads.query(new DownloadManager.Query());
        queued.moveToFirst();
        long id = queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID));
        // The request is marked failed before the completion broadcast, so the receiver sees a
        // failure for this id.
        shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
        Host.app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();
        assertNotEquals(202301011200L, PreferencesUtils.getLong(Host.app(), UpdateApk.UPDATE_VERSION, 0));
    }

    @Test
    public void anOlderVersionShowsNothing() throws Exception {
        // The version is served inline with vcode 1. No offer must appear, so offerOn runs its
        // full wait and returns null.
        serve("{\"version\":202001011200,\"vcode\":1,\"title\":\"old\",\"fileName\":\"old\",\"url\":\"http://127.0.0.1/old.apk\"}");
        assertNull(checkFromHome());
    }
}
