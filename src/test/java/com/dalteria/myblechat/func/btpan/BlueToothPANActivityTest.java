/*
 * Checks one path of the Bluetooth tethering screen, in which the phone refuses tethering. With
 * Bluetooth off, the hotspot menu item must ask for Bluetooth to be enabled. Once the user agrees,
 * the attempt must end with the failure string as the action bar's subtitle.
 */
package com.dalteria.myblechat.func.btpan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;

import com.dalteria.Host;
import com.dalteria.myblechat.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class BlueToothPANActivityTest {

    @Test
    public void tetheringThatThePhoneRefusesEndsInTheFailureMessage() throws Exception {
        Context app = Host.app();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The phone's PAN profile, with no tethering service behind it.
        BluetoothProfile pan = (BluetoothProfile) ReflectionHelpers.callConstructor(Class.forName("android.bluetooth.BluetoothPan"),
                ClassParameter.from(Context.class, app), ClassParameter.from(BluetoothAdapter.class, adapter));
        // Registered under the activity's own profile constant, so the screen is handed this
        // proxy.
        shadowOf(adapter).setProfileProxy(BlueToothPANActivity.BLUETOOTHPROFILE_PAN, pan);

        // Home's "蓝牙共享网络", then "开启蓝牙热点" in its menu, with Bluetooth off: the screen asks
        // to turn it on and goes on once the user agrees.
        shadowOf(adapter).setEnabled(false);
        BlueToothPANActivity activity = Robolectric.buildActivity(BlueToothPANActivity.class,
                new Intent().putExtra("function_filter", "btpan")).setup().get();
        shadowOf(activity).clickMenuItem(R.id.open_bluetooth_hot);
        // The request is taken with its request code, so receiveResult below can route the answer
        // to it.
        Intent enable = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(adapter).setEnabled(true);
        // Bluetooth is switched on before the answer, so the screen finds it enabled when it goes
        // on.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.bluetooth_hotspot_failed_to_turn_on), activity.getSupportActionBar().getSubtitle());
    }
}
