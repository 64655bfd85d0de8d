/*
 * Collects the request, result and message codes and the intent extra keys shared by the chat
 * screens. It also has static helpers that turn a Uri into a file path, copy text to and read text
 * from the system clipboard, and share a web link to WeChat. The WeChat API object is created on
 * first use and kept in a static field for later shares.
 */
package com.dalteria.myblechat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class MyBLEChat {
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
    public static final int MSG_PORT = 2187;

    /**
     * These match what MyBtChatContextMenu returns. RESULT_FIRST_USER is 1, so copy is 1, delete
     * 2, forward 3, open 4, download 5 and toCloud 6.
     */
    public static final int RESULT_CODE_COPY = 1;
    public static final int RESULT_CODE_DELETE = 2;
    public static final int RESULT_CODE_FORWARD = 3;
    public static final int RESULT_CODE_OPEN = 4;
    public static final int RESULT_CODE_DWONLOAD = 5;
    public static final int RESULT_CODE_TO_CLOUD = 6;
    
    public static final int RESULT_CODE_EXIT_GROUP = 7;
    public static final int REQUEST_CODE_SCAN_QRCODE = 26;
    public static final int REQUEST_CODE_FOR_DOCUMENT_DIR = 27;
    
    public static final int REQUEST_CODE_SEND_IMAGE = 358;

      public static final String EXTRA_DATA_FILE = "data_file";
      public static final String EXTRA_TYPE = "EXTRA_TYPE";
      public static final String EXTRA_DATA = "EXTRA_DATA";
      public static final String EXTRA_ARGS = "function_args";
      public static final String EXTRA_NAME = "function_name";
      public static final String EXTRA_USER_DATA = "user_data";
      public static final String EXTRA_USER_MODE = "user_mode";
      public static final String EXTRA_FILTER = "function_filter";
      public static final String EXTRA_USER_OPER = "user_oper";
      public static final String EXTRA_DATA_TYPE = "data_type";
      public static final String EXTRA_HOST_NAME = "host_name";

    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ADDR = "device_addr";
    public static final String TOAST = "toast";
    public static final String SNACKBAR = "snackbar";

    public static final int CHATTYPE_SINGLE = 1;
    public static final int CHATTYPE_GROUP = 2;
    public static final String COPY_IMAGE = "EASEMOBIMG";
    /**
     * Fills the gap in the handler message codes 1 to 6 below, so each message type has its own
     * "what" value.
     */
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final String EXTRA_TARGET_ACTIVITY = "EXTRA_TARGET_ACTIVITY";
    public static final String EXTRA_SOURCE_ACTIVITY = "EXTRA_SOURCE_ACTIVITY";
    /**
     * Uses the same key string as EXTRA_FILTER, so both names read and write one extra.
     */
    public static final String EXTRA_TARGET_FILTER = "function_filter";
    public static final String EXTRA_SHARED_FROM_SYSTEM = "EXTRA_SHARED_FROM_SYSTEM";
    public static final String EXTRA_SHARED_FROM_BT = "EXTRA_SHARED_FROM_BT";
    public static final String EXTRA_CSV_DATA = "EXTRA_CSV_DATA";
    public static final String EXTRA_SHARED_URL_FROM_BT = "EXTRA_SHARED_URL_FROM_BT";

    public static final String APP_WEIXIN_ID = "YOUR_WECHAT_APP_ID";
    /**
     * Created by registerToWeiXin on first use and shared by every later share call in the
     * process.
     */
    private static IWXAPI wxApi;

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_TOAST = 5;
    public static final int MESSAGE_SNACKBAR = 6;
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    /**
     * Holds the same string as DEVICE_NAME, so either name refers to one extra.
     */
    public static String EXTRA_DEVICE_NAME = "device_name";
    public static String EXTRA_WIFI_CONNECT = "extra_wifi_connect";
    public static String EXTRA_WIFI_OPENAP = "extra_wifi_openap";
    public static String EXTRA_DEVICE_SECURE = "device_secure";

    public static String convertFilePath(Context context, Uri uri) {
        if(uri == null) return null;
        String url;
        String scheme = uri.getScheme();
        if (scheme == null)
            url = uri.getPath();
        else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            url = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
            // A null cursor, an empty result or a provider without the DATA column each give null.
            // Whenever the query returns a cursor, it is closed after the value is read.
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                    if (index > -1) {
                        url = cursor.getString(index);
                    }else{
                        url = null;
                    }
                }else{
                    url = null;
                }
                cursor.close();
            }else{
                url = null;
            }
        }else{
            url = null;
        }
        return url;
    }

    /**
     * Null or empty text returns false without touching the clipboard; otherwise the text replaces
     * the primary clip and true is returned.
     */
    public static boolean copyToClipboard(Context context, final String text) {
        if(text == null || text.length() == 0) return false;
        ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text/plain",text);
        clipboard.setPrimaryClip(clip);
        return true;
    }

    /**
     * Reads only the first clip item. A missing clipboard service, no clip, an empty clip or an
     * item without text all give an empty string rather than null.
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
     * Creates and registers the API only while wxApi is null, so calls after the first do nothing.
     */
    public static void registerToWeiXin(Context context) {
        if(wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(context,APP_WEIXIN_ID,true);
            wxApi.registerApp(APP_WEIXIN_ID);
        }
    }

    /**
     * 分享网址到微信
     * @param flag 0 好友 1 微信朋友圈
     */
    public static boolean shareToWechat(Context context, int flag, String mTarget, String mTitle) {
        // Registration runs first so that wxApi is non-null for sendReq below.
        registerToWeiXin(context);

        //初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = mTarget;
        //用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = mTitle;
        // The description repeats the link before a fixed suffix, and the title is passed
        // unchanged from mTitle.
        msg.description = mTarget +" (分享自读乐乐App)";
        //缩略图
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_icon);
        msg.setThumbImage(thumb);

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds keeps transactions distinct for shares made at
        // different moments.
        req.transaction = String.valueOf(System.currentTimeMillis()); //transaction字段用于唯一标识一个请求
        req.message = msg;
        // Only 0 selects a chat session; every other flag value, not just 1, posts to the
        // timeline.
        req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;

        //调用api接口发送数据到微信

        return wxApi.sendReq(req);
    }

}
