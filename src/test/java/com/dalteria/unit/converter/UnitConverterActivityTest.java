/*
 * Types into the unit converter's fields and checks that the other fields of the same tab fill
 * with converted values, shown to at most six decimals with trailing zeros dropped. For example, 1
 * km gives 1000 m and 0.621371 mile.
 */
package com.dalteria.unit.converter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.dalteria.myblechat.R;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UnitConverterActivityTest {

    private static EditText field(Activity activity, int id) {
        return ((TextInputLayout) activity.findViewById(id)).getEditText();
    }

    /**
     * Focus is moved to the field before its text is set, as when a user types there.
     */
    private static void type(Activity activity, int id, String text) {
        EditText input = field(activity, id);
        input.requestFocus();
        input.setText(text);
    }

    @Test
    public void typingInOneFieldFillsTheOthersOfItsTab() {
        Activity activity = Robolectric.buildActivity(UnitConverterActivity.class).setup().visible().get();
        ShadowLooper.idleMainLooper();

        type(activity, R.id.mKilometer, "1");
        assertEquals("1000", field(activity, R.id.mMeter).getText().toString());
        assertEquals("0.621371", field(activity, R.id.engMile).getText().toString());

        // Text that is not a number leaves the other fields as they were, so the meter field stays
        // 1000.
        type(activity, R.id.mKilometer, "abc");
        assertEquals("1000", field(activity, R.id.mMeter).getText().toString());
        // 1 mile converts to 1609.344 m and 5280 ft.
        type(activity, R.id.engMile, "1");
        assertEquals("1609.344", field(activity, R.id.mMeter).getText().toString());
        assertEquals("5280", field(activity, R.id.engFoot).getText().toString());

        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // Tab 1 holds weights: 2 kg shows 4 in cJin, and 2 / 0.45359237 = 4.40924524 rounds to
        // 4.409245 lb. Typing 10 lb gives 4.5359237, shown as 4.535924 kg.
        type(activity, R.id.mKilogram, "2");
        assertEquals("4", field(activity, R.id.cJin).getText().toString());
        assertEquals("4.409245", field(activity, R.id.avdpPound).getText().toString());
        type(activity, R.id.avdpPound, "10");
        assertEquals("4.535924", field(activity, R.id.mKilogram).getText().toString());
    }
}
