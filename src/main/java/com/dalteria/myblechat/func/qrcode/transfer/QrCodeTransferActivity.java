/*
 * Rebuilds a file that was split across several QR codes by scanning one chunk at a time, showing
 * progress in a three-column grid. Each scan starts QrCodeFileReaderActivity. onActivityResult
 * parses the returned CSV into index, total, name, ext, content and md5, keeps the first md5 seen
 * as the file's identity, and stores the chunk in qrCodeItemMap keyed by index. The grid adapter
 * shares that same map and takes its row count from total. When all chunks are in, a dialog offers
 * doMergeFiles, which joins the Base64 content in index order, decodes it and writes the bytes
 * out. The refresh menu item resets the map, md5 and total.
 */
package com.dalteria.myblechat.func.qrcode.transfer;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.dalteria.common.app.zxing.utils.Base64Utils;
import com.dalteria.common.csv.CsvUtil;
import com.dalteria.common.utils.StorageUtils;
import com.dalteria.common.widgets.dialog.AlertSheetDialog;
import com.dalteria.myblechat.MyBLEChatHelper;
import com.dalteria.myblechat.MySwipeBackActivity;
import com.dalteria.myblechat.R;
import com.dalteria.myblechat.app.CrashHandler;
import com.dalteria.myblechat.utils.FileUtils;
import org.apache.commons.io.IOUtils;
import com.dalteria.myblechat.utils.SnackbarUtils;
import com.dalteria.myblechat.utils.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class QrCodeTransferActivity extends MySwipeBackActivity {

    private RecyclerView recyclerview;
    public static final String KEY_IS_QR_CODE = "key_code";
    public static final String KEY_TITLE = "key_title";
    public static final String KEY_IS_CONTINUOUS = "key_continuous_scan";
    /**
     * Request code for the scanner; onActivityResult matches on it.
     */
    public static final int REQUEST_CODE_SCAN = 1;
    public static final int REQUEST_CODE_PHOTO = 2;
    public static final int RC_CAMERA = 1;
    public static final int RC_READ_PHOTO = 2;
    private Class<?> cls;
    private String title;
    private boolean isContinuousScan;
    /**
     * Number of chunks expected for the current file. It starts at 1, so the grid shows a single
     * "点击识别" cell before the first scan.
     */
    private AtomicInteger total;
    /**
     * md5 of the file being assembled. null means no file has been started yet.
     */
    private AtomicReference fileMD5;
    /**
     * Chunk index to decoded chunk. The adapter holds this same map object, so it sees every
     * change once notifyDataSetChanged is called.
     */
    private Map<Integer, QrCodeItem> qrCodeItemMap;

    public QrCodeTransferActivity() {
        // Same starting state that the refresh menu item restores.
        this.total = new AtomicInteger(1);
        this.fileMD5 = new AtomicReference(null);
        this.qrCodeItemMap = new HashMap<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_qr_code_transfer);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        recyclerview = findViewById(R.id.qrcode_grid);
        GridLayoutManager layoutManager = new GridLayoutManager(QrCodeTransferActivity.this, 3);
        recyclerview.setLayoutManager(layoutManager);
        // The adapter gets the activity's own map, not a copy.
        QrCodeTransferGridAdapter adapter = new QrCodeTransferGridAdapter(QrCodeTransferActivity.this, qrCodeItemMap);
        recyclerview.setAdapter(adapter);
        initFab();
    }

    private void initFab() {
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              checkCameraPermissions();
            }
        });
        fab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // Long press merges right away. Any exception, including the IOException from
                    // writing, goes to CrashHandler instead of crashing the activity.
                    doMergeFiles();
                } catch (Exception e) {
                    CrashHandler.getInstance().handleException(e);
                }
                return true;
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_qrcodetransfer_actions, menu);

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * EasyPermissions calls this method again once the camera permission is granted. That only
     * works because onRequestPermissionsResult forwards the results to it.
     */
    @AfterPermissionGranted(RC_CAMERA)
    private void checkCameraPermissions() {
        String[] perms = {Manifest.permission.CAMERA};
        if (EasyPermissions.hasPermissions(QrCodeTransferActivity.this, perms)) {
            // The title string is shown in the scanner's toolbar through KEY_TITLE.
            startScan(QrCodeFileReaderActivity.class, "码云传");
        } else {
            EasyPermissions.requestPermissions(QrCodeTransferActivity.this, getString(R.string.permission_camera),
                    RC_CAMERA, perms);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, QrCodeTransferActivity.this);
    }

    private void asyncThread(Runnable runnable) {
        // Starts a plain new thread for each call; the thread is not kept or joined.
        new Thread(runnable).start();
    }

    /**
     * 启动二维码识别
     *
     * @param cls   二维码识别界面
     */
    private void startScan(Class<?> cls, String title) {
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeCustomAnimation(QrCodeTransferActivity.this, R.anim.in, R.anim.out);
        Intent intent = new Intent(QrCodeTransferActivity.this, cls);
        intent.putExtra(KEY_TITLE, title);
        intent.putExtra(KEY_IS_CONTINUOUS, isContinuousScan);
        ActivityCompat.startActivityForResult(QrCodeTransferActivity.this, intent, REQUEST_CODE_SCAN, options.toBundle());
    }

    /**
     * {@inheritDoc}
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only successful scans are handled. A cancelled scan goes straight to super.
        if (requestCode == REQUEST_CODE_SCAN && resultCode == RESULT_OK) {
            String content = data.getExtras().getString("RET_DATA");
            //{index=1, total=1, name=新建文本文档 (2), ext=txt, content=SGVsbG8gd29ybGQh, md5=JEgEWQNQhEJRek3ho1j9Iw==}
            Map<String, String> qrCodeMap = CsvUtil.csvToMap(content);
            // The first chunk fixes the md5 and clears any stale items. A later chunk with a
            // different md5, say B after A, shows "文件不匹配!" and returns without storing anything.
            if (fileMD5.get() == null) {
                fileMD5.set(qrCodeMap.get("md5"));
                qrCodeItemMap.clear();
            } else if (!Objects.equals(fileMD5.get(), qrCodeMap.get("md5"))) {
                ToastUtils.showLong(getContext(), "文件不匹配!");
                return;
            }
            // Every chunk of the file overwrites total, so the grid size follows the most recent one.
            total.set(Integer.valueOf(qrCodeMap.get("total")));
            // Indices are zero-based: the grid label shows index + 1, and the merge reads keys 0
            // to total - 1. A missing index field makes parseInt throw NumberFormatException.
            int index = Integer.parseInt(qrCodeMap.get("index"));
            QrCodeItem qrCodeModel = new QrCodeItem();
            qrCodeModel.setTotal(total.get());
            qrCodeModel.setIndex(index);
            qrCodeModel.setTitle(String.format("%s[%s-%s]", qrCodeMap.get("name"), total.get(), index + 1));
            // Stores the bare file name. The adapter adds the [total-number] suffix when binding,
            // and doMergeFiles builds the output file name from this title.
            qrCodeModel.setTitle(qrCodeMap.get("name"));
            qrCodeModel.setExt(qrCodeMap.get("ext"));
            qrCodeModel.setContent(qrCodeMap.get("content"));
            qrCodeModel.setSuccess(true);
            // Scanning the same chunk again replaces it under the same key, so the count of
            // collected chunks does not grow.
            qrCodeItemMap.put(index, qrCodeModel);
            recyclerview.getAdapter().notifyDataSetChanged();
            // Completion is judged by the number of distinct keys. With total 3 and chunks 0, 1
            // and 2 stored, size is 3 and the merge dialog appears.
            if (qrCodeItemMap.size() == total.get() && total.get() > 0) {
                asyncThread(() -> {
                    // The dialog is built on the UI thread through runOnUiThread.
                    runOnUiThread(() -> {
                        new AlertSheetDialog(QrCodeTransferActivity.this).builder()
                                .setTitle("合成文件")
                                .setMsg("是否进行文件合成？")
                                .setPositiveButton("立即合成", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            doMergeFiles();
                                        } catch (Exception e) {
                                            CrashHandler.getInstance().handleException(e);
                                        }
                                    }
                                })
                                .setNegativeButton("取消", new View.OnClickListener() {
                                    /**
                                     * {@inheritDoc}
                                     *
                                     * @param v
                                     */
                                    @Override
                                    public void onClick(View v) {

                                    }
                                }).show();
                    });
                });
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Merges only when the number of stored chunks equals total and at least one chunk exists.
     * Otherwise it shows a toast and returns null. When it merges, it returns the target File
     * whether or not writing produced it.
     */
    final File doMergeFiles() throws IOException {
        if (qrCodeItemMap.size() == total.get() && !qrCodeItemMap.isEmpty()) {
            // The file name comes from chunk 0. For example, name "report" and ext "txt" give
            // "report.txt" after toFileName.
            String filename = toFileName(qrCodeItemMap.get(0).getTitle() + "." + qrCodeItemMap.get(0).getExt());
            StringBuffer data = new StringBuffer();
            // Joins the Base64 text of all chunks first and decodes only once, so chunks may split
            // the Base64 text at any position.
            for (int i = 0; i < qrCodeItemMap.size(); i++) {
                data.append(qrCodeItemMap.get(i).content);
            }
            // The content URI is used for writing, and the real path derived from it is used to
            // check and share the result.
            Uri uri = StorageUtils.getDownloadPublicFileInsertUri(getBaseContext(), "AppData", filename);
            String realPath = StorageUtils.getRealPathFromURI(getBaseContext(), uri);
            File targetFile = new File(realPath);
            BufferedOutputStream bos = new BufferedOutputStream(getContentResolver().openOutputStream(uri));
            ByteArrayInputStream bis = new ByteArrayInputStream(Base64Utils.decodeBase64(data.toString().getBytes()));
            // Copies the decoded bytes into the content URI's output stream, then closes both
            // streams quietly.
            IOUtils.copy(bis, bos);
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(bos);
            // Success is judged by whether a file exists at the real path after writing. On
            // success the file is also passed to the system share sheet.
            if (targetFile.exists()) {
                SnackbarUtils.show(recyclerview, "文件合成成功:" + targetFile.getCanonicalPath());
                FileUtils.shareSysFile(getContext(), targetFile);
            } else {
                SnackbarUtils.show(recyclerview, "文件合成失败:" + filename);
            }
            return targetFile;
        } else {
            ToastUtils.show(getContext(), "合成失败！未完成识别文件!");
            return null;
        }
    }

    /**
     * {@inheritDoc}
     *
     * @param item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings opens the settings screen, save runs the same merge as the long press, and
        // refresh starts a new file.
        if (id == R.id.action_settings) {
            MyBLEChatHelper.openSettingActivity(this);
            return true;
        } else if (id == R.id.action_save) {
            try {
                doMergeFiles();
            } catch (IOException e) {
                CrashHandler.getInstance().handleException(e);
            }
            return true;
        } else if (id == R.id.action_refresh) {
            this.qrCodeItemMap.clear();
            this.fileMD5.set(null);
            // Setting total back to 1 returns the grid to one placeholder cell. Clearing fileMD5
            // lets the next scan start a different file.
            this.total.set(1);
            recyclerview.getAdapter().notifyDataSetChanged();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Draws one cell per expected chunk, where the cell's position is the chunk index. Scanned
     * chunks show their label and toast it when tapped. Missing chunks show "点击识别" and start a
     * camera scan when tapped.
     */
    public class QrCodeTransferGridAdapter extends RecyclerView.Adapter<QrCodeTransferGridAdapter.GridViewHolder> {
        private Context context;
        private Map<Integer, QrCodeItem> qrCodeItemMap;

        public QrCodeTransferGridAdapter(Context context, Map<Integer, QrCodeItem> qrCodeItemMap) {
            this.context = context;
            this.qrCodeItemMap = qrCodeItemMap;
        }

        @Override
        public GridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(this.context).inflate(R.layout.activity_qrcode_grid_item, parent, false);
            GridViewHolder viewHolder = new GridViewHolder(view);

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(@NonNull GridViewHolder holder, int position) {
            if (qrCodeItemMap.get(position) != null) {
                QrCodeItem item = qrCodeItemMap.get(position);
                // For title "report", total 3 and index 0, the label reads "report[3-1]".
                holder.tv.setText(String.format("%s[%s-%s]", item.getTitle(),
                                                                     item.getTotal(), item.getIndex() + 1));
                // Scanned chunks turn green. Unscanned cells use the same light grey as the
                // placeholder branch.
                holder.tv.setBackgroundColor(item.isSuccess() ? Color.GREEN : Color.rgb(211, 211, 211));
                holder.tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(context, holder.tv.getText().toString(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                holder.tv.setText("点击识别");
                holder.tv.setBackgroundColor(Color.rgb(211, 211, 211));
                holder.tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkCameraPermissions();
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // The count comes from total, not from the map size, so chunks not yet scanned still
            // get placeholder cells.
            return total.get();
        }

        class GridViewHolder extends RecyclerView.ViewHolder {
            private TextView tv;

            public GridViewHolder(View view) {
                super(view);
                tv = (TextView) view.findViewById(R.id.textView3);
            }
        }
    }

    /**
     * One decoded chunk as stored in qrCodeItemMap. It is an inner class, so each instance is tied
     * to the activity.
     */
    public class QrCodeItem {
        private int index;
        private int total;
        private String title;
        private String ext;
        private String content;
        private boolean success;

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getExt() {
            return ext;
        }

        public void setExt(String ext) {
            this.ext = ext;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public boolean isSuccess() {
            return success;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }

    private Context getContext(){
        // Returns the activity itself, for use as a Context in toasts and sharing.
        return this;
    }

    /**
     * Replaces '/', '\\' and NUL with '_', and turns a name of exactly "." or ".." into "_" or
     * "__". For example, "a/b.txt" becomes "a_b.txt".
     */
    private static String toFileName(String name) {
        String result = name.replace('/', '_').replace('\\', '_').replace('\0', '_');
        if (result.equals(".") || result.equals("..")) {
            result = result.replace('.', '_');
        }
        return result;
    }

}
