/*
 * Collects app-wide constants: intent action and extra keys, MIME content types, handler message
 * codes, activity request codes and result codes. Interface fields are implicitly public static
 * final. Their values are therefore inlined into callers at compile time, and changing one
 * requires recompiling the code that uses it.
 */
package com.dalteria.common.core;

public interface IAppConstants {
	String ACTION_START = "com.dalteria.myapp.services.Action.start";

	String APP_WEIXIN_ID = "YOUR_WEIXIN_APP_ID";

	String BINARY_CONTENT_TYPE = "application/octet-stream";

	// CHAT
	int CHATTYPE_SINGLE = 1;
	/**
	 * Chat type codes: 1 for a single chat and 2 for a group chat.
	 */
	int CHATTYPE_GROUP = 2;
	String COPY_IMAGE = "EASEMOBIMG";

	String CSS_CONTENT_TYPE = "text/css;charset=utf-8";
	/**
	 * DEVICE_NAME and EXTRA_DEVICE_NAME hold the same key, "device_name", so either constant reads
	 * and writes the same extra.
	 */
	String DEVICE_ADDR = "device_addr";
	String DEVICE_NAME = "device_name";

	String EOT_CONTENT_TYPE = "image/vnd.ms-fontobject";

	String EXTRA_ARGS = "function_args";
	String EXTRA_CSV_DATA = "EXTRA_CSV_DATA";
	String EXTRA_DATA = "EXTRA_DATA";
	String EXTRA_DATA_FILE = "data_file";
	String EXTRA_DATA_LIST = "EXTRA_DATA_LIST";
	String EXTRA_DATA_TYPE = "data_type";
	String EXTRA_DEVICE_ADDRESS = "device_address";
	String EXTRA_DEVICE_NAME = "device_name";
	String EXTRA_DEVICE_SECURE = "device_secure";
	/**
	 * EXTRA_FILTER and EXTRA_TARGET_FILTER share the key "function_filter". If both are put into
	 * one Intent or Bundle, only the value written last is kept.
	 */
	String EXTRA_FILTER = "function_filter";

	String EXTRA_HOST_NAME = "host_name";
	String EXTRA_NAME = "function_name";
	String EXTRA_POSITION = "#EXTRA_POSITION";
	String EXTRA_QUERY = "function_query";

	String EXTRA_SHARED_FROM_BT = "EXTRA_SHARED_FROM_BT";
	String EXTRA_SHARED_FROM_SYSTEM = "EXTRA_SHARED_FROM_SYSTEM";
	String EXTRA_SHARED_IMAGE_FROM_BT = "EXTRA_SHARED_IMAGE_FROM_BT";

	String EXTRA_SHARED_URL_FROM_BT = "EXTRA_SHARED_URL_FROM_BT";

	String EXTRA_SOURCE = "EXTRA_SOURCE";

	String EXTRA_SOURCE_ACTIVITY = "EXTRA_SOURCE_ACTIVITY";

	String EXTRA_TAGS = "function_tags";

	String EXTRA_TARGET_ACTIVITY = "EXTRA_TARGET_ACTIVITY";

	String EXTRA_TARGET_FILTER = "function_filter";
	String EXTRA_TEXT = "EXTRA_TEXT";
	String EXTRA_TYPE = "EXTRA_TYPE";

	String EXTRA_USER_DATA = "user_data";
	String EXTRA_USER_MODE = "user_mode";
	String EXTRA_USER_OPER = "user_oper";
	String EXTRA_WIFI_CONNECT = "extra_wifi_connect";
	String EXTRA_WIFI_OPENAP = "extra_wifi_openap";
	String GESTURE_PASSWORD = "GesturePassword";
	String JPG_CONTENT_TYPE = "application/jpeg";

	String JS_CONTENT_TYPE = "application/javascript";
	/**
	 * Message.what codes 1 to 6, each distinct within this group.
	 */
	int MESSAGE_DEVICE_NAME = 4;

	int MESSAGE_READ = 2;
	int MESSAGE_SNACKBAR = 6;
	int MESSAGE_STATE_CHANGE = 1;
	int MESSAGE_TOAST = 5;
	int MESSAGE_WRITE = 3;
	// FILE
	String MP3_CONTENT_TYPE = "audio/mp3";
	String MP4_CONTENT_TYPE = "video/mpeg4";
	String PNG_CONTENT_TYPE = "application/x-png";
	String RECEIVER_FILESERVER = "com.dalteria.myapp.func.fileserver.RECEIVER";

	String RECEIVER_UPDATE = "com.dalteria.myapp.func.update.RECEIVER";

	// REQUEST
	int REQUEST_ENABLE_WIFIAP = 1029;

