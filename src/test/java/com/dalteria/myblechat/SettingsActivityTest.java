package com.dalteria.myblechat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;

import com.dalteria.myblechat.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), clipboard);

        assertFalse(PreferencesUtils.getBoolean(fragment.getActivity(), "notify_clipboard", true));
        assertFalse(((CheckBoxPreference) open().findPreference("notify_clipboard")).isChecked());
    }
}
