/*
 * Lists the shared-file rows of the Mr_FileServer table and lets the user add, unshare, delete,
 * tag and share them as links or QR codes pointing at the local web server. refreshAdapter builds
 * a SQL selection from the search text, func_query and tags. It then picks an ORDER BY, limit and
 * offset from filter and preferences, queries the database and passes the rows to
 * setupTimelineRecyclerViewAdapter for binding. New files arrive through okPressed, dkPressed or
 * the FileSelectorActivity result, all ending in doAddFileServer, which stores rows and reloads.
 * Multi-select uses the inherited actionMode and positionSet, and scroll positions and offsets
 * live in preferences under keys built from filter.
 */
package com.dalteria.share.fileserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.rxtools.view.RxQRCode;
import com.dalteria.common.selector.FileInfo;
import com.dalteria.common.selector.FileSelectorActivity;
import com.dalteria.common.utils.DocumentsUtils;
import com.dalteria.common.utils.MD5Utils;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.dialog.SuperDialog;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.common.widgets.filechooser.FileChooserFragment;
import com.dalteria.common.widgets.filechooser.IOnSelectCallBack;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.common.widgets.flowtag.TagAdapter;
import com.dalteria.common.widgets.flowtag.TagManageActivity;
import com.dalteria.myblechat.IconProvicer;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.TimelineRecyclerViewAdapter;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.core.DirectoryHelper;
import com.dalteria.myblechat.core.IViewAdapter;
import com.dalteria.myblechat.db.dao.FileType;
import com.dalteria.myblechat.db.dao.Mr_Dao;
import com.dalteria.myblechat.ext.MrRecyclerFragment;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.utils.DateUtils;
import com.dalteria.myblechat.utils.FileUtils;
import com.dalteria.myblechat.utils.JavaUtils;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myreader.services.WebServerService;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

public class MySharedFragment extends MrRecyclerFragment implements OnFragmentInteractionListener{

    /**
     * Holds the QR dialog most recently built by the long-press menu; each "share QR" tap replaces
     * it.
     */
    protected SuperDialog superDialog;
    /**
     * Same text as the prefix that getScrollPositionKey writes literally, so keys built by either
     * match.
     */
    public final static String OFFLINELIST_VSCROLLPOS = "MyShared_vScrollPos";
    /**
     * Request code for TagManageActivity; onActivityResult uses it to recognise tag edits coming
     * back.
     */
    public final static int REQ_FOR_TAGS = 1040;
    /**
     * Picks the ORDER BY and limit variant in refreshAdapter, and is appended to the
     * "offline_offset" and scroll-position preference keys. Null or blank means the default order,
     * no offset, and restoring the scroll position after binding.
     */
    private String filter;
    /**
     * Search text used by refreshAdapter when it is called with an empty query; when it and tags
     * are both blank, rows tagged #独乐乐# are hidden.
     */
    private String func_query;
    /**
     * A value of 1 makes okPressed open FileSelectorActivity, and its result comes back through
     * REQUEST_CODE_CHOOSER. Any other value uses the FileChooserFragment dialog instead.
     */
    private int chooserType = 1;//1: 用文件选择界面选择文件
    /**
     * Kept in a field so its select and cancel callbacks can dismiss the dialog.
     */
    private DirectoryChooserFragment mDirDialog;
    private FileChooserFragment mFileDialog;

    /**
     * figSch becomes func_query, the default search applied on every refresh that passes no query
     * of its own.
     */
    public MySharedFragment(String filter, String tags, String figSch) {
        this.filter = filter;
        this.tags = tags;
        this.func_query = figSch;
    }

    public MySharedFragment(String filter) {
        this(filter, "", "");
    }

    /**
     * Leaves filter, tags and func_query null; the StringUtils checks treat null as blank, so this
     * gives the unfiltered default listing.
     */
    public MySharedFragment() {}

    /**
     * When non-blank, refreshAdapter adds a tags LIKE clause with the value wrapped in '#',
     * matching one whole stored tag.
     */
    private String tags;

