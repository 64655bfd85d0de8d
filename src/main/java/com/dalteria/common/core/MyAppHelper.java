/*
 * Static helpers that the app's screens and services call directly; the only state kept is the
 * lazily built WeChat API handle. They cover clipboard text, copying intent extras, launching
 * shares (the system share sheet, an in-app Bluetooth chat screen, WeChat), starting services
 * according to SDK level, drawing and reading QR bitmaps with ZXing, and saving images into the
 * shared Pictures collection. Both path-based image-saving overloads lead into the three-argument
 * doSaveImage. That method asks getFileType for a format when none is given, and falls back from a
 * StorageUtils copy to a manual MediaStore insert.
 */
package com.dalteria.common.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.dalteria.common.app.CommOrderByActivity;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.utils.FileType;
import com.dalteria.myblechat.utils.FileUtils;
import com.dalteria.common.utils.MD5Utils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.common.utils.StorageUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.core.DirectoryHelper;
import com.dalteria.myblechat.func.btchat.MyBtChatActivity;
import com.dalteria.myblechat.app.CrashHandler;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * MyAppHelper : App帮助类(剪贴板、分享、服务、二维码、图片保存等)
 *
 */

public class MyAppHelper implements IAppConstants{

	/**
	 * Returns false and leaves the clipboard untouched for null or empty text; otherwise the
	 * primary clip is replaced by a plain-text clip whose label is "text/plain".
	 */
	public static boolean copyToClipboard(Context context, String string) {
		if (string != null && string.length() != 0) {
			ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText( "text/plain", string );
			clipboard.setPrimaryClip(clip);
			return true;
		}
		return false;
	}
	
