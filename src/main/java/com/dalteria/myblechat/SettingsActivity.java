/*
 * Preferences screen: the activity puts a SettingsFragment into its container below a toolbar with
 * an up arrow. The fragment loads the preference XML and handles row taps by key. Some keys open
 * system settings pages, listed checkbox keys copy their checked state into PreferencesUtils, and
 * the capture quality value is checked for range before it is stored as an int. The key constants
 * are public, so the same strings serve as storage keys.
 */
package com.dalteria.myblechat;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.myblechat.ext.MyReaderActivity;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myblechat.utils.StringUtils;

/**
 * 设置菜单
 *
 */
public class SettingsActivity extends MyReaderActivity {

	/**
	 * Keys from this group open system settings pages or are consumed without doing anything; they
	 * are matched ignoring case.
	 */
	public static final String SETTING_APP_INFO = "app_info";
	public static final String SETTING_DMR_INFO = "dmr_info";
	public static final String SETTING_APP_UPDATE = "app_update";
	public static final String SETTING_WIFI_INFO = "wifi_info";
	public static final String SETTING_STORAGE_INFO = "storage_info";
	public static final String SETTING_APP_LOGOUT = "app_logout";
	public static final String SETTING_APP_GITHUB = "app_github";
	public static final String SETTING_APP_WEIBO = "app_weibo";

	/**
	 * Keys from this group are saved through PreferencesUtils when their row changes.
	 */
	public static final String SETTING_MD5_BLACKLIST = "enable_black_md5";
	public static final String SETTING_DELETE_MD5_FILES = "delete_md5_files";
	public static final String SETTING_ENABLE_TASKRES = "enable_taskres";
	public static final String SETTING_OFFLINE_RENAME_MD5BYTES = "offline_rename_md5bytes";
	public static final String SETTING_FETCH_BY_WEBVIEW = "fetch_by_webview";
	public static final String SETTING_OFFLINE_CLEAR_SCRIPTS = "offline_clear_scripts";
	public static final String SETTING_OFFLINE_SAVE_FRAMES = "offline_save_frames";
	public static final String SETTING_OFFLINE_TYPE_WIFI = "offline_type_wifi";
	public static final String SETTING_OFFLINE_CAPTURE_QUALITY = "offline_capture_quality";
	public static final String SETTING_REMOVE_SVG_TAG = "remove_svg_tag";
	public static final String SETTING_OFFLINE_BEAUTIFUL_HTML = "offline_beautiful_html";
	public static final String SETTING_OFFLINE_BEAUTIFUL_HTML_IMAGEFLAG = "offline_beautiful_html_imagesflag";
	public static final String SETTING_TOOLBAR_ENTERALWAYS = "toolbar_enteralways";
	public static final String SETTING_WEBVIEW_OPTIMIZED_READ = "webview_optimized_read";
	public static final String SETTING_WEBSAVER_DOWNLOADMANAGER = "pagesaver_downloadmanager";
	public static final String SETTING_WEBSAVER_NOTIFY_FINISHED = "offline_notify_finished";
	public static final String SETTING_ENABLE_EXITSAFE_WEBVIEW = "enable_exitsafe_webview";
	public static final String SETTING_NOTIFY_OFFLINETASK = "notify_offlinetask";
	public static final String SETTING_NOTIFY_CLIPBOARD = "notify_clipboard";
	public static final String SETTING_VIEW_IMAGE_FLEX = "view_image_flex";
	public static final String SETTING_VIEW_IMAGE_READER = "view_image_reader";

	/**
	 * This field is only set on first creation; after recreation it stays null.
	 */
	private SettingsFragment mSettingsFragment;