    /**
     * Builds the WHERE clause and its args, chooses the sort, limit and offset, queries the table,
     * optionally re-sorts and filters in memory, and then binds the result. An empty argument
     * falls back to func_query, which is how the delete, clear and add paths reload the full list.
     */
    @Override
    protected void refreshAdapter(String querySqlAndArgs) {
        StringBuffer selection = null;
        String[] selectionArgs = null;

        // Base clause keeps only rows with state 0 and req_type not 1; selectionArgs starts with
        // the single "0" for the first placeholder, and every later clause appends its args in the
        // same order as its '?' marks.
        selection = new StringBuffer(mFormat("({0} = ?) and ({1} <> 1)", "state", "req_type"));
        selectionArgs = new String[]{"0"};

        String query = querySqlAndArgs;
        if (StringUtils.isEmpty(query)){
            query = this.func_query;
        }

        if (StringUtils.isNoneBlank(query)){
            // Each CSV entry becomes its own AND clause, so a row must match every term.
            for (String key : CsvUtil.csvToStringArray(query)) {

                // The key keeps its leading '#', and the pattern adds a trailing one, so "#work"
                // becomes "%#work#%" and matches the whole tag rather than a prefix.
                if (key.startsWith("#")){
                    //搜索标签
                    selection.append(mFormat(" and ({0} like ?)", "tags"));
                    selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}#%", key));
                }else if (PatternUtils.isBetweenBraces(key)){
                    selection.append(mFormat(" and ({0} like ?)", "author"));
                    selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}%", PatternUtils.extractBraces(key)));

                    CharSequence tabName = getTabName();
                    if (tabName != null && !tabName.toString().matches(".*\\[.*\\]$")) {
                        setTabName(String.format("%s[%s]", tabName, "只看作者"));
                    }
                }else{
                    // A plain term may match either title or url, so the same pattern is appended
                    // twice, once for each placeholder.
                    selection.append(mFormat(" and ({0} like ? or {1} like ?)", "title", "url"));
                    selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}%", key));
                    selectionArgs = JavaUtils.append(selectionArgs, mFormat("%{0}%", key));
                }
            }
        }

        if (StringUtils.isNoneBlank(tags)) {
            selection.append(mFormat(" and {0} like ?", "tags"));
            selectionArgs = JavaUtils.append(selectionArgs, mFormat("%#{0}#%", tags));
        }

        // Default sort, kept in orderBy so the preference chain below can fall back to it.
        String order = mFormat("{0} {1}", "updatetime", "DESC");
        String orderBy = mFormat("{0} {1}", "updatetime", "DESC");

        // MyShared_order defaults to true, which means DESC; asc is reused by the filter branches
        // and by OfflineComparator.
        String asc = PreferencesUtils.getBoolean(getContext(), "MyShared_order", true) ? "DESC" : "ASC";
        String prefOrderBy = PreferencesUtils.getString(getContext(), "MyShared_orderby");
        // The size choice casts foldersize to INTEGER so it sorts numerically, not as text; the
        // author choice sorts by websrc.
        if ("title".equals(prefOrderBy)) {
            order = mFormat("{0} {1}", "title", asc);
        } else if ("url".equals(prefOrderBy)) {
            order = mFormat("{0} {1}", "url", asc);
        } else if ("date".equals(prefOrderBy)) {
            order = mFormat("{0} {1}", "updatetime", asc);
        } else if ("create".equals(prefOrderBy)) {
            order = mFormat("{0} {1}", "timestamp", asc);
        } else if ("size".equals(prefOrderBy)) {
            order = mFormat("CAST ({0} AS INTEGER) {1}", "foldersize", asc);
        } else if ("author".equals(prefOrderBy)) {
            order = mFormat("{0} {1}", "websrc", asc);
        } else {
            order = orderBy;
        }
        // Every order string gets a limit here, which matters because SQLite accepts OFFSET only
        // after LIMIT.
        order += " limit 999";

        // -1 means no offset; it is only read from preferences when filter is set.
        int currentOffset=-1;
        if (filter!=null && filter.trim().length()>0){
            String tabName = "";
            // The filter branches are separate ifs compared case-insensitively; latest500 forces
            // DESC whatever MyShared_order says.
            if (filter.equalsIgnoreCase("latest500")) {
                tabName = "最新500条";
                asc = "DESC";
                order = mFormat("{0} DESC limit {1}", "updatetime", 500);
            }

            if (filter.equalsIgnoreCase("byupdate")) {
                tabName = "按更新时间";
                asc = "DESC";
                order = mFormat("{0} {1}", "updatetime", "DESC") + " limit 5001";
            }

            // Always descending by numeric size and capped at 500, independent of asc.
            if (filter.equalsIgnoreCase("biggest500")) {
                tabName = "最大500条";
                order = mFormat("CAST ({0} AS INTEGER) DESC limit {1}", "foldersize", 500);
            }

            // These branches keep the direction from MyShared_order and raise the cap to 5001
            // rows.
            if (filter.equalsIgnoreCase("bycreate")) {
                tabName = "按创建时间";
                order = mFormat("{0} {1}", "timestamp", asc) + " limit 5001";
            }

            if (filter.equalsIgnoreCase("bytitle")) {
                tabName = "按网页标题";
                order = mFormat("{0} {1}", "title", asc) + " limit 5001";
            }

            if (filter.equalsIgnoreCase("byurl")) {
                tabName = "按网页网址";
                order = mFormat("{0} {1}", "url", asc) + " limit 5001";
            }

            if (filter.equalsIgnoreCase("byauthor")) {
                tabName = "按网页来源";
                order = mFormat("{0} {1}", "websrc", asc) + " limit 5001";
            }

            // "viewby" and "*" read the "offline_orderby" preference, not "MyShared_orderby". Only
            // "*" leaves off the 5001 limit ("limit -1" is no limit), and an unmatched preference
            // keeps the default " limit 999" from above.
            if (filter.equalsIgnoreCase("viewby") || filter.equalsIgnoreCase("*") ) {
                // Direction still comes from MyShared_order through asc, while the column comes
                // from offline_orderby.
                prefOrderBy = PreferencesUtils.getString(getContext(), "offline_orderby");
                if ("title".equals(prefOrderBy)) {
                    order = mFormat("{0} {1}", "title", asc);
                    tabName = "按网页标题";
                } else if ("url".equals(prefOrderBy)) {
                    order = mFormat("{0} {1}", "url", asc);
                    tabName = "按网页网址";
                } else if ("date".equals(prefOrderBy)) {
                    order = mFormat("{0} {1}", "updatetime", asc);
                    tabName = "按更新时间";
                } else if ("create".equals(prefOrderBy)) {
                    order = mFormat("{0} {1}", "timestamp", asc);
                    tabName = "按创建时间";
                } else if ("size".equals(prefOrderBy)) {
                    order = mFormat("CAST ({0} AS INTEGER) {1}", "foldersize", asc);
                    tabName = "按文件大小";
                } else if ("author".equals(prefOrderBy)) {
                    order = mFormat("{0} {1}", "websrc", asc);
                    tabName = "按文章博主";
                }
                if (!order.contains(" limit ")){
                    order += "*".equals(filter) ? " limit -1" : " limit 5001";
                }
                // The tab name always ends in "[...]" after this, so the generic suffix step below
                // leaves it unchanged for these filters.
                setTabName(String.format("%s[%s]", "已离线", tabName));
            }

             // The tag text is only shown if the current tab name has no bracketed suffix yet.
             if (StringUtils.isNoneBlank(tags)) {
                tabName += String.format("标签:%s", tags);
            }

            CharSequence tabNameSequence = getTabName();
            // The regex guard means a suffix is added once; later refreshes see the trailing "]"
            // and skip it.
            if (tabNameSequence != null && !tabNameSequence.toString().matches(".*\\[.*\\]$")) {
                setTabName(String.format("%s[%s]", tabNameSequence, tabName));
            }

            // Per-filter offset; a negative value adds nothing. With offset 20, order becomes e.g.
            // "updatetime DESC limit 999 OFFSET 20", and the toast below reports item 21.
            currentOffset = PreferencesUtils.getInt(getContext(), "offline_offset" + filter);
            if (currentOffset >= 0){
                order += " OFFSET " + currentOffset;
            }
            // Cleared so the in-memory size sort below runs only for unfiltered lists.
            prefOrderBy = "";
        }

        List<Map<String, String>> mValues = getDatabase().dbQuery(Mr_FileServer.TABLE_NAME, selection, selectionArgs, order);
        //排序，可以启用按文件大小排序功能
        try {
            // Only the "size_safe" preference value re-sorts in memory, using OfflineComparator,
            // which also understands sizes stored as non-numeric strings.
            if ("size_safe".equals(prefOrderBy)) {
                TreeSet<Map<String, String>> treeSet = new TreeSet<>(new OfflineComparator(asc));
                treeSet.addAll(mValues);
                mValues = new ArrayList<>(treeSet);
                if (filter!=null && filter.equalsIgnoreCase("biggest500")){
                    mValues = mValues.subList(0, 500);
                }
            }
        }catch (IllegalArgumentException e){
            // If the TreeSet build throws IllegalArgumentException, the fetched list is sorted in
            // place with the same comparator instead.
            Collections.sort(mValues, new OfflineComparator(asc));
            if (filter!=null && filter.equalsIgnoreCase("biggest500")){
                mValues = mValues.subList(0, 500);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        //排除【独乐乐】标签
        if (StringUtils.isBlank(tags) && StringUtils.isBlank(func_query)){
            mValues = new CopyOnWriteArrayList<>(mValues);
            for (int i = mValues.size()-1; i >= 0; i--) {
                Map<String, String> itemValueMap = mValues.get(i);
                String itemTags = itemValueMap.get("tags");
                if (itemTags!=null && itemTags.contains("#独乐乐#")){
                    mValues.remove(i);
                }
            }
        }

        //绑定TimelineRecyclerView到Adapter
        setupTimelineRecyclerViewAdapter(mValues, query);

        // currentOffset is zero-based, so the toast adds 1 to show the first displayed item's
        // number.
        if (currentOffset>=0) {
            if (getActivity()!=null) {
                ToastUtils.showLong(getActivity(), String.format("从第%s项开始展示...", currentOffset + 1));
            }
        }

    }

    /**
     * Creates a new TimelineRecyclerViewAdapter over mValues with click, long-press and update
     * callbacks, and overrides its selection, offset, icon and row binding. Each bind overwrites
     * some map entries for display.
     */
    private void setupTimelineRecyclerViewAdapter(List<Map<String, String>> mValues, String figSch) {
        if (mValues!=null && mValues.size()>0) {
            // The white background is set only when there are rows; an empty list keeps whatever
            // background it had.
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        // The share URL uses the device's current Wi-Fi IP and the fixed file-server port HTTP_PORT.
        // It is read once per bind, so it goes stale if the IP changes.
        final String url = String.format("http://%s:%s", WifiUtils.getMyServiceIP(getContext()), WebServerService.HTTP_PORT);
        // Read once per bind; getItemOffset clamps it to at least 0 so row numbering starts at 1
        // when no offset is stored.
        final int savedScrollOffset = PreferencesUtils.getInt(getContext(), "offline_offset" + filter);
                recyclerView.setAdapter(new TimelineRecyclerViewAdapter(getActivity(), mValues, new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack() {
            @Override
            public void onClick(View view, final Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                // In action mode a tap toggles selection. Otherwise a stored document URI is
                // opened as a folder, and only when it is absent is the path from getLocation
                // opened as a file.
                if (actionMode!=null) {
                    addOrRemove(view, position);
                }else {
                    Mr_FileServer mrFileServer = new Mr_FileServer(itemValueMap);
                    if (mrFileServer.getFileUri()!=null) {
                        //fileuri打开文件
                        DocumentsUtils.openAssignFolder(getContext(), mrFileServer.getFileUri());
                    }else{
                        FileUtils.openFile(new File(mrFileServer.getLocation()), getActivity());
                    }
                }
                }

                @Override
           public boolean onLongClick(View view, final  Map<String, String> itemValueMap, final TimelineRecyclerViewAdapter.TimelineViewHolder holder, final int position) {
                // Not cancelable by Back, but a tap outside closes it.
                final ActionSheetDialog sheetDialog = new ActionSheetDialog(getActivity()).builder();
                sheetDialog.setCancelable(false);
                sheetDialog.setCanceledOnTouchOutside(true);
                sheetDialog.addSheetItem("取消共享", ActionSheetDialog.SheetItemColor.Red,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                //带【读乐乐】标签的项不允许取消共享
                                if (itemValueMap.get("tags")!=null && itemValueMap.get("tags").contains("读乐乐")){
                                    ToastUtils.showLong(getActivity(), "删除失败！请先删除【读乐乐】标签");
                                } else {
                                    // With an active selection every selected row is deleted,
                                    // action mode ends and the list is reloaded; otherwise only
                                    // the pressed row is deleted and removed from the adapter
                                    // without a reload.
                                    if (null != actionMode && positionSet.size() > 0) {
                                        IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                                        for (int p : positionSet) {
                                            Map<String, String> data = adapter.getData(p);
                                            deleteItem(data);
                                        }
                                        actionMode.finish();
                                        refreshAdapter("");

                                    } else {
                                        deleteItem(itemValueMap);

                                        //显示删除成功信息
                                        int deleteTotal = recyclerView.getAdapter().getItemCount() - 1;
                                        ToastUtils.show(getContext(), String.format("删除成功！[%s项]", deleteTotal));
                                        holder.getAdapter().removeItem(position);
                                    }
                                    refreshActionBarTitle();
                                }
                            }
                        })
                        .addSheetItem("取消共享并删除文件", ActionSheetDialog.SheetItemColor.Red,
                                new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // Asks for confirmation, then removes the database row and
                                        // deletes the file at file_location through
                                        // DocumentsUtils. Any exception is only printed, so the
                                        // row may already be gone even when the file delete fails.
                                        final Mr_FileServer mrFileServer = new Mr_FileServer(itemValueMap);
                                        final AlertSheetDialog confirmDialog = new AlertSheetDialog(getContext()).builder()
                                                .setTitle(String.format("确认文件删除[%s]", mrFileServer.getName()))
                                                .setText(String.format("是否删除文件? [%s]", mrFileServer.getLocation()))
                                                .setPositiveButton("删除文件", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {
                                                        try {
                                                            deleteItem(itemValueMap);
                                                            File file = new File(itemValueMap.get("file_location"));
                                                            DocumentsUtils.delete(getContext(), file);
                                                            holder.getAdapter().removeItem(position);
                                                            ToastUtils.show(getContext(), String.format("文件[%s]已删除", file.getName()));
                                                        }catch (Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }).setNegativeButton("取消", new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View view) {

                                                    }
                                                });
                                        confirmDialog.show();
                                    }
                                })
                        .addSheetItem("分享链接", ActionSheetDialog.SheetItemColor.Blue,
                        new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // Shares the download link: the server URL built above plus
                                // "/files/" and the row's md5, the same hash doAddFileServer
                                // stores when the file is added.
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TITLE, itemValueMap.get("title") + " (@左右手App)");
                                intent.putExtra(Intent.EXTRA_TEXT, url + "/files/" + itemValueMap.get("md5"));
                                startActivity(Intent.createChooser(intent, "分享链接"));
                            }
                        })
                        .addSheetItem("分享二维码", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // Shows the same link as a QR code, drawn black on white with a
                                // code side of 600 when the dialog's image view is initialised.
                                superDialog = new SuperDialog(getContext());
                                final String filePath = url+ "/files/" + itemValueMap.get("md5");
                                superDialog.setTitle("扫一扫下载文件")
                                        .setContent(itemValueMap.get("title"))
                                        .setShowImage()
                                        .setImageListener(new SuperDialog.onDialogImageListener() {
                                            @Override
                                            public void onInitImageView(ImageView imageView) {
                                                RxQRCode.builder(filePath)
                                                        .backColor(ContextCompat.getColor(getContext(), android.R.color.white))
                                                        .codeColor(ContextCompat.getColor(getContext(), android.R.color.black))
                                                        .codeSide(600)
                                                        .into(imageView);
                                            }
                                        })
                                        .show();
                            }
                        })
                        .addSheetItem("分组管理", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                            @Override
                            public void onClick(int which) {
                                // Passes the whole row as CSV plus its adapter position as a
                                // string; the result returns to onActivityResult under
                                // REQ_FOR_TAGS.
                                Intent it = new Intent(getContext(), TagManageActivity.class);
                                it.putExtra("CSV_MAP", CsvUtil.mapToCsv(itemValueMap));
                                it.putExtra("#myblechat.EXTRA_POSITION", String.valueOf(position));
                                startActivityForResult(it, REQ_FOR_TAGS);
                            }
                        })
                        .show();
                return true;
            }

            @Override
            public void update(Map<String, String> item, int position) {
                // Callback from the adapter that just scrolls the list to the given row.
                recyclerView.scrollToPosition(position);
            }
        }) {
                    @Override
                    public boolean isSelected(int position) {
                        return positionSet.contains(position);
                    }

                    @Override
                    public int getItemOffset() {
                        return Math.max(savedScrollOffset, 0);
                    }

                    @Override
                    public boolean onBindImageViewHolder(TimelineRecyclerViewAdapter.TimelineViewHolder imageViewHolder, Map<String, String> valueMap) {
                        File file = new File(valueMap.get("file_location"));
                        if (!file.exists()) {
                            Integer iconResource = IconProvicer.getIconResource("http://www.dulele.com/myreader");
                            Glide.with(getContext())
                                    .load(iconResource)
                                    .error(iconResource.intValue())
                                    .fitCenter()
                                    .into(imageViewHolder.mAvatarView);
                        } else if (file.isDirectory()) {
                            Glide.with(getContext())
                                    .load(Integer.valueOf(R.drawable.selector_folder))
                                    .centerCrop()
                                    .crossFade()
                                    .into(imageViewHolder.mAvatarView);
                        } else {
                            if (FileUtils.isImageFile(file)) {
                                Glide.with(getContext())
                                        .load(Integer.valueOf(R.mipmap.icon_jpg))
                                        .centerCrop()
                                        .crossFade()
                                        .into(imageViewHolder.mAvatarView);
                            } else if (FileUtils.isMusicFile(file)) {
                                Glide.with(getContext())
                                        .load(Integer.valueOf(R.drawable.selector_music))
                                        .centerCrop()
                                        .crossFade()
                                        .into(imageViewHolder.mAvatarView);
                            } else if (FileUtils.isApkFile(file)) {
                                try {
                                    Glide.with(getContext())
                                            .load(FileUtils.drawableToBitmap(FileUtils.getApkThumbnail(getContext(), file.getPath())))
                                            .centerCrop()
                                            .placeholder(R.mipmap.icon_apk)
                                            .crossFade()
                                            .into(imageViewHolder.mAvatarView);
                                } catch (Exception e) {
                                    Glide.with(getContext())
                                            .load(Integer.valueOf(R.mipmap.icon_apk))
                                            .centerCrop()
                                            .crossFade()
                                            .into(imageViewHolder.mAvatarView);
                                }
                            } else {
                                Glide.with(getContext())
                                        .load(Integer.valueOf(R.drawable.selector_file))
                                        .centerCrop()
                                        .crossFade()
                                        .into(imageViewHolder.mAvatarView);
                            }
                        }

                        return true;
                    }

                    @Override
                    public void onBindViewHolder(final TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                        // Overwrites author with the title and url with the server address in the
                        // shared row map before the base binding runs, so these values replace the
                        // stored ones for display and for any later reads of the same map.
                        Map<String, String> itemValues = mValues.get(position);
                        itemValues.put("author", itemValues.get("title"));
                        itemValues.put("url", url);
                        super.onBindViewHolder(holder, position);

                        File file = new File(itemValues.get("file_location"));

                        if (holder.mContentView != null) {
                            holder.mContentView.setText(DirectoryHelper.getShortPath(file.getPath()));
                            // A missing file gets a grey path and the launcher icon, replacing the
                            // icon chosen in onBindImageViewHolder.
                            if (!file.exists()) {
                                holder.mContentView.setTextColor(getResources().getColor(R.color.gray_50));
                                Glide.with(getContext())
                                        .load(Integer.valueOf(R.drawable.ic_launcher))
                                        .fitCenter()
                                        .into(holder.mAvatarView);
                            }
                        }

                        if (holder.mTimeSource != null) {
                            // Builds "[n] " where n is offset plus position plus 1, e.g. offset 20
                            // and position 0 give "[21] "; then either the size of an existing
                            // file or directory or a deleted marker, then the fuzzy update time
                            // and the download link.
                            StringBuffer s = new StringBuffer();
                            s.append("[");
                            s.append(getItemOffset() + position + 1);
                            s.append("] ");

                            if (!file.exists()) {
                                s.append("已删除");
                                s.append(", ");
                            }

                            if (file.exists()) {
                                s.append(FileUtils.getFileSize(FileUtils.getDirSize(file)));
                                s.append(", ");
                            }

                            s.append(DateUtils.getFuzzy2(itemValues.get("updatetime"))).append(", ").append(url + "/files/" + itemValues.get("md5"));
                            holder.mTimeSource.setText(s.toString());
                        }


                        // Tags are read from the adapter's copy of the row; blank or
                        // whitespace-only text hides the tag strip.
                        final String tags = holder.getAdapter().getData(position).get("tags");
                        if (!StringUtils.isEmpty(tags) && !StringUtils.isEmpty(tags.trim())){
                            TagAdapter<String> tagAdoper = new TagAdapter<String>(getContext(), R.layout.tag_recycler_item){
                                @Override
                                public void onItemClick(View v, int position) {
                                    String tag = getItem(position);
                                    ToastUtils.show(getContext(), "搜索标签:"+tag);
                                    // Tapping a tag opens FileServerActivity filtered by that tag;
                                    // NEW_TASK is added because it is started from a context
                                    // rather than from this fragment.
                                    Intent it = new Intent(context, FileServerActivity.class);
                                    it.putExtra("function_name", tag);
                                    it.putExtra("function_filter", MySharedFragment.class.getName() + "#filtertag");
                                    it.putExtra("function_tags", tag);
                                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    getContext().startActivity(it);
                                }
                            };
                            holder.mFlowTags.setAdapter(tagAdoper);
                            holder.mFlowTags.setTagCheckedMode(0);

                            List<String> mVals = new ArrayList<>();
                            mVals.addAll(Arrays.asList(Mr_FileServer.getTags(tags)));
                            tagAdoper.onlyAddAll(mVals);

                            holder.mFlowTags.setVisibility(View.VISIBLE);
                        }else {
                            holder.mFlowTags.setVisibility(View.GONE);
                        }
                    }
                });

        // 无过滤条件时，恢复上次保存的滚动位置
        if (StringUtils.isEmpty(filter)) {
            // Posted so the scroll happens after the new adapter has been laid out.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    int scrollPosition = getVertScrollPosition();
                    recyclerView.scrollToPosition(scrollPosition);
                }
            });
        }
    }

    @Override
    public String getPageSubTitle() {
        String netIp = WifiUtils.getMyServiceIP(getContext());
        if ("0.0.0.0".equals(netIp) || StringUtils.isBlank(netIp)) {
            return  "未连接WIFI";
        }

        return String.format("%s:%s", netIp, WebServerService.HTTP_PORT);
    }

    @Override
    protected int findFirstVisibleItemPosition() {
        // 返回上次保存的滚动位置
         return getVertScrollPosition();
    }

    @Override
    public void titleBarDoubleClick() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Uses the superclass version to get the real first visible row, because this
                // class's override returns the saved position instead.
                int firstVisibleItemPosition = MySharedFragment.super.findFirstVisibleItemPosition();
                int vertScrollPosition = getVertScrollPosition();

                // Acts as a toggle: when at the top with a saved position above 0 it jumps back
                // there, otherwise it returns to the first row.
                if (firstVisibleItemPosition == 0 && vertScrollPosition > 0) {
                    //滚动到上次离开时的位置
                    recyclerView.scrollToPosition(vertScrollPosition);
                } else {
                    //回到第一行
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    /**
     * Builds a key from filter, the offline_orderby preference and the offline_order direction.
     * For example, filter "bytitle", order "title" and the default true give
     * "MyShared_vScrollPosbytitle_title_DESC", so each sort keeps its own position.
     */
    private String getScrollPositionKey() {
        String order = PreferencesUtils.getString(getContext(), "offline_orderby");
        String asc = PreferencesUtils.getBoolean(getContext(), "offline_order", true) ? "DESC" : "ASC";
        StringBuilder scrollPositionKey = new StringBuilder("MyShared_vScrollPos");
        scrollPositionKey
                .append(StringUtils.isEmpty(filter) ? "" : filter)
                .append("_")
                .append(order)
                .append("_")
                .append(asc);

        return scrollPositionKey.toString();
    }

    @Override
    public int getVertScrollPosition() {
        String scrollPositionKey = getScrollPositionKey();
        // Returns 0 when nothing has been saved under the current key.
        return PreferencesUtils.getInt(getContext(), scrollPositionKey, 0);
    }

    /**
     * Writes under the same key getVertScrollPosition reads, so a position saved under one sort is
     * not restored under another.
     */
    protected void putVertScrollPosition(int lastVisibleItemPosition) {
        String scrollPositionKey = getScrollPositionKey();
        PreferencesUtils.putInt(getContext(), scrollPositionKey, lastVisibleItemPosition);
    }


    @Override
    public boolean okPressed() throws Exception {
        if (chooserType==1) {
            Intent it = new Intent(getContext(), FileSelectorActivity.class);
            it.putExtra("function_name", "我的共享");
            startActivityForResult(it, MyBLEChatHelper.REQUEST_CODE_CHOOSER);
            return true;
        }

        String startFolder = Environment.getExternalStorageDirectory().toString();
        File defaultdir = new File(startFolder + "/AppData/");
        if (!defaultdir.exists()){
            defaultdir = new File(startFolder);
        }
        FileChooserConfigCsv config = new FileChooserConfigCsv();
        try {
            config.initialDirectory(defaultdir.getCanonicalPath());
            config.allowReadOnlyDirectory(false);
            config.allowDisplaySystemFile(false);
            config.allowNewDirectoryNameModification(true);
        }catch (IOException e){
            e.printStackTrace();
        }

        mFileDialog = FileChooserFragment.newInstance(config);
        mFileDialog.setOperType(4);
        mFileDialog.setData("importFile");
        mFileDialog.setFilterExtensions(new String[] { "*.*" });
        mFileDialog.setCallBack(new IOnSelectCallBack() {
            @Override
            public void onSelect(File... files) {
                // Any error while adding is sent to CrashHandler, and the finally block closes the
                // dialog on success and failure alike.
                try {
                    doAddFileServer(files);
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                }finally {
                    mFileDialog.dismiss();
                }
            }

            @Override
            public void onCancel() {
                mFileDialog.dismiss();
            }
        });
        mFileDialog.show(getActivity().getFragmentManager(), null);
        return true;
    }

    @Override
    public boolean dkPressed() throws Exception {
        String startFolder = Environment.getExternalStorageDirectory().toString();
        File defaultdir = new File(startFolder + "/AppData/");
        if (!defaultdir.exists()){
            defaultdir = new File(startFolder);
        }
        FileChooserConfigCsv config = new FileChooserConfigCsv();
        try {
            config.initialDirectory(defaultdir.getCanonicalPath());
            config.allowReadOnlyDirectory(false);
            config.allowDisplaySystemFile(false);
            config.allowNewDirectoryNameModification(true);
        }catch (IOException e){
            e.printStackTrace();
        }

        mDirDialog = DirectoryChooserFragment.newInstance(config);
        mDirDialog.setOperType(3);
        mDirDialog.setData("importFile");
        mDirDialog.setCallBack(new IOnSelectCallBack() {
            @Override
            public void onSelect(File... files) {
                try {
                    doAddFileServer(files);
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                }finally {
                    mDirDialog.dismiss();
                }
            }

            @Override
            public void onCancel() {
                mDirDialog.dismiss();
            }
        });
        mDirDialog.show(getActivity().getFragmentManager(), null);
        return true;
    }

    /**
     * Turns each picked file or folder into a Mr_FileServer record with name, path, size, type and
     * MD5, then writes it with dbReplace keyed by file_location. A failure on one file is reported
     * and the loop goes on with the next. The list and title are refreshed afterwards, even for an
     * empty array.
     */
    protected void doAddFileServer(File[] files){
        //更新FileServer
        for (int i = 0; i<files.length; i++){
            try{
                Mr_FileServer mrFileServser = new Mr_FileServer();
                mrFileServser.setTitle(files[i].getName());
                mrFileServser.setLocation(files[i].getPath());
                mrFileServser.setFolderSize(FileUtils.getFileDirSize(files[i]));
                mrFileServser.setFileType(files[i].isDirectory() ? FileType.FOLDER : FileType.FILE);
                // This hash is the md5 that forms the "/files/" part of the share link and QR
                // code.
                mrFileServser.setFileMD5(MD5Utils.encryptFileFast(files[i]));

                Map<String, String> selections = new HashMap<>();
                selections.put("file_location", mrFileServser.getLocation());
                getDatabase().dbReplace(mrFileServser, selections);
            } catch (Exception e) {
                CrashHandler.getInstance().handleException(e);
            }
        }

        refreshAdapter("");
        refreshActionBarTitle();
    }


    @Override
    public boolean deleteItem(Map<String, String> itemMap) {
        Map<String, String> selections = new HashMap<>();
        selections.put("_id", itemMap.get("_id"));
        int deleteCount = getDatabase().dbDelete(Mr_FileServer.TABLE_NAME, selections);
        return deleteCount > 0;
    }

    @Override
    public boolean onOptionsItemClick(int itemId) {
        if (itemId == R.id.action_addfile) {
            try {
                okPressed();
            }catch (Exception e){
                CrashHandler.getInstance().handleException(e);
            }
            return true;
        } else if (itemId == R.id.action_addfolder) {
            try {
                dkPressed();
            }catch (Exception e){
                CrashHandler.getInstance().handleException(e);
            }
            return true;
        } else if (itemId == R.id.action_clear) {
            final AlertSheetDialog confirmDialog = new AlertSheetDialog(getContext()).builder()
                    .setTitle("操作确认")
                    .setMsg("是否清空所有共享文件？")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Deletes every row with state 0, not just the rows currently shown,
                            // since no req_type, search or tag condition is added. Files on disk
                            // are kept.
                            StringBuffer selectSql = new StringBuffer(mFormat("({0} = ?)", "state"));
                            String[] selectArgs = new String[]{"0"};
                            getDatabase().dbDelete(Mr_FileServer.TABLE_NAME, selectSql.toString(), selectArgs);
                            refreshActionBarTitle();//更新界面标题
                            refreshAdapter("");
                            ToastUtils.show(getContext(), "清空完成");
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
            confirmDialog.show();
            return true;
        }

        return super.onOptionsItemClick(itemId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result with RET_DELETE only shows a toast. The count shown is the current adapter size
        // and not the number actually deleted.
        if (MyBLEChatHelper.REQ_FOR_RESULT==requestCode && resultCode==Activity.RESULT_OK){
            int retCode = data.getIntExtra("RET_CODE", -1);
            if (retCode==MyBLEChatHelper.RET_DELETE){
                if (recyclerView!=null && recyclerView.getAdapter()!=null) {
                    int deleteTotal = recyclerView.getAdapter().getItemCount();
                    ToastUtils.show(getContext(), String.format("删除成功！[%s项]", deleteTotal));
                }else{
                    ToastUtils.show(getContext(), "删除成功！");
                }
            }
        }
        if (REQ_FOR_TAGS==requestCode && resultCode==Activity.RESULT_OK) {
            int retCode = data.getIntExtra("RET_CODE", -1);
            if (retCode==MyBLEChatHelper.RET_UPDATE){
                // Batch tag edit: the returned tags are merged into each selected row's existing
                // tags. The database is updated by _id with a record carrying only the tags, and
                // the adapter row gets the same string. Empty input returns early and leaves
                // action mode open.
                if (null != actionMode && positionSet.size() > 0) {//批量添加标签
                    String inputCsv = data.getStringExtra("RET_DATA");
                    Map<String, String> dataMap = CsvUtil.csvToMap(inputCsv);
                    String[] inputTags = Mr_Dao.getTags(dataMap.get("tags"));
                    if (inputTags==null || inputTags.length==0){
                        return;
                    }

                    //更新标签
                    IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                    for (int p : positionSet) {
                        Map<String, String> itemMaps = adapter.getData(p);
                        String[] existTags =Mr_Dao.getTags(itemMaps.get("tags"));
                        String[] mergedTags = JavaUtils.mergeStrs(existTags, inputTags);

                        Mr_FileServer mr_fileServer = new Mr_FileServer();
                        mr_fileServer.setTags(mergedTags);

                        Map<String, String> selectMap = new HashMap<>();
                        selectMap.put("_id", itemMaps.get("_id"));
                        getDatabase().dbUpdate(mr_fileServer, selectMap);

                        itemMaps.put("tags", Mr_Dao.strTags(mr_fileServer.getTags()));
                        adapter.updateItem(p, itemMaps);
                    }
                    actionMode.finish();

                } else {//单个对象添加标签
                    // A single-item edit is passed to the superclass as REQ_FOR_RESULT so it handles
                    // it there.
                    super.onActivityResult(MyBLEChatHelper.REQ_FOR_RESULT, resultCode, data);
                }
            }
        }

        // Keeps only FileInfo entries whose path exists, then adds them; if none survive,
        // doAddFileServer still runs and reloads the list.
        if (MyBLEChatHelper.REQUEST_CODE_CHOOSER==requestCode && resultCode==Activity.RESULT_OK) {
            int retCode = data.getIntExtra("RET_CODE", -1);
            if (retCode==MyBLEChatHelper.RET_UPDATE){
                Parcelable[] fileInfoTypes = data.getParcelableArrayExtra("RET_DATA");
                List<File> files = new ArrayList<>();
                if (fileInfoTypes!=null && fileInfoTypes.length>0){
                    for (int i = 0; i < fileInfoTypes.length; i++) {
                        if (fileInfoTypes[i] instanceof FileInfo){
                            FileInfo fileInfo = (FileInfo) fileInfoTypes[i];
                            File file = new File(fileInfo.getFilePath());
                            if (file.exists()){
                                files.add(file);
                            }
                        }
                    }
                }

                doAddFileServer(files.toArray(new File[0]));
            }
        }
    }

    /**
     * Orders rows by foldersize in the direction given by prefOrder ("ASC", or anything else for
     * descending). A null size sorts before a non-null one; numeric sizes compare as longs; other
     * text is parsed with FileUtils.longFileSize; if parsing throws, the raw strings are compared.
     */
    public class OfflineComparator implements Comparator<Map<String, String>> {
        private String prefOrder;

        public OfflineComparator(String prefOrder) {
            this.prefOrder = prefOrder;
        }

        @Override
        public int compare(Map<String, String> lhs, Map<String, String> rhs) {
            String folder1 = lhs.get("foldersize");
            String folder2 = rhs.get("foldersize");
            // Reference equality; this is what returns 0 when both sizes are null.
            if (folder1 == folder2) {
                return 0;
            }

            if (folder1 == null){
                return -1;
            }

            if (folder2 == null){
                return 1;
            }

            //文件大小是数字
            if (StringUtils.isNumeric(folder1) && StringUtils.isNumeric(folder2)) {
                if ("ASC".equals(prefOrder)) {
                    return Long.valueOf(folder1) > Long.valueOf(folder2) ? 1 : -1;
                } else {
                    return Long.valueOf(folder1) > Long.valueOf(folder2) ? -1 : 1;
                }
            }

            //文件大小是字符串
            try {
                long f1 = FileUtils.longFileSize(folder1);
                long f2 = FileUtils.longFileSize(folder2);
                if ("ASC".equals(prefOrder)) {
                    return f1 > f2 ? 1 : -1;
                } else {
                    return f1 > f2 ? -1 : 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if ("ASC".equals(prefOrder)) {
                    return folder1.equals(folder2) ? 0 : folder1.compareTo(folder2);
                } else {
                    return folder1.equals(folder2) ? 0 : folder2.compareTo(folder1);
                }
            }
        }
    }
}
