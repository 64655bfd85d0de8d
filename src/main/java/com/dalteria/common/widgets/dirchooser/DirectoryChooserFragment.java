package com.dalteria.common.widgets.dirchooser;

import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;

import java.io.File;

/**
 * Picks a folder: the chooser's folder tree without files; OK takes the folder on show.
 */
public class DirectoryChooserFragment extends FileChooserFragment {

    public static DirectoryChooserFragment newInstance(FileChooserConfigCsv config) {
        return withConfig(new DirectoryChooserFragment(), config);
    }

    @Override
    protected int selectFileType() {
        return 0;
    }

    @Override
    protected String title() {
        return currentDir.getPath();
    }

    @Override
    protected File[] result() {
        return new File[]{currentDir};
    }

    @Override
    protected void deliver(OnFragmentInteractionListener listener, File[] result) {
        listener.onSelectDirectory(result[0].getAbsolutePath());
    }
}
