package com.dalteria.common.widgets.filechooser;

import java.io.File;

/**
 * A chooser's answer to the one caller that set it: the files or folder picked, or a cancel.
 */
public interface IOnSelectCallBack {
    void onSelect(File... files);

    void onCancel();
}
