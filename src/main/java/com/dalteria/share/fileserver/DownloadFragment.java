/*
 * Lists download records from the Mr_FileServer table and drives their downloads through Ion.
 * refreshAdapter builds a SQL where clause from the state, query and tag filters, queries the
 * table and hands the rows to a TimelineRecyclerViewAdapter. That adapter's bind, click and
 * long-click hooks start, pause, resume, open, delete, share, retag or move each record. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, inserts new INITED
 * rows, and binding such a row starts its download. saveState and finishWhenDone keep the state
 * column in step with Ion's progress, and the list's scroll position is kept in preferences under
 * a key built from the filter and the sort preferences.
 */
package com.dalteria.share.fileserver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;
import com.dalteria.common.core.AndroidCompat;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.utils.StorageUtils;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.filechooser.FileChooserConfigCsv;
import com.dalteria.common.widgets.dirchooser.DirectoryChooserFragment;
import com.dalteria.common.widgets.filechooser.IOnSelectCallBack;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.common.widgets.flowtag.TagAdapter;
import com.dalteria.myblechat.IconProvicer;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.TimelineRecyclerViewAdapter;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.app.LogHandler;
import com.dalteria.myblechat.core.DirectoryHelper;
import com.dalteria.myblechat.core.IViewAdapter;
import com.dalteria.myblechat.db.dao.EnumState;
import com.dalteria.myblechat.db.dao.Mr_Dao;
import com.dalteria.myblechat.ext.MrRecyclerFragment;
import com.dalteria.myblechat.func.wifiap.utils.WifiUtils;
import com.dalteria.myblechat.utils.DateUtils;
import com.dalteria.myblechat.utils.FileUtils;
import com.dalteria.myblechat.utils.JavaUtils;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myreader.utils.PatternUtils;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * recyclerView, actionMode, positionSet, getDatabase and the tab and title helpers are not
 * declared here, so they come from MrRecyclerFragment; every callback below reads them at the
 * moment it runs.
 */
public class DownloadFragment extends MrRecyclerFragment implements OnFragmentInteractionListener {
    /**
     * Created together with the fragment, so onCreate registers and onDestroy unregisters the very
     * same instance.
     */
    DownloadChangedReceiver downloadReceiver = new DownloadChangedReceiver();

    /**
     * Request code that onActivityResult matches to handle the tag picker's result for the rows
     * selected in action mode.
     */
    public static final int REQ_FOR_TAGS = 1040;
    /**
     * Prefix of the preferences key built in getScrollPositionKey; the filter and the sort
     * preferences are appended to it.
     */
    public static final String OFFLINELIST_VSCROLLPOS = "OfflineList_vScrollPos";
    /**
     * Default search text; refreshAdapter uses it whenever the query it is given is empty.
     */
    private String func_query;
    /**
     * Distinguishes list instances. It forms part of the scroll-position key and of the
     * offline_offset key, and only an empty filter lets the saved scroll position be restored
     * after loading.
     */
    private String filter;
    /**
     * When set, only rows whose tags column contains this value wrapped in # on both sides are
     * listed.
     */
    private String tags;// 标签帅选器

    /**
     * All three fields stay null here; the StringUtils checks in refreshAdapter and
     * getScrollPositionKey treat null the same as empty.
     */
    public DownloadFragment() {
    }

    /**
     * Passes empty tags and an empty func_query, so with this constructor only the filter changes
     * what the list does.
     */
    public DownloadFragment(String filter) {
        this(filter, "", "");
    }

    public DownloadFragment(String filter, String tags, String func_query) {
        this.filter = filter;
        this.tags = tags;
        this.func_query = func_query;
    }

