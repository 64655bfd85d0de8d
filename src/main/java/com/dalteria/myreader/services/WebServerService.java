/*
 * Runs an asynchronous HTTP server inside an Android Service so HTTP clients can list, download,
 * upload and delete the files and folders the app has recorded as shared in its database.
 * onStartCommand starts the server on a daemon thread; startServer registers the route callbacks,
 * listens on HTTP_PORT and broadcasts whether that worked; onDestroy stops both server objects.
 * /folder/list fills fileMd5Map, /folder/list/md5/... reads it and fills md5FileMap, and
 * /folder/download/md5/... reads that, so a client must call them in that order. Uploads stream
 * multipart data through a FileUploadHolder and end as a database row. A Messenger-backed Handler
 * on its own thread passes messages between the service and a bound activity.
 */
package com.dalteria.myreader.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.AsyncServerSocket;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dalteria.common.utils.MD5Utils;
import com.dalteria.common.utils.StorageUtils;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.app.LogHandler;
import com.dalteria.myblechat.core.DirectoryHelper;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.db.dao.EnumState;
import com.dalteria.myblechat.db.dao.FileType;
import com.dalteria.myblechat.utils.DateUtils;
import com.dalteria.myblechat.utils.FileUtils;
import com.dalteria.myblechat.utils.JavaUtils;
import com.dalteria.myblechat.utils.ZipUtil;
import com.dalteria.myreader.utils.AssetsUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bound and started service: binding returns the Messenger binder, and start intents choose
 * between cancelling, starting the HTTP server and stopping.
 */
public class WebServerService extends Service {

    public static final String ACTION_START_WEB_SERVICE ="com.dalteria.myreader.services.action.START_WEB_SERVICE";
    public static final String ACTION_STOP_WEB_SERVICE ="com.dalteria.myreader.services.action.STOP_WEB_SERVICE";
    public static final String ACTION_START_DOWNLOAD ="com.dalteria.myreader.services.action.START_DOWNLOAD";
    /**
     * Port passed to listen in startServer; the port actually bound is read back from the returned
     * socket and broadcast.
     */
    public static final int HTTP_PORT = 61667;
    /**
     * Content types chosen by file suffix in getContentTypeByResourceName when static assets are
     * served.
     */
    public static final String TEXT_CONTENT_TYPE = "text/html;charset=utf-8";
    public static final String CSS_CONTENT_TYPE = "text/css;charset=utf-8";
    public static final String JS_CONTENT_TYPE = "application/javascript";
    public static final String SWF_CONTENT_TYPE = "application/x-shockwave-flash";
    public static final String PNG_CONTENT_TYPE = "application/x-png";
    public static final String JPG_CONTENT_TYPE = "application/jpeg";
    public static final String WOFF_CONTENT_TYPE = "application/x-font-woff";
    public static final String TTF_CONTENT_TYPE = "application/x-font-truetype";
    public static final String SVG_CONTENT_TYPE = "image/svg+xml";
    public static final String EOT_CONTENT_TYPE = "image/vnd.ms-fontobject";
    public static final String MP3_CONTENT_TYPE = "audio/mp3";
    public static final String MP4_CONTENT_TYPE = "video/mpeg4";
    public static final String BINARY_CONTENT_TYPE = "application/octet-stream";
    private final String TAG = "WebServerService";
    /**
     * Single-thread executor; whether its queue is empty decides if stopService stops the service,
     * and a cancel intent clears and shuts it down.
     */
    protected ThreadPoolExecutor executor;
    protected SharedPreferences sharedPreferences;
    /**
     * Runs on the HandlerThread created in onCreate, so relayed messages are handled off the main
     * thread.
     */
    private Handler handler;
    private Messenger mServiceMessenger;
    /**
     * Reply target of the bound activity, taken from replyTo of the first message with what 17;
     * messages are forwarded to it only after that.
     */
    private Messenger mActivityMessenger;
    /**
     * Upload currently tracked by /progress; doUploadFiles replaces it with a new holder for every
     * upload.
     */
    FileUploadHolder fileUploadHolder = new FileUploadHolder();
    private AsyncHttpServer server = new AsyncHttpServer();
    private AsyncServer mAsyncServer = new AsyncServer();

    public static final String FILESERVER_NAME =  "name";
    public static final String FILESERVER_SIZE =  "size";
    public static final String FILESERVER_PATH ="path";
    public static final String FILESERVER_LENGTH = "length";
    public static final String FILESERVER_MD5 = "md5";

    /**
     * Keyed by md5 and filled only by /folder/list; the insertion order keeps the database order
     * (_id descending) in the JSON sent back.
     */
    private Map<String, JSONObject> fileMd5Map = new LinkedHashMap<>();
    /**
     * Maps md5 to each child of a listed folder; filled by /folder/list/md5/... and read by
     * /folder/download/md5/....
     */
    private Map<String, File> md5FileMap = new HashMap<>();

