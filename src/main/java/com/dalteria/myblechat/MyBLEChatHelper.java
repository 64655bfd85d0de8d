/*
 * Gathers intent extra keys, broadcast actions, and request and result codes for the app's
 * screens. Static helpers open settings or a URL viewer, copy map entries into an intent, use the
 * clipboard, finish an activity with a result, and forward shared content to MyBtChatActivity. A
 * caller started for a result gets back either RESULT_OK with a RET_CODE such as RET_ADD from
 * okFinish, or RESULT_CANCELED from cancelFinish.
 */
package com.dalteria.myblechat;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalteria.common.app.MyAppHelper;
import com.dalteria.myblechat.func.btchat.MyBtChatActivity;

import java.util.Map;

public class MyBLEChatHelper  extends MyAppHelper {

    public static final String RECEIVER_FILESERVER = "com.dalteria.myreader.func.fileserver.RECEIVER";
    public static final String RECEIVER_UPDATE = "com.dalteria.myreader.func.update.RECEIVER";

    public static final int REQ_FOR_RESULT = 1024;
    public static final String RET_CODE = "RET_CODE";
    public static final String RET_DATA = "RET_DATA";
    public static final String RET_DATA_ARRAY = "RET_DATA_ARRAY";
    public static final String RET_DATA_LIST = "RET_DATA_LIST";
    /**
     * Operation codes that okFinish puts under RET_CODE to tell the caller what changed.
     */
    public static final int RET_REFRESH = 0;
    public static final int RET_ADD = 1;
    public static final int RET_UPDATE =2;
    public static final int RET_DELETE = 3;


    /**
     * Most request codes repeat MyBLEChat's values. Here 27 is REQUEST_CODE_ADD_URL, while
     * MyBLEChat uses 27 for REQUEST_CODE_FOR_DOCUMENT_DIR, so the same number means different
     * requests depending on which class's constant is used.
     */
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

    public static final int REQUEST_CODE_ADD_TO_BLACKLIST = 25;
    public static final int REQUEST_CODE_SELECT_FILE = 24;
    public static final int REQUEST_CODE_SELECT_VIDEO = 23;
    public static final int REQUEST_CODE_GESTURE = 29;

    public static final int REQUEST_CODE_SCAN_QRCODE = 26;
    public static final int REQUEST_CODE_ADD_URL = 27;
    public static final int REQUEST_CODE_SEARCH = 28;
    public static final int REQUEST_CODE_ORDERBY = 30;
    public static final int REQUEST_CODE_CHOOSER = 31;

    public static final String PREF_USERNAME = "pref_username";

    public static final String PROVIDER = "com.dalteria.myblechat.provider";

    public static final String RECEIVER_CLIPBOARD = "com.dalteria.myblechat.ClipBoardReceiver";

    public static final String EXTRA_TYPE = "EXTRA_TYPE";
    public static final String EXTRA_DATA = "EXTRA_DATA";
    public static final String EXTRA_NAME = "function_name";
    public static final String EXTRA_SOURCE_ACTIVITY = "EXTRA_SOURCE_ACTIVITY";
    public static final String EXTRA_TARGET_ACTIVITY = "EXTRA_TARGET_ACTIVITY";
    public static final String EXTRA_SHARED_FROM_BT = "EXTRA_SHARED_FROM_BT";
    public static final String EXTRA_SHARED_URL_FROM_BT = "EXTRA_SHARED_URL_FROM_BT";
    public static final String EXTRA_SHARED_IMAGE_FROM_BT = "EXTRA_SHARED_IMAGE_FROM_BT";
    public static final String EXTRA_CSV_DATA = "EXTRA_CSV_DATA";

    public static final String EXTRA_POSITION = "#myblechat.EXTRA_POSITION";
    public static final String EXTRA_TEXT = "myblechat.EXTRA_TEXT";