	@Override
	protected void onCreate( Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		// After recreation the framework restores the fragment itself, and calling replace again
		// would swap it for a new instance.
		if( savedInstanceState ==null)
			replaceFragment(R.id.settings_container, mSettingsFragment = new SettingsFragment() );
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setTitle("首选项");
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null){
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected String getReceiverName()
	{
		return null;
	}


	@Override
	public void setupViewPager( ViewPager vpContent)
	{

	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item is the up arrow turned on below in onCreate; it just finishes this
		// activity.
		switch(item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected( item);
		}
	}
	/**
	 * The nested class is static so the framework can recreate the fragment through its
	 * no-argument constructor.
	 */
	public static class SettingsFragment extends PreferenceFragment
	{

		@Override
		public void onCreate( Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			// The number typed in the dialog is stored when the dialog closes, by the same rule as
			// a tap on the row.
			findPreference(SETTING_OFFLINE_CAPTURE_QUALITY).setOnPreferenceChangeListener((preference, newValue) -> {
				((EditTextPreference) preference).setText(String.valueOf(newValue));
				// The change listener runs before the preference stores the new value, so setText
				// is needed first; without it getText in the tap handler would read the old text.
				// Returning true lets the preference keep what was typed.
				return onPreferenceTreeClick(getPreferenceScreen(), preference);
			});
		}

		@Override
		public boolean onPreferenceTreeClick( PreferenceScreen preferenceScreen, Preference preference) {
			
			// Calling equalsIgnoreCase on the constant means a preference with a null key just
			// fails the match.
			if (SETTING_APP_INFO.equalsIgnoreCase(preference.getKey())) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// The URI is "package:" plus the Java package of this class, which opens that
				// app's details page.
				Uri uri = Uri.fromParts("package", SettingsActivity.class.getPackage().getName(), null);
				intent.setData(uri);
				startActivity(intent);
				return true;
			}else if (SETTING_DMR_INFO.equalsIgnoreCase(preference.getKey())) {
				Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				// This row opens the details page of the system downloads provider, not this app's
				// page.
				Uri uri = Uri.parse("package:com.android.providers.downloads");
				intent.setData(uri);
				startActivity(intent);
				return true;
			}else if (SETTING_APP_UPDATE.equalsIgnoreCase(preference.getKey())) {
				// The update row is consumed and nothing else happens.
				return true;
			}else if (SETTING_WIFI_INFO.equalsIgnoreCase(preference.getKey())) {
				// The Wi-Fi IP settings take no data URI.
				Intent intent = new Intent(Settings.ACTION_WIFI_IP_SETTINGS);
				startActivity(intent);
				return true;
			}else if (SETTING_STORAGE_INFO.equalsIgnoreCase(preference.getKey())) {
				startActivity(new Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS));
				return true;
			}
			// By the time this runs, the tap has already toggled the checkbox, so isChecked gives
			// the new state.
			if (preference instanceof CheckBoxPreference)
			{
				CheckBoxPreference cp = (CheckBoxPreference) preference;
				String sViewPreference = preference.getKey();

				switch (sViewPreference)
				{

					case SETTING_ENABLE_EXITSAFE_WEBVIEW:
					case SETTING_WEBVIEW_OPTIMIZED_READ:
					case SETTING_TOOLBAR_ENTERALWAYS:	
					case SETTING_NOTIFY_OFFLINETASK:	
					case SETTING_NOTIFY_CLIPBOARD:		
					case SETTING_OFFLINE_BEAUTIFUL_HTML:
					case SETTING_OFFLINE_BEAUTIFUL_HTML_IMAGEFLAG:	
					case SETTING_REMOVE_SVG_TAG:
					case SETTING_FETCH_BY_WEBVIEW:	
					case SETTING_OFFLINE_CLEAR_SCRIPTS:
					case SETTING_OFFLINE_SAVE_FRAMES:	
					case SETTING_OFFLINE_TYPE_WIFI:
					case SETTING_WEBSAVER_DOWNLOADMANAGER:
					case SETTING_ENABLE_TASKRES:							
					case SETTING_OFFLINE_RENAME_MD5BYTES:	
					case SETTING_MD5_BLACKLIST:
					case SETTING_DELETE_MD5_FILES:
					case SETTING_VIEW_IMAGE_FLEX:
					case SETTING_VIEW_IMAGE_READER:
					{
						// Listed checkbox keys are saved under their own key; any other checkbox
						// key falls through to the default handling at the end.
						PreferencesUtils.putBoolean(getActivity(), preference.getKey(), cp.isChecked());
						return true;
					}
				}
			}

			if (preference instanceof EditTextPreference)
			{

				EditTextPreference editTextPreference = (EditTextPreference) preference;
				switch (preference.getKey())
				{

					case SETTING_OFFLINE_CAPTURE_QUALITY:
						// A text that is not numeric is ignored, but the event is still consumed.
						if (StringUtils.isNumeric(editTextPreference.getText()))
						{
							int value = Integer.valueOf(editTextPreference.getText());
							// Only 11 to 100 is saved: 10 is dropped, 50 and 100 are stored.
							if (value > 10 && value <= 100) 
								PreferencesUtils.putInt(getActivity(), preference.getKey(), value);
						}
						return true;
					default:
						break;
				}
			}
			// Rows not handled above get the framework's default handling, such as opening a
			// nested screen.
			return super.onPreferenceTreeClick( preferenceScreen, preference);
		}

	}

	public void replaceFragment( int viewId, Fragment fragment)
	{
		// The platform fragment manager is used because SettingsFragment is an android.app
		// fragment. Replace removes whatever is already in the container, and commit runs the
		// change later, not at once.
		FragmentManager fragmentManager = getFragmentManager(); 
		fragmentManager.beginTransaction().replace(viewId, fragment).commit(); 
	}
}
