package com.dalteria.common.widgets.filechooser;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalteria.myblechat.R;
import com.dalteria.myblechat.utils.DateUtils;

import java.io.File;

/**
 * One row of a chooser (layout recycler_list_file): icon, name, date and size; the check box
 * shows only where files are picked (selectFileType 1).
 */
public class FileAdapterVu {
    private View view;

    public void init(LayoutInflater inflater, ViewGroup parent) {
        view = inflater.inflate(R.layout.recycler_list_file, parent, false);
    }

    public View getView() {
        return view;
    }

    public void setFileIcon(File file) {
        ((ImageView) view.findViewById(R.id.fileIcon))
                .setImageResource(file.isDirectory() ? R.drawable.selector_folder : R.drawable.selector_file);
    }

    public void setFileName(String name) {
        ((TextView) view.findViewById(R.id.fileName)).setText(name);
    }

    public void setFileSize(File file) {
        String time = DateUtils.formatLastModified(file.lastModified(), "yyyy-MM-dd HH:mm");
        ((TextView) view.findViewById(R.id.timeSize)).setText(file.isDirectory() ? time
                : time + "  " + Formatter.formatFileSize(view.getContext(), file.length()));
    }

    public void selectFileType(int selectFileType) {
        view.findViewById(R.id.isSelect).setVisibility(selectFileType == 1 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.iv_ok_tick).setVisibility(View.GONE);
    }
}
