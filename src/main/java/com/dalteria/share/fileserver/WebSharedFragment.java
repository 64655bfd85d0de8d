/*
 * Lists the files offered by a remote file server and lets the user download, share or tag each
 * entry. The server address comes from a CSV text, scanned as a QR code or typed in, that is kept
 * in searchText; refreshAdapter parses it, fetches the server's JSON list and passes the rows to
 * setupTimelineRecyclerViewAdapter. That method builds the list adapter, the long-press action
 * sheet and the tag chips. Scroll positions are saved in preferences under keys built from the
 * filter tag and the sort settings. OfflineComparator orders rows by their foldersize text.
 */
package com.dalteria.share.fileserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.dalteria.common.barcode.ScanerCodeActivity;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.utils.MD5Utils;
import com.dalteria.common.widgets.dialog.ActionSheetDialog;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.common.widgets.flowtag.TagAdapter;
import com.dalteria.common.widgets.flowtag.TagManageActivity;
import com.dalteria.myblechat.IconProvicer;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.TimelineRecyclerViewAdapter;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.core.IViewAdapter;
import com.dalteria.myblechat.ext.MrRecyclerFragment;
import com.dalteria.myblechat.utils.FileUtils;
import com.dalteria.myblechat.utils.PreferencesUtils;
import com.dalteria.myblechat.utils.SnackbarUtils;
import com.dalteria.myblechat.utils.ToastUtils;
import com.dalteria.myreader.ext.ObserverAdapter;
import com.dalteria.share.fileserver.db.dao.Mr_FileServer;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WebSharedFragment extends MrRecyclerFragment implements OnFragmentInteractionListener {

    /**
     * Prefix of the preference key that holds the saved scroll position; getScrollPositionKey
     * appends the filter and the sort settings to it.
     */
    public static final String OFFLINELIST_VSCROLLPOS = "OfflineList_vScrollPos";

    /**
     * Request code used when the tag-management screen is opened from the long-press menu.
     */
    public static final int REQ_FOR_TAGS = 1040;

    /**
     * CSV text naming the current server, read through CsvUtil as the keys TYPE, DATA and AUTHOR;
     * refreshAdapter reuses it whenever it is given an empty string.
     */
    String searchText;
    /**
     * Created on the first request and set back to null once the response is handled, so each
     * fetch shows a fresh indefinite bar.
     */
    Snackbar snackbar;
    /**
     * Tag given at construction; it takes part in the scroll-position key and the "offline_offset"
     * preference key, and an empty value enables restoring the saved scroll position.
     */
    private String filter;

    public WebSharedFragment(String tag) {
        this(tag, "", "");
    }

    public WebSharedFragment(String tag, String searchType, String authorURI) {
        super();
        this.filter = tag;
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public WebSharedFragment() {
    }

    /**
     * Shows the server address (the DATA field of searchText) as the subtitle, or an empty string
     * before any server has been chosen.
     */
    @Override
    public String getPageSubTitle() {
        if (StringUtils.isBlank(searchText)) {
            return StringUtils.EMPTY;
        }
        Map<String, String> m = CsvUtil.csvToMap(searchText);
        return m.get("DATA");
    }

    /**
     * Parses the CSV and does nothing unless TYPE is "fileserver" and DATA is non-empty. Otherwise
     * it normalises the address and loads its JSON listing, with a 20 second timeout. An empty
     * argument falls back to the stored searchText, so refreshAdapter("") reloads the last server.
     */
    @Override
    protected void refreshAdapter(String searchText) {
        if (StringUtils.isEmpty(searchText)) {
            searchText = this.searchText;
        }
        this.searchText = searchText;

        Map<String, String> sharedMap = CsvUtil.csvToMap(searchText);
        String TYPE = sharedMap.get("TYPE");
        final String Url = sharedMap.get("DATA");
        if (!"fileserver".equals(TYPE) || StringUtils.isEmpty(Url)) {
            return;
        }
        String _url = Url;
        if (!_url.startsWith("http://")) {
            _url = "http://" + _url;
        }
        if (!_url.endsWith("/files")) {
            _url = _url + "/files";
        }
        if (snackbar == null) {
            snackbar = SnackbarUtils.make(recyclerView, "正在访问:" + _url, Snackbar.LENGTH_INDEFINITE);
        }
        snackbar.setText("正在访问:" + _url);
        snackbar.show();
        final String url = _url;
        // The callable only starts the Ion request and returns an empty string at once. The list
        // is built later in the Ion callback, and the empty string that reaches onNext is ignored.
        Observable.fromCallable(() -> {
            Ion.with(WebSharedFragment.this.getContext())
                    .load(url)
                    .setTimeout(20000)
                    .asJsonArray()
                    .setCallback(new FutureCallback<JsonArray>() {
                        @Override
                        public void onCompleted(Exception e, JsonArray result) {
                            try {
                                // A null result (failed request) and an empty array are both
                                // reported with the same "network unreachable" toast, and the
                                // previous adapter stays in place.
                                if (result != null && result.size() != 0) {
                                    List<Map<String, String>> items = new ArrayList<>();
                                    for (int i = 0; i < result.size(); i++) {
                                        // Each array element must be an object with the fields
                                        // path, name, length and md5. If one is missing, the
                                        // exception goes to the catch below and no rows are shown
                                        // for the whole response.
                                        JsonObject item = result.get(i).getAsJsonObject();
                                        Mr_FileServer mrfile = new Mr_FileServer();
                                        mrfile.setLocation(item.get("path").getAsString());
                                        mrfile.setTitle(item.get("name").getAsString());
                                        mrfile.setAuthor(sharedMap.get("AUTHOR"));
                                        mrfile.setFolderSize(item.get("length").getAsLong());
                                        mrfile.setFileMD5(item.get("md5").getAsString());
                                        mrfile.setUrl(url + "/" + mrfile.getFileMD5());
                                        items.add(mrfile.getAttributeMap());
                                    }
                                    setupTimelineRecyclerViewAdapter(items, WebSharedFragment.this.searchText);
                                } else {
                                    ToastUtils.show(WebSharedFragment.this.getContext(), "网络无法访问!");
                                }
                            } catch (Throwable throwable) {
                                // Parsing failures are reported to the crash handler instead of
                                // propagating out of the network callback.
                                CrashHandler.getInstance().handleException(throwable);
                            } finally {
                                // The finally block clears the progress bar on success, on an
                                // empty result and on an exception alike.
                                if (snackbar != null) {
                                    snackbar.dismiss();
                                    snackbar = null;
                                }
                            }
                        }
                    });
            return "";
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new ObserverAdapter<String>() {
            @Override
            public void onNext(String value) {

            }
        });
    }

    /**
     * Replaces the RecyclerView adapter with a new timeline adapter over items and wires item
     * callbacks, icon binding, path display and tag chips to it. The offset and the base directory
     * are read once here and captured by the adapter.
     */
    final void setupTimelineRecyclerViewAdapter(List<Map<String, String>> items, String filter) {
        if (items != null && items.size() > 0) {
            // Background turns white only when there is at least one row; an empty list keeps
            // whatever background the view had.
            recyclerView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.white));
        }
        final String baseDir = Environment.getExternalStorageDirectory().toString();
        int offline_offset = PreferencesUtils.getInt(getContext(), "offline_offset" + this.filter);
        // Set the adapter
        recyclerView.setAdapter(new TimelineRecyclerViewAdapter(
                getActivity(), items,
                new TimelineRecyclerViewAdapter.TimelineRecyclerItemCallBack() {
                    @Override
                    public void onClick(View view, Map<String, String> mobile, TimelineRecyclerViewAdapter.TimelineViewHolder viewHolder, int position) {
                        // A plain tap only toggles the row's selection, and only while action mode
                        // is active; outside action mode it does nothing.
                        if (actionMode != null) {
                            WebSharedFragment.this.addOrRemove(view, position);
                        }
                    }

                    @Override
                    public boolean onLongClick(View view, Map<String, String> itemValueMap, TimelineRecyclerViewAdapter.TimelineViewHolder viewHolder
                            , int position) {
                        // Long press opens a four-item sheet: download, share link, share to a
                        // Bluetooth contact and manage tags. Each choice serialises the row map
                        // back to CSV for the receiver.
                        new ActionSheetDialog(getActivity())
                                .builder()
                                .setCancelable(false)
                                .setCanceledOnTouchOutside(true)
                                .addSheetItem("下载", ActionSheetDialog.SheetItemColor.Red,
                                        new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                Intent intent = new Intent();
                                                // The download is requested by broadcast, so this
                                                // fragment only sends the row CSV and gets no result
                                                // back.
                                                intent.setAction("com.dalteria.myreader.services.action.START_DOWNLOAD");
                                                intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(itemValueMap));
                                                WebSharedFragment.this.getContext().sendBroadcast(intent);
                                                ToastUtils.show(WebSharedFragment.this.getContext(), "已添加到下载任务中");
                                            }
                                        })
                                .addSheetItem("分享链接", ActionSheetDialog.SheetItemColor.Blue,
                                        new ActionSheetDialog.OnSheetItemClickListener() {
                                            @Override
                                            public void onClick(int which) {
                                                Intent it = new Intent(Intent.ACTION_SEND);
                                                it.setType("text/plain");
                                                it.putExtra(Intent.EXTRA_TITLE, itemValueMap.get("title") + " (@读乐乐App)");
                                                String msgTxt = sFormat("[%s==%s]", itemValueMap.get("title"), itemValueMap.get("url"));
                                                it.putExtra(Intent.EXTRA_TEXT, msgTxt);
                                                startActivity(Intent.createChooser(it, "分享链接"));
                                            }
                                        })
                                .addSheetItem("分享给蓝牙好友", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent = new Intent();
                                        intent.putExtra("EXTRA_CSV_DATA", CsvUtil.mapToCsv(itemValueMap));
                                        intent.putExtra("file_location", itemValueMap.get("file_location"));
                                        intent.putExtra("title", itemValueMap.get("title"));
                                        intent.putExtra("url", itemValueMap.get("url"));
                                        intent.putExtra("foldersize", itemValueMap.get("foldersize"));
                                        MyBLEChatHelper.shareToBluetooth(WebSharedFragment.this.getContext(), intent);
                                    }
                                })
                                .addSheetItem("分组管理", ActionSheetDialog.SheetItemColor.Blue, new ActionSheetDialog.OnSheetItemClickListener() {
                                    @Override
                                    public void onClick(int which) {
                                        Intent intent = new Intent(WebSharedFragment.this.getContext(), TagManageActivity.class);
                                        intent.putExtra("CSV_MAP", CsvUtil.mapToCsv(itemValueMap));
                                        // Position is passed as a string, so the tag screen's
                                        // result can name the row it belongs to.
                                        intent.putExtra("#myblechat.EXTRA_POSITION", String.valueOf(position));
                                        WebSharedFragment.this.startActivityForResult(intent, REQ_FOR_TAGS);
                                    }
                                })
                                .show();
                        return true;
                    }

                    @Override
                    public void update(Map<String, String> data, int position) {
                        // Scrolls to the row the adapter reports as updated.
                        recyclerView.scrollToPosition(position);
                    }
                }) {
            @Override
            public boolean isSelected(int position) {
                // Selection state lives in the fragment's positionSet, which addOrRemove updates
                // in onClick.
                return WebSharedFragment.this.positionSet.contains(position);
            }

            @Override
            public int getItemOffset() {
                // Negative stored offsets are clamped to 0.
                return Math.max(offline_offset, 0);
            }

            @Override
            public boolean onBindImageViewHolder(TimelineRecyclerViewAdapter.TimelineViewHolder viewHolder, Map<String, String> dataMap) {
                // Every row gets the same icon, looked up from one fixed address, and that icon is
                // also the fallback if Glide fails to load it.
                Integer rid = IconProvicer.getIconResource("http://www.dulele.com/myreader");
                Glide.with(viewHolder.mAvatarView.getContext())
                        .load(rid)
                        .error(rid.intValue())
                        .fitCenter()
                        .into(viewHolder.mAvatarView);
                return true;
            }

            // Binds the row, then overrides the content line with a location relative to external
            // storage and shows the row's tags as chips.
            @Override
            public void onBindViewHolder(final TimelineRecyclerViewAdapter.TimelineViewHolder holder, int position) {
                final Map<String, String> itemValueMap = mValues.get(position);
                super.onBindViewHolder(holder, position);
                if (holder.mContentView != null) {
                    String text = itemValueMap.get("file_location");
                    // Strips the storage root plus its separator: with base "/storage/emulated/0",
                    // "/storage/emulated/0/Books/a.txt" becomes "Books/a.txt". Paths outside that
                    // root are shown unchanged.
                    if (text.startsWith(baseDir)) {
                        text = text.substring(baseDir.length() + 1);
                    }
                    holder.mContentView.setText(text);
                }

                //显示标签;
                String tags = holder.getAdapter().getData(position).get("tags");
                // Chips are shown only when the tags text is non-blank; rows without tags hide the
                // flow view, so reused holders never keep old chips.
                if (!StringUtils.isEmpty(tags) && !StringUtils.isEmpty(tags.trim())) {
                    TagAdapter<String> mTagAdapter = new TagAdapter<String>(WebSharedFragment.this.getContext(), R.layout.tag_recycler_item) {
                        @Override
                        public void onItemClick(View view, int position) {
                            String tag = getItem(position);
                            ToastUtils.show(WebSharedFragment.this.getContext(), "搜索标签:" + tag);
                            // Tapping a chip opens FileServerActivity in a new task, filtered by
                            // that tag.
                            Intent intent = new Intent(context, FileServerActivity.class);
                            intent.putExtra("function_name", tag);
                            intent.putExtra("function_filter", WebSharedFragment.class.getName() + "#filtertag");
                            intent.putExtra("function_tags", tag);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            WebSharedFragment.this.getContext().startActivity(intent);
                        }
                    };
                    holder.mFlowTags.setAdapter(mTagAdapter);
                    holder.mFlowTags.setTagCheckedMode(0);
                    List<String> lstTag = new ArrayList<>();
                    // Mr_FileServer.getTags splits the stored tags text into the separate labels
                    // shown as chips.
                    lstTag.addAll(Arrays.asList(Mr_FileServer.getTags(tags)));
                    mTagAdapter.onlyAddAll(lstTag);
                    holder.mFlowTags.setVisibility(View.VISIBLE);
                } else {
                    holder.mFlowTags.setVisibility(View.GONE);
                }
            }
        });
        //未筛选时回到上次位置;
        if (StringUtils.isEmpty(this.filter)) {
            // Posted so the scroll runs after the new adapter has been laid out; without a filter
            // the list returns to the saved position for the current sort key.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.scrollToPosition(getVertScrollPosition());
                }
            });
        }
    }

    /**
     * Reports the saved position rather than the real first visible row, so the base class treats
     * the stored value as the current position.
     */
    @Override
    protected int findFirstVisibleItemPosition() {
        return getVertScrollPosition();
    }

    /**
     * 双击标题栏: 在顶部时回到上次位置, 否则回到顶部
     */
    @Override
    public void titleBarDoubleClick() {
        // Reads the real first visible row through the superclass, because this class's override
        // returns the saved value. Example: saved 25 and at the top jumps to 25; saved 25 and
        // showing row 10 jumps to 0.
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                int position = getVertScrollPosition();
                int firstVisiblePosition = WebSharedFragment.super.findFirstVisibleItemPosition();
                if (firstVisiblePosition == 0 && position > 0) {
                    recyclerView.scrollToPosition(position);
                } else {
                    recyclerView.scrollToPosition(0);
                }
            }
        });
    }

    /**
     * Example: empty filter, orderBy "title" and offline_order true give
     * "OfflineList_vScrollPos_title_DESC". Each filter and sort combination therefore keeps its
     * own position.
     */
    private String getScrollPositionKey() {
        String orderBy = PreferencesUtils.getString(getContext(), "offline_orderby");
        String orderYN = PreferencesUtils.getBoolean(getContext(), "offline_order", true) ? "DESC" : "ASC";
        return OFFLINELIST_VSCROLLPOS + (StringUtils.isEmpty(this.filter) ? "" : filter)
                + "_" + orderBy + "_" + orderYN;
    }

    @Override
    public int getVertScrollPosition() {
        // Defaults to 0 (the top) when no position has been stored under the current key.
        return PreferencesUtils.getInt(getContext(), getScrollPositionKey(), 0);
    }

    /**
     * Writes under the same key getVertScrollPosition reads, so both must be called with the same
     * filter and sort settings in effect.
     */
    private void putVertScrollPosition(int position) {
        PreferencesUtils.putInt(getContext(), getScrollPositionKey(), position);
    }


    @Override
    public boolean okPressed() throws Exception {
        // Clears the stored server before scanning, so an empty refresh does nothing until a new
        // result arrives.
        this.searchText = "";
        Intent intent = new Intent(getActivity(), ScanerCodeActivity.class);
        intent.putExtra("EXTRA_SOURCE_ACTIVITY", getActivity().getClass().getName());
        // REQUEST_CODE_SCAN_QRCODE is the QR scan and REQUEST_CODE_ADD_URL the manual address
        // entry; both results go through parseQRCode.
        startActivityForResult(intent, MyBLEChatHelper.REQUEST_CODE_SCAN_QRCODE);
        return true;
    }

    @Override
    public boolean dkPressed() throws Exception {
        // Manual address entry; its result comes back under REQUEST_CODE_ADD_URL and is handled
        // like a scan.
        Intent intent = new Intent(getActivity(), AddUrlActivity.class);
        startActivityForResult(intent, MyBLEChatHelper.REQUEST_CODE_ADD_URL);
        return true;
    }

    /**
     * Stores one record per local file with name, path, size and fast MD5. The file_location
     * where-map makes the path the match key for dbReplace. It then reloads the last server and
     * the title.
     */
    protected void doAddFileServer(File[] fs) throws IOException {
        for (int i = 0; i < fs.length; i++) {
            Mr_FileServer mrFileServer = new Mr_FileServer();
            mrFileServer.setTitle(fs[i].getName());
            mrFileServer.setLocation(fs[i].getPath());
            mrFileServer.setFolderSize(fs[i].length());
            mrFileServer.setFileMD5(MD5Utils.encryptFileFast(fs[i]));
            Map<String, String> whereMap = new HashMap<>();
            whereMap.put("file_location", mrFileServer.getLocation());
            this.getDatabase().dbReplace(mrFileServer, whereMap);
        }
        refreshAdapter("");
        refreshActionBarTitle();
    }

    /**
     * 删除一项记录
     */
    @Override
    public boolean deleteItem(Map<String, String> item) {
        // Deletes by _id only; it always reports success, whatever the database call did.
        Map<String, String> whereMap = new HashMap<>();
        whereMap.put("_id", item.get("_id"));
        this.getDatabase().dbDelete(Mr_FileServer.TABLE_NAME, whereMap);
        return true;
    }

    @Override
    public boolean onOptionsItemClick(int itemId) {
        // Clearing empties the adapter's data list in memory, then refreshAdapter("") fetches the
        // last server's list again.
        if (itemId == R.id.action_clear) {
            AlertSheetDialog dialog = new AlertSheetDialog(getContext()).builder().setTitle("操作确认")
                    .setMsg("是否情况所有记录？").setPositiveButton("清空", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            IViewAdapter adapter = (IViewAdapter) recyclerView.getAdapter();
                            adapter.getDataMaps().clear();
                            adapter.refreshItems();
                            refreshActionBarTitle();
                            refreshAdapter("");
                        }
                    }).setNegativeButton("取消", new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                        }
                    });
            dialog.show();
            return true;
        }
        return super.onOptionsItemClick(itemId);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both result codes carry the address in the "EXTRA_DATA" extra and take the same path;
        // cancelled results are ignored.
        switch (requestCode) {
            //二维码回调
            case MyBLEChatHelper.REQUEST_CODE_SCAN_QRCODE:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("EXTRA_DATA");
                    parseQRCode(scanResult);
                }
                break;
            //添加地址回调
            case MyBLEChatHelper.REQUEST_CODE_ADD_URL:
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("EXTRA_DATA");
                    parseQRCode(scanResult);
                }
                break;
        }
    }

    /**
     * The result must be a CSV text with TYPE "fileserver" and DATA set, or refreshAdapter leaves
     * the list untouched. It is stored first so that later empty refreshes reuse it.
     */
    private void parseQRCode(String scanResult) {
        this.searchText = scanResult;
        refreshAdapter(scanResult);
    }

    /**
     * Orders row maps by their "foldersize" text; "ASC" gives ascending order and any other value
     * gives descending.
     */
    public class OfflineComparator implements Comparator<Map<String, String>> {

        private String prefOrder;

        public OfflineComparator(String orderType) {
            this.prefOrder = orderType;
        }

        @Override
        public int compare(Map<String, String> lhs, Map<String, String> rhs) {
            String lfoldersize = lhs.get("foldersize");
            String rfoldersize = rhs.get("foldersize");
            // The reference check also covers two missing values, which compare as equal.
            if (lfoldersize == rfoldersize) {
                return 0;
            }
            // A missing size sorts before any present one whatever the direction.
            if (lfoldersize == null) {
                return -1;
            }
            if (rfoldersize == null) {
                return 1;
            }
            // isNumeric is false for empty strings and signs, so "-1" or "" fall through to the
            // size-parsing branch. Digit strings longer than a long holds make Long.valueOf throw
            // here, since this branch is outside the try.
            boolean bothNumber = StringUtils.isNumeric(lfoldersize) && StringUtils.isNumeric(rfoldersize);
            if (bothNumber) {
                // Equal numbers compare as 0 in either direction.
                return "ASC".equals(prefOrder) ? Long.compare(Long.valueOf(lfoldersize), Long.valueOf(rfoldersize)) :
                        Long.compare(Long.valueOf(rfoldersize), Long.valueOf(lfoldersize));
            } else {
                // Sizes written in a human-readable form are converted to numbers by
                // FileUtils.longFileSize before they are compared.
                try {
                    long llfoldersize = FileUtils.longFileSize(lfoldersize);
                    long lrfoldersize = FileUtils.longFileSize(rfoldersize);
                    return "ASC".equals(prefOrder) ? Long.compare(llfoldersize, lrfoldersize) :
                            Long.compare(lrfoldersize, llfoldersize);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If either size cannot be parsed, the comparison falls back to plain string
                // order. In that order "9" sorts after "10".
                return "ASC".equals(prefOrder) ? (lfoldersize.equals(rfoldersize) ? 0 : lfoldersize.compareTo(rfoldersize)) :
                        (lfoldersize.equals(rfoldersize) ? 0 : rfoldersize.compareTo(lfoldersize));
            }

        }
    }

}
