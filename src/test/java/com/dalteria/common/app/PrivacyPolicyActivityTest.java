/*
 * Opens the privacy policy screen and checks that its web view was loaded with the policy text,
 * that the close button starts hidden and shows once three seconds of main-looper time pass, and
 * that clicking it finishes the activity.
 */
package com.dalteria.common.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.dalteria.myblechat.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyActivityTest {

    @Test
    public void showsThePolicyAndItsCloseButtonLeaves() {
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class).setup().get();
        WebView page = activity.findViewById(R.id.webview);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("隐私政策"));

        View close = activity.findViewById(R.id.fab_discard);
        assertFalse(close.isShown());
        // Advances the main looper clock, running delayed posts due within three seconds, before
        // the button is expected on screen.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(close.isShown());
        close.performClick();
        assertTrue(activity.isFinishing());
    }
}
