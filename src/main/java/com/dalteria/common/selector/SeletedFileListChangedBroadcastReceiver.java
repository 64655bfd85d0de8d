/*
 * Calls the subclass hook for each broadcast carrying ACTION_CHOOSE_FILE_LIST_CHANGED, the action
 * ShowSelectedFileInfoDialog sends after removing a file.
 */
package com.dalteria.common.selector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hears that the picked files changed ("ACTION_CHOOSE_FILE_LIST_CHANGED").
 */
public abstract class SeletedFileListChangedBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other actions are ignored; a null action compares false.
        if ("ACTION_CHOOSE_FILE_LIST_CHANGED".equals(intent.getAction())) {
            onSeletecdFileListChanged();
        }
    }

    public abstract void onSeletecdFileListChanged();
}
