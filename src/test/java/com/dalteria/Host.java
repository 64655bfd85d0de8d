package com.dalteria;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * What the platform does for the app and Robolectric leaves to the test: it knows the app's uid,
 * hands bound services their binder, and delivers started service intents.
 */
public final class Host {

    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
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
}
