/*
 * Shared constants and helpers for finishing activities with a result and for launching the
 * sort/filter screen. The finish helpers set the result code and data on the activity and then
 * finish it. openOrderByActivity packs the caller's preference keys, current values and a
 * CSV-encoded map into an Intent for CommOrderByActivity, which hands that same Intent back
 * through okFinish or cancelFinish.
 */
package com.dalteria.common.app;

import android.app.Activity;
import android.content.Intent;

import com.dalteria.common.csv.CsvUtil;

import java.util.Map;

/**
 * Activity启动辅助类
 */
public class MyAppHelper {
	// activity启动 requestcode
	public static final int REQ_FOR_RESULT = 1024;

	/**
	 * Extra name under which okFinish and the three-argument cancelFinish store the
	 * caller-supplied return code.
	 */
	public static final String RET_CODE = "RET_CODE";
	public static final String RET_DATA = "RET_DATA";
	public static final String RET_DATA_ARRAY = "RET_DATA_ARRAY";
	public static final String RET_DATA_LIST = "RET_DATA_LIST";

	public static final String EXTRA_DATA = "EXTRA_DATA";
	public static final String EXTRA_DATA_LIST = "EXTRA_DATA_LIST";
	public static final String EXTRA_CSV_DATA = "EXTRA_CSV_DATA";
	public static final String EXTRA_POSITION = "#EXTRA_POSITION";
	public static final String EXTRA_SOURCE = "EXTRA_SOURCE";
	public static final String EXTRA_TYPE = "EXTRA_TYPE";
	public static final String EXTRA_TEXT = "EXTRA_TEXT";
	public static final String EXTRA_SOURCE_ACTIVITY = "EXTRA_SOURCE_ACTIVITY";
	public static final String EXTRA_TARGET_ACTIVITY = "EXTRA_TARGET_ACTIVITY";

	public static final int REQUEST_CODE_EMPTY_HISTORY = 2;
	public static final int REQUEST_CODE_CONTEXT_MENU = 3;
	public static final int REQUEST_CODE_MAP = 4;
	public static final int REQUEST_CODE_TEXT = 5;
	public static final int REQUEST_CODE_VOICE = 6;
	public static final int REQUEST_CODE_PICTURE = 7;
	public static final int REQUEST_CODE_LOCATION = 8;
	public static final int REQUEST_CODE_NET_DISK = 9;
	public static final int REQUEST_CODE_FILE = 10;
	public static final int REQUEST_CODE_COPY_AND_PASTE = 11;
	public static final int REQUEST_CODE_PICK_VIDEO = 12;
	public static final int REQUEST_CODE_DOWNLOAD_VIDEO = 13;
	public static final int REQUEST_CODE_VIDEO = 14;
	public static final int REQUEST_CODE_DOWNLOAD_VOICE = 15;
	public static final int REQUEST_CODE_SELECT_USER_CARD = 16;
	public static final int REQUEST_CODE_SEND_USER_CARD = 17;
	public static final int REQUEST_CODE_CAMERA = 18;
	public static final int REQUEST_CODE_LOCAL = 19;
	public static final int REQUEST_CODE_CLICK_DESTORY_IMG = 20;
	public static final int REQUEST_CODE_GROUP_DETAIL = 21;
	public static final int REQUEST_CODE_SELECT_VIDEO = 23;
	public static final int REQUEST_CODE_SELECT_FILE = 24;
	public static final int REQUEST_CODE_ADD_TO_BLACKLIST = 25;
	public static final int REQUEST_CODE_SCAN_QRCODE = 26;
    public static final int REQUEST_CODE_ADD_URL = 27;
	public static final int REQUEST_CODE_SEARCH = 28;
	public static final int REQUEST_CODE_GESTURE = 29;
	public static final int REQUEST_CODE_ORDERBY = 30;
	public static final int REQUEST_CODE_CHOOSER = 31;

	public static final int RET_LOGIN = 1001;

	/**
	 * Return codes passed as RET_CODE; CommOrderByActivity passes 0, the same value as
	 * RET_REFRESH.
	 */
	public static final int RET_REFRESH = 0;
    public static final int RET_ADD = 1;
    public static final int RET_UPDATE = 2;
	public static final int RET_DELETE = 3;


	public static final String GESTURE_PASSWORD = "GesturePassword";

	/**
	 * Cancels without adding RET_CODE; the intent carries whatever extras it already holds, such
	 * as the launch extras when an activity passes its own getIntent().
	 */
	public static void cancelFinish(Activity activity, Intent intent) {
		activity.setResult(Activity.RESULT_CANCELED, intent);
		activity.finish();
	}

	public static void cancelFinish(Activity activity, Intent intent, int retCode) {
		activity.setResult(Activity.RESULT_CANCELED, intent);
		intent.putExtra(RET_CODE, retCode);
		activity.finish();
	}

	/**
	 * Works like the three-argument cancelFinish, except that the result is RESULT_OK.
	 */
	public static void okFinish(Activity activity, Intent intent, int retCode) {
		activity.setResult(Activity.RESULT_OK, intent);
		intent.putExtra(RET_CODE, retCode);
		activity.finish();
	}

	/**
	 * The three *Key arguments are preference key names under which the chosen values will be
	 * saved; order, orderby and filter are current values used only to preselect controls, with
	 * order "0" meaning descending.
	 */
	public static void openOrderByActivity(Activity activity, String orderKey, String orderbyKey, String filterKey, String order, String orderby, String filter,
			Map<String, String> data, int requestCode) {
		Intent intent = new Intent(activity, CommOrderByActivity.class);
		intent.putExtra(CommOrderByActivity.ORDER_KEY, orderKey);
		intent.putExtra(CommOrderByActivity.ORDERBY_KEY, orderbyKey);
		intent.putExtra(CommOrderByActivity.FILTER_KEY, filterKey);

		intent.putExtra(CommOrderByActivity.ORDER_PREF, order);
		intent.putExtra(CommOrderByActivity.ORDERBY_PREF, orderby);
		intent.putExtra(CommOrderByActivity.FILTER_PREF, filter);
		// CsvUtil.mapToCsv turns the map into a single CSV string; because CommOrderByActivity
		// returns its launch Intent, this extra also comes back in the result.
		intent.putExtra(EXTRA_CSV_DATA, CsvUtil.mapToCsv(data));
		// The caller chooses requestCode, and its onActivityResult receives it to tell this result
		// apart.
		activity.startActivityForResult(intent, requestCode);
	}
}
