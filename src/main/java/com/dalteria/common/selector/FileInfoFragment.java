/*
 * Shows a selectable list of files in one of five modes chosen by fileType: mode 0 browses folders
 * one level at a time, starting at the external storage root, and modes 1 to 4 show APK, image,
 * audio or video files gathered by FileUtils. Loading runs as an AsyncTask on a shared thread
 * pool. The task turns each FileInfo into an attribute map and hands the list to a callback, which
 * posts to the UI thread to build a fresh DefaultRecyclerViewAdapter. Selection state lives in
 * static methods of FileSelectorActivity: clicks and check boxes add or remove entries there, and
 * binding reads it back to draw ticks. The layout manager, row layout and divider are each chosen
 * from the same fileType value.
 */
package com.dalteria.common.selector;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.dalteria.common.utils.AnimationUtils;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.common.widgets.filechooser.TouchCheckBox;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.core.DefaultRecyclerViewAdapter;
import com.dalteria.myblechat.core.DirectoryHelper;
import com.dalteria.myblechat.core.IViewAdapter;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.dalteria.myblechat.ext.MrRecyclerFragment;
import com.dalteria.myblechat.utils.DateUtils;
import com.dalteria.myblechat.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class FileInfoFragment extends MrRecyclerFragment implements OnFragmentInteractionListener {
    /**
     * One pool of five threads, shared through this static field by every instance, runs the
     * file-loading tasks.
     */
    public static Executor MAIN_EXECUTOR = Executors.newFixedThreadPool(5);

    /**
     * Mode selector: 0 is the folder browser, 1 APK, 2 images, 3 audio, 4 video. Any other value
     * loads nothing and uses the base adapter's layout.
     */
    protected int fileType; // 文件类型

    /**
     * The load task assigned in refreshAdapter. canRefresh checks it, and onDestroy cancels it.
     */
    GetFileInfoListTask getTask;

    public FileInfoFragment(int fileType) {
        super();
        this.fileType = fileType;
    }

    @Override
    public int getMainResourceId() {
        return R.layout.fragment_funclist_list;
    }

    public void onBackPressed() {
    }

    @Override
    protected boolean canRefresh() {
        // A refresh is allowed only while no load task has been assigned to getTask.
        return getTask == null;
    }

    @Override
    protected void refreshAdapter(final String query) {
        GetFileInfoListCallBack callback = new GetFileInfoListCallBack() {

            @Override
            public void onFinish(final List<Map<String, String>> dataMapList) {
                // onFinish is called from the background thread, so the host activity may already
                // be gone or finishing. In that case the result is dropped rather than touching
                // dead views.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                // The RecyclerView may only be changed on the main thread, so the adapter swap and
                // title update are posted there.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setupRecyclerViewAdapter(dataMapList, query); // 通知更新数据
                        refreshActionBarTitle();
                    }
                });
            }
        };
        // The task is started with no parameters. The query reaches setupRecyclerViewAdapter
        // through the callback's closure, not through the task.
        getTask = new GetFileInfoListTask(callback);
        getTask.executeOnExecutor(MAIN_EXECUTOR);
    }

    /**
     * Invoked once per task, on the worker thread, with the attribute maps of the loaded files.
     */
    interface GetFileInfoListCallBack {
        void onFinish(List<Map<String, String>> dataMapList);
    }

    @Override
    public String getPageSubTitle() {
        // The adapter stays null until the first load has delivered its list, so until then the
        // subtitle shows a loading text.
        if (recyclerView.getAdapter() == null) {
            return "正在加载...";
        }
        return super.getPageSubTitle();
    }

    /**
     * Delivers its result through the callback at the end of doInBackground rather than in
     * onPostExecute. The callback must therefore handle the switch to the UI thread itself.
     */
    class GetFileInfoListTask extends AsyncTask<String, Integer, List<FileInfo>> {
        List<FileInfo> sFileInfoList = null;
        GetFileInfoListCallBack callback;

        public GetFileInfoListTask(GetFileInfoListCallBack callback) {
            this.callback = callback;
        }

        @Override
        protected List<FileInfo> doInBackground(String... params) {
            // Mode 0 lists only the top level of external storage, with the back row first. Modes
            // 1 to 4 first collect files whose names end with the given suffixes, then pass that
            // list through getDetailFileInfos with the mode number.
            if (fileType == 0) {
                File root = Environment.getExternalStorageDirectory();// 获取手机根目录
                sFileInfoList = getFileList(root);
            } else if (fileType == 1) {
                String[] format = {".apk"};
                sFileInfoList = FileUtils.getSpecificTypeFiles(getContext(), format);
                sFileInfoList = FileUtils.getDetailFileInfos(getContext(), sFileInfoList, 1);
            } else if (fileType == 2) {
                String[] format = {".jpg", ".gif", ".png", "jpeg"};
                sFileInfoList = FileUtils.getSpecificTypeFiles(getContext(), format);
                sFileInfoList = FileUtils.getDetailFileInfos(getContext(), sFileInfoList, 2);
            } else if (fileType == 3) {
                String[] format = {".mp3", ".flac"};
                sFileInfoList = FileUtils.getSpecificTypeFiles(getContext(), format);
                sFileInfoList = FileUtils.getDetailFileInfos(getContext(), sFileInfoList, 3);
            } else if (fileType == 4) {
                String[] format = {".mp4"};
                sFileInfoList = FileUtils.getSpecificTypeFiles(getContext(), format);
                sFileInfoList = FileUtils.getDetailFileInfos(getContext(), sFileInfoList, 4);
            }

            // The map list is built even when sFileInfoList is null, for example for an unknown
            // fileType. The callback then receives an empty list and the adapter shows no rows.
            if (callback != null) {
                List<Map<String, String>> dataMapList = new ArrayList<>();
                if (sFileInfoList != null) {
                    for (int i = 0; i < sFileInfoList.size(); i++) {
                        dataMapList.add(sFileInfoList.get(i).getAttributeMap());
                    }
                }
                callback.onFinish(dataMapList);
            }
            return sFileInfoList;
        }
    }

    /**
     * Each call installs a brand-new adapter over the given maps. Folder navigation in mode 0
     * replaces the whole list this way instead of changing the old adapter.
     */
    protected void setupRecyclerViewAdapter(final List<Map<String, String>> list, final String query) {
        recyclerView.setAdapter(new DefaultRecyclerViewAdapter(getActivity(), list, new DefaultRecyclerViewAdapter.RecyclerItemCallBack() {
            @Override
            public void onClick(View view, Map<String, String> data, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // In mode 0 a click navigates between folders. In modes 1 to 4 a click toggles the
                // file's selection.
                if (fileType == 0) {
                    onFileClick(query, data, position);
                } else if (fileType == 1) {
                    onItemClick(view, data, position, fileType);
                } else if (fileType == 2) {
                    onItemClick(view, data, position, fileType);
                } else if (fileType == 3) {
                    onItemClick(view, data, position, fileType);
                } else if (fileType == 4) {
                    onItemClick(view, data, position, fileType);
                }
                // After the click has been handled, the same map goes back to the adapter for this
                // position.
                holder.getAdapter().updateItem(position, data);
            }

            @Override
            public boolean onLongClick(View view, Map<String, String> data, DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }

            @Override
            public void update(Map<String, String> map, int position) {
            }

        }) {

            @Override
            public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return super.onCreateViewHolder(parent, viewType);
            }

            @Override
            public int getResourceId() {
                // Row layout per mode. Any fileType outside 0 to 4 falls back to the base
                // adapter's layout.
                if (fileType == 0) {
                    return R.layout.recycler_list_file;
                } else if (fileType == 1) {
                    return R.layout.item_apk;
                } else if (fileType == 2) {
                    return R.layout.item_jpg;
                } else if (fileType == 3) {
                    return R.layout.item_mp3;
                } else if (fileType == 4) {
                    return R.layout.item_mp4;
                }
                return super.getResourceId();
            }

            @Override
            public void onBindViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, int position) {
                super.onBindViewHolder(holder, position);
                // The row's map is turned back into a FileInfo, and a File for its path supplies
                // size, date and directory status at bind time.
                final Map<String, String> data = this.getData(position);
                final FileInfo fileInfo = new FileInfo(data);
                File f = new File(fileInfo.getFilePath());

                if (fileType == 0) {
                    setText(holder, R.id.fileName, fileInfo.getName());
                    if (f.isDirectory()) {
                        // A folder shows its entry count, so a folder with 3 entries shows "(3)".
                        // If listFiles returns null, as for an unreadable folder, it shows "(0)".
                        setText(holder, R.id.timeSize, "(" + (f.listFiles() != null ? f.listFiles().length : 0) + ")");
                    } else {
                        // A plain file shows "formatted size, last-modified time", the time in
                        // yyyy-MM-dd HH:mm:ss form.
                        StringBuffer sb = new StringBuffer();
                        sb.append(Formatter.formatFileSize(context, f.length()));
                        sb.append(", ");
                        sb.append(DateUtils.formatLastModified(f.lastModified(), "yyyy-MM-dd HH:mm:ss"));
                        setText(holder, R.id.timeSize, sb.toString());
                    }

                    // Only layouts that contain a TouchCheckBox with id isSelect get the selection
                    // box.
                    if (holder.mView.findViewById(R.id.isSelect) instanceof TouchCheckBox) {
                        TouchCheckBox isSelect = (TouchCheckBox) holder.mView.findViewById(R.id.isSelect);

                        // Recycled rows must take their check state from the shared selection, not
                        // from the view's earlier state.
                        isSelect.setSelected(FileSelectorActivity.isExist(fileInfo));
                        isSelect.setOnCheckedChangeListener(new TouchCheckBox.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(View v, boolean isChecked) {
                                // Position 0 is always the back row added by getFileList, so
                                // checking it never changes the selection.
                                if (position != 0) {
                                    if (FileSelectorActivity.isExist(fileInfo)) {
                                        FileSelectorActivity.delFileInfo(fileInfo);
                                        updateSelectedView();
                                    } else {
                                        FileSelectorActivity.addFileInfo(fileInfo);
                                        // Only adding a file plays the fly-to animation, from the
                                        // row icon to the activity's selected view. It is skipped
                                        // when either view is missing.
                                        View draweeView = holder.mView.findViewById(R.id.fileIcon);
                                        View endView = updateSelectedView();
                                        if (draweeView != null && endView != null) {
                                            AnimationUtils.setAddTaskAnimation(getActivity(), draweeView, endView, null);
                                        }
                                    }
                                }
                            }
                        });
                    }

                    // The back row is drawn in dark green and shows the shortened path of the
                    // current folder, taken from its extra field. Other rows are reset to black
                    // because holders are reused.
                    if (position == 0) {
                        setTextColor(holder, R.id.fileName, R.color.darkgreen);
                        setText(holder, R.id.timeSize, DirectoryHelper.shortPath(fileInfo.getExtra()));
                    } else {
                        setTextColor(holder, R.id.fileName, R.color.black);
                    }
                } else if (fileType == 1) {
                    // The APK's icon is read from the package file and converted to a Bitmap.
                    // icon_apk shows while Glide loads it.
                    setImageBitmap(holder, R.id.iv_shortcut, FileUtils.drawableToBitmap(FileUtils.getApkThumbnail(context, fileInfo.getFilePath())), R.mipmap.icon_apk);
                    setText(holder, R.id.tv_name, fileInfo.getName());
                    StringBuffer sb = new StringBuffer();
                    sb.append(Formatter.formatFileSize(context, f.length()));
                    sb.append(", ");
                    sb.append(DateUtils.formatLastModified(f.lastModified(), "yyyy-MM-dd HH:mm:ss"));
                    setText(holder, R.id.timeSize, sb.toString());
                    setText(holder, R.id.tv_size, sb.toString());
                    holder.mView.findViewById(R.id.iv_ok_tick).setVisibility(View.VISIBLE);
                } else if (fileType == 2) {
                    // Images are loaded by Glide straight from the stored filePath,
                    // center-cropped, with icon_jpg as placeholder.
                    Glide.with(FileInfoFragment.this.getContext())
                            .load(data.get("filePath"))
                            .centerCrop().placeholder(R.mipmap.icon_jpg)
                            .crossFade()
                            .into((ImageView) holder.mView.findViewById(R.id.iv_shortcut));
                } else if (fileType == 3) {
                    setText(holder, R.id.tv_name, fileInfo.getName());
                    StringBuffer sb = new StringBuffer();
                    sb.append(Formatter.formatFileSize(context, f.length()));
                    sb.append(", ");
                    sb.append(DateUtils.formatLastModified(f.lastModified(), "yyyy-MM-dd HH:mm:ss"));
                    setText(holder, R.id.timeSize, sb.toString());
                    setText(holder, R.id.tv_size, sb.toString());
                } else if (fileType == 4) {
                    // The video thumbnail is created while binding, and icon_mp4 serves as
                    // placeholder.
                    setImageBitmap(holder, R.id.iv_shortcut,
                            ScreenshotUtils.createVideoThumbnail(fileInfo.getFilePath()),
                            R.mipmap.icon_mp4);
                    setText(holder, R.id.tv_name, fileInfo.getName());
                    StringBuffer sb = new StringBuffer();
                    sb.append(Formatter.formatFileSize(context, f.length()));
                    sb.append(", ");
                    sb.append(DateUtils.formatLastModified(f.lastModified(), "yyyy-MM-dd HH:mm:ss"));
                    setText(holder, R.id.timeSize, sb.toString());
                    setText(holder, R.id.tv_size, sb.toString());
                }

                // For every layout that has a tick view, the tick reflects current selection. GONE
                // must be set explicitly because a reused row may still show an earlier tick.
                if (holder.mView.findViewById(R.id.iv_ok_tick) != null) {
                    if (FileSelectorActivity.isExist(fileInfo)) {
                        holder.mView.findViewById(R.id.iv_ok_tick).setVisibility(View.VISIBLE);
                    } else {
                        holder.mView.findViewById(R.id.iv_ok_tick).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public boolean onBindImageViewHolder(DefaultRecyclerViewAdapter.ViewHolder holder, Map<String, String> data) {
                // In mode 0 the icon is chosen in this order: the "../" back row, folder, image,
                // video, music, then generic file. The "../" test comes first so the back row
                // never gets a folder icon. Returning true marks the image as handled; other modes
                // defer to the base adapter.
                if (fileType == 0) {
                    File f = new File(data.get("filePath"));
                    if ("../".equals(data.get("filePath"))) {
                        Glide.with(FileInfoFragment.this.getContext())
                                .load(R.drawable.selector_return)
                                .error(R.drawable.ic_launcher)
                                .fitCenter()
                                .into((ImageView) holder.mView.findViewById(R.id.fileIcon));

                    } else if (f.isDirectory()) {
                        Glide.with(FileInfoFragment.this.getContext())
                                .load(R.drawable.selector_folder)
                                .error(R.drawable.ic_launcher)
                                .fitCenter()
                                .into((ImageView) holder.mView.findViewById(R.id.fileIcon));

                    } else if (FileUtils.isImageFile(f)) {
                        Glide.with(FileInfoFragment.this.getContext())
                                .load(R.drawable.selector_picture)
                                .error(R.drawable.ic_launcher)
                                .fitCenter()
                                .into((ImageView) holder.mView.findViewById(R.id.fileIcon));
                    } else if (FileUtils.isVideoFile(f)) {
                        Glide.with(FileInfoFragment.this.getContext())
                                .load(R.drawable.selector_movie)
                                .error(R.drawable.ic_launcher)
                                .fitCenter()
                                .into((ImageView) holder.mView.findViewById(R.id.fileIcon));
                    } else if (FileUtils.isMusicFile(f)) {
                        Glide.with(FileInfoFragment.this.getContext())
                                .load(R.drawable.selector_music)
                                .error(R.drawable.ic_launcher)
                                .fitCenter()
                                .into((ImageView) holder.mView.findViewById(R.id.fileIcon));
                    } else {
                        Glide.with(FileInfoFragment.this.getContext())
                                .load(R.drawable.selector_file)
                                .error(R.drawable.ic_launcher)
                                .fitCenter()
                                .into((ImageView) holder.mView.findViewById(R.id.fileIcon));
                    }

                    return true;
                }
                return super.onBindImageViewHolder(holder, data);
            }

            // Despite its name, dataId is the Bitmap to show. Nothing happens when the view is
            // missing or is not an ImageView.
            private void setImageBitmap(ViewHolder holder, int viewId, Bitmap dataId, int defaultImg) {
                if (holder.mView.findViewById(viewId) instanceof ImageView) {
                    Glide.with(FileInfoFragment.this.getContext())
                            .load(dataId)
                            .centerCrop()
                            .placeholder(defaultImg)
                            .crossFade()
                            .into((ImageView) holder.mView.findViewById(viewId));
                }
            }

            // A null value is shown as an empty string. Rows without a matching TextView are
            // skipped.
            private void setText(DefaultRecyclerViewAdapter.ViewHolder holder, int viewId, String value) {
                if (holder.mView.findViewById(viewId) instanceof TextView) {
                    ((TextView) holder.mView.findViewById(viewId)).setText(value == null ? "" : value);
                }
            }

            private void setTextColor(DefaultRecyclerViewAdapter.ViewHolder holder, int viewId, int colorId) {
                if (holder.mView.findViewById(viewId) instanceof TextView) {
                    // colorId is a color resource id, resolve it to the actual color
                    ((TextView) holder.mView.findViewById(viewId)).setTextColor(ContextCompat.getColor(holder.mView.getContext(), colorId));
                }
            }
        });
    }

    @Override
    public void titleBarDoubleClick() {
        // Posted so the positions are read after the RecyclerView has laid out. Run at the top
        // with a stored position above 0, it jumps back to that position; in every other case it
        // jumps to the top.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int itemRef = FileInfoFragment.this.getVertScrollPosition();
                int pos = FileInfoFragment.super.findFirstVisibleItemPosition();
                if (pos == 0 && itemRef > 0) {
                    FileInfoFragment.this.recyclerView.scrollToPosition(itemRef);
                } else {
                    FileInfoFragment.this.recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    @Override
    protected void setupRecyclerView(RecyclerView recyclerView) {
        // Lists for folders, audio and video, and four-column grids for APKs and images.
        if (fileType == 0) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else if (1 == fileType) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        } else if (2 == fileType) {
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 4));
        } else if (3 == fileType) {
             recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else if (4 == fileType) {
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        // Row size does not depend on adapter contents, which lets the RecyclerView skip some
        // re-measuring when items change.
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public RecyclerView.ItemDecoration getItemDecoration() {
        // The second argument is the DividerItemDecoration orientation: 1 is VERTICAL, for lists,
        // and 0 is HORIZONTAL, for the two grid modes.
        if (fileType == 0) {
            return new DividerItemDecoration(getContext(), 1);
        } else if (1 == fileType) {
            return new DividerItemDecoration(getContext(), 0);
        } else if (2 == fileType) {
            return new DividerItemDecoration(getContext(), 0);
        } else if (3 == fileType) {
            return new DividerItemDecoration(getContext(), 1);
        } else if (4 == fileType) {
            return new DividerItemDecoration(getContext(), 1);
        }
        return new DividerItemDecoration(getContext(), 1);
    }

    /**
     * 得到文件列表，首项为返回上一级
     */
    protected List<FileInfo> getFileList(File f) {
        // A null or unreadable folder gives an empty list with no back row. onFileClick returns
        // early for such folders, so it never installs this empty list.
        if (f == null || f.listFiles() == null) {
            return new ArrayList<>();
        }
        List<FileInfo> fileList = new ArrayList<FileInfo>();
        try {
            File[] files = f.listFiles();
            if (files != null && files.length != 0) {
                // Entries are sorted by pathname before filtering.
                Arrays.sort(files);
                // 得到所有文件及文件夹信息
                for (File rr : files) {
                    // Names starting with a dot are left out, so ".thumbs" never appears.
                    if (!rr.getName().startsWith(".")) { // 去掉.XXXX隐藏文件
                        FileInfo fi = new FileInfo();
                        fi.setName(rr.getName());
                        fi.setFilePath(rr.getPath());
                        fi.setFileType(0);
                        fileList.add(fi);
                    }
                }
            }
        } finally {
            // Because this runs in finally, the back row is added at index 0 even if listing fails
            // partway. Its extra holds the listed folder's path, which onFileClick uses to find
            // the parent. For example, listing /sdcard with DCIM, .cache and Music yields [back
            // row (extra /sdcard), DCIM, Music].
            FileInfo fi = new FileInfo();
            fi.setName("点击返回上一级");
            fi.setFilePath("../");
            fi.setExtra(f.getPath());
            fileList.add(0, fi);
        }
        return fileList;
    }

    protected void onFileClick(String query, Map<String, String> data, int position) {
        // The back row resolves to the parent of the folder in its extra. Any other row resolves
        // to its own path. At the filesystem root the parent is null, so the return below keeps
        // the list.
        final File f = ("../".equals(data.get("filePath")) ? new File(data.get("extra")).getParentFile() : new File(data.get("filePath")));
        // A plain file, or a folder that cannot be read, leaves the list as it is.
        if (f == null || f.listFiles() == null) {
            return;
        }

        // The new folder is listed directly in the click handler, not through GetFileInfoListTask.
        List<FileInfo> list = getFileList(f);
        List<Map<String, String>> dataMapList = new ArrayList<>();
        if (list != null) {

            for (int i = 0; i < list.size(); i++) {
                dataMapList.add(list.get(i).getAttributeMap());
            }
        }

        // The query is passed through unchanged so later clicks in the new list keep it.
        setupRecyclerViewAdapter(dataMapList, query); // 通知更新数据
    }

    /**
     * Toggles a file's selection in FileSelectorActivity's shared store. The row is rebuilt as a
     * FileInfo from its map, and isExist decides whether it is removed or added.
     */
    protected void onItemClick(View view, Map<String, String> data, int position, int fileType) {
        final FileInfo fileInfo = new FileInfo(data);

        if (FileSelectorActivity.isExist(fileInfo)) {
            FileSelectorActivity.delFileInfo(fileInfo);
            // Removing a file only refreshes the selected view, with no animation.
            updateSelectedView();
        } else {
            FileSelectorActivity.addFileInfo(fileInfo);

            // On add, the thumbnail view is animated toward the activity's selected view. The
            // animation is skipped if the row has no iv_shortcut or the host gives no target view.
            View draweeView = view.findViewById(R.id.iv_shortcut);
            View endView = updateSelectedView();
            // 加入动画
            if (draweeView != null && endView != null) {
                AnimationUtils.setAddTaskAnimation(getActivity(), draweeView, endView, null);
            }
        }
    }

    /**
     * Returns the host's selected view and gives it a chance to update. It returns null when the
     * fragment is detached or hosted by another activity, which turns off the add animation.
     */
    private View updateSelectedView() {
        if (getActivity()!=null && getActivity() instanceof FileSelectorActivity) {
            return ((FileSelectorActivity)getActivity()).getSelectedView();
        }
        return null;
    }

    /**
     * Lets outside code make the current adapter refresh its items. Nothing happens before the
     * first adapter is installed or when the adapter is not an IViewAdapter.
     */
    public void updateFileInfoAdapter() {
        if (recyclerView != null && recyclerView.getAdapter() instanceof IViewAdapter) {
            ((IViewAdapter)recyclerView.getAdapter()).refreshItems();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (getTask != null) {
            // cancel(true) may interrupt the worker. If the task still reaches its callback, the
            // activity check in onFinish drops the result.
            getTask.cancel(true);
        }
    }
}
