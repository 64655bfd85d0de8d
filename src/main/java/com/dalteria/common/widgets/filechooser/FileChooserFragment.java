package com.dalteria.common.widgets.filechooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.ListView;

import com.dalteria.common.csv.CsvUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Picks files from a folder tree: a tap on a folder opens it, ".." goes up, a tap on a file
 * ticks it. OK hands the ticked files to the callback or, without one, to the activity as an
 * OnFragmentInteractionListener.
 */
public class FileChooserFragment extends DialogFragment {
    protected static final String ARG_CONFIG = "config";
    protected FileChooserConfigCsv config;
    protected File currentDir;
    protected final List<File> files = new ArrayList<>();
    protected final List<File> selected = new ArrayList<>();
    private int operType;
    private String srcFile;
    private Object data;
    private IOnSelectCallBack callBack;
    private String[] filterExtensions;

    public static FileChooserFragment newInstance(FileChooserConfigCsv config) {
        return withConfig(new FileChooserFragment(), config);
    }

    protected static <T extends FileChooserFragment> T withConfig(T fragment, FileChooserConfigCsv config) {
        Bundle args = new Bundle();
        args.putString(ARG_CONFIG, config.toCsv());
        fragment.setArguments(args);
        return fragment;
    }

    public void setOperType(int operType) { this.operType = operType; }
    public int getOperType() { return operType; }
    public void setSrcFile(String srcFile) { this.srcFile = srcFile; }
    public String getSrcFile() { return srcFile; }
    public void setData(Object data) { this.data = data; }
    public Object getData() { return data; }
    public void setCallBack(IOnSelectCallBack callBack) { this.callBack = callBack; }
    public void setFilterExtensions(String... filterExtensions) { this.filterExtensions = filterExtensions; }

    /** 1 where files are picked, 0 where a folder is. */
    protected int selectFileType() {
        return 1;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        config = new FileChooserConfigCsv(CsvUtil.csvToMap(getArguments().getString(ARG_CONFIG)));
        currentDir = new File(config.initialDirectory() == null ? "/" : config.initialDirectory());
        currentDir.mkdirs();
        final ListView list = new ListView(getActivity());
        final FileAdapter adapter = new FileAdapter(getActivity(), files, selectFileType());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = files.get(position);
            if (position == 0 && currentDir.getParentFile() != null) {
                currentDir = currentDir.getParentFile();
            } else if (file.isDirectory()) {
                currentDir = file;
            } else if (!selected.remove(file)) {
                selected.add(file);
            }
            load();
            adapter.notifyDataSetChanged();
            getDialog().setTitle(title());
        });
        load();
        return new AlertDialog.Builder(getActivity())
                .setTitle(title())
                .setView(list)
                .setPositiveButton(android.R.string.ok, (d, which) -> select(result()))
                .setNegativeButton(android.R.string.cancel, (d, which) -> cancel())
                .create();
    }

    protected String title() {
        return currentDir.getPath() + (selected.isEmpty() ? "" : "  [" + selected.size() + "]");
    }

    protected File[] result() {
        return selected.toArray(new File[0]);
    }

    protected void load() {
        files.clear();
        if (currentDir.getParentFile() != null) files.add(new File(currentDir, ".."));
        File[] children = currentDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                if (!config.allowDisplaySystemFile() && file.getName().startsWith(".")) return false;
                if (file.isDirectory()) return true;
                if (selectFileType() != 1) return false;
                if (filterExtensions == null || filterExtensions.length == 0) return true;
                for (String ext : filterExtensions) {
                    if (file.getName().toLowerCase().endsWith(ext.toLowerCase())) return true;
                }
                return false;
            }
        });
        if (children != null) {
            Arrays.sort(children);
            List<File> sorted = new ArrayList<>(Arrays.asList(children));
            if (config.getOrderBy().length > 1 && "desc".equalsIgnoreCase(config.getOrderBy()[1])) Collections.reverse(sorted);
            files.addAll(sorted);
        }
    }

    protected void select(File[] result) {
        if (callBack != null) {
            callBack.onSelect(result);
        } else if (getActivity() instanceof OnFragmentInteractionListener) {
            deliver((OnFragmentInteractionListener) getActivity(), result);
        }
    }

    protected void deliver(OnFragmentInteractionListener listener, File[] result) {
        listener.onSelectFiles(result);
    }

    protected void cancel() {
        if (callBack != null) {
            callBack.onCancel();
        } else if (getActivity() instanceof OnFragmentInteractionListener) {
            ((OnFragmentInteractionListener) getActivity()).onCancelChooser();
        }
    }
}