    @Override
    public void onCreate(Bundle args) {
        super.onCreate(args);

        //注册广播接收器，只收本应用的
        IntentFilter filter = new IntentFilter("com.dalteria.myreader.services.action.START_DOWNLOAD");
        // Registered in onCreate, so broadcasts that arrive during the fragment's whole lifetime
        // add rows to the list; the matching unregister is in onDestroy.
        AndroidCompat.registerReceiver(getContext(), downloadReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregisters before super.onDestroy, while getContext() still returns the context the
        // receiver was registered with.
        getContext().unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }

    /**
     * 初始化列表
     */
    @Override
    protected void refreshAdapter(String query) {
        // sqlWhere and whereArsg are built in step: every ? appended to the clause gets exactly
        // one value appended to the array, in the same order. For example, the query "abc" with no
        // tags gives "(state = ? or state = ? or state = ?) and (title like ? or url like ?)" with
        // the arguments 1, 2, 3, "%abc%", "%abc%".
        StringBuffer sqlWhere = new StringBuffer();
        String[] whereArsg;
        // 设置查询where条件
        {
            sqlWhere.append(mFormat("({0} = ? or {0} = ? or {0} = ?)",
                    "state"));
            // Only rows in these three state values are ever listed. The clear action deletes rows
            // using this same state set.
            whereArsg = new String[]{"1", "2", "3"};
        }
        // 功能where
        {
            // Only an empty query falls back to func_query. A query made only of spaces is not
            // empty, so it keeps its value, then fails isNoneBlank and adds no search terms.
            if (StringUtils.isEmpty(query)) {
                query = func_query;
            }
            if (StringUtils.isNoneBlank(query)) {
                for (String name : CsvUtil.csvToStringArray(query)) {
                    // A term starting with # is a tag search. The pattern "%{0}#%" turns "#work"
                    // into "%#work#%", so the term must be followed by the closing # of the stored
                    // tag.
                    if (name.startsWith("#")) {// 标签搜索
                        sqlWhere.append(mFormat(" and ({0} like ?)",
                                "tags"));
                        whereArsg = JavaUtils.append(whereArsg,
                                mFormat("%{0}#%", name));
                    } else if (PatternUtils.isBetweenBraces(name)) {// 作者搜索
                        sqlWhere.append(mFormat(" and ({0} like ?)",
                                "author"));
                        whereArsg = JavaUtils.append(whereArsg,
                                mFormat("%{0}%", PatternUtils.extractBraces(name)));

                        CharSequence tabname = getTabName();
                        if (null != tabname && !tabname.toString().matches(".*\\[.*\\]$")) {
                            setTabName(String.format("%s[%s]", tabname, "只看作者"));
                        }

                    } else {// 普通搜索
                        // A plain term matches either the title or the url. This is why two
                        // arguments are appended, one for each placeholder.
                        sqlWhere.append(mFormat(" and ({0} like ? or {1} like ?)",
                                "title",
                                "url"));
                        whereArsg = JavaUtils.append(whereArsg,
                                mFormat("%{0}%", name));
                        whereArsg = JavaUtils.append(whereArsg,
                                mFormat("%{0}%", name));
                    }
                }
            }
        }

        // 标签filter
        if (StringUtils.isNoneBlank(tags)) {
            // The field value is wrapped in # on both sides, so the tag "work" matches a stored
            // "#work#" but not "#workshop#".
            sqlWhere.append(mFormat(" and {0} like ?", "tags"));
            whereArsg = JavaUtils.append(whereArsg, mFormat("%#{0}#%", tags));
        }
        // Newest rows come first, by descending _id, and at most 999 are loaded. The limit is
        // carried in the order-by text passed to dbQuery.
        String orderby = mFormat("{0} {1}", "_id", "DESC") + " limit 999";
        List<Map<String, String>> values;
        values = getDatabase().dbQuery(
                Mr_FileServer.TABLE_NAME, sqlWhere,
                whereArsg, orderby);

        // With neither a tag filter nor a search (after the func_query fallback), rows tagged
        // "#独乐乐#" are hidden. The rows are copied into a new list first, so the list dbQuery
        // returned is never changed, and the loop walks backwards so each removal leaves the
        // indices still to be visited unchanged.
        if (StringUtils.isBlank(tags) && StringUtils.isBlank(query)) { // 无标签和关键字过滤时，隐藏带该标签的记录
            values = new CopyOnWriteArrayList<>(values);
            for (int i = values.size() - 1; i >= 0; i--) {
                Map<String, String> item = values.get(i);
                String _tags = item.get("tags");
                if (_tags != null && _tags.contains("#独乐乐#")) {
                    values.remove(i);
                }
            }
        }

        // The query passed here is the effective one after the fallback; the click handler uses it
        // to decide whether to save the scroll position.
        setupTimelineRecyclerViewAdapter(values, query);
    }

    /**
     * Installs a fresh adapter on every refresh. Its callback handles taps and long taps, its
     * overrides choose the icon, description and tag chips for each row, and at the end the saved
     * scroll position may be restored.
     */
    private void setupTimelineRecyclerViewAdapter(final List<Map<String, String>> itemValueMaps,
                                                  final String query) {
        // The white background is set only when there are rows; an empty result leaves the
        // background as it already was.
        if (itemValueMaps != null && itemValueMaps.size() > 0) {
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }

        // Read once per refresh. The key includes the filter, so each list instance keeps its own
        // offset, and getItemOffset below clamps it at 0.
        int offline_offset = PreferencesUtils.getInt(getContext(), "offline_offset" + filter);

        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(
                getActivity(),
                itemValueMaps,
                new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack() {
                    @Override
                    public void onClick(View view, Map<String, String> itemValueMap,
                                        final TimelineRecyclerViewAdapter.TimelineViewHolder holder,
                                        int position) {
                        // While action mode is active, a tap toggles the row's selection and never
                        // touches the download.
                        if (actionMode != null) {
                            addOrRemove(view, position);
                            return;
                        }

                        // This calls the base class's real first visible position, because this
                        // class overrides findFirstVisibleItemPosition to return the saved value.
                        // The position is saved only when there is no search and the list is
                        // scrolled, so search results never overwrite the browsing position.
                        int pos = DownloadFragment.super.findFirstVisibleItemPosition();
                        if (StringUtils.isEmpty(query) && pos > 0) {
                            putVertScrollPosition(pos);
                        }

                        Mr_FileServer fileServer = new Mr_FileServer(itemValueMap);
                        // A running download is paused by saving PAUSE first and then cancelling
                        // the Ion group named by file_location. Every download started in this
                        // class uses that same group name.
                        if (fileServer.getState() == EnumState.DOING) {
                            saveState(itemValueMap, EnumState.PAUSE);
                            holder.mProgressBar.setVisibility(View.VISIBLE);
                            Ion.getDefault(getActivity()).cancelAll(itemValueMap.get("file_location"));
                        } else if (fileServer.getState() == EnumState.PAUSE) {
                            saveState(itemValueMap, EnumState.DOING);
                            holder.mProgressBar.setVisibility(View.VISIBLE);
                            Ion.with(getContext())
                                    .load(fileServer.getUrl())
                                    .progressBar(holder.mProgressBar)
                                    .progressHandler(finishWhenDone(itemValueMap, position, holder))
                                    .group(itemValueMap.get("file_location"))
                                    .write(new File(fileServer.getLocation()))
                            ;

                        } else {
                            // For any other state the tap opens the record's uri, if it has one,
                            // through FileUtils.openAssignFolder; without a uri nothing happens.
                            Uri fileUri = fileServer.getFileUri();
                            if (fileUri != null) {
                                FileUtils.openAssignFolder(DownloadFragment.this.getContext(), fileUri);
                            }
                        }
                    }

                    @Override
                    public boolean onLongClick(View view, final Map<String, String> itemValueMap,
                                               final TimelineRecyclerViewAdapter.TimelineViewHolder holder,
                                               final int position) {
                        // The long-press sheet offers, in order: delete the record, delete the
                        // record and its file, share the link, share over Bluetooth, and move the
                        // file.
                        new ActionSheetDialog(getActivity()).builder()
                                .setCancelable(false)
                                .setCanceledOnTouchOutside(true)
                                .addSheetItem("删除", ActionSheetDialog.SheetItemColor.Red,
                                        new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                // Deletion is refused while the row's tags contain
                                                // "读乐乐"; the toast asks the user to remove that tag
                                                // first.
                                                if (itemValueMap.get("tags") != null
                                                        && itemValueMap.get("tags").contains("读乐乐")) {
                                                    ToastUtils.showLong(getActivity(), "删除失败！请先删除【读乐乐】标签");
                                                } else {
                                                    deleteItem(itemValueMap);

                                                    // The count is taken before removeItem, so it
                                                    // subtracts the row being removed; with 5 rows
                                                    // shown, the toast reads "[4项]".
                                                    int count = recyclerView.getAdapter().getItemCount() - 1;
                                                    ToastUtils.show(getContext(), String.format("删除成功！[%s项]", count));
                                                    // Removes the row at the position captured when the
                                                    // long press happened, not by looking up the row's
                                                    // _id.
                                                    holder.getAdapter().removeItem(position);
                                                    // 记录是空了后显示已清空状态
                                                    refreshActionBarTitle();
                                                }
                                            }
                                        })
                                .addSheetItem("删除记录和文件", ActionSheetDialog.SheetItemColor.Red,
                                        new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                if (itemValueMap.get("tags") != null
                                                        && itemValueMap.get("tags").contains("读乐乐")) {
                                                    ToastUtils.showLong(getActivity(), "删除失败！请先删除【读乐乐】标签");
                                                } else {
                                                    // The database row goes first, then the content uri
                                                    // when file_uri is set, then the plain file path
                                                    // when it is not blank; a record can have either
                                                    // one, both or neither.
                                                    deleteItem(itemValueMap);

                                                    String location = itemValueMap.get("file_location");

                                                    if (StringUtils.isNotEmpty(itemValueMap.get("file_uri"))) {
                                                        StorageUtils.delete(getContext(), Uri.parse(itemValueMap.get("file_uri")));
                                                    }
                                                    if (StringUtils.isNotBlank(location)) {
                                                        FileUtils.deleteFile(location);
                                                    }

                                                    int count = recyclerView.getAdapter().getItemCount() - 1;
                                                    ToastUtils.show(getContext(), String.format("删除成功！[%s项]", count));
                                                    holder.getAdapter().removeItem(position);
                                                    // 记录是空了后显示已清空状态
                                                    refreshActionBarTitle();
                                                }
                                            }
                                        })
                                .addSheetItem("分享链接", ActionSheetDialog.SheetItemColor.Blue,
                                        new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                // The chooser gets plain text in the form
                                                // "[title==url]", and the title extra carries an app
                                                // suffix.
                                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                shareIntent.setType("text/plain");
                                                shareIntent
                                                        .putExtra(Intent.EXTRA_TITLE,
                                                                itemValueMap
                                                                        .get("title")
                                                                        + " (@读乐乐App)");
                                                shareIntent
                                                        .putExtra(Intent.EXTRA_TEXT,
                                                                sFormat("[%s==%s]",
                                                                        itemValueMap
                                                                                .get("title"),
                                                                        itemValueMap
                                                                                .get("url")));
                                                startActivity(Intent.createChooser(
                                                        shareIntent, "分享链接"));
                                            }
                                        })
                                .addSheetItem("分享给蓝牙好友", ActionSheetDialog.SheetItemColor.Blue,
                                        new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                // The full row is sent as CSV along with the
                                                // separate fields, so the Bluetooth side can rebuild
                                                // the record or use the fields directly.
                                                Intent intent = new Intent();
                                                intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(itemValueMap));
                                                intent.putExtra("file_location", itemValueMap.get("file_location"));//文件存在路径
                                                intent.putExtra("title", itemValueMap.get("title"));
                                                intent.putExtra("url", itemValueMap.get("url"));// 服务器路径
                                                intent.putExtra("foldersize", itemValueMap.get("foldersize"));
                                                MyBLEChatHelper.shareToBluetooth(getContext(), intent);
                                            }
                                        })
                                .addSheetItem("移动到", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        // Moving needs the holder and position so that the row can
                                        // be updated in place after a successful move.
                                        doMoveFile(holder, position, itemValueMap);
                                    }
                                }).show();
                        return true;
                    }

                    @Override
                    public void update(Map<String, String> itemValueMap, int itemPosition) {
                        // Scrolls the list so that the row the adapter reports as updated is
                        // visible.
                        recyclerView.scrollToPosition(itemPosition);
                    }
                }) {
            @Override
            public boolean isSelected(int position) {
                // Selection state comes from positionSet, which is shared with action mode;
                // addOrRemove changes it on taps.
                return positionSet.contains(position);
            }

            @Override
            public int getItemOffset() {
                // A stored negative offset counts as 0, so row numbers start at 1 at the least.
                return Math.max(offline_offset, 0);
            }

            @Override
            public int getResourceId() {
                return R.layout.recycler_list_timeline_process;
            }

            @Override
            public boolean onBindImageViewHolder(TimelineViewHolder holder, final Map<String, String> itemValueMap) {
                // The icon depends on what is at file_location at bind time: a missing path gets
                // the provider's icon for a fixed url, and an existing one gets a folder, image,
                // music, APK or generic file icon.
                final File loadFile = new File(itemValueMap.get("file_location"));
                if (!loadFile.exists()) {
                    Integer iconID = IconProvicer.getIconResource("http://www.dulele.com/myreader");
                    Glide.with(DownloadFragment.this.getContext())
                            .load(iconID)
                            .error(iconID)
                            .fitCenter()
                            .into(holder.mAvatarView);
                } else {
                    if (loadFile.isDirectory()) {
                        Glide.with(DownloadFragment.this.getContext())
                                .load(R.drawable.selector_folder)
                                .centerCrop()
                                .crossFade()
                                .into(holder.mAvatarView);
                    } else if (FileUtils.isImageFile(loadFile)) {
                        Glide.with(DownloadFragment.this.getContext())
                                .load(R.mipmap.icon_jpg)
                                .centerCrop()
                                .crossFade()
                                .into(holder.mAvatarView);

                    } else if (FileUtils.isMusicFile(loadFile)) {
                        Glide.with(DownloadFragment.this.getContext())
                                .load(R.drawable.selector_music)
                                .centerCrop()
                                .crossFade()
                                .into(holder.mAvatarView);
                    } else if (FileUtils.isApkFile(loadFile)) {
                        // APK icons are read from the package file itself; any exception while
                        // reading it or turning it into a bitmap falls back to the plain APK icon.
                        try {

                            Drawable drawable = FileUtils.getApkThumbnail(
                                    DownloadFragment.this.getContext(), loadFile.getPath());
                            Glide.with(DownloadFragment.this.getContext())
                                    .load(FileUtils.drawableToBitmap(drawable))
                                    .centerCrop()
                                    .placeholder(R.mipmap.icon_apk)
                                    .crossFade()
                                    .into(holder.mAvatarView);
                        } catch (Exception e) {
                            Glide.with(DownloadFragment.this.getContext())
                                    .load(R.mipmap.icon_apk)
                                    .centerCrop()
                                    .crossFade()
                                    .into(holder.mAvatarView);
                        }
                    } else {
                        Glide.with(DownloadFragment.this.getContext())
                                .load(R.drawable.selector_file)
                                .centerCrop()
                                .crossFade()
                                .into(holder.mAvatarView);
                    }
                }
                return true;
            }

            @Override
            public void onBindViewHolder(final TimelineViewHolder holder,
                                         final int position) {
                // The title is copied into author on the row's own map before the base binding
                // runs, so the base sees the title under author. The author search in
                // refreshAdapter queries the database column, not this map.
                final Map<String, String> itemValueMap = mValues.get(position);
                itemValueMap.put("author", itemValueMap.get("title"));
                super.onBindViewHolder(holder, position);
                final Mr_FileServer fileServer = new Mr_FileServer(itemValueMap);
                File localFile = new File(fileServer.getLocation());
                fileServer.getFileUri();

                // Content
                if (holder.mContentView != null) {
                    // The short local path is shown first. If the file is missing, the uri path
                    // replaces it; with neither present, the text turns grey and the avatar is set
                    // to the launcher icon.
                    holder.mContentView.setText(DirectoryHelper.getShortPath(localFile.getPath()));
                    if (!localFile.exists()) {
                        if (fileServer.getFileUri() != null) {
                            holder.mContentView.setText(fileServer.getFileUri().getPath());
                        } else {
                            holder.mContentView.setTextColor(DownloadFragment.this.getResources().getColor(R.color.gray_50));
                            Glide.with(DownloadFragment.this.getContext())
                                    .load(R.drawable.ic_launcher)
                                    .fitCenter()
                                    .into(holder.mAvatarView);
                        }
                    }
                }

                String state = itemValueMap.get("state");
                // An INITED row starts downloading as soon as it is bound. DOING is saved before
                // the request starts, so a later rebind of the same row sees DOING and does not
                // start a second request.
                if (String.valueOf(EnumState.INITED.state).equals(state)) {
                    holder.mProgressBar.setVisibility(View.VISIBLE);
                    saveState(itemValueMap, EnumState.DOING);
                    Ion.with(DownloadFragment.this.getContext())
                            .load(itemValueMap.get("url"))
                            .progressBar(holder.mProgressBar)
                            .progressHandler(finishWhenDone(itemValueMap, position, holder))
                            .group(itemValueMap.get("file_location"))
                            .write(new File(itemValueMap.get("file_location")));
                } else if (String.valueOf(EnumState.DONE.state).equals(state)) {
                    holder.mProgressBar.setVisibility(View.GONE);
                }

                // 描述信息
                if (holder.mTimeSource != null) {
                    // Builds text such as "[1] <state>, <size>, <time>, <source>". The number is
                    // position plus offset plus 1, so the first row with offset 0 shows [1], and
                    // "已删除" is inserted when neither the file nor a uri exists.
                    StringBuffer content = new StringBuffer();
                    {
                        content.append("[");
                        content.append(position + getItemOffset() + 1);
                        content.append("] ");
                        if (!localFile.exists() && fileServer.getFileUri() == null) {
                            content.append("已删除");
                            content.append(", ");
                        }
                        content.append(EnumState.getTitle(itemValueMap.get("state")));
                        content.append(", ");
                        if (itemValueMap.get("foldersize") != null) {
                            String foldersize = itemValueMap.get("foldersize");
                            // Size is shown only for a numeric, non-zero value. isNumeric rejects
                            // signs, decimals and empty text, so parseLong only receives plain
                            // digits.
                            if (!"0".equals(foldersize) && StringUtils.isNumeric(foldersize)) {
                                content.append(FileUtils.getFileSize(Long.parseLong(foldersize)));
                                content.append(", ");
                            }
                        }
                        content.append(DateUtils.getFuzzy2(itemValueMap
                                .get("updatetime")));
                        content.append(", ");
                        // A req_type of "1" marks an upload from the computer side; any other
                        // value shows the short form of the url as the source.
                        if ("1".equals(itemValueMap.get("req_type"))) {
                            content.append("已上传");
                            content.append(", ");
                            content.append("电脑端");
                        } else {
                            content.append(MyBLEChatHelper.getShortUrl(itemValueMap
                                    .get("url")));
                        }
                    }
                    holder.mTimeSource.setText(content.toString());
                }

                //设置tag
                {
                    // Null, empty or whitespace-only tags hide the chip row instead of showing an
                    // empty one.
                    String tags = itemValueMap.get("tags");
                    if (StringUtils.isEmpty(tags) || StringUtils.isEmpty(tags.trim())) {
                        holder.mFlowTags.setVisibility(View.GONE);
                    } else {
                        TagAdapter<String> adapter = new TagAdapter<String>(DownloadFragment.this.getContext(), R.layout.tag_recycler_item) {
                            @Override
                            public void onItemClick(View v, int position) {
                                // A chip tap opens FileServerActivity with the tag as both the
                                // function name and function_tags, and with a filter naming this
                                // class plus "#filtertag". NEW_TASK is added because the start
                                // uses the fragment's context.
                                String tag = getItem(position);
                                ToastUtils.show(DownloadFragment.this.getContext(), "搜索标签:" + tag);

                                Intent it = new Intent(context, FileServerActivity.class);
                                it.putExtra("function_name", tag);
                                it.putExtra("function_filter", DownloadFragment.class.getName() + "#filtertag");
                                it.putExtra("function_tags", tag);
                                it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                DownloadFragment.this.getContext().startActivity(it);
                            }
                        };
                        holder.mFlowTags.setAdapter(adapter);
                        holder.mFlowTags.setTagCheckedMode(0);
                        List<String> data = new ArrayList<>();
                        data.addAll(Arrays.asList(Mr_FileServer.getTags(tags)));
                        adapter.onlyAddAll(data);
                        holder.mFlowTags.setVisibility(View.VISIBLE);
                    }
                }
            }


        });

        // 滚动到上次的位置
        if (StringUtils.isEmpty(filter)) {
            // The saved position is restored only for the unfiltered list. It is posted so it runs
            // after the new adapter has been attached.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(getVertScrollPosition());
                }
            });
        }

    }

    @Override
    public String getPageSubTitle() {
        // The subtitle shows the device's Wi-Fi IP address only while Wi-Fi is connected, and is
        // empty otherwise.
        if (WifiUtils.getWifiConnectState(getContext()) != NetworkInfo.State.CONNECTED) {
            return "";
        }
        return WifiUtils.getWifiIp(getContext());
    }

    @Override
    protected int findFirstVisibleItemPosition() {
        // Returns the saved position rather than the visible one, so base-class callers get the
        // stored value; the real position is reached through super, as in the click handler and
        // titleBarDoubleClick.
        return getVertScrollPosition();
    }

    @Override
    public void titleBarDoubleClick() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                // Acts as a toggle: at the top with a saved position it jumps to that position,
                // and anywhere else it jumps to the top.
                int pos = getVertScrollPosition();
                if (DownloadFragment.super.findFirstVisibleItemPosition() == 0 && pos > 0) {
                    recyclerView.scrollToPosition(pos);
                } else {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    private String getScrollPositionKey() {
        // The key joins the prefix, the filter, offline_orderby and the order flag, which defaults
        // to true, meaning DESC. So filter "" with order-by "name" and no flag stored gives
        // "OfflineList_vScrollPos_name_DESC", and each sort keeps its own position.
        String orderBy = PreferencesUtils.getString(getContext(), "offline_orderby");
        boolean isOrderby = PreferencesUtils.getBoolean(getContext(), "offline_order", true);
        String order = "ASC";
        if (isOrderby) {
            order = "DESC";
        }
        return OFFLINELIST_VSCROLLPOS + (StringUtils.isEmpty(filter) ? "" : filter) + "_" + orderBy + "_" + order;
    }

    /**
     * 读取垂直滚动位置
     */
    @Override
    public int getVertScrollPosition() {
        // Returns 0 when nothing has been saved under the current key, which means the top of the
        // list.
        return PreferencesUtils.getInt(getContext(), getScrollPositionKey(), 0);
    }

    /**
     * 记录垂直滚动位置
     */
    private void putVertScrollPosition(int position) {
        PreferencesUtils.putInt(getContext(), getScrollPositionKey(), position);
    }

    @Override
    public boolean okPressed() throws Exception {

        // Opens AddUrlActivity; its result arrives in onActivityResult under REQUEST_CODE_ADD_URL.
        Intent intent = new Intent(getActivity(), AddUrlActivity.class);
        startActivityForResult(intent, MyBLEChatHelper.REQUEST_CODE_ADD_URL);

        return true;
    }

    @Override
    public boolean deleteItem(Map<String, String> itemValueMap) {
        // Deletes by _id alone and reports success when at least one row went.
        Map<String, String> where = new HashMap<String, String>();
        where.put("_id", itemValueMap.get("_id"));
        return getDatabase().dbDelete(Mr_FileServer.TABLE_NAME, where) > 0;
    }

    @Override
    public boolean onOptionsItemClick(int menuItemID) {
        // Clearing asks for confirmation first; cancelling does nothing.
        if (menuItemID == R.id.action_clear) {
            new AlertSheetDialog(getContext())
                    .builder()
                    .setTitle("操作确认")
                    .setMsg("是否情况所有下载记录？")
                    .setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StringBuffer sqlWhere = new StringBuffer();
                            String[] whereArsg;
                            {
                                sqlWhere.append(mFormat("({0} = ? or {0} = ? or {0} = ?)",
                                        "state"));
                                whereArsg = new String[]{"1", "2", "3"};
                            }
                            // Deletes every row in states 1–3, whatever search or tag filter is
                            // showing, then reloads with an empty query, which falls back to
                            // func_query.
                            getDatabase().dbDelete(Mr_FileServer.TABLE_NAME, sqlWhere.toString(), whereArsg);

                            // 记录是空了后显示已清空状态
                            refreshActionBarTitle();
                            refreshAdapter("");

                            ToastUtils.show(getContext(), "清空完成");
                        }
                    })
                    .setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemClick(menuItemID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Delete results only show a toast with the current item count; the list itself is not
        // reloaded here.
        if (MyBLEChatHelper.REQ_FOR_RESULT == requestCode) {// 删除
            if (resultCode == Activity.RESULT_OK) {
                final int retCode = data.getIntExtra("RET_CODE", -1);
                if (retCode == MyBLEChatHelper.RET_DELETE) {

                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        int count = recyclerView.getAdapter().getItemCount();
                        ToastUtils.show(getContext(), String.format("删除成功！[%s项]", count));
                    } else {
                        ToastUtils.show(getContext(), "删除成功！");
                    }
                }
            }
        }

        // 【标签选择器】操作
        if (requestCode == REQ_FOR_TAGS && resultCode == Activity.RESULT_OK) {
            // Tag results apply only with action mode open and rows selected; otherwise the data
            // goes to the base handler as if it were a REQ_FOR_RESULT result.
            int retCode = data.getIntExtra("RET_CODE", -1);
            if (retCode == MyBLEChatHelper.RET_UPDATE) {
                if (actionMode == null || positionSet.size() == 0) {
                    super.onActivityResult(MyBLEChatHelper.REQ_FOR_RESULT, resultCode, data);
                    return;
                }

                // The new tags arrive as CSV under RET_DATA. Empty or unparsable tags stop the
                // handler before any row changes, and action mode then stays open.
                Map<String, String> map = CsvUtil.csvToMap(data.getStringExtra("RET_DATA"));
                String newTag = map.get("tags");
                String[] newTags = Mr_Dao.getTags(newTag);
                if (newTags == null || newTags.length == 0) return;

                IViewAdapter ad = (IViewAdapter) recyclerView.getAdapter();
                for (int pos : positionSet) {
                    Map<String, String> od = ad.getData(pos);
                    String oldTag = od.get("tags");
                    String[] oldTags = Mr_Dao.getTags(oldTag);

                    Mr_FileServer fileServer = new Mr_FileServer();
                    // The selected row's old tags are merged with the new ones, and the row with
                    // that _id is updated from a fresh Mr_FileServer whose only field set here is
                    // tags.
                    fileServer.setTags(JavaUtils.mergeStrs(oldTags, newTags));
                    Map<String, String> where = new HashMap<String, String>();
                    where.put("_id", od.get("_id"));
                    getDatabase().dbUpdate(fileServer, where);

                    // The in-memory row gets the same tag text written to the database, so the
                    // list matches without a reload.
                    od.put("tags", Mr_Dao.strTags(fileServer.getTags()));
                    ad.updateItem(pos, od);
                }

                // Action mode closes only after every selected row has been updated.
                actionMode.finish();
            }
        }

        if (requestCode == MyBLEChatHelper.REQUEST_CODE_ADD_URL && resultCode == Activity.RESULT_OK) {
            data.getExtras().getString("EXTRA_DATA");
        }
    }

    /**
     * 移动文件到选择的目录
     */
    private void doMoveFile(final TimelineRecyclerViewAdapter.TimelineViewHolder holder, final int position, final Map<String, String> itemValueMap) {
        // 指定移动目录, config初始化
        String storagePath = Environment.getExternalStorageDirectory().toString();
        // The chooser starts in AppData under external storage when that folder exists, and in the
        // storage root otherwise.
        File mInitDir = new File(storagePath + "/AppData/");
        if (!mInitDir.exists()) {
            mInitDir = new File(storagePath);
        }
        FileChooserConfigCsv config = new FileChooserConfigCsv();
        // If the canonical path fails, the error is printed and the chooser still opens with
        // whatever settings were applied before the failure.
        try {
            config.initialDirectory(mInitDir.getCanonicalPath());
            config.allowReadOnlyDirectory(false);//只写文件夹
            config.allowDisplaySystemFile(false);//不显示系统文件
            config.allowNewDirectoryNameModification(true);//可以修改文件名称
            config.setOrderBy("name", "desc");
        } catch (IOException e) {
            e.printStackTrace();
        }
        final DirectoryChooserFragment mDirDialog = DirectoryChooserFragment.newInstance(config);
        mDirDialog.setOperType(3);
        mDirDialog.setData("moveFile");
        final IOnSelectCallBack callback = new IOnSelectCallBack() {
            @Override
            public void onSelect(File... files) {
                if (files == null || files.length == 0) {
                    ToastUtils.show(getContext(), "请选择要移动到的文件夹路径");
                    return;
                }

                // Only the first selected folder is used, and the file keeps its own name inside
                // it.
                File dstFile = files[0];
                String folderPath = itemValueMap.get("file_location");
                File srcFile = new File(folderPath);
                if (!srcFile.exists()) {
                    ToastUtils.show(getContext(), "文件不存在!");
                    return;
                } else {
                    dstFile = new File(dstFile, srcFile.getName());
                    // renameTo reports failure by returning false; in that case neither the
                    // database nor the list changes, and no message is shown.
                    if (srcFile.renameTo(dstFile)) {
                        Mr_FileServer fileServer = new Mr_FileServer();
                        fileServer.setLocation(dstFile.getPath());
                        Map<String, String> where = new HashMap<String, String>();
                        where.put("file_location", srcFile.getPath());
                        // The database row is found by its old path. The list row is then replaced
                        // with the attribute map of the new object rather than being merged into
                        // the old row.
                        getDatabase().dbUpdate(fileServer, where);
                        holder.getAdapter().updateItem(position, fileServer.getAttributeMap());
                    }
                }
            }

            @Override
            public void onCancel() {
                // Cancelling only dismisses the chooser; the file and the record stay untouched.
                mDirDialog.dismiss();
            }
        };
        mDirDialog.setCallBack(callback);
        // Uses the activity's platform FragmentManager.
        mDirDialog.show(getActivity().getFragmentManager(), null);
    }

    /** Keeps the row's state in the database as it changes; the row is found by its file. */
    private void saveState(Map<String, String> itemValueMap, EnumState state) {
        // The row's own map is updated first, so the adapter sees the new state. dbReplace then
        // writes the whole row, matched by file_location, which is the same key the Ion group
        // uses.
        itemValueMap.put("state", String.valueOf(state.state));
        Map<String, String> where = new HashMap<String, String>();
        where.put("file_location", itemValueMap.get("file_location"));
        getDatabase().dbReplace(new Mr_FileServer(itemValueMap), where);
    }

    /** Finishes the row, in the list and the database, once all its bytes are in: a first download and a restart alike. */
    private ProgressCallback finishWhenDone(final Map<String, String> itemValueMap, final int position,
                                            final TimelineRecyclerViewAdapter.TimelineViewHolder holder) {
        return new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                // Completion is taken as the moment the byte count reaches the total. The row is
                // updated at the position captured when the download started.
                if (downloaded == total) {
                    saveState(itemValueMap, EnumState.DONE);

                    holder.getAdapter().updateItem(position, itemValueMap);
                    holder.mProgressBar.setVisibility(View.GONE);
                }
            }
        };
    }

    public class DownloadChangedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repeats the action check from the IntentFilter; an intent without CSV data is
            // ignored.
            if ("com.dalteria.myreader.services.action.START_DOWNLOAD".equals(intent.getAction())) {
                String csvData = intent.getStringExtra("EXTRA_CSV_DATA");
                if (csvData != null) {
                    try {
                        Map<String, String> map = CsvUtil.csvToMap(csvData);
                        Mr_FileServer fileServer = new Mr_FileServer(map);

                        fileServer.setState(EnumState.INITED);
                        // The file name comes from the broadcast title, so the path is checked
                        // before use. For example, with the directory "/d/" and the title "../x",
                        // the path resolves to "/x", which does not start with "/d/", so the
                        // record is logged and dropped.
                        String downloadDir = DirectoryHelper.getDownloadDir(getContext()).getPath() + File.separator;
                        String location = downloadDir + fileServer.getTitle();
                        if (!isWithinDownloadDir(downloadDir, location)) {
                            LogHandler.getInstance().debug("记录新增失败:" + fileServer.getAttributeMap());
                            return;
                        }
                        fileServer.setLocation(location);
                        // Inserts the row as INITED with its location set; once the adapter binds
                        // the row, the download starts in onBindViewHolder.
                        long id = getDatabase().dbAdd(fileServer);
                        LogHandler.getInstance().debug("记录新增成功:" + id + "," + fileServer.getAttributeMap());

                        ((IViewAdapter) recyclerView.getAdapter()).addItem(-1, fileServer.getAttributeMap());

                    } catch (Exception e) {
                        // CSV, path and database errors are all passed to CrashHandler instead of
                        // propagating out of onReceive.
                        CrashHandler.getInstance().handleException(e);
                    }
                }

            }
        }

        private boolean isWithinDownloadDir(String downloadDir, String location) throws IOException {
            // The caller always passes a directory ending in the separator, so the base is that
            // directory itself; without the separator the parent of the path is used instead.
            File baseDir = downloadDir.endsWith(File.separator)
                    ? new File(downloadDir) : new File(downloadDir).getAbsoluteFile().getParentFile();
            if (baseDir == null) {
                return false;
            }
            String basePath = baseDir.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/d/dl2/x" from matching the base
            // "/d/dl".
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            // Both paths are canonical, so ".." segments are resolved before the prefix check.
            return new File(location).getCanonicalPath().startsWith(basePath);
        }
    }

    /**
     * 文件列表排序
     */
    public class OfflineComparator implements Comparator<Map<String, String>> {
        /**
         * "ASC" sorts ascending; any other value, including null, sorts descending.
         */
        private String prefOrder;

        public OfflineComparator(String prefOrder) {
            this.prefOrder = prefOrder;
        }

        @Override
        public int compare(Map<String, String> lhs, Map<String, String> rhs) {
            String folder1 = lhs.get("foldersize");
            String folder2 = rhs.get("foldersize");

            // Returns 0 when both values are the same reference, including both null; otherwise a
            // null size sorts before any value.
            if (folder1 == folder2)
                return 0;
            if (folder1 == null) {
                return -1;
            }
            if (folder2 == null) {
                return 1;
            }

            // 数字
            if (StringUtils.isNumeric(folder1) && StringUtils.isNumeric(folder2)) {
                if ("ASC".equals(prefOrder)) {
                    return Long.valueOf(folder1) > Long.valueOf(folder2) ? 1 : -1;
                } else {
                    return Long.valueOf(folder1) > Long.valueOf(folder2) ? -1 : 1;
                }
            } else {// 字符
                try {
                    // Otherwise the sizes are parsed as size text by longFileSize. If that throws,
                    // the code falls through to an ordinary string comparison in the chosen
                    // direction.
                    long f1 = FileUtils.longFileSize(folder1);
                    long f2 = FileUtils.longFileSize(folder2);
                    if ("ASC".equals(prefOrder)) {
                        return f1 > f2 ? 1 : -1;
                    } else {
                        return f1 > f2 ? -1 : 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if ("ASC".equals(prefOrder)) {
                    return folder1.equals(folder2) ? 0 : folder1.compareTo(folder2);
                } else {
                    return folder1.equals(folder2) ? 0 : folder2.compareTo(folder1);
                }
            }
        }
    }

}
