/*
 * Shows the paths of FileSelectorActivity's picked files in a dialog titled with their count; a
 * tap removes that file and broadcasts the change.
 */
package com.dalteria.common.selector;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The files picked so far; a tap on one drops it from the pick.
 */
public class ShowSelectedFileInfoDialog {
    private final Activity activity;

    public ShowSelectedFileInfoDialog(Activity activity) {
        this.activity = activity;
    }

    public void show() {
        // A copy, so the tapped index still points at the right entry while the map changes.
        final List<FileInfo> picked = new ArrayList<>(FileSelectorActivity.getFileInfoMap().values());
        String[] names = new String[picked.size()];
        for (int i = 0; i < names.length; i++) names[i] = picked.get(i).getFilePath();
        new AlertDialog.Builder(activity)
                .setTitle("已选择 " + picked.size() + " 个文件")
                .setItems(names, (dialog, which) -> {
                    FileSelectorActivity.delFileInfo(picked.get(which));
                    // Lets SeletedFileListChangedBroadcastReceiver subclasses refresh.
                    activity.sendBroadcast(new Intent("ACTION_CHOOSE_FILE_LIST_CHANGED"));
                })
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