    /**
     * NEW_TASK lets this start from any Context, not only an Activity; the title put under
     * EXTRA_NAME is a fixed string.
     */
    public static void openSettingActivity(Context activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        intent.putExtra(MyBLEChatHelper.EXTRA_NAME,"首选项");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Both shorter overloads fill in the missing arguments and end in the four-argument version.
     */
    public static void openBrowserActivity(Context context, String url) {
        openBrowserActivity(context,url,"");
    }

    public static void openBrowserActivity(Context context, String url,String charset ) {
        openBrowserActivity(context,url,charset,null);
    }
    /**
     * 打开浏览器查看网站，只能跳到浏览器。
     */
    public static void openBrowserActivity(Context context, String url,String charset,Map<String,String> params) {
        // Only the URL is used: charset and params never reach the intent, and ACTION_VIEW lets
        // the system pick a handler. There is no NEW_TASK flag, so the Context should be an
        // Activity, because starting an activity from another kind of Context without that flag
        // throws on Android.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        context.startActivity(intent);

    }

    /**
     * Copies each map entry onto the given intent as a String extra and returns that same intent
     * for chaining. params must not be null, and an existing extra with the same key is replaced.
     */
    public static Intent putExtra(Intent intent, Map<String,String> params) {
        for(Map.Entry<String,String> entry : params.entrySet()) {
            intent.putExtra(entry.getKey(),entry.getValue());
        }
        return intent;
    }

    public static String getShortUrl(String longUrl) {
        return longUrl;
    }

    public static boolean copyToClipboard(Context context, final String text) {
        // Behaves like MyBLEChat.copyToClipboard: false for null or empty text, otherwise the text
        // becomes the primary clip.
        if(text == null || text.length() == 0) return false;
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text/plain",text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /**
     * Follows the same rules as MyBLEChat.getClipboardText: only the first item is read, and an
     * empty string is returned whenever any piece is missing.
     */
    public static String getClipboardText(Context context) {
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        if(clipboard != null) {
            if(clipboard.getPrimaryClip() != null) {
                if( clipboard.getPrimaryClip().getItemCount() == 0) return "";
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                CharSequence sb = item.getText();
                if(sb != null) return sb.toString();
            }
        }
        return "";
    }

    /**
     * Sets RESULT_OK with the intent, then tags it with RET_CODE set to retAdd (for example
     * RET_ADD = 1) before finish() hands it back. The intent must not be null, because putExtra is
     * called on it.
     */
    public static void okFinish(Activity activity, Intent intent, int retAdd) {
        activity.setResult(Activity.RESULT_OK,intent);
        intent.putExtra(MyBLEChatHelper.RET_CODE,retAdd);
        activity.finish();
    }

    /**
     * Returns RESULT_CANCELED with the given intent and no RET_CODE.
     */
    public static void cancelFinish(Activity activity, Intent intent) {
        activity.setResult(Activity.RESULT_CANCELED,intent);
        activity.finish();
    }

    public static final String ACTION_START = "com.dalteria.myreader.services.Action.start";

    public static void shareToBluetooth(Context context,Intent extra)    {
        shareToBluetooth(context,extra,false);
    }
    /**
     * The flags are sent as the strings "true" and "false", not as booleans, so the receiver must
     * read them with getStringExtra. Only the CSV data, file_location, title, url and foldersize
     * string extras are carried over; any that are missing from extra arrive as null.
     */
    public static void shareToBluetooth(Context context,Intent extra,boolean isUrl)    {
        Intent intent = new Intent(context,MyBtChatActivity.class);
        intent.putExtra(EXTRA_SHARED_FROM_BT,"true");
        intent.putExtra(EXTRA_SHARED_URL_FROM_BT,String.valueOf(isUrl));

        intent.putExtra(EXTRA_CSV_DATA,extra.getStringExtra(MyBLEChatHelper.EXTRA_CSV_DATA));

        intent.putExtra("file_location",extra.getStringExtra("file_location"));

        intent.putExtra("title",extra.getStringExtra("title"));
        intent.putExtra("url",extra.getStringExtra("url"));
        intent.putExtra("foldersize",extra.getStringExtra("foldersize"));
        // NEW_TASK lets a non-Activity Context start the chat screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

    }


}
