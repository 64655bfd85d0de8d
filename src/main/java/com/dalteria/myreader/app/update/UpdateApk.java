/*
 * Fetches a small text document, the update manifest, over HTTP and returns it as a string.
 * UpdateApkTask calls it from a background thread with either the configured address or the
 * default one, and the constants here name the preference keys and addresses the update flow
 * shares.
 */
package com.dalteria.myreader.app.update;

import android.content.Context;

import com.dalteria.myreader.core.RefererMapping;

import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdateApk {
    public static String PREFERENCE_LASTMODIFIED = "preference_lastmodified";
    public static String UPDATE_VERSION = "update_version";
    public static String VERSIONCODE = "VersionCode";
    public static String PREFERENCEHOST_JSON_URL =
            "https://github.com/example-dev/repository/releases/download/MyBLEChat/PreferenceHost.json";
    public static final String UPDATE_URL = "https://github.com/example-dev/repository/releases/download/MyBLEChat/Version.json";

    /**
     * Blocks until the whole body is read, so it must not run on the main thread. A network
     * failure or a timeout (20 seconds to connect, 20 to read) propagates to the caller.
     */
    public static String getJsonFromUrl(Context context, String url) throws Exception {
        //1.创建OkHttpClient对象
        OkHttpClient mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .build();
        //2.创建Request
        Request request = new Request.Builder()
                .url(url)
                .addHeader("User-Agent", RefererMapping.getUserAgent(context))
                .addHeader("Referer", RefererMapping.getReferer(url))
                .tag("TAG")
                .build();
        //3.新建一个call对象
        Call call = mOkHttpClient.newCall(request);
        //4.同步执行请求
        Response response = call.execute();
        byte[] jsonsource = response.body().bytes();
        // The body is decoded as UTF-8 whatever charset the server declares.
        return new String(jsonsource, "utf-8");
    }
}
