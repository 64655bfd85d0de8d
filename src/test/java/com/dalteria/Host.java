package com.dalteria;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.db.dao.Mr_Message;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * What the platform does for the app and Robolectric leaves to the test: it knows the app's uid,
 * hands bound services their binder, and delivers started service intents.
 */
public final class Host {
    private static Application lastApp;

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        // Each test is a new start of the app: no database helper left from the one before.
        if (lastApp != app) ReflectionHelpers.setStaticField(DataBaseProxy.class, "instance", null);
        lastApp = app;
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        shadowOf(app.getPackageManager()).setPackagesForCallingUid(app.getPackageName());
        File sdcard = RuntimeEnvironment.getTempDirectory().createIfNotExists("sdcard").toFile();
        ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        ShadowEnvironment.addExternalDir(sdcard.getPath());
        return app;
    }

    /** Creates the service and answers bindService for it with its own binder. */
    public static <T extends Service> T bind(Class<T> serviceClass) {
        Application app = app();
        Intent intent = new Intent(app, serviceClass);
        T service = Robolectric.buildService(serviceClass, intent).create().get();
        // Its own intent gets its binder even when another service is bound later in the test.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, serviceClass), service.onBind(intent));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, serviceClass), service.onBind(intent));
        return service;
    }

    /** Hands every intent started so far for the service's class to the service. */
    public static void deliverStarts(Service service) {
        Intent started;
        while ((started = shadowOf(app()).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(service.getClass().getName())) {
                service.onStartCommand(started, 0, 1);
            }
        }
    }

    /** A camera frame (NV21) showing the text as a QR code, or an empty grey frame for null. */
    public static byte[] frame(String text, int width, int height) throws Exception {
        byte[] nv21 = new byte[width * height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        if (text != null) {
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) nv21[y * width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }

    /** What the QR code shown in the image view reads. */
    public static String decode(ImageView view) throws Exception {
        Bitmap image = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText();
    }

    /** Lays a list out on a phone-sized screen, so its rows have views to tap. */
    public static void layOut(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    /** How many broadcast receivers of a class (or of its inner classes) are registered. */
    public static long receiversOf(Class<?> owner) {
        return shadowOf(app()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver().getClass().getName().startsWith(owner.getName())).count();
    }

    /** How many keys a page of the chat's faces holds. */
    public static int facesOn(Activity chat, int page) {
        List<View> pages = ReflectionHelpers.getField(((ViewPager) chat.findViewById(R.id.vPager)).getAdapter(), "views");
        return ((AdapterView<?>) pages.get(page).findViewById(R.id.gridview)).getAdapter().getCount();
    }

    /** A provider's content Uri for a file, as another app hands one in. */
    public static Uri contentUri(File file) {
        // The provider keeps its folders from the first test, and each test has folders of its own.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return FileProvider.getUriForFile(app(), MyBLEChatHelper.PROVIDER, file);
    }

    /** A finger's tap: it reaches only a view that is on screen and has some width. */
    public static boolean tap(View view) {
        ShadowLooper.idleMainLooper();
        return view.isShown() && view.getWidth() > 0 && view.performClick();
    }

    public static Camera camera(Activity scanner) {
        return ReflectionHelpers.getField(scanner, "camera");
    }

    /** The device's back camera, with the app allowed to use it. */
    public static void backCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The device's Wi-Fi: on, joined, with the address 127.0.0.1 so that all traffic stays on loopback. */
    public static void wifiOnLoopback() throws Exception {
        Application app = app();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(info).setSSID("\"loopback\"");
        shadowOf(info).setMacAddress("02:00:00:00:00:01");
        shadowOf(wifi).setConnectionInfo(info);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network);
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** Waits until a chat screen's message list holds the text (a line, or a file's path); true when it does. */
    public static boolean chatShows(Activity chat, String text) throws InterruptedException {
        return rowComes(chat, (list, j) -> text.equals(((Mr_Message) list.getAdapter().getItem(j)).getMsg()));
    }

    /** Waits until a text row of a chat screen shows the line itself; true when it does. */
    public static boolean lineShows(Activity chat, String line) throws InterruptedException {
        return rowComes(chat, (list, j) -> {
            TextView shown = list.getAdapter().getView(j, null, list).findViewById(R.id.tv_chatcontent);
            return shown != null && line.contentEquals(shown.getText());
        });
    }

    private static boolean rowComes(Activity chat, BiPredicate<ListView, Integer> row) throws InterruptedException {
        ListView list = chat.findViewById(com.dalteria.myblechat.R.id.list_msg);
        for (int i = 0; i < 150; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
            for (int j = 0; j < list.getAdapter().getCount(); j++) {
                if (row.test(list, j)) return true;
            }
        }
        return false;
    }

    /** Taps what shows this text under root: a list row, or the nearest view that takes clicks. */
    public static boolean clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            for (View view = root; view.getParent() instanceof View; view = (View) view.getParent()) {
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    return list.performItemClick(view, list.getPositionForView(view), 0);
                }
                if (view.isClickable()) {
                    view.performClick();
                    return true;
                }
            }
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (clickText(((ViewGroup) root).getChildAt(i), text)) return true;
        }
        return false;
    }

    /** In the folder chooser on screen, enters the named folder and takes it; false if it isn't listed. */
    public static boolean chooseFolder(String name) {
        ShadowLooper.idleMainLooper();
        android.app.AlertDialog chooser = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        boolean entered = clickText(chooser.getWindow().getDecorView(), name);
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return entered;
    }
}
