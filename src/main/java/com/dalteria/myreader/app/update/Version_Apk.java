package com.dalteria.myreader.app.update;

import java.io.Serializable;

/**
 * The version document at UpdateApk.UPDATE_URL, read with Gson: version is a build stamp such as
 * 202201061200, vcode the versionCode, url the apk's address.
 */
public class Version_Apk implements Serializable {
    private long version;
    private int vcode;
    private String title;
    private String fileName;
    private String changeLog;
    private String url;

    public long getVersion() { return version; }
    public int getVcode() { return vcode; }
    public String getTitle() { return title; }
    public String getFileName() { return fileName; }
    public String getChangeLog() { return changeLog; }
    public String getUrl() { return url; }
}