    @Override
    public void onCreate() {
        // Core and maximum size are both 1 and the deque is unbounded, so extra tasks wait in the
        // queue rather than start more threads.
        executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        HandlerThread thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Handshake: the sender's replyTo is stored once and later replyTo values are
                // ignored; the reply has what 18 and arg1 set to the sum of the two args, e.g.
                // arg1 3 and arg2 4 give 7.
                if(msg.what == 17){
                    if(mActivityMessenger == null){
                        mActivityMessenger = msg.replyTo;
                    }
                    // Inside the Handler subclass this resolves to Handler.obtainMessage(), not
                    // the service's obtainMessage(String), so the reply targets this handler.
                    Message message = obtainMessage();
                    message.what = 18;
                    message.arg1 = msg.arg1 + msg.arg2;
                    try {
                        mActivityMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        // Every other message is copied before being forwarded, because the
                        // original is still being dispatched by this handler; nothing is sent
                        // until an activity has registered.
                        Message message = Message.obtain(msg);
                        if(mActivityMessenger != null) {
                            mActivityMessenger.send(message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // onBind hands out this Messenger's binder, so every message a client sends arrives in
        // handleMessage above.
        mServiceMessenger = new Messenger(handler);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        //主动取消执行
        if("true".equals(intent.getStringExtra("USER_CANCELLED")) || "true".equals(intent.getStringExtra("USER_CANCELLED_ALL"))) {
            executor.getQueue().clear();
            executor.shutdownNow();
            stopService();
            return START_NOT_STICKY;
        }
        final String action = intent.getAction();
        if (ACTION_START_WEB_SERVICE.equals(action)) {
            // The server is started on a separate daemon thread so route registration and listen
            // do not block the thread onStartCommand runs on.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    startServer();
                }
            });
            thread.setDaemon(true);
            thread.setName("StartService");
            thread.start();
        } else if(ACTION_STOP_WEB_SERVICE.equals(action)){
            // stopSelf leads to onDestroy, which stops the HTTP server and its socket loop.
            this.stopSelf();
        }
        // Not sticky: if the process is killed, the system does not recreate the service on its
        // own.
        return START_NOT_STICKY;
    }

    private void startServer() {
        // The pattern [\d\D]* matches any path, since every character is either a digit or not, so
        // every OPTIONS preflight gets the CORS headers, status 200 and an empty body.
        server.addAction("OPTIONS", "[\\d\\D]*",new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                if("OPTIONS".equalsIgnoreCase(request.getMethod())){
                    addCorsHeaders(response,true);
                    response.setContentType("application/json;charset=utf-8");
                    response.code(200);
                    response.send("");
                }
                response.setContentType("application/json;charset=utf-8");
                LogHandler.getInstance().debug(String.format("收到请求数据：method=%s,query=%s",request.getMethod(),request.getQuery()));
            }
        });
        // One callback serves the images, scripts and css prefixes from the app's assets under
        // wifi/.
        HttpServerRequestCallback resCallback = new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                sendResources(request, response);
            }
        };
        server.get("/images/.*",resCallback);
        server.get("/scripts/.*",resCallback);
        server.get("/css/.*",resCallback);
        // The root path returns the bundled index page; if the asset cannot be read the client
        // gets 500 with no body.
        server.get("/", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    response.send(getIndexContent());
                } catch (IOException e) {
                    e.printStackTrace();
                    CrashHandler.getInstance().handleException(e);
                    response.code(500).end();
                }
            }
        });
        server.get("/files", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                doQueryFiles(response);
            }
        });
        // /dll/export/list and /file/list behave the same; the folder to list comes from the
        // request's "file" header, not from the path.
        server.get("/dll/export/list", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    doListDllFiles(request, response);
                } catch (IOException e) {
                    CrashHandler.getInstance().handleException(e);
                }
            }
        });
        server.get("/file/list", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    doListDllFiles(request, response);
                } catch (IOException e) {
                    CrashHandler.getInstance().handleException(e);
                }
            }
        });
        server.get("/folder/list", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                //查询已分享的所有资源
                fileMd5Map.clear();
                md5FileMap.clear();
                List<Mr_FileServer> fileServerList = queryUploadFiles(null);
                for(int i = 0; i< fileServerList.size(); i++) {
                    try {
                        Mr_FileServer fileServer = fileServerList.get(i);
                        //文件
                        if(StringUtils.isEmpty(fileServer.getName()) || StringUtils.isEmpty(fileServer.getLocation())) {
                            //未指定分享目录
                            continue;
                        }
                        File folder = new File(fileServer.getLocation());
                        // Only rows whose location is an existing directory are offered here;
                        // plain files appear only in /files.
                        if(!folder.isDirectory() || !folder.exists()){
                            continue;
                        }

                        // The md5 stored in the row is preferred; it is computed from the folder
                        // only when the row has none.
                        String md5 = fileServer.getFileMD5();
                        if(StringUtils.isEmpty(md5)) {
                            md5 = MD5Utils.encryptFileFast(folder);
                        }

                        JSONObject jsonObject = jsonFileObject(fileServer, folder, md5);
                        fileMd5Map.put(md5, jsonObject);

                    }catch (Exception e) {
                        CrashHandler.getInstance().handleException(e);
                    }

                }
                Gson gson = new Gson();
                response.send(gson.toJson(fileMd5Map));
            }
        });
        //返回指定的文件夹下的文件
        server.get("/folder/list/md5/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // The md5 is cut from the path without URL decoding, unlike the download routes,
                // and must match a key from the last /folder/list.
                String md5 = request.getPath().replace("/folder/list/md5/", "");
                JSONObject jsonObject = fileMd5Map.get(md5);

                try {
                    if (jsonObject == null || !new File(jsonObject.getString("path")).exists()) {
                        response.code(404).send("Not found!"+md5+","+jsonObject);
                        return;
                    }

                    File folder = new File(jsonObject.getString("path"));
                    // list() returns null when the path is not a readable directory, which is
                    // answered with 403.
                    if(folder.list() == null) {
                        response.code(403).send("Not found!"+folder);
                        return;
                    }

                    JSONArray jsonArray = new JSONArray();
                    File[] files = folder.listFiles();
                    // Each child's md5 is computed on this request and registered in md5FileMap,
                    // which is what makes it downloadable below.
                    for (File f : files) {
                        String s = MD5Utils.encryptFileFast(f);
                        JSONObject json = jsonFileObject(f, s);
                        jsonArray.put(json);
                        md5FileMap.put(s, f);
                    }
                    response.send(jsonArray.toString());
                }catch (Exception e) {
                    LogHandler.getInstance().error(e);
                }
            }
        });
        server.get("/folder/download/md5/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                 String md5 = request.getPath().replace("/folder/download/md5/","");
                try {
                    //解码md5
                    md5 = URLDecoder.decode(md5, "utf-8");
                    File file = md5FileMap.get(md5);
                    if (file == null || !file.exists()) {
                        response.code(404).send("Not found!"+md5);
                        return;
                    }

                    // Plain files are streamed directly with an attachment header carrying the
                    // file name.
                    if(file.isFile()) {
                        response.getHeaders().add("Content-Disposition",
                                "attachment;filename=" + file.getName());
                        response.sendFile(file);
                        return;
                    }
                    if(file.isDirectory()) {
                         // Folders are zipped into the app cache under backup/<folder name>.zip
                         // and sent; deleteOnExit only marks the zip for removal when the process
                         // exits.
                         File zipFile = DirectoryHelper.getAppCacheDir(getBaseContext(), "backup" + File.separator + file.getName() + ".zip");
                        ZipUtil.zip(file.getPath(), zipFile.getCanonicalPath());
                        response.getHeaders().add("Content-Disposition", "attachment;filename=" + zipFile.getName());
                        response.sendFile(zipFile);
                        zipFile.deleteOnExit();
                        return;
                    }

                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        server.get("/dll/export/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                response.code(500).send("不支持的服务，请下载读乐乐APP！");
            }
        });
        server.post("/files/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                // The body is read as URL-encoded form data; a _method field equal to "delete"
                // (any case) lets a POST stand in for a delete.
                UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();
                String method = body.get().getString("_method");
                if("delete".equalsIgnoreCase(method)) {
                    try {
                        doDeleteFiles(request, response);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                response.end();
            }
        });
        server.get("/files/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    doDownloadFiles(request, response);
                } catch (IOException e) {
                    CrashHandler.getInstance().handleException(e);
                }
            }
        });
        // POST to /files exactly is the multipart upload; POST to /files/<md5> is the delete form
        // above.
        server.post("/files", new HttpServerRequestCallback() {
            @Override
            public void onRequest(final AsyncHttpServerRequest request, final AsyncHttpServerResponse response) {
                doUploadFiles(request, response);
            }
        });
        server.get("/tools/jvm8.exe", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    doDownloadJvm8Exe(request, response);
                } catch (IOException e) {
                    CrashHandler.getInstance().handleException(e);
                }
            }
        });
        server.get("/tools/backup.exe", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    doDownloadBackupExe(request, response);
                } catch (IOException e) {
                    CrashHandler.getInstance().handleException(e);
                }
            }
        });
        // Reports on the newest upload only when the path matches its file name, otherwise an
        // empty JSON object; progress is 1.0 once the holder's stream is null and a fixed 0.1
        // while it is open, while size carries the bytes counted so far.
        server.get("/progress/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                JSONObject json = new JSONObject();
                String s = request.getPath().replace("/progress/", "");
                if(s.equals(fileUploadHolder.fileName)) {
                    try {
                        json.put("fileName", fileUploadHolder.fileName);
                        json.put("size", fileUploadHolder.totalSize);
                        json.put("progress", fileUploadHolder.fileOutPutStream == null ? 1.0D : 0.1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                response.send(json);
            }
        });
        server.get("/LogCat", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                try {
                    // Returns today's log file, named by getLogcatNameToday, as UTF-8 text.
                    String s = FileUtils.readFileToString(DirectoryHelper.getLogsFolder(getBaseContext(), getLogcatNameToday()), "utf-8");
                    response.send(s);
                } catch (IOException e) {
                    CrashHandler.getInstance().handleException(e);
                }


            }
        });

        // A null socket or a non-positive port counts as failure; success broadcasts the start
        // action with the bound port in EXTRA_DATA, failure broadcasts the stop action with 0.
        AsyncServerSocket socket = server.listen(mAsyncServer, HTTP_PORT);
        if(socket != null && socket.getLocalPort() > 0) {
            Intent intent = new Intent();
            intent.setAction(ACTION_START_WEB_SERVICE);
            intent.putExtra("EXTRA_DATA", socket.getLocalPort());
            intent.putExtra("myblechat.EXTRA_TEXT", "服务启动成功，端口:"+socket.getLocalPort());
            this.sendBroadcast(intent);
            LogHandler.getInstance().debug("正在运行,服务端口是:"+socket.getLocalPort());
        }else { //发送服务开启失败广播
            Intent intent = new Intent();
            intent.setAction(ACTION_STOP_WEB_SERVICE);
            intent.putExtra("EXTRA_DATA", 0);
            intent.putExtra("myblechat.EXTRA_TEXT", "服务启动失败");
            this.sendBroadcast(intent);
            LogHandler.getInstance().debug("服务启动失败!");
        }
    }

    private void doDownloadJvm8Exe(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws IOException {
        // Folder name = temp folder "jvm" plus the current minute in yyyyMMddHHmm, so requests
        // within the same minute copy into the same folder.
        String filePath = "" + DirectoryHelper.getTempFolder(getBaseContext(), "jvm") + DateUtils.getCurrentDate("yyyyMMddHHmm");
        AssetsUtils.copyAssetsToFile(getBaseContext(), "tools/jvm", filePath);
        File[] files = new File(filePath).listFiles();
        if(files == null || files.length == 0) {
            response.code(404).send("找不到资源");
            return;
        }
        // Every file copied from assets/tools/jvm is added to the same response with its own
        // attachment header and marked for deletion at process exit.
        for (File file :files) {
            response.getHeaders().add("Content-Disposition", "attachment;filename=" +file.getName());
            response.sendFile(file);
            file.deleteOnExit();
        }
    }

    private void doDownloadBackupExe(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws IOException {
        // First tries a folder in the app cache named after the current minute (yyyyMMddHHmm).
        String filePath = DirectoryHelper.getAppCacheDir(getBaseContext(), "" + DateUtils.getCurrentDate("yyyyMMddHHmm")).getCanonicalPath();
        AssetsUtils.copyAssetsToFile(getBaseContext(), "tools/backup", filePath);
        File[] files = new File(filePath).listFiles();

        //未找到使用内部路径缓存
        if(files == null || files.length == 0) {
            // If that copy produced no files, copies again into a path built from the app cache
            // "backup" folder plus the same minute stamp.
            filePath = "" + DirectoryHelper.getAppCacheDir(getBaseContext(), "backup") + DateUtils.getCurrentDate("yyyyMMddHHmm");
            AssetsUtils.copyAssetsToFile(getBaseContext(), "tools/backup", filePath);
            files = new File(filePath).listFiles();
        }

        //未找到资源
        if(files == null || files.length == 0) {
            response.code(404).send("找不到资源");
            return;
        }

        for (File file :files) {
            response.getHeaders().add("Content-Disposition", "attachment;filename=" +file.getName());
            response.sendFile(file);
            file.deleteOnExit();
        }
    }

    /**
     * Builds the log file name from the current date in yyyyMMdd form.
     */
    protected String getLogcatNameToday() {
        return sFormat("MyReader.logcat.%s.log", DateUtils.getCurrentDate("yyyyMMdd"));
    }

    private int toInt(String str, int def) {
        // isNumeric accepts digits only, so toInt("42", 0) gives 42 and toInt("-1", 0) gives 0; a
        // digit string beyond int range passes the check and Integer.valueOf throws
        // NumberFormatException.
        return StringUtils.isNumeric(str) ? Integer.valueOf(str) : def;
    }

    private void doListDllFiles(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws IOException {
        String exportDir = request.getHeaders().get("file");
        // The header path must be non-empty, exist, and pass isInSharedFolder; anything else gets
        // 500 with the requested path in the message.
        if(StringUtils.isNotEmpty(exportDir) && new File(exportDir).exists() && isInSharedFolder(new File(exportDir))) {
            List<Map<String, String>> result = new ArrayList<Map<String, String>>();
            // Each child becomes a map of name, canonical path and length, all as strings,
            // serialised by Gson into a JSON array.
            for (File f : new File(exportDir).listFiles()) {
                Map map = new HashMap();
                map.put("name", f.getName());
                map.put("path", f.getCanonicalPath());
                map.put("length", String.valueOf(f.length()));
                result.add(map);
            }
            Gson gson = new Gson();
            response.send(gson.toJson(result));
        }else {
            response.code(500).send("文件不存在:"+exportDir);
        }
    }

    /** Whether the folder is a shared folder or lies inside one. */
    private boolean isInSharedFolder(File folder) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so a path cannot reach outside a shared
        // folder just by how it is written.
        String path = folder.getCanonicalPath();
        for (Mr_FileServer fileServer : queryUploadFiles(null)) {
            // defaultString turns a null location into a value the File constructor accepts, so
            // rows without a location are simply skipped by the isDirectory check.
            File shared = new File(StringUtils.defaultString(fileServer.getLocation()));
            // Both sides get a trailing separator so the shared folder itself matches and siblings
            // do not: /sd/share/ starts with /sd/share/, but /sd/share2/ does not.
            if (shared.isDirectory() && (path + File.separator).startsWith(shared.getCanonicalPath() + File.separator)) {
                return true;
            }
        }
        return false;
    }

    private void doExportFolder(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        String virtualPath = request.getPath().substring(6);

    }

    /**
     * Allows any origin; with allowMethods the preflight also lists the permitted methods and lets
     * the browser cache it for 86400 seconds, one day.
     */
    private void addCorsHeaders(AsyncHttpServerResponse response,boolean allowMethods) {
        response.getHeaders().add("Accept","application/json;charset=utf-8, text/plain;charset=utf-8, */*;charset=utf-8");
        response.getHeaders().add("Access-Control-Allow-Origin","*");
        response.getHeaders().add("Access-Control-Allow-Headers","Content-Type, Access-Control-Allow-Headers, Authorization, X-Requested-With");
        if(allowMethods) {
            response.getHeaders().add("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS, HEAD");
            response.getHeaders().add("Access-Control-Max-Age", "86400");
        }
    }


    /**
     * 查询上传文件
     * @param md5
     * @return
     */
    private Mr_FileServer queryUploadFile(String md5) {
        // Adds an md5 filter to the fixed filter; since rows are sorted by _id descending, the
        // first row is the newest match, and null means no row.
        Map<String, String> map = new HashMap<>();
        map.put("md5", md5);
        List<Mr_FileServer> list = queryUploadFiles(map);
        if(list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    /**
     * 查询文件服务列表
     * @param map 指定查询对象，状态参数固定（state=0 and req_type <> 1）
     * @return 返回文件列表
     */
    private List<Mr_FileServer> queryUploadFiles(Map<String, String> map) {
        // Fixed filter with one parameter: state = 0 and req_type <> 1.
        StringBuffer where = new StringBuffer(mFormat("({0} = ?) and ({1} <> 1)","state","req_type"));
        String[] params = new String[]{"0"};
        String sortOrder = mFormat("{0} {1}", "_id", "DESC");
        if(map != null && map.size() > 0) {
            // Each entry adds " and (key = ?)" with its value as the next parameter; {md5: abc}
            // gives "(state = ?) and (req_type <> 1) and (md5 = ?)" with parameters ["0", "abc"];
            // a null or empty map keeps the fixed filter alone.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                where.append(mFormat(" and ({0} = ?)", entry.getKey()));
                params = JavaUtils.append(params, entry.getValue());
            }
        }
        List<Map<String, String>> maps = getDatabase().dbQuery(Mr_FileServer.TABLE_NAME, where, params, sortOrder);
        List<Mr_FileServer> fileServerList = new ArrayList<>();
        for (int i = 0; i< maps.size(); i++) {
            Map<String, String> temp = maps.get(i);
            // Each result row, a column-to-value map, is wrapped in a Mr_FileServer in the same
            // order.
            Mr_FileServer fileServer = new Mr_FileServer(temp);
            fileServerList.add(fileServer);
        }
        return fileServerList;
    }

    private String getIndexContent() throws IOException {
        BufferedInputStream inputStream = null;
        try {
            // Reads the asset fully into memory in 10 KB chunks and decodes it as UTF-8; read
            // errors are rethrown so the root route answers 500, and the finally block closes the
            // stream in both cases.
            inputStream = new BufferedInputStream(getAssets().open("wifi/index.html"));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] temp = new byte[10240];
            int size;
            while ((size = inputStream.read(temp)) > 0) {
                byteArrayOutputStream.write(temp, 0, size);
            }
            return new String(byteArrayOutputStream.toByteArray(), "utf-8");
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendResources(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        try {
            String path = request.getPath();
            // Only %20 is decoded to a space; the leading slash and any query part are removed, so
            // "/css/a%20b.css?v=2" opens wifi/css/a b.css with the CSS type.
            path = path.replace("%20", " ");
            if(path.startsWith("/")) {
                path = path.substring(1);
            }
            //去除请求数据
            if(path.indexOf("?")> 0) {
                path = path.substring(0,path.indexOf("?"));
            }
            String contentType = getContentTypeByResourceName(path);
            // Unknown suffixes return an empty type, and then no content type is set on the
            // response.
            if (!TextUtils.isEmpty(contentType)) {
                response.setContentType(contentType);
            }
            // A missing asset throws IOException from open, which the catch turns into a bodiless
            // 404.
            BufferedInputStream inputStream = new BufferedInputStream(getAssets().open("wifi/" + path));
            response.sendStream(inputStream, inputStream.available());
        } catch (IOException e) {
            e.printStackTrace();
            response.code(404).end();
        }
    }

    /**
     * format and mFormat both use MessageFormat placeholders such as {0}; sFormat uses
     * String.format placeholders such as %s.
     */
    public String format(String msg, Object ... args) {
        return MessageFormat.format(msg, args);
    }

    public String mFormat(String msg, Object ... args) {
        return MessageFormat.format(msg, args);
    }

    public String sFormat(String msg, Object ... args) {
        return String.format(msg, args);
    }

    /**
     * Returns the number as text and does no resource lookup.
     */
    public String getStr(int id) {
        return String.valueOf(id);
    }

    /**
     * Sends a message with what 7 and the text to this service's own handler, which forwards a
     * copy to the activity once one has registered.
     */
    public void obtainMessage(String msg) {
        try {
            Message message = handler.obtainMessage();
            message.what = 7;
            message.obj = msg;
            mServiceMessenger.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops only when no executor task is waiting; otherwise the call does nothing.
     */
    public void stopService() {
        if(executor.getQueue().isEmpty()) {
            this.stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        if(mAsyncServer != null) {
            mAsyncServer.stop();
        }
        if(server !=null ) {
            server.stop();
        }
        super.onDestroy();
    }

    private DataBaseProxy getDatabase() {
        return DataBaseProxy.getInstance(this);
    }

    /**
     * Matching is case-sensitive on the end of the name, so "logo.PNG" gets no type; .jpg and
     * .jpeg share one type.
     */
    private String getContentTypeByResourceName(String resFileName){
        String suffix = resFileName;
        if(suffix.endsWith(".css")) {
            return CSS_CONTENT_TYPE;
        }
        if(suffix.endsWith(".js")) {
            return JS_CONTENT_TYPE;
        }
        if(suffix.endsWith(".swf")) {
            return SWF_CONTENT_TYPE;
        }
        if(suffix.endsWith(".png")) {
            return PNG_CONTENT_TYPE;
        }
        if(suffix.endsWith(".jpg") || suffix.endsWith(".jpeg")) {
            return JPG_CONTENT_TYPE;
        }
        if(suffix.endsWith(".woff")) {
            return WOFF_CONTENT_TYPE;
        }
        if(suffix.endsWith(".ttf")) {
            return TTF_CONTENT_TYPE;
        }
        if(suffix.endsWith(".svg")) {
            return SVG_CONTENT_TYPE;
        }
        if(suffix.endsWith(".eot")) {
            return EOT_CONTENT_TYPE;
        }
        if(suffix.endsWith(".mp3")) {
            return MP3_CONTENT_TYPE;
        }
        if(suffix.endsWith(".mp4")) {
            return MP4_CONTENT_TYPE;
        }
        return "";
    }

    private void doUploadFiles(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        // The body must be multipart for this cast to succeed.
        final MultipartFormDataBody body = (MultipartFormDataBody) request.getBody();
        // Each upload writes through a holder of its own; the field keeps the newest for /progress.
        final FileUploadHolder fileUploadHolder = this.fileUploadHolder = new FileUploadHolder();
        body.setMultipartCallback(new MultipartFormDataBody.MultipartCallback() {
            @Override
            public void onPart(Part part) {
                // A file part sends its bytes to the holder; the name field must arrive first,
                // because the holder opens its output only in setFileName and otherwise only
                // counts bytes.
                if (part.isFile()) {
                    body.setDataCallback(new DataCallback() {
                        @Override
                        public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                            fileUploadHolder.write(bb.getAllByteArray());
                            bb.recycle();
                        }
                    });
                } else {
                    // The name callback is set only while no data callback exists, so once a file
                    // part has set its callback, later form fields also flow into the file
                    // callback.
                    if (body.getDataCallback() == null) {
                        body.setDataCallback(new DataCallback() {
                            @Override
                            public void onDataAvailable(DataEmitter emitter, ByteBufferList bb) {
                                try {
                                    // Each chunk of the field is URL-decoded as the file name and
                                    // opens the target at once; recycle hands the buffer back to
                                    // the library's pool.
                                    String s = new String(bb.getAllByteArray());
                                    String fileName = URLDecoder.decode(s, "UTF-8");
                                    fileUploadHolder.setFileName(fileName);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                bb.recycle();
                            }
                        });
                    }
                }

            }
        });
        // Runs when the request body ends: records the received file as a done row with ReqType 1,
        // keyed by file_location so uploading to the same path replaces the earlier row.
        request.setEndCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception ex) {
                try {
                    //保存上传文件
                    File file = fileUploadHolder.getReceiveFile();
                    Mr_FileServer fileServer = new Mr_FileServer();
                    fileServer.setTitle(file.getName());
                    fileServer.setLocation(file.getPath());
                    fileServer.setFileUri(fileUploadHolder.getRecievedUri());
                    fileServer.setFolderSize(FileUtils.getFileDirSize(file));
                    fileServer.setFileType(file.isDirectory() ? FileType.FOLDER : FileType.FILE);
                    fileServer.setFileMD5(MD5Utils.encryptFileFast(file));
                    fileServer.setState(EnumState.DONE);
                    fileServer.setReqType(1);
                    Map<String , String> where = new HashMap<>();
                    where.put("file_location", fileServer.getLocation());
                    getDatabase().dbReplace(fileServer, where);
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                }
                // Closing the stream flushes buffered bytes and nulls it, which makes /progress
                // report 1.0.
                fileUploadHolder.reset();
                response.end();
            }
        });
    }

    private void doDeleteFiles(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws IOException {
        // The md5 comes from the path after /files/ and is URL-decoded; a failed decode keeps the
        // raw text.
        String md5 = request.getPath().replace("/files/", "");
        //解码md5
        try {
            md5 = URLDecoder.decode(md5, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //查询已分享的所有资源
        Mr_FileServer fileServer = queryUploadFile(md5);
        if (fileServer == null|| !new File(fileServer.getLocation()).exists()) {
            response.code(404).send("Not found!");
            return;
        }

        File file = new File(fileServer.getLocation());
        if(!file.exists()) {
            response.code(404).send("Not found!");
            return;
        }

        //删除文件
        if(file.isFile()) {
            // The extension is taken from the name, or the whole name when it has none; "etc" and
            // "conf" are refused with 403, so "app.conf" and a file named "etc" stay.
            String format = FileUtils.getFileFormat(file.getName());
            if(StringUtils.isEmpty(format)) {
                format = file.getName();
            }
            String[] ignoreFolder = {"etc", "conf"};
            if(Arrays.asList(ignoreFolder).contains(format)) {
                response.code(403).send("文件删除失败！无操作权限");
                return;
            }
            // Deletion through the stored content URI is tried first; the plain File.delete runs
            // only when that returns false, and the success message is sent either way.
            if(!StorageUtils.delete(getBaseContext(), fileServer.getFileUri())) {
                file.delete();
            }
            response.send("文件删除成功!"+file.getCanonicalPath());
            return;
        }
        //删除文件夹
        if(file.isDirectory()){
            // Only folders named log, logs, tmp or temp are deleted with their contents; e.g.
            // "logs" is removed while "Music" gets 403.
            String[] ignoreFolder = {"log", "logs", "tmp", "temp", "tmp"};
            if(Arrays.asList(ignoreFolder).contains(file.getName())) {
                FileUtils.deleteDirectory(file);
                response.send("文件夹删除成功!"+file.getCanonicalPath());
            }else {
                response.code(403).send("文件夹删除失败！无操作权限");
            }
        }

    }

    private void doDownloadFiles(AsyncHttpServerRequest request, AsyncHttpServerResponse response) throws IOException {
        // Same lookup as delete: decoded md5, newest matching row, 404 if the row or its path is
        // missing.
        String md5 = request.getPath().replace("/files/","");
        //解码md5
        try {
            md5 = URLDecoder.decode(md5, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        //查询已分享的所有资源
       Mr_FileServer fileServer = queryUploadFile(md5);
        if (fileServer == null|| !new File(fileServer.getLocation()).exists()) {
            response.code(404).send("Not found!");
            return;
        }

        File file = new File(fileServer.getLocation());
        if(!file.exists()) {
            response.code(404).send("Not found!");
            return;
        }
        if(file.isFile()) {
            response.getHeaders().add("Content-Disposition" ,
                    "attachment;filename="+file.getName());
            response.sendFile(file);
            return;
        }
        if(file.isDirectory()) {
            // A non-empty ClientId header sends directories to doExportFolder instead of zipping
            // them.
            String clientId = request.getHeaders().get("ClientId");
            if(StringUtils.isNotEmpty(clientId)) {
                //用户特殊查询以文件夹形式查看
                doExportFolder(request, response);
            }else {
                // The zip is named after the row's title in the app cache and marked for deletion
                // when the process exits.
                String zipFilePath = DirectoryHelper.getAppCacheDir(getBaseContext(), fileServer.getTitle() + ".zip").getCanonicalPath();
                ZipUtil.zip(file.getPath(), zipFilePath);
                File zipFile = new File(zipFilePath);
                response.getHeaders().add("Content-Disposition", "attachment;filename=" + zipFile.getName());
                response.sendFile(zipFile);
                zipFile.deleteOnExit();
            }
            return;
        }

    }

    @Override
    public void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        super.sendOrderedBroadcast(intent, receiverPermission);
    }

    /**
     * Like /folder/list but includes plain files too, returns a JSON array, and does not touch the
     * md5 maps.
     */
    private void doQueryFiles(AsyncHttpServerResponse response) {
        JSONArray jsonArray = new JSONArray();
        List<Mr_FileServer> fileServerList = queryUploadFiles(null);
        for(int i = 0; i< fileServerList.size(); i++) {
            try {
                Mr_FileServer fileServer = fileServerList.get(i);
                //文件
                if(StringUtils.isEmpty(fileServer.getName()) || StringUtils.isEmpty(fileServer.getLocation())) {
                    //未指定分享目录
                    continue;
                }
                File file = new File(fileServer.getLocation());
                if(!file.exists()) {
                    continue;
                }

                String md5 = fileServer.getFileMD5();
                if(StringUtils.isEmpty(md5)) {
                    md5 = MD5Utils.encryptFileFast(file);
                }
                JSONObject jsonObject = jsonFileObject(fileServer, file, md5);
                jsonArray.put(jsonObject);
            }catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }

        }
        response.send(jsonArray.toString());
    }
    /**
     * 模型创建json对象
     * @param fileServer
     * @param file
     * @param md5
     * @return
     */
    private JSONObject jsonFileObject(Mr_FileServer fileServer, File file, String md5) throws JSONException, IOException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(FILESERVER_NAME, file.isDirectory() ? "[文件夹]"+file.getName() : file.getName());
        //计算目录大小
        long size = FileUtils.getDirSize(file);
        DecimalFormat df = new DecimalFormat("0.00");
        if(size > 1024 * 1024 ) {
            jsonObject.put(FILESERVER_SIZE, df.format(size * 1.0f / 1024 / 1024) + "MB");
        }else if(size > 1024 ){
            jsonObject.put(FILESERVER_SIZE, df.format(size * 1.0f / 1024) + "KB");
        }else {
            jsonObject.put(FILESERVER_SIZE, size + "B");
        }
        jsonObject.put(FILESERVER_PATH, file.getPath());
        jsonObject.put(FILESERVER_MD5, md5);
        // length is File.length() of the entry itself, unlike size, which covers the whole tree.
        jsonObject.put(FILESERVER_LENGTH, file.length());
        return jsonObject;
    }

    /**
     * Produces the same JSON fields as the overload above, for entries that have no database row.
     */
    private JSONObject jsonFileObject(File file, String md5) throws JSONException, IOException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(FILESERVER_NAME, file.isDirectory() ? "[文件夹]"+file.getName() : file.getName());
        //计算目录大小
        long size = FileUtils.getDirSize(file);
        DecimalFormat df = new DecimalFormat("0.00");
        if(size > 1024 * 1024 ) {
            jsonObject.put(FILESERVER_SIZE, df.format(size * 1.0f / 1024 / 1024) + "MB");
        }else if(size > 1024 ){
            jsonObject.put(FILESERVER_SIZE, df.format(size * 1.0f / 1024) + "KB");
        }else {
            jsonObject.put(FILESERVER_SIZE, size + "B");
        }
        jsonObject.put(FILESERVER_PATH, file.getPath());
        jsonObject.put(FILESERVER_MD5,  md5);
        jsonObject.put(FILESERVER_LENGTH, file.length());
        return jsonObject;
    }

    /**
     * State of one upload: the target file or content URI, its buffered output stream and a
     * running byte count.
     */
    public class FileUploadHolder {

        private String fileName;
        private File recievedFile;
        private Uri recievedUri;
        /**
         * Bytes received since the name was set, counted even when no stream is open.
         */
        private long totalSize;
        /**
         * Null before a name arrives, after reset, or when opening the target failed; /progress
         * treats null as finished.
         */
        private BufferedOutputStream fileOutPutStream;

        public BufferedOutputStream getFileOutPutStream() {
            return fileOutPutStream;
        }

        /**
         * Resets the byte count and opens the target; any failure goes to CrashHandler and leaves
         * the stream null, so later writes are only counted.
         */
        public void setFileName(String fileName) {
            this.fileName = fileName;
            totalSize = 0;
            try {
                // Below Android Q the file goes straight into the download directory; names
                // resolving outside it, such as "../a.txt", are refused.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q){
                    File downloadDir = new File(String.valueOf(DirectoryHelper.getDownloadDir(getBaseContext())));
                    File target = new File(downloadDir, this.fileName);
                    if (!isInsideFolder(downloadDir, target)) {
                        recievedFile = null;
                        fileOutPutStream = null;
                        throw new IOException("Invalid file name: " + this.fileName);
                    }
                    recievedFile = target;
                    fileOutPutStream = new BufferedOutputStream(new FileOutputStream(recievedFile));
                }else {
                    // On Q and later a public Download entry under "AppData" is inserted through
                    // StorageUtils, its real path is kept for the database row, and bytes go
                    // through the ContentResolver stream.
                    recievedUri = StorageUtils.getDownloadPublicFileInsertUri(getBaseContext(), "AppData", fileName);
                    recievedFile = new File(StorageUtils.getRealPathFromURI(getBaseContext(), recievedUri));
                    fileOutPutStream = new BufferedOutputStream(getContentResolver().openOutputStream(recievedUri));
                }
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }

        /**
         * Compares canonical paths with a trailing separator: for /sdcard/Download,
         * "/sdcard/Download/a.txt" passes while "/sdcard/a.txt" and "/sdcard/Download2/a.txt" do
         * not.
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String folderPath = folder.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
            return filePath.startsWith(prefix);
        }

        public File getReceiveFile() {
            return recievedFile;
        }

        public Uri getRecievedUri() {
            return recievedUri;
        }

        /**
         * Closes and drops the stream but keeps the file name, so /progress can still match and
         * report 1.0 after the upload ends.
         */
        public void reset(){
            if (fileOutPutStream != null) {
                try {
                    fileOutPutStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            fileOutPutStream = null;
        }


        /**
         * Write failures are printed and skipped; the count grows by the chunk length whether or
         * not anything was written.
         */
        public void write(byte[] byteArray) {
            if (fileOutPutStream != null) {
                try {
                    fileOutPutStream.write(byteArray);
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            totalSize = totalSize + byteArray.length;

        }
    }
}