	/**
	 * Never returns null: gives "" when the clipboard service or primary clip is missing, when the
	 * clip has no items, or when its first item has no text; only item 0 is read, so further items
	 * are ignored.
	 */
	public static String getClipboardText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		String clipboardText = "";
	    if (clipboard != null && clipboard.getPrimaryClip() != null) {
	        if (clipboard.getPrimaryClip().getItemCount() == 0) return clipboardText;
	        ClipData.Item clipData = clipboard.getPrimaryClip().getItemAt(0);
	        CharSequence c = clipData.getText();
	        if(c != null) clipboardText = clipData.getText().toString();
	    }
	    return clipboardText;
	}
	
	/**
	 * Copies every entry onto the given intent as a String extra and returns that same intent so
	 * calls can be chained; an extra with the same key is overwritten.
	 */
	public static Intent putExtra(Intent intent, Map<String, String> map) {
		for (Map.Entry<String, String> entry : map.entrySet()) {
			intent.putExtra(entry.getKey(), entry.getValue());
		}
		return intent;
	}
	
	/**
	 * Each Properties key and value is turned into a string through valueOfString, so a null
	 * becomes "", and written into map2, replacing any existing entry with that key; map2 itself
	 * is returned.
	 */
	public static Map<String, String> putAllMap(Properties map, Map<String, String> map2) {
		for (Map.Entry<Object, Object> entry : map.entrySet()) {
			map2.put(valueOfString(entry.getKey()), valueOfString(entry.getValue()));
		}
		return map2;
	}

	/**
	 * URLs accepted by PatternUtils.isWeixinSogou or isMpWeixin collapse to the fixed host name
	 * from getHostDomain; any other URL only has its http prefix trimmed by
	 * PatternUtils.trimHttpPrefix, keeping path and query.
	 */
	public static String getShortUrl(String url){
		if(PatternUtils.isWeixinSogou(url)){
			return getHostDomain(url);
		} else if(PatternUtils.isMpWeixin(url)){
			return getHostDomain(url);
		} else {
			return PatternUtils.trimHttpPrefix(url);
		}
	}

    public static void shareToBluetooth(Context mContext, Intent intent) {
        shareToBluetooth(mContext, intent, false);
    }

    /**
     * Relays a share to MyBtChatActivity: both flags travel as the strings "true" or "false", and
     * the CSV payload plus file_location, title, url and foldersize are copied from the incoming
     * intent, so any absent extra arrives as null.
     */
    public static void shareToBluetooth(Context mContext, Intent intent, boolean sharedUrlFromBt) {
        Intent btIntent = new Intent(mContext, MyBtChatActivity.class);
        btIntent.putExtra("EXTRA_SHARED_FROM_BT", "true");
        btIntent.putExtra("EXTRA_SHARED_URL_FROM_BT", String.valueOf(sharedUrlFromBt));

        btIntent.putExtra("EXTRA_CSV_DATA", intent.getStringExtra("EXTRA_CSV_DATA"));

        btIntent.putExtra("file_location", intent.getStringExtra("file_location"));
        btIntent.putExtra("title", intent.getStringExtra("title"));
        btIntent.putExtra("url", intent.getStringExtra("url"));
        btIntent.putExtra("foldersize", intent.getStringExtra("foldersize"));

        // NEW_TASK lets a non-Activity context, such as a service or the application context,
        // start the screen.
        btIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(btIntent);
    }

	private static String valueOfString(Object object){
		return (object == null) ? "" : String.valueOf(object);
	}
	
	/**
	 * Sends the text straight to the system share sheet, without a chooser, with the app's
	 * shared_from string as subject; NEW_TASK allows calling from a non-Activity context.
	 */
	public static void shareSysText(Context context, String shareContent) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.shared_from));
		intent.putExtra(Intent.EXTRA_TEXT, shareContent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	
	public static void shareSysFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_SUBJECT, context.getText(R.string.shared_from));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Below Android N a raw file URI is shared; from N on the file is exposed as a content URI
        // through the FileProvider authority, and setFlags replaces the flags set above with
        // read-URI permission for the receiver. The file must lie under a path that provider
        // shares, or getUriForFile throws.
        Uri uri = Uri.fromFile(file);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            uri = FileProvider.getUriForFile(context, "com.dalteria.myblechat.provider", file);
        }
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(intent, "分享文件@读乐乐"));
    }

	/**
	 * A non-null bitmap takes precedence over fileUri: it is first inserted into the MediaStore
	 * images collection and the URI returned for it is shared; with neither argument the method
	 * returns without showing anything.
	 */
	public static void shareSysImage(Context context, Uri fileUri, Bitmap bitmap) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		if(bitmap != null){
			intent.putExtra(Intent.EXTRA_STREAM,Uri.parse(MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, null, null)));
		} else if(fileUri != null){
			intent.putExtra(Intent.EXTRA_STREAM, fileUri);
		} else{
		    return;
        }
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.shared_from)));  
	}

	/**
	 *
	 * <p>方法描述：服务传参方法</p>
	 * Android 8.0及以上通过startForegroundService()启动服务，否则通过startService()启动
	 * @param key
	 * @param value
	 */
	public static void onStartServiceCommand(Context context, Class serviceClass, String key, String value){
		// From Android O a service started with startForegroundService must call startForeground
		// shortly after starting or the system stops it; older versions use a plain startService
		// carrying the same single String extra.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			Intent serverService = new Intent();
			serverService.setClass(context, serviceClass);
			serverService.putExtra(key, value);
			context.startForegroundService(serverService);
		} else {
			Intent serverService = new Intent();
			serverService.setClass(context, serviceClass);
			serverService.putExtra(key, value);
			context.startService(serverService);
		}
	}

	/**
	 * Same version split as onStartServiceCommand, for an intent the caller has already built.
	 */
	public static void startService(Context context, Intent service) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			context.startForegroundService(service);
		} else {
			context.startService(service);
		}
	}

	public static void stopService(Context context, Intent service){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			context.stopService(service);
		} else {
			context.stopService(service);
		}
	}

    /**
     * <p>1.生成二维码图片<br>
     * @param text         生成二维码内容
     * @param width        二维码宽
     * @param height       二维码高
     * @param quality      二维码质量(0-100),100表示最高
     * @return Bitmap 返回二维码图片，如果生成异常，则该返回值为null。
     */
    public static Bitmap createQRCode(String text, int width, int height, int quality) {
        try {
            // Null or empty text yields null; a quality outside 1..100 is forced to 100, which
            // also skips the JPEG round trip below.
            if (text == null || "".equals(text)) {
                return null;
            }
            if(quality > 100 || quality <= 0){
                quality = 100;
            }
            Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
            // UTF-8 is declared so that non-ASCII text is encoded as intended.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            //二维码的纠错级别(排错率),4个级别：
            //L (7%)、
            //M (15%)、
            //Q (25%)、
            //H (30%)
            //纠错信息同样存储在二维码中，纠错级别越高，纠错信息占用的空间越多，能存储的有用讯息就越少；共有四级；
            //选择L体积最小，H体积最大当码本身出现损坏时，H可正确读取,L会出现无法读取情况
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = null;
            //参数顺序分别为：编码内容，编码类型，生成图片宽度，生成图片高度，设置参数
            matrix = writer.encode(text, BarcodeFormat.QR_CODE, width,
                    height, hints);
            // Row-major pixel buffer: pixel (x, y) sits at index y*width+x and is opaque black for
            // a set module and opaque white otherwise; a 200x200 request needs 40000 ints.
            int[] rawData = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y))
                        rawData[y*width+x] = 0xff000000;
                    else
                        rawData[y*width+x] = 0xffffffff;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(rawData, 0, width, 0, 0, width, height);
            // For quality 1..99 the bitmap is compressed to JPEG and decoded again, so the
            // returned image carries that quality's compression loss; any exception, such as a
            // failed encode, ends in null.
            if(quality < 100){
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, baos);
                byte[] bitmapByte = baos.toByteArray();
                bitmap = BitmapFactory.decodeByteArray(bitmapByte, 0, bitmapByte.length);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 2.对二维码图片进行解码
     * @param bitmap2
     * @return 返回二维码识别后的内容
     */
    public static String decodeQrCodeImage(Context context, Bitmap bitmap2) {
        // With an empty hint map MultiFormatReader tries every format it supports, not only QR
        // codes.
        MultiFormatReader multiFormatReader = new MultiFormatReader();

        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
                DecodeHintType.class);
        RGBLuminanceSource source = null;
        // 获得待解码的图片
        try {
            // The ARGB pixels are copied into a width*height array to build the luminance source,
            // which both decoding attempts share.
            int width = bitmap2.getWidth();
            int height = bitmap2.getHeight();
            int[] pixels = new int[width * height];
            bitmap2.getPixels(pixels, 0, width, 0, 0, width, height);
            source = new RGBLuminanceSource(width,height,pixels);
            BinaryBitmap hybridBinaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            return multiFormatReader.decode(hybridBinaryBitmap, hints).getText();
        } catch (Exception e) {
            // The first failure goes to CrashHandler before the retry. The retry runs only if
            // source was built, so a failure while reading pixels skips it. A second failure is
            // swallowed and the method returns null.
            CrashHandler.getInstance().handleException(e);
            // 混合二值化失败后，改用全局直方图二值化再试一次
            try {
                if(source != null){
                    BinaryBitmap globalHistBinaryMap = new BinaryBitmap(new GlobalHistogramBinarizer(source));
                    return multiFormatReader.decode(globalHistBinaryMap, hints).getText();
                }
            } catch (Throwable e1) {
            }
            return null;
        }
    }
	// ##########################################################
	// %%%%%%%%%%%%%%%%%%%%图片保存相关%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
    // ##########################################################

	public static void doSaveImage(Context context, WebView.HitTestResult result) {
		// The hit-test extra holds the image address; no format is passed, so the three-argument
		// overload derives one from the path.
		doSaveImage(context, result.getExtra());
	}
	public static void doSaveImage(final Context context, String imagePath, String format) {
		if(imagePath.startsWith("file:///")){
			imagePath = imagePath.substring(7);
		} else if(imagePath.startsWith("http")){
            //空处理
        }
        final File imageFile = new File(imagePath);
		ContentResolver cr = context.getContentResolver();
		try {
			String fileName = imageFile.getName();
			// An empty format is filled in from the path, e.g. "/sdcard/a.png" gives "png" when
			// FileUtils.getFileFormat reports that extension.
			if(StringUtils.isEmpty(format)){
			    format = getFileType(imagePath);
            }
            String imageName = FileUtils.getFileNameNoFormat(fileName);
            // First attempt: StorageUtils copies the file into the "dulele" picture folder; only a
            // null result sends control into the manual MediaStore path below.
            Uri uri = StorageUtils.copyPrivateToPicture(context, imagePath, "dulele", imageName+"."+format);

            if(uri == null) {
                // Opened before any other check, so a missing file throws FileNotFoundException
                // here, which the dedicated catch reports; every later return must close this
                // stream.
                InputStream input = cr.openInputStream(Uri.fromFile(imageFile));
                File savePicturePath = DirectoryHelper.getPictureDir(context, "dulele");
                String saveImagePath = savePicturePath.getCanonicalPath() + File.separator + imageFile.getName();

                // With the preference on, which is the default, the target name comes from the
                // file content's MD5, e.g. "dll_<md5>_md5.png", so identical images map to the
                // same name.
                if (PreferencesUtils.getBoolean(context, "offline_rename_md5bytes", true)) {
                    saveImagePath = savePicturePath.getCanonicalPath() + File.separator + "dll_" + MD5Utils.encryptFile(imageFile) + "_md5." + format;
                }
                // Ensures both the target path and the title end with an extension when the source
                // name had none.
                if(StringUtils.isBlank(FilenameUtils.getExtension(saveImagePath))){
                    saveImagePath = saveImagePath + "." + format;
                }
                if(StringUtils.isBlank(FilenameUtils.getExtension(fileName))){
                    fileName = fileName + "." + format;
                }

                //按MD5重命名时，同名且大小相同的文件视为已存在，跳过保存
                if (PreferencesUtils.getBoolean(context, "offline_rename_md5bytes", true)) {
                    File saveExistFile = new File(saveImagePath);
                    // An existing file with the same name and byte length counts as already saved;
                    // the stream is closed here because the close at the end is skipped.
                    if (saveExistFile.exists() && imageFile.length() == saveExistFile.length()) {
                        ToastUtils.show(context, "保存已存在：\n" + imagePath);
                        IOUtils.closeQuietly(input);
                        return;
                    }
                }

                ContentValues values = new ContentValues(5);
                values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
                values.put(MediaStore.Images.Media.ORIENTATION, 0);
                values.put(MediaStore.MediaColumns.TITLE, fileName);
                values.put(MediaStore.Images.ImageColumns.DESCRIPTION, fileName);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, saveImagePath);
                // From Android Q the row is placed under Pictures by relative path; older versions
                // take the absolute target path in the DATA column.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                } else {
                    values.put(MediaStore.Images.ImageColumns.DATA, saveImagePath);
                }
                uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // With a MediaStore row the bytes go through its output stream; if insert returned
                // null the file is created and written directly at saveImagePath, and uri stays
                // null.
                if(uri != null){
                    try (OutputStream output = cr.openOutputStream(uri)) { IOUtils.copy(input, output); }
                } else {
                    File saveUri = new File(saveImagePath);
                    if (!saveUri.exists()) {
                        saveUri.createNewFile();
                    }
                    try (OutputStream output = new FileOutputStream(saveImagePath)) { IOUtils.copy(input, output); }
                }
                IOUtils.closeQuietly(input);
            }
            // Shows the resolved path of the saved URI, or only the file name when no URI was
            // produced.
            ToastUtils.show(context, "保存成功："+(uri != null ? FileUtils.getPath(context, uri) : fileName));
		} catch (FileNotFoundException e) {
			ToastUtils.show(context, "保存失败,文件不存在：\n"+imagePath);
		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e);
			ToastUtils.show(context, "保存失败：\n"+imagePath);
		}
	}
    public static void doSaveImage(Context context, String imagePath) {
        doSaveImage(context, imagePath, "");
    }

    public static Uri doSaveImage(Context context, String saveName, Bitmap bitmap, int quality) throws IOException {
        // The name is saveName passed through MD5Utils.encrypt plus ".jpg", so the same saveName
        // always maps to the same file name; the bitmap is stored as JPEG at the given quality.
        saveName = MD5Utils.encrypt(saveName) + ".jpg";
        File saveDic = DirectoryHelper.getPictureDir(context, "myblechat");
        String saveImagePath = saveDic.getCanonicalPath() + File.separator + saveName;

        ContentResolver cr = context.getContentResolver();
        InputStream input = MyAppHelper.bitmap2InputStream(bitmap, quality);

        ContentValues values = new ContentValues(5);
        values.put(MediaStore.MediaColumns.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        values.put(MediaStore.MediaColumns.TITLE, saveName);
        values.put(MediaStore.Images.ImageColumns.DESCRIPTION, saveName);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
        } else {
            values.put(MediaStore.Images.ImageColumns.DATA, saveImagePath);
        }

        // Returns the MediaStore URI, or null when insert failed and the JPEG was written straight
        // into the "myblechat" picture folder; I/O errors propagate to the caller.
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if(uri != null){
            try (OutputStream output = cr.openOutputStream(uri)) { IOUtils.copy(input, output); }
        } else {
            try (OutputStream output = new FileOutputStream(saveImagePath)) { IOUtils.copy(input, output); }
        }
        IOUtils.closeQuietly(input);
        return uri;
    }

    public static String getFileType(String fileUrl){
        // Null or empty input yields "".
        if(fileUrl == null || fileUrl.length() == 0){
            return "";
        }
        if (fileUrl.startsWith("http")) {
            String fileName2 = fileUrl.substring(fileUrl.lastIndexOf("/") + 1);
            if (fileUrl.endsWith("?wx_fmt=jpeg")) {//like: ...?wx_fmt=jpeg
                return "jpg";
            } else if(fileUrl.endsWith("wx_fmt=gif")){
                return "gif";
            } else if(fileUrl.endsWith("wx_fmt=png")){
                return "png";
            } else if (fileName2.contains("?")) {
                fileUrl = fileName2.substring(0, fileName2.lastIndexOf("?"));
            }
        }
        // Known extensions, with or without a trailing "x" and in any letter case, collapse to
        // gif, png, jpg or bmp; any other value is passed to FileType.getFileType, and when that
        // is empty the raw extension from FileUtils.getFileFormat is returned.
        String fileFormat = FileUtils.getFileFormat(fileUrl);
        if ("gif".equalsIgnoreCase(fileFormat) || "gifx".equalsIgnoreCase(fileFormat)) {
            return "gif";
        } else if ("png".equalsIgnoreCase(fileFormat) || "pngx".equalsIgnoreCase(fileFormat)) {
            return "png";
        } else if ("jpg".equalsIgnoreCase(fileFormat) || "jpgx".equalsIgnoreCase(fileFormat)) {
            return "jpg";
        } else if ("bmp".equalsIgnoreCase(fileFormat) || "bmpx".equalsIgnoreCase(fileFormat)) {
            return "bmp";
        } else if ("bmp".equalsIgnoreCase(fileFormat) || "bmpx".equalsIgnoreCase(fileFormat)) {
            return "bmp";
        }else {
            String fileType = FileType.getFileType(fileUrl);
            if(StringUtils.isNotEmpty(fileType)){
                return fileType;
            }
        }
        return fileFormat;
    }

    //位图转换成流数据
    public static InputStream bitmap2InputStream(Bitmap bm, int quality) {
        // Same 1..100 quality rule as createQRCode; the whole JPEG is held in memory, and the
        // returned stream needs no release of outside resources.
        if(quality > 100 || quality <= 0){
            quality = 100;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, quality, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * 创建Spinner适配器
     * @param context
     * @param spinnerArrays
     * @return
     */
    public static ArrayAdapter<CharSequence> buildArrayAdapter(Context context, String[] spinnerArrays){
        try{
            // Returns null instead of throwing when the adapter cannot be built, so callers must
            // check the result.
            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_item, spinnerArrays);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            return adapter;
        }catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }

	// ##########################################################
	// %%%%%%%%%%%%%%%%%%%%Activity相关%%%%%%%%%%%%%%%%%%%%%%%%%%%%%
	// ##########################################################
	public static void cancelFinish(Activity activity, Intent data) {
		// Reports RESULT_CANCELED with the given data and closes the activity.
		activity.setResult(Activity.RESULT_CANCELED, data);
		activity.finish();
	}
	
	public static void cancelFinish(Activity activity, Intent data, int retCode) {
		activity.setResult(Activity.RESULT_CANCELED, data);
		// data must be non-null here because RET_CODE is written into it.
		data.putExtra("RET_CODE", retCode);
		activity.finish();
	}

	public static void okFinish(Activity activity, Intent data, int retCode) {
		activity.setResult(Activity.RESULT_OK, data);
		// Same as the cancel variant but with RESULT_OK; data must be non-null.
		data.putExtra("RET_CODE", retCode);
		activity.finish();
	}

	public static void openOrderByActivity(Activity activity, String order_key, String orderby_key, String filter_key, String order_pref, String orderby_pref, String filter_pref, Map<String, String> params, int requestCode) {
		// The three key names and three preference names travel as extras, and params is flattened
		// by CsvUtil.mapToCsv into one string under EXTRA_CSV_DATA; the answer comes back to the
		// caller's onActivityResult with requestCode.
		Intent intent = new Intent(activity, CommOrderByActivity.class);
		intent.putExtra("order_key", order_key);
		intent.putExtra("orderby_key", orderby_key);
		intent.putExtra("filter_key", filter_key);
		
		intent.putExtra("order_pref", order_pref);
		intent.putExtra("orderby_pref", orderby_pref);
		intent.putExtra("filter_pref", filter_pref);
		intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(params));
        activity.startActivityForResult(intent, requestCode);
	}

    //http://weixin.sogou.com
    //http://mp.weixin.qq.com
    public static String getHostDomain(String url) {
        // Empty input and about:blank both yield "".
        if(StringUtils.isEmpty(url) || "about:blank".equals(url)){
            return "";
        }
        // The two URL families PatternUtils recognises map to fixed host names without parsing.
        if(PatternUtils.isWeixinSogou(url)){
            return "weixin.sogou.com";
        } else if(PatternUtils.isMpWeixin(url)){
            return "mp.weixin.qq.com";
        }
        if(!url.startsWith("http://")){
            url = "http://" + PatternUtils.trimHttpPrefix(url);
        }
        Pattern pattern = Pattern.compile("(?<=https://|\\.)[^.]*?\\.(com|cn|net|org|biz|info|cc|tv|me|sb)",Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(url);
        if (matcher.find())
            return matcher.group(0);
        else {
            try {
                URL loc = new URL(url);
                url = loc.getHost();
            } catch (MalformedURLException e) {
                // 地址无法解析时原样返回
            }
            return url;
        }
    }

    /**
     * 根据URI获取文件路径，兼容android 10+
     * @param uri
     * @return
     */
    @SuppressLint("Recycle")
    public static String convertFilePath(Context context, Uri uri) {
        // A null URI yields null; a URI with no scheme or the file scheme returns its path
        // directly; schemes other than content yield null.
        if (uri == null) {
            return null;
        }
        String filePath = null;
        String scheme = uri.getScheme();
        if (scheme == null) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
            filePath = uri.getPath();
        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            // The DATA column holds the full file path, on Android 10 and later too.
            String columnName = MediaStore.MediaColumns.DATA;
            // Content URIs are resolved through the DATA column; the result stays null when the
            // provider returns no cursor, no row, or lacks that column, and the cursor is closed
            // after reading.
            Cursor cursor = context.getContentResolver().query(uri, new String[] { columnName }, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(columnName);
                    if (index > -1) {
                        filePath = cursor.getString(index);
                    }
                }
                cursor.close();
            }
        }
        return filePath;
    }


    /**
     * 微信分享配置
     */
    private static IWXAPI wxApi = null;

    /**
     * 微信分享配置
     * @param context
     */
    public static void registerToWeiXin(Context context){
        // One-time setup: the handle is created and registered on the first call only, then reused
        // by every later share for the life of the process.
        if(wxApi == null){
            // 通过WXAPIFactory工厂，获取IWXAPI的实例
            wxApi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID", true);
            wxApi.registerApp("YOUR_WECHAT_APP_ID");
        }
    }
    /**
     * 微信分享
     * @param context
     * @param scene 0:分享到好友列表 其他：分享到朋友圈
     * @param shareUrl 分享链接
     * @param title 标题
     */
    public static boolean shareToWechat(Context context, int scene, String shareUrl, String title){
        // Ensures wxApi exists before the request is sent.
        registerToWeiXin(context);

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = shareUrl+" (分享自读乐乐App)";
        // The thumbnail is decoded from the share_icon drawable on every call.
        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.share_icon);
        //设置缩略图
        msg.setThumbImage(thumb);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction id.
        req.transaction = String.valueOf(System.currentTimeMillis());
        req.message = msg;
        // Scene 0 sends to a chat session; any other value, e.g. 1, posts to the timeline. The
        // result is the boolean returned by sendReq.
        req.scene = scene == 0 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
        return wxApi.sendReq(req);
    }
}