	/**
	 * These codes, together with REQUEST_ENABLE_WIFIAP and REQ_FOR_RESULT, run from 1022 to 1030
	 * without repeats. They sit above every REQUEST_CODE_* value, so callbacks can tell the two
	 * groups apart by number.
	 */
	int REQUEST_BLUETOOTH = 1026;
	int REQUEST_BLUETOOTH_ADMIN = 1025;
	int REQUEST_READ_EXTERNAL_STORAGE = 1022;
	int REQUEST_WRITE_EXTERNAL_STORAGE = 1023;
	int REQUEST_CHANGE_NETWORK_STATE = 1027;
	int REQUEST_CHANGE_WIFI_STATE = 1028;

	int REQ_FOR_RESULT = 1024;

	int REQUEST_FINE_LOCATION = 1030;

	int REQUEST_CODE_ADD_TO_BLACKLIST = 25;
	int REQUEST_CODE_ADD_URL = 27;
	int REQUEST_CODE_CAMERA = 18;

	int REQUEST_CODE_CHOOSER = 31;

	int REQUEST_CODE_CLICK_DESTORY_IMG = 20;

	int REQUEST_CODE_CONTEXT_MENU = 3;
	int REQUEST_CODE_COPY_AND_PASTE = 11;
	int REQUEST_CODE_DOWNLOAD_VIDEO = 13;
	int REQUEST_CODE_DOWNLOAD_VOICE = 15;
	int REQUEST_CODE_EMPTY_HISTORY = 2;
	int REQUEST_CODE_FILE = 10;
	/**
	 * Shares 27 with REQUEST_CODE_ADD_URL, so a result for either request arrives with the same
	 * number and cannot be told apart by its code alone.
	 */
	int REQUEST_CODE_FOR_DOCUMENT_DIR = 27;
	int REQUEST_CODE_GESTURE = 29;
	int REQUEST_CODE_GROUP_DETAIL = 21;
	int REQUEST_CODE_LOCAL = 19;
	int REQUEST_CODE_LOCATION = 8;
	int REQUEST_CODE_MAP = 4;
	int REQUEST_CODE_NET_DISK = 9;
	int REQUEST_CODE_ORDERBY = 30;
	int REQUEST_CODE_PICK_VIDEO = 12;
	int REQUEST_CODE_PICTURE = 7;
	int REQUEST_CODE_SCAN_QRCODE = 26;
	int REQUEST_CODE_SEARCH = 28;

	int REQUEST_CODE_SELECT_FILE = 24;

	int REQUEST_CODE_SELECT_VIDEO = 23;
	int REQUEST_CODE_SELECT_USER_CARD = 16;

	/**
	 * 358 lies outside the 2 to 31 block used by the other REQUEST_CODE_* values.
	 */
	int REQUEST_CODE_SEND_IMAGE = 358;

	int REQUEST_CODE_SEND_USER_CARD = 17;
	int REQUEST_CODE_TEXT = 5;
	int REQUEST_CODE_VIDEO = 14;

	int REQUEST_CODE_VOICE = 6;
	/**
	 * Keys for returning data in a result Intent or Bundle.
	 */
	String RET_CODE = "RET_CODE";
	String RET_DATA = "RET_DATA";
	String RET_DATA_ARRAY = "RET_DATA_ARRAY";
	String RET_DATA_LIST = "RET_DATA_LIST";
	/**
	 * RET_* codes are 0 for refresh, 1 for add, 2 for update, 3 for delete and 1001 for login.
	 * These numbers overlap the RESULT_CODE_* values, so the two sets must not be mixed in one
	 * switch.
	 */
	int RET_DELETE = 3;
	int RET_LOGIN = 1001;
	int RET_REFRESH = 0;

	int RET_UPDATE = 2;
	int RET_ADD = 1;

	/**
	 * Result codes 1 to 7 for item actions, each distinct within this set.
	 */
	int RESULT_CODE_COPY = 1;
	int RESULT_CODE_DELETE = 2;
	int RESULT_CODE_DWONLOAD = 5;
	int RESULT_CODE_EXIT_GROUP = 7;

	int RESULT_CODE_FORWARD = 3;
	int RESULT_CODE_OPEN = 4;
	int RESULT_CODE_TO_CLOUD = 6;
	String SNACKBAR = "snackbar";
	String SVG_CONTENT_TYPE = "image/svg+xml";
	String SWF_CONTENT_TYPE = "application/x-shockwave-flash";

	String TEXT_CONTENT_TYPE = "text/html;charset=utf-8";
	String TOAST = "toast";

	String TTF_CONTENT_TYPE = "application/x-font-truetype";

	String WOFF_CONTENT_TYPE = "application/x-font-woff";
}
