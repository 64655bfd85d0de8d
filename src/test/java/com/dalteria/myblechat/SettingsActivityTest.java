/*
 * Opens SettingsActivity, finds its settings fragment in the container, changes preferences the
 * way a user would and checks the stored values through PreferencesUtils and by reopening the
 * screen. Each call to open() builds a new activity, so a value seen there was read back from
 * storage.
 */
package com.dalteria.myblechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;

import com.dalteria.myblechat.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity.SettingsFragment open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (SettingsActivity.SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.settings_container);
    }

    @Test
    public void aChangedSettingIsKept() {
        SettingsActivity.SettingsFragment fragment = open();
        CheckBoxPreference clipboard = (CheckBoxPreference) fragment.findPreference("notify_clipboard");
        assertTrue(clipboard.isChecked());
        clipboard.setChecked(false);
        // Sends the click the list would send after the box flips, so the fragment's own click
        // handling runs along with the stored change.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), clipboard);

        assertFalse(PreferencesUtils.getBoolean(fragment.getActivity(), "notify_clipboard", true));
        assertFalse(((CheckBoxPreference) open().findPreference("notify_clipboard")).isChecked());
    }

    /** Taps the preference's row in the settings list. */
    private static void tapRow(SettingsActivity.SettingsFragment fragment, Preference preference) {
        ListView list = fragment.getView().findViewById(android.R.id.list);
        // Matches by identity against each adapter item and clicks that position; the view passed
        // is null, so the click carries only position and id.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void theCaptureQualityIsKeptAsANumber() {
        SettingsActivity.SettingsFragment fragment = open();
        EditTextPreference quality = (EditTextPreference) fragment.findPreference("offline_capture_quality");
        tapRow(fragment, quality);
        // The text goes into the dialog's edit field and OK is pressed, so the value passes
        // through the preference's dialog path; getInt must then return 50, so the entered text
        // has to end up readable as an int.
        quality.getEditText().setText("50");
        ((AlertDialog) quality.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // A fresh activity is built before reading, so the value must still hold after the screen
        // opens again.
        open();
        assertEquals(50, PreferencesUtils.getInt(fragment.getActivity(), "offline_capture_quality"));
    }
}
