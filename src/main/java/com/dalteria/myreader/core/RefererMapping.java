/*
 * Chooses the Referer and User-Agent headers sent with manifest requests and update downloads.
 */
package com.dalteria.myreader.core;

import android.content.Context;

import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myreader.utils.PatternUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP Referer Mapping
 */
public class RefererMapping {
    /**
     * 获取HTTP Referer Url
     */
    public static String getReferer(String imgurl) {
        // Two specific image host domains get fixed values. Any other address is sent as its own
        // Referer, so a manifest URL refers to itself.
        if("sinaimg.cn".equals(PatternUtils.getHostDomain(imgurl))) {
            return "https://m.weibo.cn/";
        } else if("skeimg.com".equals(PatternUtils.getHostDomain(imgurl))) {
            return "no-referrer";
        }
        return imgurl;
    }

    public static String getUserAgent(Context context) {
        if(context == null) {
            return "Mozilla/5.0 (Linux; Android 9; Redmi Note 7 Pro Build/PKQ1.181203.001; wv) AppleWebKit/537.36 (KHTML, like  Gecko) Version/4.0 Chrome/74.0.3729.136 Mobile Safari/537.36";
        }
        // A non-blank User-Agent preference overrides the built-in string. A blank or missing one
        // falls back to that string, as does a null context.
        if(StringUtils.isNotBlank(PreferencesUtils.getString(context, "User-Agent"))) {
            return PreferencesUtils.getString(context, "User-Agent");
        } else {
            return "Mozilla/5.0 (Linux; Android 9; Redmi Note 7 Pro Build/PKQ1.181203.001; wv) AppleWebKit/537.36 (KHTML, like  Gecko) Version/4.0 Chrome/74.0.3729.136 Mobile Safari/537.36";
        }
    }
}
