/*
 * Finds the launcher activity through the package manager, binds the update service first so that
 * a bindService call for it gets the service's binder, then builds that activity through its full
 * lifecycle and makes it visible. After the main looper runs its pending work, it walks the view
 * tree printing each non-empty text and draws the root view into a bitmap that is saved as a PNG.
 */
package com.dalteria;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalteria.myreader.services.UpdateService;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: Robolectric, the app's host here, launches the activity that the
 * manifest names for the launcher intent, then prints the texts on screen and writes a screenshot
 * to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(Host.app().getPackageName());
        // Takes the first match only; get(0) throws if the package declares no launcher activity.
        ResolveInfo home = Host.app().getPackageManager().queryIntentActivities(launcher, 0).get(0);
        Host.bind(UpdateService.class);
        // The class comes from the resolved activity and the launcher intent is given that
        // explicit component, so the activity receives the MAIN action and LAUNCHER category as
        // its intent.
        Activity activity = Robolectric.buildActivity(
                Class.forName(home.activityInfo.name).asSubclass(Activity.class),
                launcher.setClassName(home.activityInfo.packageName, home.activityInfo.name)).setup().visible().get();
        ShadowLooper.idleMainLooper();
        View screen = activity.getWindow().getDecorView().getRootView();
        print(screen);
        // The size comes from the laid-out root; a zero width or height is raised to one, because
        // createBitmap rejects zero sizes.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png);
    }

    /**
     * Depth-first walk: a view that is not VISIBLE returns at once, so nothing inside a hidden or
     * gone container is printed, even a visible child.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
