/*
 * Receives files that other apps share through ACTION_SEND or ACTION_SEND_MULTIPLE, builds an
 * Mr_FileServer record for each shared Uri and writes it to the database through DataBaseProxy.
 * onCreate hides the window, passes each stream to doAddFileServer and calls finish on every path,
 * so nothing stays on screen; the debug helpers log intent details along the way.
 */
package com.dalteria.share.fileserver;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.dalteria.common.utils.MD5Utils;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.app.LogHandler;
import com.dalteria.myblechat.db.DataBaseProxy;
import com.dalteria.myblechat.utils.DateUtils;
import com.dalteria.myblechat.utils.FileUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 将其它应用分享的文件添加到文件共享中
 */
public class SendToFileServerActivity extends AddUrlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A single share needs both an EXTRA_STREAM Uri and a MIME type; without either nothing is
        // stored and no toast appears, but the activity still finishes.
        if(Intent.ACTION_SEND.equals(getIntent().getAction())){
            // “Send a single piece of content.”
            debug(getIntent());
            setVisible(false);
            // 处理分享的文件
            String type = getIntent().getType();
            Uri streamData = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
            CharSequence emailExtra = getIntent().getCharSequenceExtra(Intent.EXTRA_TEXT);
            if(streamData != null && type != null){
                try {
                    debug(streamData.getPath());
                    // The success toast is skipped when adding throws, because the exception jumps
                    // past it to the crash handler.
                    doAddFileServer(emailExtra, streamData);
                    ToastUtils.show(this, "已添加到文件共享列表中!");
                } catch (IOException e) {
                    CrashHandler.getInstance().handleException(e);
                }
            }
        }
        else if(Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())){
            // “Send multiple pieces of content.”
            setVisible(false);
            // 处理分享的文件
            String type = getIntent().getType();
            ArrayList<Uri> streams = getIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if(streams != null && streams.size() > 0 && type != null){
                for (Uri uri : streams){
                    // Each Uri has its own try, so a failing file is reported and the loop goes
                    // on; the toast afterwards appears even if every file failed.
                    try {
                        doAddFileServer("", uri);
                    } catch (IOException e) {
                        CrashHandler.getInstance().handleException(e);
                    }
                }
                ToastUtils.show(this, "已添加到文件共享列表中!");
            }
        }
        // Called on every normal path through onCreate, including actions neither branch handles,
        // so the invisible activity closes right away.
        finish();
    }

    public void doAddFileServer(CharSequence remark, Uri data) throws IOException {
            Mr_FileServer mrFileServer = new Mr_FileServer();
            // The path from FileUtils.getPath supplies the title, location, size and MD5;
            // File.length() returns 0 when no file exists at that path.
            File file = new File(FileUtils.getPath(this, data));
            mrFileServer.setTitle(file.getName());
            mrFileServer.setLocation(file.getPath());
            mrFileServer.setFileUri(data);
            mrFileServer.setWebSrc("本机");
            mrFileServer.setFolderSize(file.length());
            mrFileServer.setFileMD5(MD5Utils.encryptFileFast(file));
            mrFileServer.setUpdateTime(DateUtils.getCurrentTime());

            // The key map names the md5 value and is passed to dbReplace together with the record.
            Map<String, String> unionKeyMap = new HashMap<>();
            unionKeyMap.put("md5", mrFileServer.getFileMD5());
            LogHandler.getInstance().debug("文件分享:"+ mrFileServer.getAttributeMap());
            DataBaseProxy.getInstance(this).dbReplace(mrFileServer, unionKeyMap);
    }

    public void debugBundle(Bundle bundle){
        System.out.println(bundle);
    }

    public void debug(Object o){
        LogHandler.getInstance().debug(String.valueOf(o));
    }

    public void debug(Intent intent){
        StringBuffer buffer = new StringBuffer();
        buffer.append("getType()=").append(intent.getType()).append("; ");
        buffer.append("getExtras()=").append(intent.getExtras()).append("; ");
        LogHandler.getInstance().debug("文件发送:" + buffer.toString());
    }
}
