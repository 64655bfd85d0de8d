package com.dalteria.common.widgets.filechooser;

import java.io.File;

/**
 * What a file or folder chooser hands back to the screen that opened it.
 */
public interface OnFragmentInteractionListener {
    void onSelectDirectory(String path);

    void onSelectFiles(File[] files);

    void onCancelChooser();
}
